/*
 * A saved template of description, amount, reference and category name, all held as strings.
 * processRegular lists the templates of Jabp.rs and reopens itself after Edit, Delete, Sort or a
 * New without a description, until another button ends it. Each stored change is also sent as a
 * sync record: a removal with -5 and an addition with 5.
 */
package Jabp;

//  Regular class - a saved template for the new transaction dialog

import java.awt.Choice;
import java.awt.TextField;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

class Regular {
	String description;
	String amount;
	String reference;
	String category;

	TimedMessage tm;

	Regular() {
		description = "";
		amount = "";
		reference = "";
		category = "";
	}

	Regular processRegular(Transaction t) {
		DialogManager dm;
		Choice c;
		NumberFormat nf;
		Regular r, r2;
		String command;
		int i;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		// the values typed so far: saved by New, kept by Cancel
		description = t.description;
		// An amount under 0.001 either way is kept blank; otherwise it has two decimals in the
		// default locale, so 12.5 gives 12.50.
		if (Math.abs(t.amount) < 0.001)
			amount = "";
		else
			amount = nf.format(t.amount);
		reference = t.reference;
		category = t.category.name;

		dm = new DialogManager("Regular transactions");
		c = dm.addChoice("Description");
		// Items follow rs order, so the selected index is also the template's index in rs.
		for (i = 0; i < Jabp.rs.size(); i++)
			dm.addChoiceItem(c, Jabp.rs.getRegular(i).description);
		// Use, Edit, Delete and Sort need a selected template, so they appear only when rs has
		// one.
		if (Jabp.rs.size() > 0) {
			dm.addButton("Use");
			dm.addButton("New");
			dm.addButton("Edit");
			dm.addButton("Delete");
			dm.addButton("Sort");
		} else
			dm.addButton("New");
		dm.addButton("Cancel");
		dm.centerShow();
		command = dm.checkButtonText();
		i = dm.getSelectedChoiceIndex(c);
		dm.dispose();

		if (command.equals("Use"))
			return Jabp.rs.getRegular(i);
		if (command.equals("New")) {
			if (description.equals("")) {
				tm = new TimedMessage("No description supplied");
				return processRegular(t);
			}
			// This object itself, holding t's values, is stored and returned.
			Jabp.rs.addRegular(this);
			Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(this), 5);
			return this;
		}
		if (command.equals("Edit")) {
			r = Jabp.rs.getRegular(i);
			r2 = new Regular();
			// The edit fills a fresh Regular, so r keeps the old values for the removal sync
			// record, which is written before the new one.
			r2 = r2.editRegular(r);
			if (r2 != null) {
				Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r), -5);
				Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r2), 5);
				Jabp.rs.setRegular(r2, i);
			}
			return processRegular(t);
		}
		if (command.equals("Delete")) {
			dm = new DialogManager("Delete");
			dm.addCenteredText("Are you sure?");
			dm.addOKCancelButtons();
			dm.centerShow();
			if (dm.checkButtons()) {
				// Fetched before removal so that its bytes can still be synced.
				r = Jabp.rs.getRegular(i);
				Jabp.rs.deleteRegular(i);
				Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r), -5);
			}
			dm.dispose();
			return processRegular(t);
		}
		if (command.equals("Sort")) {
			Jabp.rs.sortRegulars();
			return processRegular(t);
		}
		return this;
	}

	/**
	 * Fills this from a dialog preset with r's values and returns it, or returns null on Cancel; r
	 * is not changed.
	 */
	Regular editRegular(Regular r) {
		DialogManager dm;
		TextField tfDescription, tfAmount, tfReference;
		Choice c;
		Vector v;
		Enumeration e;
		NumberFormat nf;
		String s;
		double d;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		dm = new DialogManager("Edit regular transaction");

		tfDescription = dm.addTextField("Description", r.description);
		tfAmount = dm.addTextField("Amount", r.amount);
		tfReference = dm.addTextField("Reference", r.reference);
		c = dm.addChoice("Category");
		v = new Vector();
		e = Jabp.cs.ht.keys();
		while (e.hasMoreElements())
			v.addElement((String)e.nextElement());
		Sort.sortString(v, 0, Jabp.cs.size()-1, false);
		for (int i = 0; i < Jabp.cs.size(); i++) {
			s = (String)v.elementAt(i);
			dm.addChoiceItem(c, s);
			// an empty category means None
			if (s.equals(r.category) || (r.category.equals("") && s.equals("None")))
				dm.setSelectedChoice(c, s);
		}

		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			description = dm.getUserText(tfDescription);
			d = dm.getUserDouble(tfAmount);
			// A zero amount leaves amount as it was, which is the empty string for a fresh
			// Regular.
			if (Math.abs(d) >= 0.001)
				amount = nf.format(d);
			reference = dm.getUserText(tfReference);
			category = dm.getSelectedChoiceString(c);

			dm.dispose();
			return this;
		} else {
			dm.dispose();
			return null;
		}
	}
}
