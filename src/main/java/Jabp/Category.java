package Jabp;

//  Category class - a category's name and total (expenses positive, income negative)

import java.awt.TextField;
import java.text.NumberFormat;

class Category extends Balance {
	String name = "";

	TimedMessage tm;

	Category getUserInput() {
		return categoryDialog("New category", this);
	}

	Category editCategory(Category c) {
		return categoryDialog("Edit category", c);
	}

	// sets the name from a dialog filled in from c
	Category categoryDialog(String title, Category c) {
		DialogManager dm;
		TextField tfName;

		dm = new DialogManager(title);

		tfName = dm.addTextField("Name", c.name);

		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			name = dm.getUserText(tfName);

			if (name.equals("")) {
				tm = new TimedMessage("No category name supplied");
				dm.dispose();
				return null;
			}

			dm.dispose();
			return this;
		} else {
			dm.dispose();
			return null;
		}
	}

	void showCategory(Category c) {
		DialogManager dm;
		NumberFormat nf;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		dm = new DialogManager("Show category");

		dm.addText("Name", c.name);
		dm.addText("Current", nf.format(c.current));

		dm.addButton("OK");
		dm.centerShow();

		dm.dispose();
	}

	// the Split category is never posted to: its amount reaches other categories through the split lines
	void addTransactionToBalance(Transaction t, boolean isAccount) {
		if (!name.equals("Split"))
			current -= t.amount;
	}

	void subtractTransactionFromBalance(Transaction t, boolean isAccount) {
		if (!name.equals("Split"))
			current += t.amount;
	}

	void addSplitToBalance(Split s) {
		current -= s.amount;
	}

	void subtractSplitFromBalance(Split s) {
		current += s.amount;
	}
}
