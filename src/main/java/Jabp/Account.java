/*
 * Holds an account's name, type and currency alongside the four balances it inherits, and keeps
 * those balances in step with transactions. getUserInput and editAccount run accountDialog, which
 * writes the entered fields into this object, then set or shift current, today and reconciled from
 * the opening balance. Postings and removals both go through addToBalance, which decides for each
 * transaction which balances it reaches.
 */
package Jabp;

//  Account class - an account's name, type, currency and balances (in the home currency)

import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.TextField;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

class Account extends Balance {
	String name = "", type = "", currency = "";
	TransactionIndex ti;
	TransactionView tv;

	TimedMessage tm;

	Account getUserInput() {
		currency = Jabp.homeCurrency.code;
		if (accountDialog("New account", this) == null)
			return null;
		// A new account has no transactions yet, so all three running balances start equal to the
		// opening balance.
		current = open;
		today = open;
		reconciled = open;
		return this;
	}

	Account editAccount(Account a) {
		double oldOpen = a.open;

		if (accountDialog("Edit account", a) == null)
			return null;
		// Each balance moves by the change in opening balance: open 100 raised to 150 takes
		// current from 400 to 450, and today and reconciled move the same way.
		current += open - oldOpen;
		today += open - oldOpen;
		reconciled += open - oldOpen;
		return this;
	}

	// sets name, type, currency and open from a dialog filled in from a
	Account accountDialog(String title, Account a) {
		DialogManager dm;
		TextField tfName, tfOpen;
		Choice cType, cCurrency;
		CheckboxGroup cg;
		NumberFormat nf;
		Vector v;
		String types[] = {"Bank", "Credit Card", "Cash", "Asset", "Liability"};

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		dm = new DialogManager(title);

		tfName = dm.addTextField("Name", a.name);
		cType = dm.addChoice("Type");
		for (int i = 0; i < types.length; i++)
			dm.addChoiceItem(cType, types[i]);
		dm.setSelectedChoice(cType, a.type);
		cCurrency = dm.addChoice("Currency");
		v = new Vector();
		for (int i = 0; i < Jabp.ccys.size(); i++)
			v.addElement(Jabp.ccys.getCurrency(i).code);
		// Currency codes are listed sorted rather than in store order, and the account's own code
		// is then selected if it is in the list.
		Sort.sortString(v, 0, v.size()-1, false);
		for (int i = 0; i < v.size(); i++)
			dm.addChoiceItem(cCurrency, (String)v.elementAt(i));
		dm.setSelectedChoice(cCurrency, a.currency);
		// The amount is shown unsigned and the DR/CR pair carries the sign: open -250 shows 250.00
		// with DR checked, and zero also shows as DR.
		tfOpen = dm.addTextField("Opening balance", nf.format(Math.abs(a.open)));
		cg = dm.addCheckboxGroup();
		dm.addCheckboxItem("DR/CR", "DR", a.open <= 0, "CR", a.open > 0, cg);

		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			name = dm.getUserText(tfName);
			type = dm.getSelectedChoiceString(cType);
			currency = dm.getSelectedChoiceString(cCurrency);
			open = dm.getUserDouble(tfOpen);
			// Reading back reverses that, so 75 entered with DR is stored as -75; text that does
			// not parse is read as 0.0.
			if (dm.getSelectedCheckbox(cg).getLabel().equals("DR"))
				open = -open;

			if (name.equals("")) {
				tm = new TimedMessage("No account name supplied");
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

	void showAccount(Account a) {
		DialogManager dm;
		NumberFormat nf;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		dm = new DialogManager("Show account");

		dm.addText("Name", a.name);
		dm.addText("Type", a.type);
		dm.addText("Currency", a.currency);
		dm.addText("Open", nf.format(a.open));
		dm.addText("Current", nf.format(a.current));
		dm.addText("Today", nf.format(a.today));
		dm.addText("Reconciled", nf.format(a.reconciled));

		dm.addButton("OK");
		dm.centerShow();

		dm.dispose();
	}

	void addTransactionToBalance(Transaction t, boolean isAccount) {
		addToBalance(t, t.amount);
	}

	void subtractTransactionFromBalance(Transaction t, boolean isAccount) {
		// Passing the negated amount makes a removal undo an earlier posting exactly on all three
		// balances.
		addToBalance(t, -t.amount);
	}

	// today leaves out entries dated after today; reconciled counts only reconciled ones
	void addToBalance(Transaction t, double amount) {
		current += amount;
		// Whole day numbers are compared, so an entry dated today counts toward today whatever its
		// time of day.
		if (Utilities.dateToDays(t.transactionDate) <= Utilities.dateToDays(new Date()))
			today += amount;
		if (t.reconciled)
			reconciled += amount;
	}
}
