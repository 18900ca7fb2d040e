package Jabp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

//  StandingOrderStore class - the standing order file, its index and the processing of due orders

class StandingOrderStore {
	File sf;
	RandomAccessFile raf;
	DataInputStream dis;
	Hashtable ht;
	String filename;
	boolean transferFlag;
	String transferAccount;
	long lastID;

	TimedMessage tm;

	StandingOrderStore(File file) {
		StandingOrder so;
		boolean live;
		int pos;

		filename = file.getAbsolutePath();
		sf = new File(filename + "_StandingOrderFile.jabp");
		ht = new Hashtable();
		transferFlag = false;
		transferAccount = "";
		pos = 0;

		try {
			raf = new RandomAccessFile(sf, "rw");
			openDataInputStream();
			// read records until end of file, indexing the live ones in file order
			while (true) {
				live = dis.readBoolean();
				so = readStandingOrder(dis);
				if (live)
					ht.put(so.name, new DateIndexPosition(so.processingDate, ht.size(), pos));
				pos += calculateStandingOrderLength(so);
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			tm = new TimedMessage(e + " in StandingOrderStore");
			System.out.println(e);
		}
		closeDataInputStream();
	}

	int size() {
		return ht.size();
	}

	// reads the fields after the live flag; account and category are new objects holding only
	// the stored names
	StandingOrder readStandingOrder(DataInput in) throws IOException {
		StandingOrder so = new StandingOrder();

		so.name = in.readUTF();
		so.account = new Account();
		so.account.name = in.readUTF();
		so.amount = in.readDouble();
		so.reference = in.readUTF();
		so.category = new Category();
		so.category.name = in.readUTF();
		so.currency = in.readUTF();
		so.processingDate = new Date(in.readLong());
		so.startDate = new Date(in.readLong());
		so.endDate = new Date(in.readLong());
		so.period = in.readInt();
		so.interval = in.readInt();
		return so;
	}

	// the account and category of that name, or the objects holding just the name if there is none
	StandingOrder resolve(StandingOrder so) {
		Account a = Jabp.as.getAccount(so.account.name);
		Category c = Jabp.cs.getCategory(so.category.name);

		if (a != null)
			so.account = a;
		if (c != null)
			so.category = c;
		return so;
	}

	void writeStandingOrder(RandomAccessFile raf, StandingOrder so) throws IOException {
		raf.writeBoolean(true);
		raf.writeUTF(so.name);
		raf.writeUTF(so.account.name);
		raf.writeDouble(so.amount);
		raf.writeUTF(so.reference);
		raf.writeUTF(so.category.name);
		raf.writeUTF(so.currency);
		raf.writeLong(so.processingDate.getTime());
		raf.writeLong(so.startDate.getTime());
		raf.writeLong(so.endDate.getTime());
		raf.writeInt(so.period);
		raf.writeInt(so.interval);
	}

	// a new object read from the record at pos, or null if the record is deleted
	StandingOrder readStandingOrder(int pos) {
		try {
			raf.seek(pos);
			if (!raf.readBoolean())
				return null;
			return resolve(readStandingOrder(raf));
		} catch (IOException e) {
			tm = new TimedMessage(e + " in getStandingOrder");
			System.out.println(e);
			return null;
		}
	}

	StandingOrder getStandingOrder(int i) {
		DateIndexPosition dip;
		Enumeration e = ht.elements();

		while (e.hasMoreElements()) {
			dip = (DateIndexPosition)e.nextElement();
			if (dip.index == i)
				return readStandingOrder(dip.position);
		}
		return null;
	}

	StandingOrder getStandingOrder(String name) {
		DateIndexPosition dip = (DateIndexPosition)ht.get(name);

		if (dip == null)
			return null;
		return readStandingOrder(dip.position);
	}

	// appends so and gives it the top display slot
	void addStandingOrder(StandingOrder so) {
		int pos;

		try {
			pos = (int)raf.length();
			raf.seek(pos);
			writeStandingOrder(raf, so);
			ht.put(so.name, new DateIndexPosition(so.processingDate, size(), pos));
		} catch (IOException e) {
			tm = new TimedMessage(e + " in addStandingOrder2");
			System.out.println(e);
		}
	}

	// flags the record of so.name deleted and appends so in its place; the display slot is kept
	void setStandingOrder2(StandingOrder so, boolean b) {
		DateIndexPosition dip = (DateIndexPosition)ht.get(so.name);

		try {
			raf.seek(dip.position);
			raf.writeBoolean(false);
			dip.position = (int)raf.length();
			raf.seek(dip.position);
			writeStandingOrder(raf, so);
			dip.date = so.processingDate;
		} catch (IOException e) {
			tm = new TimedMessage(e + " in setStandingOrder2");
			System.out.println(e);
		}
	}

	void deleteStandingOrder(StandingOrder so) {
		DateIndexPosition dip, dip2;
		Enumeration e;

		dip = (DateIndexPosition)ht.remove(so.name);
		try {
			raf.seek(dip.position);
			raf.writeBoolean(false);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in deleteStandingOrder");
			System.out.println(ex);
		}
		// close the gap in the display slots
		e = ht.elements();
		while (e.hasMoreElements()) {
			dip2 = (DateIndexPosition)e.nextElement();
			if (dip2.index > dip.index)
				dip2.index--;
		}
	}

	int calculateStandingOrderLength(StandingOrder so) {
		return 1 + TransactionStore.utfLength(so.name) + TransactionStore.utfLength(so.account.name) + 8 +
			TransactionStore.utfLength(so.reference) + TransactionStore.utfLength(so.category.name) +
			TransactionStore.utfLength(so.currency) + 3*8 + 2*4;
	}

	// display slots in ascending processing date order, orders with the same date keeping theirs
	void sortStandingOrderIndex() {
		DateIndexPosition dips[] = new DateIndexPosition[size()];
		DateIndexPosition dip;
		Enumeration e = ht.elements();
		int i, j;

		while (e.hasMoreElements()) {
			dip = (DateIndexPosition)e.nextElement();
			dips[dip.index] = dip;
		}
		for (i = 1; i < dips.length; i++) {
			dip = dips[i];
			for (j = i; j > 0 && dips[j-1].date.after(dip.date); j--)
				dips[j] = dips[j-1];
			dips[j] = dip;
		}
		for (i = 0; i < dips.length; i++)
			dips[i].index = i;
	}

	// a transfer pair is one sync record carrying the other account (transferFlag, transferAccount)
	byte[] toByteArray(StandingOrder so) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeUTF(so.name);
			dos.writeUTF(so.account.name);
			dos.writeInt((int)Math.rint(so.amount*100));
			dos.writeUTF(so.reference);
			dos.writeUTF(so.category.name);
			if (transferFlag)
				dos.writeUTF(transferAccount);
			else
				dos.writeUTF("");
			dos.writeUTF(so.currency);
			dos.writeLong(so.processingDate.getTime());
			dos.writeLong(so.startDate.getTime());
			dos.writeLong(so.endDate.getTime());
			dos.writeInt(so.period);
			dos.writeInt(so.interval);
			dos.writeInt(0);
			dos.close();
		} catch (IOException e) {}
		return bos.toByteArray();
	}

	StandingOrder standingOrderFromByteArray(byte raw[]) {
		StandingOrder so = new StandingOrder();
		DataInputStream dis;

		try {
			dis = new DataInputStream(new ByteArrayInputStream(raw));
			so.name = dis.readUTF();
			so.account = new Account();
			so.account.name = dis.readUTF();
			so.amount = dis.readInt() / 100.0;
			so.reference = dis.readUTF();
			so.category = new Category();
			so.category.name = dis.readUTF();
			transferAccount = dis.readUTF();
			transferFlag = !transferAccount.equals("");
			so.currency = dis.readUTF();
			so.processingDate = new Date(dis.readLong());
			so.startDate = new Date(dis.readLong());
			so.endDate = new Date(dis.readLong());
			so.period = dis.readInt();
			so.interval = dis.readInt();
			dis.readInt();
			dis.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in standingOrderFromByteArray");
			System.out.println(e);
		}
		return resolve(so);
	}

	// rewrites the file with an account (isAccount) or a category renamed; afterwards this store
	// is closed and the caller opens a new one
	void updateStandingOrderFile(String oldName, String newName, boolean isAccount) {
		File tf = new File(filename + "_StandingOrderFile.tmp");
		RandomAccessFile tmp;
		StandingOrder so;
		boolean live;
		byte raw[];
		int pos, end, length;

		try {
			tmp = new RandomAccessFile(tf, "rw");
			tmp.setLength(0);
			openDataInputStream();
			end = (int)raf.length();
			for (pos = 0; pos < end; pos += length) {
				live = dis.readBoolean();
				so = readStandingOrder(dis);
				length = calculateStandingOrderLength(so);
				if (live) {
					if (isAccount && so.account.name.equals(oldName))
						so.account.name = newName;
					if (!isAccount && so.category.name.equals(oldName))
						so.category.name = newName;
					writeStandingOrder(tmp, so);
				} else {
					// a deleted record is copied as it is
					raw = new byte[length];
					raf.seek(pos);
					raf.readFully(raw);
					tmp.write(raw);
				}
			}
			closeDataInputStream();
			tmp.close();
			raf.close();
			sf.delete();
			tf.renameTo(sf);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in updateStandingOrderFile");
			System.out.println(e);
		}
	}

	void openDataInputStream() {
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(sf), 8192));
		} catch (IOException e) {
			tm = new TimedMessage(e + " in openDataInputStream");
			System.out.println(e);
		}
	}

	// the next live standing order from dis, or null at the end of the file
	StandingOrder readNextStandingOrder() {
		try {
			while (true) {
				if (dis.readBoolean())
					return resolve(readStandingOrder(dis));
				readStandingOrder(dis);
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			tm = new TimedMessage(e + " in getStandingOrder2");
			System.out.println(e);
		}
		return null;
	}

	void closeDataInputStream() {
		try {
			dis.close();
		} catch (IOException e) {}
	}

	void closeStandingOrderFiles() {
		try {
			raf.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in closeStandingOrderFiles");
			System.out.println(e);
		}
	}

	// posts every occurrence due on or before date; with ask, each one may be deferred instead
	void processStandingOrders(Date date, boolean ask) {
		Vector names, ended;
		StandingOrder so, old, so1;
		Account account;
		Category category;
		Transaction t;
		DialogManager dm;
		GregorianCalendar gc, gcStart;
		NumberFormat nf;
		SimpleDateFormat sdf;
		Enumeration e;
		String name, base;
		int i, j, count, oldLength, startDay, day, month;
		boolean end;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		sdf = new SimpleDateFormat("dd/MM/yyyy");

		// the names in processing date order, taken first as processing changes ht
		names = new Vector();
		e = ht.keys();
		while (e.hasMoreElements()) {
			name = (String)e.nextElement();
			for (i = names.size(); i > 0 &&
				((DateIndexPosition)ht.get(names.elementAt(i-1))).date.after(((DateIndexPosition)ht.get(name)).date); i--);
			names.insertElementAt(name, i);
		}

		// ended orders are deleted last, so that the other half of a transfer can still be found
		ended = new Vector();
		for (j = 0; j < names.size(); j++) {
			so = getStandingOrder((String)names.elementAt(j));
			if (so == null || Utilities.dateToDays(so.processingDate) > Utilities.dateToDays(date))
				continue;
			old = getStandingOrder(so.name);
			oldLength = calculateStandingOrderLength(so);
			base = so.name;
			if (so.name.endsWith(" >") || so.name.endsWith(" <"))
				base = so.name.substring(0, so.name.length()-2);
			count = 0;
			end = false;

			while (!end && Utilities.dateToDays(so.processingDate) <= Utilities.dateToDays(date)) {
				if (ask) {
					dm = new DialogManager("Standing order");
					dm.addText("Name", base);
					dm.addText("Account", so.account.name);
					if (so.amount < 0)
						dm.addText("Amount", nf.format(Math.abs(so.amount)) + " DR");
					else
						dm.addText("Amount", nf.format(so.amount) + " CR");
					dm.addText("Date", sdf.format(so.processingDate));
					dm.addButton("Defer");
					dm.addButton("Process");
					dm.centerShow();
					dm.dispose();
					if (!dm.checkButtonText().equals("Process"))
						break;
				}

				// post one entry as CurrencyStore.processFXAdjustment does
				account = Jabp.as.getAccount(so.account.name);
				if (account == null)
					break;
				category = Jabp.cs.getCategory(so.category.name);
				t = new Transaction();
				t.account = account;
				t.description = base;
				t.amount = so.amount;
				t.reference = so.reference;
				t.category = category;
				t.transactionDate = new Date(so.processingDate.getTime());
				t.reconciled = account.type.equals("Cash");
				// unique within the run, as the halves of a transfer may be posted in the same millisecond
				t.uniqueID = Math.max(System.currentTimeMillis(), lastID + 1);
				lastID = t.uniqueID;
				// each half of a transfer posts its own account's entry
				if (category.name.equals("Transfer")) {
					t.transferAccount = account;
					so1 = getStandingOrder(base + (so.name.endsWith(" >") ? " <" : " >"));
					if (so1 != null)
						t.transferAccount = so1.account;
				}
				account.ti = new TransactionIndex(account);
				account.ti.addTransaction(t);
				account.ti.updateIndexFile(account);
				account.addTransactionToBalance(t, true);
				Jabp.as.setAccount(account, false);
				category.addTransactionToBalance(t, false);
				Jabp.cs.setCategory(category, false);
				Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(t), 7);
				count++;

				// the next date, as GraphView steps future orders
				gc = new GregorianCalendar();
				gc.setTime(so.processingDate);
				gcStart = new GregorianCalendar();
				gcStart.setTime(so.startDate);
				if (so.period == 0)
					gc.add(Calendar.YEAR, so.interval);
				if (so.period == 1) {
					gc.add(Calendar.MONTH, so.interval);
					startDay = gcStart.get(Calendar.DAY_OF_MONTH);
					day = gc.get(Calendar.DAY_OF_MONTH);
					month = gc.get(Calendar.MONTH);
					// months of 30 days take at most the 30th; February keeps the clamped day
					if (month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER)
						startDay = Math.min(startDay, 30);
					if (month != Calendar.FEBRUARY && startDay > day)
						gc.add(Calendar.DATE, startDay - day);
				}
				if (so.period == 2)
					gc.add(Calendar.WEEK_OF_YEAR, so.interval);
				if (so.period == 3)
					gc.add(Calendar.DATE, so.interval);
				if (Utilities.dateToDays(gc.getTime()) > Utilities.dateToDays(so.endDate))
					end = true;
				else
					so.processingDate = gc.getTime();
			}

			if (count == 0)
				continue;
			if (end)
				ended.addElement(so.name);
			else
				setStandingOrder2(so, true);
			Jabp.jp.reclaimSpace += oldLength;

			// a transfer pair is synced once, through its " >" half without the suffix
			if (!so.name.endsWith(" <")) {
				if (so.name.endsWith(" >")) {
					so1 = getStandingOrder(base + " <");
					if (so1 != null) {
						transferFlag = true;
						transferAccount = so1.account.name;
					}
					old.name = base;
					so.name = base;
				}
				Jabp.fm.writeSyncRecord(toByteArray(old), -6);
				if (!end)
					Jabp.fm.writeSyncRecord(toByteArray(so), 6);
				transferFlag = false;
				transferAccount = "";
			}
		}

		for (j = 0; j < ended.size(); j++)
			deleteStandingOrder(getStandingOrder((String)ended.elementAt(j)));
	}
}
