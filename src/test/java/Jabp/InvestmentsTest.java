/*
 * Tests the Investments view by sending commands to Jabp.fm.iv on helper threads and answering
 * their dialogs by title. Results are checked through Jabp.is on the event thread and through the
 * view's totalValue. A foreign-currency investment is valued in the home currency. The tests also
 * cover a save and reopen, refused names, the cursor on empty and partly filled pages, and the
 * sync byte round trip.
 */
package Jabp;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import org.junit.Test;

public class InvestmentsTest {

	// Whether the dialog shows a label with this text.
	static boolean hasLabel(DialogManager dm, String text) {
		for (Component c : DialogRobot.components(dm))
			if (c instanceof Label && ((Label) c).getText().equals(text))
				return true;
		return false;
	}

	/**
	 * The command runs on a helper thread because its dialog blocks; title and button name the
	 * dialog expected and the button pressed, and pairs are label/value entries for its fields.
	 */
	static void run(String command, String title, String button, String... pairs) throws Exception {
		Thread t = DialogRobot.start(() -> Jabp.fm.iv.processEvent(command));
		DialogRobot.answer(title, button, pairs);
		DialogRobot.finish(t);
	}

	/**
	 * Reads the value on the event thread and passes it out through a one-element array.
	 */
	static double value(String name) throws Throwable {
		double[] v = new double[1];
		DialogRobot.edt(() -> v[0] = Jabp.is.getInvestment(name).value);
		return v[0];
	}

	// New, Price, Edit, Show, Sort, Delete in the Investments view; values in the home currency.
	@Test
	public void investmentsView() throws Throwable {
		DialogRobot.newFile("Inv");
		DialogRobot.edt(() -> {
			Currency c = new Currency();
			c.code = "USD";
			// With a rate of 2 the value is divided by the rate: Acme's 100 × 5 = 500 USD becomes
			// 250, and with Shares at 10 × 3 = 30 the total is 280.
			c.rate = 2;
			Jabp.ccys.addCurrency2(c);
			Jabp.fm.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Investments"));
		});
		run("New", "New investment", "OK", "Name", "Shares", "Holding", "10", "Price", "3");
		run("New", "New investment", "OK", "Name", "Acme", "Holding", "100", "Price", "5", "Currency", "USD");
		assertEquals(250, value("Acme"), 1e-9);
		assertEquals(280, Jabp.fm.iv.totalValue, 1e-9);

		// The new price applies to Acme, the investment last added: 100 × 6 / 2 = 300.
		run("Price", "Update price", "OK", "Price", "6");
		assertEquals(300, value("Acme"), 1e-9);
		// Acme is renamed to Zeta with a holding of 200: 200 × 6 / 2 = 600, and the total becomes
		// 600 + 30 = 630.
		run("Edit", "Edit investment", "OK", "Name", "Zeta", "Holding", "200");
		assertEquals(600, value("Zeta"), 1e-9);
		assertEquals(630, Jabp.fm.iv.totalValue, 1e-9);

		Thread t = DialogRobot.start(() -> Jabp.fm.iv.processEvent("Show"));
		DialogManager dm = DialogRobot.waitFor("Show investment");
		assertTrue(hasLabel(dm, "600.00"));
		DialogRobot.press(dm, "OK");
		DialogRobot.finish(t);

		DialogRobot.edt(() -> {
			Jabp.fm.iv.processEvent("Sort");
			assertEquals("Shares", Jabp.is.getInvestment(1).name);
		});
		// Delete removes Shares, so the remaining total of 600 is Zeta's alone.
		run("Delete", "Delete", "OK");
		DialogRobot.edt(() -> assertEquals(1, Jabp.is.size()));
		assertEquals(600, Jabp.fm.iv.totalValue, 1e-9);

		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			Investment i = Jabp.is.getInvestment("Zeta");
			assertEquals(1, Jabp.is.size());
			assertEquals("USD", i.currency);
			assertEquals(600, i.value, 1e-9);
		});
	}

	// Error paths: a duplicate name on New or on a rename, and an empty name, are refused.
	@Test
	public void refusals() throws Throwable {
		DialogRobot.newFile("Inv3");
		DialogRobot.finish(DialogRobot.menu("Investments"));
		run("New", "New investment", "OK", "Name", "Acme", "Holding", "1", "Price", "2");
		// The duplicate name is refused, so Acme keeps its value of 1 × 2 = 2; the empty name
		// below is refused too.
		run("New", "New investment", "OK", "Name", "Acme", "Holding", "5", "Price", "2");
		run("New", "New investment", "OK", "Name", "Beta", "Holding", "1", "Price", "3");
		run("New", "New investment", "OK", "Name", "", "Holding", "1", "Price", "3");
		// Renaming Beta to the existing name Acme is refused, so both keep their values and the
		// total stays 2 + 3 = 5.
		run("Edit", "Edit investment", "OK", "Name", "Acme");
		assertEquals(2, value("Acme"), 1e-9);
		assertEquals(3, value("Beta"), 1e-9);
		DialogRobot.edt(() -> assertEquals(2, Jabp.is.size()));
		assertEquals(5, Jabp.fm.iv.totalValue, 1e-9);
	}

	// End on an empty list, and a tap on a blank row of a partly filled last page, leave the cursor on an investment.
	@Test
	public void cursorStaysOnInvestments() throws Throwable {
		DialogRobot.newFile("Inv4");
		DialogRobot.finish(DialogRobot.menu("Investments"));
		InvestmentView iv = Jabp.fm.iv;
		DialogRobot.edt(() -> iv.keyPressed(new KeyEvent(iv, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED)));
		run("New", "New investment", "OK", "Name", "I0", "Holding", "1", "Price", "1");
		run("Edit", "Edit investment", "OK", "Holding", "5");
		assertEquals(5, value("I0"), 1e-9);

		// Adds numItemsPage + 1 more investments, numItemsPage + 2 in all, so the last page is
		// only partly filled.
		for (int i = 1; i < iv.numItemsPage + 2; i++)
			run("New", "New investment", "OK", "Name", "I" + i, "Holding", "1", "Price", "1");
		DialogRobot.edt(() -> {
			for (int y : new int[] {iv.height - 1, iv.fontHeight * 3 + 1})	// the footer pages down, then row 2 of 0..1 shown
				for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
					iv.dispatchEvent(new MouseEvent(iv, id, 0, 0, 5, y, 1, false));
			iv.remove(iv.pm);
		});
		run("Edit", "Edit investment", "OK", "Holding", "7");
		assertEquals(7, value("I1"), 1e-9);
	}

	// Rule: the sync reader reads back what toByteArray wrote.
	@Test
	public void syncRecordReadsBack() throws Exception {
		DialogRobot.newFile("Inv2");
		Investment i = new Investment();
		i.name = "Fund";
		i.currency = "XYZ";
		i.holding = 123.4567;
		i.price = 1.234567;
		i.value = 152.42;

		// The value comes back within 0.005, so only two decimals are kept, while holding and
		// price come back within 1e-9; date is never set, so it is compared at its default.
		Investment r = Jabp.is.investmentFromByteArray(Jabp.is.toByteArray(i));
		assertEquals("Fund", r.name);
		assertEquals("XYZ", r.currency);
		assertEquals(i.holding, r.holding, 1e-9);
		assertEquals(i.price, r.price, 1e-9);
		assertEquals(i.value, r.value, 0.005);
		assertEquals(i.date, r.date);
	}
}
