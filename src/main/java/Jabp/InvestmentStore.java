/*
 * Persists Investment records through KeyedStore, keyed by investment name. Most methods are thin
 * wrappers over KeyedStore calls. readFields and writeFields define the record layout: five UTF
 * strings, holding, price, the date in milliseconds and value as a double, read back in the order
 * written. toByteArray and investmentFromByteArray use the same order but store value as an int
 * count of hundredths, so the two byte layouts do not match.
 */
package Jabp;

//  InvestmentStore class - the investments, kept in base_InvestmentFile.jabp and base_InvestmentIndex.jabp

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

class InvestmentStore extends KeyedStore {

	InvestmentStore(File f) {
		super(f, "Investment");
	}

	Investment getInvestment(String name) {
		return (Investment)getRecord(name);
	}

	Investment getInvestment(int i) {
		return (Investment)getRecord(i);
	}

	int addInvestment(Investment i) {
		// Records are keyed by name, so the name both identifies and locates an investment.
		return addRecord(i.name, i);
	}

	void setInvestment(Investment i, boolean rewrite) {
		setRecord(i.name, i, rewrite, true);
	}

	void setInvestment2(Investment i, boolean rewrite) {
		// Differs from setInvestment only in passing false as setRecord's last argument and then
		// writing the index file itself.
		setRecord(i.name, i, rewrite, false);
		writeIndexFile();
	}

	void deleteInvestment(Investment i) {
		deleteRecord(i.name);
	}

	int calculateInvestmentLength(Investment i) {
		return recordLength(i);
	}

	void sortInvestmentIndex() {
		sortIndex();
	}

	void closeInvestmentFiles() {
		closeFiles();
	}

	/**
	 * The read order must match writeFields exactly; any field added to one must be added to the
	 * other at the same place.
	 */
	Object readFields(DataInput in) throws IOException {
		Investment i = new Investment();

		i.name = in.readUTF();
		i.description = in.readUTF();
		i.type = in.readUTF();
		i.symbol = in.readUTF();
		i.currency = in.readUTF();
		i.holding = in.readDouble();
		i.price = in.readDouble();
		i.date = new Date(in.readLong());
		i.value = in.readDouble();
		return i;
	}

	void writeFields(DataOutput out, Object x) throws IOException {
		Investment i = (Investment)x;

		out.writeUTF(i.name);
		out.writeUTF(i.description);
		out.writeUTF(i.type);
		out.writeUTF(i.symbol);
		out.writeUTF(i.currency);
		out.writeDouble(i.holding);
		out.writeDouble(i.price);
		out.writeLong(i.date.getTime());
		out.writeDouble(i.value);
	}

	byte[] toByteArray(Investment i) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeUTF(i.name);
			dos.writeUTF(i.description);
			dos.writeUTF(i.type);
			dos.writeUTF(i.symbol);
			dos.writeUTF(i.currency);
			dos.writeDouble(i.holding);
			dos.writeDouble(i.price);
			dos.writeLong(i.date.getTime());
			// Value is rounded to hundredths with round-half-even, e.g. 7.125 becomes 712 and
			// reads back as 7.12; the int cast clamps anything above 21474836.47.
			dos.writeInt((int)Math.rint(i.value*100));
			dos.close();
		} catch (IOException e) {
			// On failure the bytes written so far are still returned.
			tm = new TimedMessage(e + " in toByteArray");
			System.out.println(e);
		}
		return bos.toByteArray();
	}

	Investment investmentFromByteArray(byte raw[]) {
		// If reading stops early, the unread fields keep Investment's defaults: empty strings,
		// zeros and the current time.
		Investment i = new Investment();
		DataInputStream dis;

		try {
			dis = new DataInputStream(new ByteArrayInputStream(raw));
			i.name = dis.readUTF();
			i.description = dis.readUTF();
			i.type = dis.readUTF();
			i.symbol = dis.readUTF();
			i.currency = dis.readUTF();
			i.holding = dis.readDouble();
			i.price = dis.readDouble();
			i.date = new Date(dis.readLong());
			// Dividing by 100.0 undoes the hundredths scaling from toByteArray.
			i.value = dis.readInt() / 100.0;
			dis.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in investmentFromByteArray");
			System.out.println(e);
		}
		return i;
	}
}
