/*
 * Keeps the transaction file, a run of records each led by a live flag, and builds from it, for
 * each account name, an index of its live records' byte offsets sorted by date. The constructor
 * scans the whole file once and steps from record to record with calculateTransactionLength, so
 * that method must count exactly the bytes readRecord reads. toByteArray and
 * transactionFromByteArray use a separate layout, with amounts in whole cents, for sync records.
 * updateTransactionFile rewrites the file to rename an account or category and leaves raf closed,
 * as closeTransactionFiles does, while buildCategoriesFromDates scans the file for per-category
 * totals.
 */
package Jabp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

//  TransactionStore class - the transaction file and each account's index of its entries

class TransactionStore {
	/**
	 * Named from the given file's absolute path plus a fixed suffix; raf and every stream here
	 * read this file.
	 */
	File af;
	RandomAccessFile raf;
	/**
	 * Account name to a Hashtable from Integer keys 0..n-1 to DatePosition, ascending by day.
	 */
	Hashtable ht;
	String filename;
	/**
	 * Count of live records; the constructor sets it and callers keep it in step through
	 * incrementSize and decrementSize.
	 */
	int numTransactions;

	TimedMessage tm;

	TransactionStore(File file) {
		DataInputStream dis = null;
		Transaction t;
		Hashtable accountIndex;
		boolean live;
		long day;
		int pos, i;

		filename = file.getAbsolutePath();
		af = new File(filename + "_TransactionFile.jabp");
		ht = new Hashtable();
		numTransactions = 0;
		pos = 0;

		try {
			// Opening in rw mode creates a missing file, so the FileInputStream on the next line
			// finds it and an empty file ends the scan at once with EOFException.
			raf = new RandomAccessFile(af, "rw");
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
			// read records until end of file, indexing the live ones by account
			while (true) {
				live = dis.readBoolean();
				t = readRecord(dis);
				if (live) {
					numTransactions++;
					accountIndex = (Hashtable)ht.get(t.account.name);
					if (accountIndex == null) {
						accountIndex = new Hashtable();
						ht.put(t.account.name, accountIndex);
					}
					// ascending by day, entries on the same day in file order
					day = Utilities.dateToDays(t.transactionDate);
					// Insertion step: with days 10, 12 and 15 at keys 0..2, a new day-12 entry
					// shifts key 2 up to key 3, stops at key 1, and lands at key 2 after the older
					// day-12 entry.
					for (i = accountIndex.size(); i > 0 && Utilities.dateToDays(((DatePosition)accountIndex.get(new Integer(i-1))).date) > day; i--)
						accountIndex.put(new Integer(i), accountIndex.get(new Integer(i-1)));
					accountIndex.put(new Integer(i), new DatePosition(t.transactionDate, pos));
				}
				// Deleted records advance the offset too, so each DatePosition holds the record's
				// true byte offset in the file.
				pos += calculateTransactionLength(t);
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			// Any other I/O error keeps the records indexed so far and shows a message.
			tm = new TimedMessage(e + " in TransactionStore");
			System.out.println(e);
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}

	int size() {
		return numTransactions;
	}

	void incrementSize() {
		numTransactions++;
	}

	void decrementSize() {
		numTransactions--;
	}

	// reads the fields after the live flag; accounts and categories are new objects holding only
	// the stored names
	Transaction readRecord(DataInputStream dis) throws IOException {
		Transaction t = new Transaction();
		Split split;
		int n;

		t.account = new Account();
		t.account.name = dis.readUTF();
		t.description = dis.readUTF();
		t.amount = dis.readDouble();
		t.reference = dis.readUTF();
		t.category = new Category();
		t.category.name = dis.readUTF();
		t.currency = dis.readUTF();
		t.currencyRate = dis.readDouble();
		t.transactionDate = new Date(dis.readLong());
		t.reconciled = dis.readBoolean();
		// The transfer account name is stored only when the category is Transfer;
		// calculateTransactionLength counts it under the same test.
		if (t.category.name.equals("Transfer")) {
			t.transferAccount = new Account();
			t.transferAccount.name = dis.readUTF();
		}
		t.uniqueID = dis.readLong();
		n = dis.readInt();
		for (int i = 0; i < n; i++) {
			split = new Split();
			split.transaction = t;
			split.description = dis.readUTF();
			split.amount = dis.readDouble();
			split.category = new Category();
			split.category.name = dis.readUTF();
			if (split.category.name.equals("Transfer")) {
				split.transferAccount = new Account();
				split.transferAccount.name = dis.readUTF();
			}
			t.ss.addSplit(split);
		}
		return t;
	}

	// the number of bytes writeUTF writes for s
	static int utfLength(String s) {
		// Two bytes for the length prefix. "Café" gives 2 + 1 + 1 + 1 + 2 = 7, as é lies in
		// 0x80..0x7FF; the char 0 also takes two bytes, as writeUTF encodes it.
		int length = 2;
		char c;

		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (c >= 0x0001 && c <= 0x007F)
				length += 1;
			else if (c > 0x07FF)
				length += 3;
			else
				length += 2;
		}
		return length;
	}

	int numSplits(Transaction t) {
		// A null split set counts as no splits.
		if (t.ss == null)
			return 0;
		return t.ss.size();
	}

	// the bytes TransactionIndex.writeTransaction writes for t, live flag included
	int calculateTransactionLength(Transaction t) {
		Split split;
		int length;

		// Live flag, account, description, 8-byte amount, reference, category, currency, 8-byte
		// rate, 8-byte date and 1-byte reconciled flag.
		length = 1 + utfLength(t.account.name) + utfLength(t.description) + 8 + utfLength(t.reference) +
			utfLength(t.category.name) + utfLength(t.currency) + 8 + 8 + 1;
		if (t.category.name.equals("Transfer"))
			length += utfLength(t.transferAccount.name);
		// 8-byte uniqueID and 4-byte split count.
		length += 8 + 4;
		for (int i = 0; i < numSplits(t); i++) {
			split = t.ss.getSplit(i);
			length += utfLength(split.description) + 8 + utfLength(split.category.name);
			if (split.category.name.equals("Transfer"))
				length += utfLength(split.transferAccount.name);
		}
		return length;
	}

	/**
	 * Empty for any other category or a null account, which transactionFromByteArray reads back as
	 * no transfer account.
	 */
	String transferName(Category c, Account a) {
		if (c.name.equals("Transfer") && a != null)
			return a.name;
		return "";
	}

	/**
	 * Sync layout, unlike the file's: no live flag, amounts as int cents (12.34 becomes 1234), the
	 * rate as an int in 100000ths (1.23456 becomes 123456), the transfer name always present, and
	 * a closing int 0. The int cast caps an amount at about 21474836.47.
	 */
	byte[] toByteArray(Transaction t) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		Split split;

		try {
			dos.writeUTF(t.account.name);
			dos.writeUTF(t.description);
			dos.writeInt((int)Math.rint(t.amount*100));
			dos.writeUTF(t.reference);
			dos.writeUTF(t.category.name);
			dos.writeUTF(t.currency);
			dos.writeInt((int)Math.rint(t.currencyRate*100000));
			dos.writeLong(t.transactionDate.getTime());
			dos.writeBoolean(t.reconciled);
			dos.writeUTF(transferName(t.category, t.transferAccount));
			dos.writeLong(t.uniqueID);
			dos.writeInt(numSplits(t));
			for (int i = 0; i < numSplits(t); i++) {
				split = t.ss.getSplit(i);
				dos.writeUTF(split.description);
				dos.writeInt((int)Math.rint(split.amount*100));
				dos.writeUTF(split.category.name);
				dos.writeUTF(transferName(split.category, split.transferAccount));
			}
			dos.writeInt(0);
			dos.close();
		} catch (IOException e) {}
		return bos.toByteArray();
	}

	Transaction transactionFromByteArray(byte raw[]) {
		Transaction t = new Transaction();
		DataInputStream dis;
		Split split;
		String s;
		int n;

		try {
			dis = new DataInputStream(new ByteArrayInputStream(raw));
			// Names are resolved to the program's Account and Category objects through Jabp.as and
			// Jabp.cs, unlike readRecord's name-only objects.
			t.account = Jabp.as.getAccount(dis.readUTF());
			t.description = dis.readUTF();
			t.amount = dis.readInt() / 100.0;
			t.reference = dis.readUTF();
			t.category = Jabp.cs.getCategory(dis.readUTF());
			t.currency = dis.readUTF();
			t.currencyRate = dis.readInt() / 100000.0;
			t.transactionDate = new Date(dis.readLong());
			t.reconciled = dis.readBoolean();
			s = dis.readUTF();
			// An empty name means no transfer account, matching transferName.
			if (!s.equals(""))
				t.transferAccount = Jabp.as.getAccount(s);
			t.uniqueID = dis.readLong();
			n = dis.readInt();
			for (int i = 0; i < n; i++) {
				split = new Split();
				split.transaction = t;
				split.description = dis.readUTF();
				split.amount = dis.readInt() / 100.0;
				split.category = Jabp.cs.getCategory(dis.readUTF());
				s = dis.readUTF();
				if (!s.equals(""))
					split.transferAccount = Jabp.as.getAccount(s);
				t.ss.addSplit(split);
			}
			// Consumes the trailing 0 written by toByteArray.
			dis.readInt();
			dis.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in transactionFromByteArray");
			System.out.println(e);
		}
		return t;
	}

	// rewrites the file with an account (isAccount) or a category renamed; afterwards this store
	// is closed and the caller opens a new one
	void updateTransactionFile(String oldName, String newName, boolean isAccount) {
		File tf = new File(filename + "_TransactionFile.tmp");
		RandomAccessFile tmp;
		DataInputStream dis;
		TransactionIndex ti;
		Transaction t;
		Split split;
		boolean live;
		byte raw[];
		int pos, end, length;

		try {
			tmp = new RandomAccessFile(tf, "rw");
			// Truncates any leftover temp file before writing.
			tmp.setLength(0);
			// This TransactionIndex is used only for writeTransaction, on an empty Account.
			ti = new TransactionIndex(new Account());
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
			// The loop runs by file length rather than to EOFException; length is the record's
			// size in the old file, so pos stays the old offset needed for the raw copy.
			end = (int)raf.length();
			for (pos = 0; pos < end; pos += length) {
				live = dis.readBoolean();
				t = readRecord(dis);
				length = calculateTransactionLength(t);
				// Live records are written anew with the new names and may change size, so offsets
				// held by existing account indexes no longer hold.
				if (live) {
					if (isAccount) {
						if (t.account.name.equals(oldName))
							t.account.name = newName;
						// An account rename also renames the transfer side, here and in each
						// split.
						if (t.transferAccount != null && t.transferAccount.name.equals(oldName))
							t.transferAccount.name = newName;
					} else if (t.category.name.equals(oldName))
						t.category.name = newName;
					for (int i = 0; i < t.ss.size(); i++) {
						split = t.ss.getSplit(i);
						if (isAccount) {
							if (split.transferAccount != null && split.transferAccount.name.equals(oldName))
								split.transferAccount.name = newName;
						} else if (split.category.name.equals(oldName))
							split.category.name = newName;
					}
					ti.writeTransaction(tmp, t);
				} else {
					// a deleted record is copied as it is
					raw = new byte[length];
					// raf seeks to the old offset for the bytes, while dis has already read past
					// them, so the two stay in step.
					raf.seek(pos);
					raf.readFully(raw);
					tmp.write(raw);
				}
			}
			dis.close();
			tmp.close();
			// raf must be closed before the delete and rename; af then names the new file, but raf
			// is not reopened.
			raf.close();
			af.delete();
			tf.renameTo(af);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in updateTransactionFile");
			System.out.println(e);
		}
	}

	// one total per category at its Position.index, in the sign of Category.current, for the
	// entries dated from..to (inclusive) of one account, or of all accounts if account is null or
	// has no name
	Vector buildCategoriesFromDates(Date from, Date to, Account account, boolean splits) {
		Vector v = new Vector();
		DataInputStream dis = null;
		Transaction t;
		boolean live;

		// One zero slot per category; addToCategory writes at each category's Position.index.
		for (int i = 0; i < Jabp.cs.size(); i++)
			v.addElement(new Double(0.0));

		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
			while (true) {
				live = dis.readBoolean();
				t = readRecord(dis);
				// before and after make from and to inclusive, to the millisecond.
				if (!live || t.transactionDate.before(from) || t.transactionDate.after(to))
					continue;
				if (account != null && !account.name.equals("") && !account.name.equals(t.account.name))
					continue;
				// a split entry counts through its splits, as the category balances do
				if (splits && t.category.name.equals("Split")) {
					for (int i = 0; i < t.ss.size(); i++)
						addToCategory(v, t.ss.getSplit(i).category.name, t.ss.getSplit(i).amount);
				} else
					addToCategory(v, t.category.name, t.amount);
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			tm = new TimedMessage(e + " in buildCategoriesFromDates");
			System.out.println(e);
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				System.out.println(e);
			}
		}
		return v;
	}

	void addToCategory(Vector v, String name, double amount) {
		Position p = (Position)Jabp.cs.ht.get(name);

		// A name missing from Jabp.cs.ht adds nothing.
		if (p != null)
			v.setElementAt(new Double(((Double)v.elementAt(p.index)).doubleValue() - amount), p.index);
	}

	void closeTransactionFiles() {
		try {
			// Only raf is closed; each scan opens and closes its own stream.
			raf.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in closeTransactionFiles");
			System.out.println(e);
		}
	}
}
