/*
 * Keeps the currencies in memory as a Vector and saves them to a file named after the data file's
 * absolute path plus "_CurrencyFile.jabp". That file holds the password, the home currency code,
 * then code, description and rate records up to end of file; openCurrencyFiles reads it, or
 * creates it on first use, and closeCurrencyFiles rewrites it whole. Several methods sort or count
 * Jabp.ccys rather than this, so the store works as that shared instance. processFXAdjustment
 * posts balancing transactions after a rate change, and toByteArray and currencyFromByteArray give
 * a compact form for sync records.
 */
package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class CurrencyStore extends Vector {
	File cf;
	DataInputStream dis;
	DataOutputStream dos;
	
	TimedMessage tm;
	UntimedMessage um;

	CurrencyStore(File f) {
		String filename;
		
		filename = f.getAbsolutePath();
		cf = new File(filename + "_CurrencyFile.jabp");
	}

	void addCurrency(Currency c) {
		addElement(c);
	}
	
	/**
	 * Adds, re-sorts the shared list, then returns the new currency's position counted from the
	 * end: found at index 0 of 3 gives 2; -1 if no code matches.
	 */
	int addCurrency2(Currency c) {
		addElement(c);
		Sort.sortCurrency(Jabp.ccys, 0, Jabp.ccys.size()-1, true);
		for (int i = 0; i < size(); i++) {
			if (getCurrency(i).code.equals(c.code))
				return size() - i - 1;
		}
		return -1;
	}
	
	void setCurrency(Currency c, int i) {
		setElementAt(c, i);
		Sort.sortCurrency(Jabp.ccys, 0, Jabp.ccys.size()-1, true);
	}

	Currency getCurrency(int i) {
		return (Currency)elementAt(i);
	}
	
	/**
	 * Linear search on exact code; returns the first match or null.
	 */
	Currency getCurrency(String name) {
		for (int i = 0; i < size(); i++) {
			Currency c = getCurrency(i);
			if (name.equals(c.code))
				return getCurrency(i);
		}
		return null;
	}
	
	/**
	 * Removes only the first element whose code matches, not necessarily the same object.
	 */
	void deleteCurrency(Currency c) {
		for (int i =0; i < size(); i++) {
			Currency c1 = getCurrency(i);
			if (c.code.equals(c1.code)) {
				removeElementAt(i);
				break;
			}
		}
	}
	
	void deleteCurrency(int i) {
		removeElementAt(i);
	}
	
	void openCurrencyFiles(File filename, boolean prompt) {
		Currency c;
		
		if (!cf.exists()) {			// first time
			if (prompt) {
				// Repeats until the user gives a non-empty code, because cancel returns null and
				// the store needs a home currency.
				do {
					c = new Currency();
					tm = new TimedMessage("Please enter your home currency");
					c = c.getHomeCurrencyUserInput();
					if (c == null || c.code.equals(""))
						tm = new TimedMessage("You must enter a home currency");
				} while (c == null || c.code.equals(""));
			} else {
				c = Jabp.homeCurrency;
			}

			Jabp.ccys.addCurrency(c);
			Jabp.homeCurrency = c;
			// Writes the new file at once, without a message, so later runs take the reading
			// branch.
			closeCurrencyFiles(filename, false);
		} else {
			try {
				dis = new DataInputStream(new BufferedInputStream(new FileInputStream(cf), 8192));
				Jabp.password = dis.readUTF();
				// Overwrites the code of the existing home currency object, so Jabp.homeCurrency
				// must already be set.
				Jabp.homeCurrency.code = dis.readUTF();
				Jabp.homeCurrency.rate = 1.0;
				// read currencies until end of file
				while (true) {
					c = new Currency();
					c.code = dis.readUTF();
					c.description = dis.readUTF();
					c.rate = dis.readDouble();
					Jabp.ccys.addCurrency(c);
				}
			} catch (EOFException e) {
			} catch (IOException e) {
			    tm = new TimedMessage(e + " in openCurrencyFiles");
			    System.out.println(e);
			} finally {
			    try {
			    	dis.close();
			    } catch (IOException e) {
			        tm = new TimedMessage(e + " in openCurrencyFiles");
					System.out.println(e);
			    }
			}
		}
	}
	
	void closeCurrencyFiles(File filename, boolean display) {
		String filename1;
		UntimedMessage um;
		
		um = null;
		filename1 = filename.getAbsolutePath();
		// Resets cf from the argument, so a later deleteCurrencyFiles removes the file written
		// here.
		cf = new File(filename1 + "_CurrencyFile.jabp");
		
		if (display)
			um = new UntimedMessage("Closing currency files...");
		
		try {
			dos = new DataOutputStream(new BufferedOutputStream
					(new FileOutputStream(cf), 8192));
			dos.writeUTF(Jabp.password);
			dos.writeUTF(Jabp.homeCurrency.code);
			// Counts Jabp.ccys but reads from this store, so it relies on this being Jabp.ccys.
			for (int i = 0; i < Jabp.ccys.size(); i++) {
				Currency c = getCurrency(i);
				dos.writeUTF(c.code);
				dos.writeUTF(c.description);
				dos.writeDouble(c.rate);
			}
			dos.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in closeCurrencyFiles");
			System.out.println(e);
			try {
				if (dos != null)
					dos.close();
			} catch (IOException e2) {}
		}
		
		if (display)
			um.removeMessage();
	}

	void deleteCurrencyFiles() {
		cf.delete();
	}

	/**
	 * For each account in the old currency, posts a reconciled "FX Adjustment" transaction that
	 * moves the balance to the new rate, creating that category if absent, and records it for sync
	 * as type 7.
	 */
	void processFXAdjustment(Currency oldCurrency, Currency newCurrency) {
		Account account;
		String id;
		Transaction t;
		Category c;
		Investment investment;
		
		um = new UntimedMessage("Processing FX adjustments...");
		
		Enumeration e = Jabp.as.ht.keys();
		while (e.hasMoreElements()) {
			id = (String)e.nextElement();
			account = Jabp.as.getAccount(id);
			
			if (account.currency.equals(oldCurrency.code)) {
				account.ti = new TransactionIndex(account);
				t = new Transaction();
				t.account = account;
				t.description = "FX Adjustment";
				// Converts the balance to home units at the old rate and back at the new one: 100
				// at rate 2 becoming 2.5 gives 50 * 2.5 - 100 = 25.
				t.amount = (account.current/oldCurrency.rate)*newCurrency.rate - account.current;
				c = Jabp.cs.getCategory("FX Adjustment");
				if (c == null) {
					c = new Category();
					c.name = "FX Adjustment";
					Jabp.cs.addCategory(c);
				}
				t.category = c;
				t.reconciled = true;
				// The current time in milliseconds serves as the transaction's unique ID.
				t.uniqueID = System.currentTimeMillis();
				account.ti.addTransaction(t);
				account.addTransactionToBalance(t, true);
				Jabp.as.setAccount(account, false);
				account.ti.updateIndexFile(account);
				t.category.addTransactionToBalance(t, false);
				Jabp.cs.setCategory(t.category, false);
				
				Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(t), 7);
			}
		}
		
		Enumeration e2 = Jabp.is.ht.keys();
		while (e2.hasMoreElements()) {
			id = (String)e2.nextElement();
			investment = Jabp.is.getInvestment(id);
			if (investment.currency.equals(oldCurrency.code)) {
				// Investment value is recomputed in home units at the old rate: 10 held at price 5
				// with rate 2 gives 25.
				investment.value = investment.holding*investment.price / oldCurrency.rate;
				Jabp.is.setInvestment(investment, false);
			}
		}
		
		Jabp.fm.av = null;			// flag overall account balance changed
		Jabp.fm.iv = null;			// flag investment value changed
		Jabp.fm.nwv = null;			// flag total value changed
		
		um.removeMessage();
	}
	
	/**
	 * Stores the rate as an int in hundred-thousandths, then a zero int: 1.23456789 is written as
	 * 123457.
	 */
	byte[] toByteArray(Currency c) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeUTF(c.code);
			dos.writeUTF(c.description);
			dos.writeInt((int)Math.rint(c.rate*100000));
			dos.writeInt(0);
			dos.close();
		} catch (IOException e) {}
		return bos.toByteArray();
	}
	
	Currency currencyFromByteArray(byte raw[]) {
		Currency c = new Currency();
		DataInputStream dis;
		
		try {
			dis = new DataInputStream(new ByteArrayInputStream(raw));
			c.code = dis.readUTF();
			c.description = dis.readUTF();
			// Reads the scaled int back, so 123457 becomes 1.23457; rates closer than 0.0001 to
			// 1.0 are then taken as the home currency and given its code.
			c.rate = dis.readInt();
			c.rate = c.rate / 100000;
			dis.readInt();

			if (Math.abs(c.rate - 1.0) < 0.0001)
				c.code = Jabp.homeCurrency.code;
			dis.close();
		} catch (IOException e) {
			System.err.println(e + " ccy4a");
		}
		
		return c;
	}

	/**
	 * Reads only the leading password string into Jabp.password; returns false if the file cannot
	 * be opened or read.
	 */
	boolean getPassword(File filename) {
		String password, filename1;
		File f;
		
		try {
			filename1 = filename.getAbsolutePath();
			f = new File(filename1 + "_CurrencyFile.jabp");
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 8192));
			password = dis.readUTF();
			Jabp.password = password;
		} catch (IOException e) {
		    System.out.println(e + " in getPassword");
			return false;
		} finally {
		    try {
		    	if (dis != null)
		    		dis.close();
		    } catch (IOException e) {
		        System.out.println(e + " in getPassword");
				return false;
		    }
		}
		return true;
	}
}
