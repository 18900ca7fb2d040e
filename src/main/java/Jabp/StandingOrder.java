/*
 * Holds one standing order: an amount due in an account every interval of a period, from the
 * processing date until the end date. getUserInput2 fills an order from a dialog, reopens it
 * whenever a date button picks a date, then checks the order and converts a foreign amount into
 * the home currency. A transfer is a pair of orders named base plus " >" and base plus " <", with
 * opposite amounts, made by getTransferStandingOrder. showStandingOrder displays an order without
 * editing.
 */
package Jabp;

import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

//  StandingOrder class - an entry made in an account every period until an end date

class StandingOrder {
	String name;
	Account account;
	double amount;
	String reference;
	Category category;
	String currency;
	Date processingDate;
	Date startDate;
	Date endDate;
	/**
	 * Index into periods, from 0 for yearly to 3 for daily.
	 */
	int period;
	/**
	 * Number of periods between occurrences; at least 1 once checked.
	 */
	int interval;

	/**
	 * The array position is the stored period value, so the order of these names must not change.
	 */
	static String periods[] = {"Yearly", "Monthly", "Weekly", "Daily"};

	TimedMessage tm;

	/**
	 * Defaults: monthly every 1, with processing and start date today at 02:00:00.000 and the end
	 * date far ahead at the same time. The home currency must already be set.
	 */
	StandingOrder() {
		GregorianCalendar gc = new GregorianCalendar();

		name = "";
		amount = 0;
		reference = "";
		currency = Jabp.homeCurrency.code;
		period = 1;
		interval = 1;
		gc.set(Calendar.HOUR_OF_DAY, 2);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		processingDate = gc.getTime();
		startDate = gc.getTime();
		// Setting year, month and day keeps the 02:00 time.
		gc.set(2099, Calendar.DECEMBER, 31);
		endDate = gc.getTime();
	}

	/**
	 * Works on a new order, never on this.
	 */
	StandingOrder getUserInput() {
		return getUserInput2("New standing order", new StandingOrder());
	}

	/**
	 * Changes so in place and returns it, or returns null.
	 */
	StandingOrder editStandingOrder(StandingOrder so) {
		return getUserInput2("Edit standing order", so);
	}

	// fills so in from a dialog; a transfer half keeps its " >" or " <" suffix, which the dialog
	// does not show
	StandingOrder getUserInput2(String title, StandingOrder so) {
		DialogManager dm;
		TextField tfName, tfAmount, tfReference, tfProcessingDate, tfEndDate, tfInterval;
		CheckboxGroup cg;
		Choice cAccount, cCategory, cCurrency, cPeriod;
		NumberFormat nf;
		DateFormat df, dfjp;
		GregorianCalendar gc;
		DateChooser dc;
		Currency ccy;
		Vector v;
		Date date;
		String suffix, s;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		df = new SimpleDateFormat("dd/MM/yyyy");
		dfjp = new SimpleDateFormat("dd/MM/yyyy HH");	// the entered date is parsed at 02:00

		suffix = "";
		// For example, "Rent >" gives the suffix " >", and the name field shows "Rent".
		if (so.name.endsWith(" >") || so.name.endsWith(" <"))
			suffix = so.name.substring(so.name.length()-2);
		s = "";
		// An amount under 0.001 either way is shown blank.
		if (Math.abs(so.amount) >= 0.001)
			s = nf.format(Math.abs(so.amount));

		dm = new DialogManager(title);

		tfName = dm.addTextField("Name", so.name.substring(0, so.name.length()-suffix.length()));
		tfAmount = dm.addTextField("Amount", s);
		cg = dm.addCheckboxGroup();
		dm.addCheckboxItem("DR/CR", "DR", so.amount <= 0, "CR", so.amount > 0, cg);
		tfReference = dm.addTextField("Reference", so.reference);
		cAccount = addSortedChoice(dm, "Account", Jabp.as.ht.keys(), so.account == null ? "" : so.account.name);
		cCategory = addSortedChoice(dm, "Category", Jabp.cs.ht.keys(), so.category == null ? "None" : so.category.name);
		tfProcessingDate = dm.addTextFieldWithButton("Processing Date", df.format(so.processingDate), "1>");
		tfEndDate = dm.addTextFieldWithButton("End Date", df.format(so.endDate), "2>");
		v = new Vector();
		for (int i = 0; i < Jabp.ccys.size(); i++)
			v.addElement(Jabp.ccys.getCurrency(i).code);
		cCurrency = addSortedChoice(dm, "Currency", v.elements(), so.currency);
		cPeriod = dm.addChoice("Period");
		for (int i = 0; i < periods.length; i++)
			dm.addChoiceItem(cPeriod, periods[i]);
		dm.setSelectedChoice(cPeriod, so.period);
		tfInterval = dm.addTextField("Interval", "" + so.interval);

		dm.addOKCancelButtons();
		dm.centerShow();

		if (!dm.checkButtons()) {
			dm.dispose();
			return null;
		}
		s = dm.getUserText(tfName);
		// so is not yet changed when a blank name or a bad date returns null.
		if (s.equals("")) {
			tm = new TimedMessage("No name supplied");
			dm.dispose();
			return null;
		}
		try {
			date = dfjp.parse(dm.getUserText(tfProcessingDate) + " 02");
			so.endDate = dfjp.parse(dm.getUserText(tfEndDate) + " 02");
		} catch (ParseException pe) {
			tm = new TimedMessage("Illegal date format");
			dm.dispose();
			return null;
		}
		// the 1> and 2> buttons open a date chooser, then the dialog is shown again
		if (dm.checkButtonText().equals("1>")) {
			gc = new GregorianCalendar();
			gc.setTime(date);
			dc = new DateChooser(Jabp.fm, gc);
			if (dc.showDateChooser() == 1)
				date = dc.getDate().getTime();
		}
		if (dm.checkButtonText().equals("2>")) {
			gc = new GregorianCalendar();
			gc.setTime(so.endDate);
			dc = new DateChooser(Jabp.fm, gc);
			if (dc.showDateChooser() == 1)
				so.endDate = dc.getDate().getTime();
		}
		// the start date anchors the day of the month, so it moves with the processing date
		if (Utilities.dateToDays(date) != Utilities.dateToDays(so.processingDate))
			so.startDate = date;
		so.processingDate = date;
		// The suffix is put back so that a transfer half keeps its name.
		so.name = s + suffix;
		if (dm.getSelectedCheckbox(cg).getLabel().equals("DR"))
			so.amount = -dm.getUserDouble(tfAmount);
		else
			so.amount = dm.getUserDouble(tfAmount);
		so.reference = dm.getUserText(tfReference);
		so.account = Jabp.as.getAccount(dm.getSelectedChoiceString(cAccount));
		so.category = Jabp.cs.getCategory(dm.getSelectedChoiceString(cCategory));
		so.currency = dm.getSelectedChoiceString(cCurrency);
		so.period = dm.getSelectedChoiceIndex(cPeriod);
		try {
			// A non-numeric interval becomes 0 and is rejected below once OK is pressed.
			so.interval = Integer.parseInt(dm.getUserText(tfInterval).trim());
		} catch (NumberFormatException e) {
			so.interval = 0;
		}
		dm.dispose();

		// After a date button the dialog opens again with everything entered, including the picked
		// date, already saved in so; the checks below run only after OK.
		if (dm.checkButtonText().equals("1>") || dm.checkButtonText().equals("2>"))
			return getUserInput2(title, so);

		// These checks run after so has been updated, so a null return still leaves so changed.
		if (so.interval < 1) {
			tm = new TimedMessage("Interval must be a number of 1 or more");
			return null;
		}
		if (Utilities.dateToDays(so.endDate) < Utilities.dateToDays(so.processingDate)) {
			tm = new TimedMessage("End date is before processing date");
			return null;
		}
		// a foreign amount is converted to the home currency and recorded in the reference
		ccy = Jabp.ccys.getCurrency(so.currency);
		// For example, code ABC at rate 2 with amount -50.00 gives reference ABC50.00 and amount
		// -25.00. A reference that already starts with the code is kept as it is.
		if (!ccy.code.equals(Jabp.homeCurrency.code)) {
			if (so.reference.equals(""))
				so.reference = ccy.code + nf.format(Math.abs(so.amount));
			else if (!so.reference.startsWith(ccy.code))
				so.reference = ccy.code + nf.format(Math.abs(so.amount)) + "|" + so.reference;
			so.amount /= ccy.rate;
		}
		// Every order leaves here in the home currency.
		so.currency = Jabp.homeCurrency.code;

		return so;
	}

	/**
	 * Adds the names from e sorted with compareNames, then selects the one passed as selected.
	 */
	Choice addSortedChoice(DialogManager dm, String label, Enumeration e, String selected) {
		Choice c = dm.addChoice(label);
		Vector v = new Vector();

		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		Sort.sortString(v, 0, v.size()-1, false);
		for (int i = 0; i < v.size(); i++)
			dm.addChoiceItem(c, (String)v.elementAt(i));
		dm.setSelectedChoice(c, selected);
		return c;
	}

	/**
	 * Needs account and category set and period in 0 to 3; negative amounts show as DR, others as
	 * CR.
	 */
	void showStandingOrder(StandingOrder so) {
		DialogManager dm;
		NumberFormat nf;
		DateFormat df;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		df = new SimpleDateFormat("dd/MM/yyyy");

		dm = new DialogManager("Show standing order");

		dm.addText("Name", so.name);
		dm.addText("Account", so.account.name);
		if (so.amount < 0)
			dm.addText("Amount", nf.format(Math.abs(so.amount)) + " DR");
		else
			dm.addText("Amount", nf.format(so.amount) + " CR");
		dm.addText("Reference", so.reference);
		dm.addText("Category", so.category.name);
		dm.addText("Processing Date", df.format(so.processingDate));
		dm.addText("End Date", df.format(so.endDate));
		dm.addText("Currency", so.currency);
		dm.addText("Period", periods[so.period]);
		dm.addText("Interval", "" + so.interval);

		dm.addButton("OK");
		dm.centerShow();

		dm.dispose();
	}

	// names so as the " >" half of a transfer and returns its " <" half in the chosen account
	StandingOrder getTransferStandingOrder(StandingOrder so) {
		DialogManager dm;
		Choice c;
		StandingOrder so1;
		String base;

		dm = new DialogManager("Select transfer account");

		// Items are sorted names. When the first one is the order's own account, item 1 is chosen
		// below, which needs a second account.
		c = addSortedChoice(dm, "Account", Jabp.as.ht.keys(), "");
		// offer the first account that is not the order's own
		if (c.getItem(0).equals(so.account.name))
			dm.setSelectedChoice(c, 1);

		dm.addOKCancelButtons();
		dm.centerShow();

		if (!dm.checkButtons()) {
			dm.dispose();
			return null;
		}
		// Stripping an old suffix keeps suffixes from stacking: "Rent >" and "Rent" both give
		// "Rent >" and "Rent <".
		base = so.name;
		if (base.endsWith(" >") || base.endsWith(" <"))
			base = base.substring(0, base.length()-2);
		so.name = base + " >";

		so1 = new StandingOrder();
		so1.name = base + " <";
		so1.account = Jabp.as.getAccount(dm.getSelectedChoiceString(c));
		// The other half moves the same amount in the other direction.
		so1.amount = -so.amount;
		so1.reference = so.reference;
		so1.category = so.category;
		so1.currency = so.currency;
		// New Date objects, so the two halves share no mutable dates.
		so1.processingDate = new Date(so.processingDate.getTime());
		so1.startDate = new Date(so.startDate.getTime());
		so1.endDate = new Date(so.endDate.getTime());
		so1.period = so.period;
		so1.interval = so.interval;

		dm.dispose();
		return so1;
	}
}
