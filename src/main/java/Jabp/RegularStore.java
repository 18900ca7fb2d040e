/*
 * Holds the regular transaction templates as a Vector of Regular, loaded once from the regular
 * file and rewritten whole after every add, set, delete or sort. Each template is stored as four
 * UTF strings (description, amount, reference, category), the same bytes that toByteArray makes
 * for sync records and that readRegular reads back.
 */
package Jabp;

//  RegularStore class - the regular transaction templates, kept in base_RegularFile.jabp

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
import java.util.Vector;

class RegularStore extends Vector {
	File rf;
	DataInputStream dis;
	DataOutputStream dos;

	TimedMessage tm;

	RegularStore(File f) {
		rf = new File(f.getAbsolutePath() + "_RegularFile.jabp");
		// With no file the store starts empty; the first write creates the file.
		if (!rf.exists())
			return;
		try {
			// A template is added only after all four of its strings are read, so an end of file
			// inside a template drops it.
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(rf), 8192));
			// read regular transactions until end of file
			while (true)
				addElement(readRegular(dis));
		} catch (EOFException e) {
		} catch (IOException e) {
			tm = new TimedMessage(e + " in RegularStore");
			System.out.println(e);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
				tm = new TimedMessage(e + " in RegularStore");
				System.out.println(e);
			}
		}
	}

	Regular getRegular(int i) {
		return (Regular)elementAt(i);
	}

	void setRegular(Regular r, int i) {
		setElementAt(r, i);
		writeRegularFile();
	}

	void deleteRegular(int i) {
		removeElementAt(i);
		writeRegularFile();
	}

	void addRegular(Regular r) {
		addElement(r);
		writeRegularFile();
	}

	// by description, A to Z
	void sortRegulars() {
		Vector v = new Vector();
		for (int i = 0; i < size(); i++)
			v.addElement(getRegular(i).description);
		// Sorts the descriptions with compareNames and moves this vector's templates in step; ties
		// keep their order.
		Sort.sort(v, this, 0, size()-1, false, 0);
		writeRegularFile();
	}

	void writeRegularFile() {
		try {
			// Truncates the file and writes every template from the start.
			dos = new DataOutputStream(new BufferedOutputStream
					(new FileOutputStream(rf), 8192));
			for (int i = 0; i < size(); i++)
				dos.write(toByteArray(getRegular(i)));
			dos.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in writeRegularFile");
			System.out.println(e);
		}
	}

	byte[] toByteArray(Regular r) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeUTF(r.description);
			dos.writeUTF(r.amount);
			dos.writeUTF(r.reference);
			dos.writeUTF(r.category);
			dos.close();
		} catch (IOException e) {}
		return bos.toByteArray();
	}

	Regular regularFromByteArray(byte raw[]) {
		Regular r = new Regular();
		DataInputStream dis;

		try {
			dis = new DataInputStream(new ByteArrayInputStream(raw));
			// On a read error r stays the empty Regular made above.
			r = readRegular(dis);
			dis.close();
		} catch (IOException e) {
			System.err.println(e + " in regularFromByteArray");
		}

		return r;
	}

	/**
	 * EOFException is passed up; the constructor uses it to stop reading.
	 */
	Regular readRegular(DataInputStream dis) throws IOException {
		Regular r = new Regular();

		r.description = dis.readUTF();
		r.amount = dis.readUTF();
		r.reference = dis.readUTF();
		r.category = dis.readUTF();
		return r;
	}
}
