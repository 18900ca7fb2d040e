/*
 * Holds one investment and runs the dialogs that create, edit, reprice and show it. getUserInput
 * and editInvestment both go through investmentDialog, which fills its fields from the given
 * Investment but writes accepted input into this object. updatePrice reads from its argument in
 * the same way but changes only price, date and value on this. Every accepted dialog recomputes
 * value through calcValue, using the selected currency's rate from Jabp.ccys, and returns this;
 * Cancel returns null.
 */
package Jabp;

//  Investment class - a holding, its price in its own currency and its value in the home currency

import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

class Investment {
	/**
	 * Strings start empty rather than null, since InvestmentStore writes them with writeUTF, which
	 * cannot take null.
	 */
	String name = "", description = "", type = "", symbol = "", currency = "";
	/**
	 * price is in the investment's own currency; value is holding times price in the home currency
	 * and is only refreshed by calcValue.
	 */
	double holding, price, value;
	Date date = new Date();

	TimedMessage tm;

	Investment getUserInput() {
		// A new investment defaults to the home currency code, which investmentDialog then
		// preselects because i is this.
		currency = Jabp.homeCurrency.code;
		return investmentDialog("New investment", this);
	}

	Investment editInvestment(Investment i) {
		// The dialog shows i's values, but accepted input is stored in this object and returned; i
		// itself changes only when it is this.
		return investmentDialog("Edit investment", i);
	}

	// sets every field from a dialog filled in from i
	Investment investmentDialog(String title, Investment i) {
		DialogManager dm;
		TextField tfName, tfDescription, tfType, tfSymbol, tfHolding, tfPrice, tfDate;
		Choice cCurrency;
		NumberFormat nf;
		DateFormat df, dfjp;
		Vector v;

		nf = NumberFormat.getInstance();
		// Holding and price show 2 to 6 decimals, e.g. 1.5 as "1.50" and 0.1234567 as "0.123457".
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(6);
		df = new SimpleDateFormat("dd/MM/yyyy");
		// Parses the entered day with a fixed hour, so stored dates carry 02:00 local time instead
		// of midnight.
		dfjp = new SimpleDateFormat("dd/MM/yyyy HH");

		dm = new DialogManager(title);

		tfName = dm.addTextField("Name", i.name);
		tfDescription = dm.addTextField("Description", i.description);
		tfType = dm.addTextField("Type", i.type);
		tfSymbol = dm.addTextField("Symbol", i.symbol);
		tfHolding = dm.addTextField("Holding", nf.format(i.holding));
		tfPrice = dm.addTextField("Price", nf.format(i.price));
		tfDate = dm.addTextField("Date", df.format(i.date));
		cCurrency = dm.addChoice("Currency");
		// Currency codes are gathered from Jabp.ccys and sorted, so the choice lists them in
		// sorted order rather than store order.
		v = new Vector();
		for (int j = 0; j < Jabp.ccys.size(); j++)
			v.addElement(Jabp.ccys.getCurrency(j).code);
		Sort.sortString(v, 0, v.size()-1, false);
		for (int j = 0; j < v.size(); j++)
			dm.addChoiceItem(cCurrency, (String)v.elementAt(j));
		dm.setSelectedChoice(cCurrency, i.currency);

		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			name = dm.getUserText(tfName);
			description = dm.getUserText(tfDescription);
			type = dm.getUserText(tfType);
			symbol = dm.getUserText(tfSymbol);
			holding = dm.getUserDouble(tfHolding);
			price = dm.getUserDouble(tfPrice);
			try {
				// Text that does not match dd/MM/yyyy falls back to the current time instead of
				// failing.
				date = dfjp.parse(dm.getUserText(tfDate) + " 02");
			} catch (ParseException e) {
				date = new Date();
			}
			currency = dm.getSelectedChoiceString(cCurrency);
			// Value is computed before the name check, so this object is already overwritten even
			// when null is returned below.
			value = calcValue(this);

			// An empty name rejects the whole dialog: a message is shown and null returned.
			if (name.equals("")) {
				tm = new TimedMessage("No investment name supplied");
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

	Investment updatePrice(Investment i) {
		DialogManager dm;
		TextField tfPrice, tfDate;
		NumberFormat nf;
		DateFormat df, dfjp;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(6);
		df = new SimpleDateFormat("dd/MM/yyyy");
		dfjp = new SimpleDateFormat("dd/MM/yyyy HH");

		dm = new DialogManager("Update price");

		dm.addText("Name", i.name);
		tfPrice = dm.addTextField("Price", nf.format(i.price));
		// The date field starts at today rather than the investment's stored date.
		tfDate = dm.addTextField("Date", df.format(new Date()));

		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			price = dm.getUserDouble(tfPrice);
			try {
				date = dfjp.parse(dm.getUserText(tfDate) + " 02");
			} catch (ParseException e) {
				date = new Date();
			}
			value = calcValue(this);

			dm.dispose();
			return this;
		} else {
			dm.dispose();
			return null;
		}
	}

	void showInvestment(Investment i) {
		DialogManager dm;
		NumberFormat nf, nf2;
		DateFormat df;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(6);
		nf2 = NumberFormat.getInstance();
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);
		df = new SimpleDateFormat("dd/MM/yyyy");
		dm = new DialogManager("Show investment");

		dm.addText("Name", i.name);
		dm.addText("Description", i.description);
		dm.addText("Type", i.type);
		dm.addText("Symbol", i.symbol);
		dm.addText("Holding", nf.format(i.holding));
		dm.addText("Price", nf.format(i.price));
		dm.addText("Date", df.format(i.date));
		dm.addText("Currency", i.currency);
		// Value is shown with exactly 2 decimals, unlike holding and price.
		dm.addText("Value", nf2.format(i.value));

		dm.addButton("OK");
		dm.centerShow();

		dm.dispose();
	}

	// holding * price in the home currency
	double calcValue(Investment i) {
		// Divides by the currency's rate; e.g. holding 10 at price 5 with rate 2 gives 25.
		return i.holding * i.price / Jabp.ccys.getCurrency(i.currency).rate;
	}
}
