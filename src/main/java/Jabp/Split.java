/*
 * Dialogs that create or edit one line of a split transaction. The amount is typed unsigned with a
 * DR/CR choice, with DR stored negative and CR positive, and the category is picked by name from
 * the sorted names of Jabp.cs.
 */
package Jabp;

//  Split class - one line of a split transaction

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.TextField;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

class Split implements Cloneable {
	Transaction transaction;
	String description = "";
	double amount;
	Category category;
	Account transferAccount;

	/**
	 * Fills this from the dialog and returns it, or returns null on Cancel.
	 */
	Split getUserInput(Transaction t) {
		DialogManager dm;
		TextField tfDescription, tfAmount;
		CheckboxGroup cg;
		Checkbox cb;
		Choice c;
		Vector v;
		Enumeration e;
		NumberFormat nf;
		String s;
		double remainder;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		// the part of the transaction not yet split
		remainder = t.amount;
		// For example, t.amount -100 with splits of -30 and -20 leaves -50, which is shown as
		// 50.00 with DR chosen; a remainder of zero also selects DR.
		for (int i = 0; i < t.ss.size(); i++)
			remainder -= t.ss.getSplit(i).amount;

		dm = new DialogManager("New split");

		tfDescription = dm.addTextField("Description", "");
		tfAmount = dm.addTextField("Amount", nf.format(Math.abs(remainder)));
		cg = dm.addCheckboxGroup();
		dm.addCheckboxItem("DR/CR", "DR", remainder <= 0, "CR", remainder > 0, cg);
		c = dm.addChoice("Category");
		v = new Vector();
		e = Jabp.cs.ht.keys();
		while (e.hasMoreElements())
			v.addElement((String)e.nextElement());
		Sort.sortString(v, 0, Jabp.cs.size()-1, false);
		for (int i = 0; i < Jabp.cs.size(); i++) {
			s = (String)v.elementAt(i);
			dm.addChoiceItem(c, s);
			if (s.equals("None"))
				dm.setSelectedChoice(c, s);
		}

		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			description = dm.getUserText(tfDescription);
			cb = dm.getSelectedCheckbox(cg);
			// DR negates the typed amount.
			if (cb.getLabel().equals("DR"))
				amount = -dm.getUserDouble(tfAmount);
			else
				amount = dm.getUserDouble(tfAmount);
			category = Jabp.cs.getCategory(dm.getSelectedChoiceString(c));
			// The owning transaction is set only on OK.
			transaction = t;

			dm.dispose();
			return this;
		} else {
			dm.dispose();
			return null;
		}
	}

	/**
	 * Builds its result from a dialog preset with s's values; returns null on Cancel.
	 */
	Split editSplit(Split s) {
		DialogManager dm;
		TextField tfDescription, tfAmount;
		CheckboxGroup cg;
		Checkbox cb;
		Choice c;
		Vector v;
		Enumeration e;
		NumberFormat nf;
		String name;
		Split s2;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		dm = new DialogManager("Edit split");

		tfDescription = dm.addTextField("Description", s.description);
		tfAmount = dm.addTextField("Amount", nf.format(Math.abs(s.amount)));
		cg = dm.addCheckboxGroup();
		dm.addCheckboxItem("DR/CR", "DR", s.amount <= 0, "CR", s.amount > 0, cg);
		c = dm.addChoice("Category");
		v = new Vector();
		e = Jabp.cs.ht.keys();
		while (e.hasMoreElements())
			v.addElement((String)e.nextElement());
		Sort.sortString(v, 0, Jabp.cs.size()-1, false);
		for (int i = 0; i < Jabp.cs.size(); i++) {
			name = (String)v.elementAt(i);
			dm.addChoiceItem(c, name);
			// s.category must be set, because its name is read here.
			if (name.equals(s.category.name))
				dm.setSelectedChoice(c, name);
		}

		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			// a new split, so that s is unchanged if the caller rejects the edit
			s2 = new Split();
			// The transaction and transfer account are carried over, since the dialog cannot
			// change them.
			s2.transaction = s.transaction;
			s2.transferAccount = s.transferAccount;
			s2.description = dm.getUserText(tfDescription);
			cb = dm.getSelectedCheckbox(cg);
			if (cb.getLabel().equals("DR"))
				s2.amount = -dm.getUserDouble(tfAmount);
			else
				s2.amount = dm.getUserDouble(tfAmount);
			s2.category = Jabp.cs.getCategory(dm.getSelectedChoiceString(c));

			dm.dispose();
			return s2;
		} else {
			dm.dispose();
			return null;
		}
	}

	/**
	 * Object.clone copy of s, not of this: fields are copied by reference, so both splits share
	 * the same Transaction, Category and Account. Cloneable is implemented, so clone succeeds.
	 */
	Split cloneSplit(Split s) throws CloneNotSupportedException {
		return (Split)s.clone();
	}
}
