/*
 * Drives the currency view and store: run() puts the view's cursor on a row, issues a command and
 * answers its dialog, while edt blocks check and change the stores on the event thread. The first
 * test adds a second currency, ties an account and an investment to it, and checks how an edit of
 * its code and rate revalues both and persists. The second covers renaming the home currency, a
 * click below a partly filled page, and commands on an empty list.
 */
package Jabp;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import org.junit.Test;

public class CurrenciesTest {

	/**
	 * Each test sets this from the showing CurrencyView before run() uses it.
	 */
	CurrencyView cv;

	/**
	 * Setting currentPos first makes Edit, Show and Delete act on that row; unlike
	 * DialogRobot.run, a dialog is always answered.
	 */
	void run(int row, String command, String title, String button, String... pairs) throws Exception {
		cv.currentPos = row;
		Thread t = DialogRobot.start(() -> cv.processEvent(command));
		DialogRobot.answer(title, button, pairs);
		DialogRobot.finish(t);
	}

	// New (not a duplicate), Edit (a rename and rate change post an FX Adjustment), Show, Sort, Delete (not in use).
	@Test
	public void currenciesView() throws Throwable {
		DialogRobot.newFile("Ccy");
		DialogRobot.edt(() -> {
			Jabp.fm.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Currencies"));
			cv = FrameTest.showing(CurrencyView.class);
		});
		run(0, "New", "New currency", "OK", "Code", "USD", "Amount of new currency", "2");
		// A second USD is not added: the size stays 2 and the rate stays 2.
		run(0, "New", "New currency", "OK", "Code", "USD", "Amount of new currency", "5");
		DialogRobot.edt(() -> {
			assertEquals(2, Jabp.ccys.size());
			assertEquals(2, Jabp.ccys.getCurrency("USD").rate, 1e-9);
			Account b = Jabp.as.getAccount("Bank");
			b.currency = "USD";
			b.current = 100;
			Jabp.as.setAccount(b, true);
			Investment i = new Investment();
			i.name = "Acme";
			i.currency = "USD";
			i.holding = 10;
			i.price = 8;
			Jabp.is.addInvestment(i);
		});

		// Afterwards Bank's 100 becomes 50 with a -50 entry, FX Adjustment holds 50, and Acme's 10
		// at 8 is valued 20.
		run(1, "Edit", "Edit currency", "OK", "Code", "USN", "Amount of new currency", "4");
		DialogRobot.edt(() -> {
			assertNull(Jabp.ccys.getCurrency("USD"));
			assertEquals(4, Jabp.ccys.getCurrency("USN").rate, 1e-9);
			Account a = Jabp.as.getAccount("Bank");
			assertEquals("USN", a.currency);
			assertEquals(50, a.current, 1e-9);
			assertEquals(-50, new TransactionIndex(a).getTransaction(a, 0).amount, 1e-9);
			assertEquals(50, Jabp.cs.getCategory("FX Adjustment").current, 1e-9);
			assertEquals(20, Jabp.is.getInvestment("Acme").value, 1e-9);
		});

		Thread t = DialogRobot.start(() -> cv.processEvent("Show"));
		// Show prints the rate to five decimals.
		assertTrue(InvestmentsTest.hasLabel(DialogRobot.waitFor("Show currency"), "4.00000"));
		DialogRobot.press(DialogRobot.waitFor("Show currency"), "OK");
		DialogRobot.finish(t);

		DialogRobot.edt(() -> {
			Currency z = new Currency();
			z.code = "ZZZ";
			Jabp.ccys.addCurrency(z);
			// Adding straight to the store leaves the view's count behind, so it is raised by hand
			// before Sort.
			cv.numItems++;
			cv.processEvent("Sort");
			assertEquals("ZZZ", Jabp.ccys.getCurrency(0).code);
		});

		run(0, "Delete", "Delete", "OK");
		run(1, "Delete", "Delete", "OK");
		// Three currencies after two deletes means only one of them removed a currency.
		assertEquals(3, Jabp.ccys.size());
		run(2, "Delete", "Delete", "OK");
		assertNull(Jabp.ccys.getCurrency("ZZZ"));

		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			assertEquals(2, Jabp.ccys.size());
			assertEquals(4, Jabp.ccys.getCurrency("USN").rate, 1e-9);
			assertEquals(50, Jabp.as.getAccount("Bank").current, 1e-9);
		});
	}

	// A renamed home currency renames the accounts' currency; a click below a part-filled last page
	// opens the options; Edit, Delete and End then New on an empty list (only a companion's sync file
	// can empty it); getPassword before the currency file exists.
	@Test
	public void offTheList() throws Throwable {
		File base = DialogRobot.newFile("Off");
		// getPassword gives false for a currency file that does not exist yet.
		assertFalse(Jabp.ccys.getPassword(new File(base + "None")));
		DialogRobot.edt(() -> {
			Jabp.fm.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Currencies"));
			cv = FrameTest.showing(CurrencyView.class);
		});
		run(0, "Edit", "Edit currency", "OK", "Code", "GBX");
		DialogRobot.edt(() -> {
			assertEquals("GBX", Jabp.as.getAccount("Bank").currency);
			cv.paint(cv.getGraphics());
			// The preceding paint sets numItemsPage; adding one more than a page makes page down
			// reach a partly filled last page.
			for (int i = 0; i <= cv.numItemsPage; i++) {
				Currency c = new Currency();
				c.code = "C" + i;
				Jabp.ccys.addCurrency(c);
			}
			cv.numItems = Jabp.ccys.size();
			cv.keyPressed(new KeyEvent(cv, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
			Jabp.jp.optionsDisplay = 1;
		});
		MouseEvent blank = new MouseEvent(cv, MouseEvent.MOUSE_RELEASED, 0, 0, 5, cv.fontHeight * 4 + 2, 1, false);
		DialogRobot.run(() -> { cv.mousePressed(blank); cv.mouseReleased(blank); }, "Options", "Cancel");

		DialogRobot.edt(() -> {
			// numItems is zeroed to match the emptied store, so Edit, End and then Delete, which
			// shows no dialog, run on zero rows.
			Jabp.ccys.removeAllElements();
			cv.numItems = 0;
			cv.processEvent("Edit");
			cv.keyPressed(new KeyEvent(cv, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
		});
		DialogRobot.run(() -> cv.processEvent("Delete"), null, null);
		DialogRobot.run(() -> cv.processEvent("New"), "New currency", "OK", "Code", "USD");
		DialogRobot.edt(() -> {
			cv.paint(cv.getGraphics());
			assertEquals("USD", cv.ccy.code);
		});
	}
}
