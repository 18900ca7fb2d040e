/*
 * Stores categories as records keyed by name through KeyedStore, following the account store's
 * pattern but with only a name ahead of the four balances. readFields and writeFields give the
 * stored layout with doubles. toByteArray and categoryFromByteArray give the sync layout with the
 * balances as whole cents in ints, and each pair reads fields in the order they are written.
 */
package Jabp;

//  CategoryStore class - the categories, kept in base_CategoryFile.jabp and base_CategoryIndex.jabp

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

class CategoryStore extends KeyedStore {

	CategoryStore(File f) {
		super(f, "Category");
	}

	Category getCategory(String name) {
		return (Category)getRecord(name);
	}

	Category getCategory(int i) {
		return (Category)getRecord(i);
	}

	/**
	 * addCategory drops the position that addRecord returns, while addCategory2 passes it on.
	 */
	void addCategory(Category c) {
		addRecord(c.name, c);
	}

	int addCategory2(Category c) {
		return addRecord(c.name, c);
	}

	void setCategory(Category c, boolean rewrite) {
		setRecord(c.name, c, rewrite, true);
	}

	void setCategory2(Category c, boolean rewrite) {
		setRecord(c.name, c, rewrite, false);
		writeIndexFile();
	}

	void deleteCategory(Category c) {
		deleteRecord(c.name);
	}

	int calculateCategoryLength(Category c) {
		return recordLength(c);
	}

	void sortCategoryIndex() {
		sortIndex();
	}

	void closeCategoryFiles() {
		closeFiles();
	}

	Object readFields(DataInput in) throws IOException {
		Category c = new Category();

		c.name = in.readUTF();
		c.open = in.readDouble();
		c.current = in.readDouble();
		c.today = in.readDouble();
		c.reconciled = in.readDouble();
		return c;
	}

	void writeFields(DataOutput out, Object x) throws IOException {
		Category c = (Category)x;

		out.writeUTF(c.name);
		out.writeDouble(c.open);
		out.writeDouble(c.current);
		out.writeDouble(c.today);
		out.writeDouble(c.reconciled);
	}

	byte[] toByteArray(Category c) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeUTF(c.name);
			// Balances are rounded to cents, so 3.456 becomes 346 and reads back as 3.46.
			dos.writeInt((int)Math.rint(c.open*100));
			dos.writeInt((int)Math.rint(c.current*100));
			dos.writeInt((int)Math.rint(c.today*100));
			dos.writeInt((int)Math.rint(c.reconciled*100));
			dos.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in toByteArray");
			System.out.println(e);
		}
		return bos.toByteArray();
	}

	Category categoryFromByteArray(byte raw[]) {
		Category c = new Category();
		DataInputStream dis;

		try {
			dis = new DataInputStream(new ByteArrayInputStream(raw));
			c.name = dis.readUTF();
			c.open = dis.readInt() / 100.0;
			c.current = dis.readInt() / 100.0;
			c.today = dis.readInt() / 100.0;
			c.reconciled = dis.readInt() / 100.0;
			dis.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in categoryFromByteArray");
			System.out.println(e);
		}
		return c;
	}

	/**
	 * Other code tests these three names directly: Category skips postings to Split, and the sync
	 * code treats a standing order in Transfer as a transfer pair.
	 */
	void setUpCategories() {
		String names[] = {"None", "Split", "Transfer"};
		Category c;

		for (int i = 0; i < names.length; i++) {
			c = new Category();
			c.name = names[i];
			addCategory(c);
		}
	}
}
