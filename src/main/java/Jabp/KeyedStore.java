/*
 * Keeps named records in an append-only data file, each one a live flag followed by fields that
 * the subclass reads and writes, while ht maps every live name to its byte offset and display
 * slot. The constructor rebuilds ht by scanning the data file and takes the slot order from the
 * index file, which writeIndexFile rewrites after each add, delete or sort. A changed record is
 * overwritten in place only when its length is the same; otherwise a copy is appended and the old
 * one is flagged dead.
 */
package Jabp;

//  KeyedStore class - records kept by name in a random access file, listed in the order of an index file

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

abstract class KeyedStore {
	File xf;
	RandomAccessFile raf;
	/**
	 * Live name to Position; writeIndexFile needs the indexes to be exactly 0 to size()-1, each
	 * used once.
	 */
	Hashtable ht;

	TimedMessage tm;

	// the fields of one record after its live flag, name first
	abstract Object readFields(DataInput in) throws IOException;
	/**
	 * Must write exactly what readFields reads, name first, because the constructor reads the name
	 * straight after the flag.
	 */
	abstract void writeFields(DataOutput out, Object x) throws IOException;

	KeyedStore(File f, String kind) {
		String filename, name;
		DataInputStream dis;
		Vector names;
		Position p;
		boolean live;
		int pos, next;

		filename = f.getAbsolutePath();
		xf = new File(filename + "_" + kind + "Index.jabp");
		ht = new Hashtable();
		names = new Vector();

		try {
			// the names of the index file come first, so they keep their order
			if (xf.exists()) {
				dis = new DataInputStream(new BufferedInputStream(new FileInputStream(xf), 8192));
				try {
					while (true)
						names.addElement(dis.readUTF());
				} catch (EOFException e) {
				} finally {
					dis.close();
				}
			}
			// then every live record of the data file; a later record of the same name wins
			raf = new RandomAccessFile(filename + "_" + kind + "File.jabp", "rw");
			// Each pass reads the flag and the name, then seeks back to the fields so that
			// readFields moves the pointer past the whole record.
			while (raf.getFilePointer() < raf.length()) {
				pos = (int)raf.getFilePointer();
				live = raf.readBoolean();
				name = raf.readUTF();
				raf.seek(pos + 1);
				readFields(raf);
				// A later live copy of a name replaces its Position, and the name then appears in
				// names twice.
				if (live) {
					ht.put(name, new Position(-1, pos));
					names.addElement(name);
				}
			}
		} catch (IOException e) {
			tm = new TimedMessage(e + " in " + kind + "Store");
			System.out.println(e);
		}

		// Slots follow list order, and each name gets one only at its first sighting, while its
		// index is still -1: index file [B, A] and live records A, C, B give B 0, A 1, C 2.
		next = 0;
		for (int i = 0; i < names.size(); i++) {
			p = (Position)ht.get(names.elementAt(i));
			if (p != null && p.index == -1)
				p.index = next++;
		}
	}

	int size() {
		return ht.size();
	}

	Object getRecord(String name) {
		Position p = (Position)ht.get(name);

		if (p == null)
			return null;
		try {
			raf.seek(p.position + 1);
			return readFields(raf);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in getRecord");
			System.out.println(e);
			return null;
		}
	}

	Object getRecord(int i) {
		String name;

		Enumeration e = ht.keys();
		while (e.hasMoreElements()) {
			name = (String)e.nextElement();
			if (((Position)ht.get(name)).index == i)
				return getRecord(name);
		}
		return null;
	}

	int addRecord(String name, Object x) {
		// The new record takes slot size() before the put. For a new name the return value,
		// size()-index-1 after the put, is 0, and -1 means an I/O error.
		Position p = new Position(size(), 0);

		try {
			p.position = (int)raf.length();
			raf.seek(p.position);
			writeRecord(raf, x);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in addRecord");
			System.out.println(e);
			return -1;
		}
		ht.put(name, p);
		writeIndexFile();
		return size() - p.index - 1;
	}

	// false: only fixed-width fields changed, so the record is overwritten in place;
	// true: the new record is appended and the old one flagged as deleted
	void setRecord(String name, Object x, boolean rewrite, boolean countSpace) {
		Position p = (Position)ht.get(name);
		int oldLength, pos;

		if (p == null)
			return;
		try {
			raf.seek(p.position + 1);
			readFields(raf);
			// The old length includes the flag byte, as recordLength also counts it.
			oldLength = (int)raf.getFilePointer() - p.position;
			if (!rewrite && oldLength == recordLength(x)) {
				raf.seek(p.position);
				writeRecord(raf, x);
				return;
			}
			// The new copy is written before the old one is flagged dead, so a failed write leaves
			// the old record live and p unchanged.
			pos = (int)raf.length();
			raf.seek(pos);
			writeRecord(raf, x);
			raf.seek(p.position);
			raf.writeBoolean(false);
			p.position = pos;
			if (countSpace)
				Jabp.jp.reclaimSpace += oldLength;
		} catch (IOException e) {
			tm = new TimedMessage(e + " in setRecord");
			System.out.println(e);
		}
	}

	void deleteRecord(String name) {
		Position p = (Position)ht.remove(name);
		Position q;

		if (p == null)
			return;
		try {
			raf.seek(p.position);
			raf.writeBoolean(false);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in deleteRecord");
			System.out.println(e);
		}
		// Closes the gap: every slot above the removed one drops by one. The record's bytes stay
		// in the file.
		Enumeration e = ht.elements();
		while (e.hasMoreElements()) {
			q = (Position)e.nextElement();
			if (q.index > p.index)
				q.index--;
		}
		writeIndexFile();
	}

	int recordLength(Object x) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			writeRecord(new DataOutputStream(bos), x);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in recordLength");
			System.out.println(e);
		}
		return bos.size();
	}

	void writeRecord(DataOutput out, Object x) throws IOException {
		out.writeBoolean(true);
		writeFields(out, x);
	}

	// A to Z from the top of the view, which shows the highest index first
	void sortIndex() {
		Vector v = new Vector();

		Enumeration e = ht.keys();
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		// Sorts ascending by compareNames, then the k-th name gets slot size-1-k: names b, A, c
		// sort to A, b, c and get slots 2, 1, 0.
		Sort.sortString(v, 0, v.size()-1, false);
		for (int k = 0; k < v.size(); k++)
			((Position)ht.get(v.elementAt(k))).index = v.size() - 1 - k;
		writeIndexFile();
	}

	void writeIndexFile() {
		String names[] = new String[size()];
		String name;
		DataOutputStream dos;

		Enumeration e = ht.keys();
		while (e.hasMoreElements()) {
			name = (String)e.nextElement();
			// File order is slot order, which the constructor reads back into the same slots.
			names[((Position)ht.get(name)).index] = name;
		}
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(xf), 8192));
			for (int i = 0; i < names.length; i++)
				dos.writeUTF(names[i]);
			dos.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in writeIndexFile");
			System.out.println(ex);
		}
	}

	void closeFiles() {
		try {
			raf.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in closeFiles");
			System.out.println(e);
		}
	}
}
