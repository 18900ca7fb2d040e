/*
 * Holds one currency's code, description and rate against the home currency, and gathers or shows
 * these through DialogManager dialogs. The three input methods overwrite this object's own fields
 * and return this on OK or null on cancel, so the result is never a new object.
 */
package Jabp;

import java.awt.TextField;
import java.text.NumberFormat;

class Currency {
	String code;
	String description;
	/**
	 * Units of this currency per one unit of home currency; the home currency keeps 1.0.
	 */
	double rate;
	
	String textAmount;
	double amount, dNew, dHome, invertedRate;
	
	TimedMessage tm;

	Currency() {
		code = "";
		description = "";
		rate = 0.0;
	}

	Currency getUserInput() {
		DialogManager dm;
		TextField tfCode, tfDescription, tfNew, tfHome;
		
		dm = new DialogManager("New currency");
		
		tfCode = dm.addTextField("Code", "");
		tfDescription = dm.addTextField("Description", "");
		tfNew = dm.addTextField("Amount of new currency", "1.00");
		tfHome = dm.addTextField("Amount of home currency", "1.00");
		
		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			code = dm.getUserText(tfCode);
			description = dm.getUserText(tfDescription);
			dNew = dm.getUserDouble(tfNew);
			dHome = dm.getUserDouble(tfHome);
			// Rate is the new amount over the home amount, so 150.00 new against 100.00 home gives
			// 1.5.
			rate = dNew / dHome;
			
			// The fields above are already overwritten when an empty code makes this return null.
			if (code.equals("")) {
				tm = new TimedMessage("No currency code supplied");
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
	
	/**
	 * Prefills the dialog from c but writes the edited values into this object, returning this
	 * rather than c on OK.
	 */
	Currency editCurrency(Currency c) {
		DialogManager dm;
		TextField tfCode, tfDescription, tfNew, tfHome;
		NumberFormat nf;
		
		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(6);
		
		dm = new DialogManager("Edit currency");
		
		tfCode = dm.addTextField("Code", c.code);
		tfDescription = dm.addTextField("Description", c.description);
		// Unattached placeholders keep tfNew and tfHome non-null when the amount fields are
		// skipped for the home currency.
		tfNew = new TextField("");
		tfHome = new TextField("");
		// the home currency always has rate 1, so no amount fields are offered for it
		if (!c.code.equals(Jabp.homeCurrency.code)) {
			textAmount = "";
			// The current rate is offered as the new amount against 1.00 home, so pressing OK
			// unchanged gives back the rate rounded to six decimals.
			tfNew = dm.addTextField("Amount of new currency", nf.format(c.rate));
			tfHome = dm.addTextField("Amount of home currency", "1.00");
		}
				
		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			code = dm.getUserText(tfCode);
			description = dm.getUserText(tfDescription);
			// Testing c's original code keeps the home currency at rate 1.0 even if its code is
			// edited here.
			if (c.code.equals(Jabp.homeCurrency.code))
				rate = 1.0;
			else {
				dNew = dm.getUserDouble(tfNew);
				dHome = dm.getUserDouble(tfHome);
				rate = dNew / dHome;
			}
			
			dm.dispose();	
			return this;		
		} else {
			dm.dispose();	
			return null;
		}
	}
	
	Currency getHomeCurrencyUserInput() {
		DialogManager dm;
		TextField tfCode, tfDescription;
		
		dm = new DialogManager("Home currency");
		
		tfCode = dm.addTextField("Code", "");
		tfDescription = dm.addTextField("Description", "");
		
		dm.addOKCancelButtons();
		dm.centerShow();

		if (dm.checkButtons()) {
			code = dm.getUserText(tfCode);
			description = dm.getUserText(tfDescription);
			// Every other rate is measured against this currency, so its own rate is fixed at 1.0.
			rate = 1.0;
			
			dm.dispose();
			return this;
		} else {
			dm.dispose();	
			return null;
		}
	}

	
	void showCurrency(Currency c) {
		DialogManager dm;
		NumberFormat nf;
		
		nf = NumberFormat.getInstance();
		// Five fixed decimals, so a rate of 1.5 appears as 1.50000 in a locale that uses a decimal
		// point.
		nf.setMinimumFractionDigits(5);
		nf.setMaximumFractionDigits(5);
		dm = new DialogManager("Show currency");
		
		dm.addText("Name", c.code);
		dm.addText("Description", c.description);
		dm.addText("Rate", nf.format(c.rate));

		dm.addButton("OK");
		dm.centerShow();
		
		dm.dispose();
	}
}
