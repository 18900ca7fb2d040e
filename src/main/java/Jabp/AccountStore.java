/*
 * Stores accounts as records keyed by name through KeyedStore and converts them to and from two
 * byte layouts. readFields and writeFields give the stored layout: name, type and currency as UTF
 * strings, then open, current, today and reconciled as doubles, read in the order they are
 * written. toByteArray and accountFromByteArray give a compact layout with the balances as whole
 * cents, and accountFromByteArray is what FrameManager uses to read account sync records. The
 * setter variants differ only in the last flag passed to setRecord, and setAccount2 also writes
 * the index file.
 */
package Jabp;

//  AccountStore class - the accounts, kept in base_AccountFile.jabp and base_AccountIndex.jabp

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

class AccountStore extends KeyedStore {

	AccountStore(File f) {
		super(f, "Account");
	}

	Account getAccount(String name) {
		return (Account)getRecord(name);
	}

	Account getAccount(int i) {
		return (Account)getRecord(i);
	}

	int addAccount(Account a) {
		return addRecord(a.name, a);
	}

	void setAccount(Account a, boolean rewrite) {
		setRecord(a.name, a, rewrite, true);
	}

	void setAccount2(Account a, boolean rewrite) {
		setRecord(a.name, a, rewrite, false);
		writeIndexFile();
	}

	void deleteAccount(Account a) {
		deleteRecord(a.name);
	}

	int calculateAccountLength(Account a) {
		return recordLength(a);
	}

	void sortAccountIndex() {
		sortIndex();
	}

	void closeAccountFiles() {
		closeFiles();
	}

	Object readFields(DataInput in) throws IOException {
		Account a = new Account();

		a.name = in.readUTF();
		a.type = in.readUTF();
		a.currency = in.readUTF();
		a.open = in.readDouble();
		a.current = in.readDouble();
		a.today = in.readDouble();
		a.reconciled = in.readDouble();
		return a;
	}

	void writeFields(DataOutput out, Object x) throws IOException {
		Account a = (Account)x;

		out.writeUTF(a.name);
		out.writeUTF(a.type);
		out.writeUTF(a.currency);
		out.writeDouble(a.open);
		out.writeDouble(a.current);
		out.writeDouble(a.today);
		out.writeDouble(a.reconciled);
	}

	byte[] toByteArray(Account a) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeUTF(a.name);
			dos.writeUTF(a.type);
			dos.writeUTF(a.currency);
			// Each balance is rounded to cents in an int: 19.999 becomes 2000 and reads back as
			// 20.0, and the cast holds balances only up to about 21 million in size.
			dos.writeInt((int)Math.rint(a.open*100));
			dos.writeInt((int)Math.rint(a.current*100));
			dos.writeInt((int)Math.rint(a.today*100));
			dos.writeInt((int)Math.rint(a.reconciled*100));
			dos.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in toByteArray");
			System.out.println(e);
		}
		return bos.toByteArray();
	}

	Account accountFromByteArray(byte raw[]) {
		Account a = new Account();
		DataInputStream dis;

		// On a read error the account keeps whatever fields were read, with the rest left at their
		// defaults.
		try {
			dis = new DataInputStream(new ByteArrayInputStream(raw));
			a.name = dis.readUTF();
			a.type = dis.readUTF();
			a.currency = dis.readUTF();
			a.open = dis.readInt() / 100.0;
			a.current = dis.readInt() / 100.0;
			a.today = dis.readInt() / 100.0;
			a.reconciled = dis.readInt() / 100.0;
			dis.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in accountFromByteArray");
			System.out.println(e);
		}
		return a;
	}

	void setUpAccounts() {
		String names[] = {"Bank", "Credit Card", "Cash"};
		Account a;

		for (int i = 0; i < names.length; i++) {
			a = new Account();
			a.name = names[i];
			a.type = names[i];
			a.currency = Jabp.homeCurrency.code;
			addAccount(a);
		}
	}

	// today = current less the entries dated after today, so entries that have come due count
	void updateTodayBalances() {
		long today = Utilities.dateToDays(new Date());
		Account a;
		double todayBalance;

		// Every stored account is visited by name and gets a fresh transaction index; only entries
		// dated after today are read and subtracted, so current 500 with one entry of -120 dated
		// tomorrow gives today 620.
		Enumeration e = ht.keys();
		while (e.hasMoreElements()) {
			a = getAccount((String)e.nextElement());
			a.ti = new TransactionIndex(a);
			todayBalance = a.current;
			for (int i = 0; i < a.ti.size(); i++)
				if (Utilities.dateToDays(((DatePosition)a.ti.ht.get(Integer.valueOf(i))).date) > today)
					todayBalance -= a.ti.getTransactionHeader(a, i).amount;
			// The record is written only when the figure changed.
			if (todayBalance != a.today) {
				a.today = todayBalance;
				setAccount(a, false);
			}
		}
	}
}
