/*
 * Checks the shared behaviour that the other suites lean on: how dialogs end and read amounts, how
 * the date chooser sets a date, how the password check treats Cancel, how settings are saved and
 * reloaded, and which way each sort runs. One file is created in a temporary home before any test
 * runs, and all the tests share it. Calls that raise a dialog run on a thread from
 * DialogRobot.start while the test answers. The helpers here post window and button events
 * straight to the AWT event queue, then wait for that queue to drain.
 */
package Jabp;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.util.*;
import org.junit.*;

// The dialog, date, password, settings and sort rules the other tests rest on.
public class SupportTest {

	/**
	 * The temporary home folder; settingsRoundTrip reads Jabp.properties from it.
	 */
	static File home;

	@BeforeClass
	public static void open() throws Exception {
		home = DialogRobot.tempHome();
		DialogRobot.newFile(new File(home, "Support"), "GBP");
	}

	/**
	 * The one-element array carries the lambda's result out of the thread; it stays null when the
	 * dialog is cancelled or refused.
	 */
	static Currency newCurrency(String button, String code, String amount) throws Exception {
		Currency[] c = new Currency[1];
		Thread t = DialogRobot.start(() -> c[0] = new Currency().getUserInput());
		DialogRobot.answer("New currency", button, "Code", code, "Amount of new currency", amount);
		DialogRobot.finish(t);
		return c[0];
	}

	// Dialog ends: OK reads grouped, empty and bad amounts; Cancel, "X" and the close box cancel; messages go.
	@Test
	public void dialogEndsAndAmounts() throws Exception {
		// The grouping comma is dropped, so 1,234.56 reads as 1234.56; an empty or non-numeric
		// amount reads as 0 rather than refusing the dialog. DialogManager.cb holds true after OK
		// and false after Cancel or X.
		assertEquals(1234.56, newCurrency("OK", "USD", "1,234.56").rate, 1e-9);
		assertTrue(DialogManager.cb);
		assertEquals(0.0, newCurrency("OK", "USD", "").rate, 0);
		assertEquals(0.0, newCurrency("OK", "USD", "abc").rate, 0);
		assertNull(newCurrency("Cancel", "USD", "2"));
		assertFalse(DialogManager.cb);
		// An empty code is refused with a message label on the main frame, and that label is gone
		// again after three seconds.
		assertNull(newCurrency("OK", "", "2"));
		assertTrue(message("No currency code supplied"));
		Thread.sleep(3000);
		assertFalse(message("No currency code supplied"));

		Object[] r = {""};
		Thread t = DialogRobot.start(() -> r[0] = new Currency().getUserInput());
		DialogManager dm = DialogRobot.waitFor("New currency");
		DialogRobot.set(dm, "Code", "USD");
		// Closing the window counts as Cancel, as cbtext shows.
		closeBox(dm);
		DialogRobot.finish(t);
		assertNull(r[0]);
		assertEquals("Cancel", DialogManager.cbtext);

		int width = Jabp.fm.screenSize.width;
		// The screen width is set to 230 only for the X case and is put back before the checks.
		Jabp.fm.screenSize.width = 230;
		r[0] = "";
		t = DialogRobot.start(() -> r[0] = new Transaction().getUserInput(Jabp.as.getAccount("Bank"), null));
		DialogRobot.answer("New transaction", "X", "Description", "Rent", "Amount", "5");
		DialogRobot.finish(t);
		Jabp.fm.screenSize.width = width;
		assertNull(r[0]);
		assertEquals("X", DialogManager.cbtext);
		assertFalse(DialogManager.cb);
	}

	/**
	 * Looks only at the frame's direct children for a Label with exactly this text.
	 */
	static boolean message(String text) {
		for (Component c : Jabp.fm.getComponents())
			if (c instanceof Label && ((Label) c).getText().equals(text))
				return true;
		return false;
	}

	/**
	 * Posts the close request as the window system would, polls for up to 10 seconds (500 × 20 ms)
	 * for the window to hide, then waits until the events already queued are handled.
	 */
	static void closeBox(Window w) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
		for (int i = 0; i < 500 && w.isShowing(); i++)
			Thread.sleep(20);
		EventQueue.invokeAndWait(() -> {});
	}

	/**
	 * Polls for up to 10 seconds for a showing DateChooser and pauses 200 ms once it is found
	 * before handing it back; otherwise the test fails.
	 */
	static DateChooser chooser() throws Exception {
		for (int i = 0; i < 500; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof DateChooser && w.isShowing()) {
					Thread.sleep(200);
					return (DateChooser) w;
				}
			Thread.sleep(20);
		}
		throw new AssertionError("no date chooser");
	}

	/**
	 * Posts an action event to every button whose label matches, such as a day number or an arrow,
	 * then waits for the queue to handle it.
	 */
	static void click(DateChooser dc, String label) throws Exception {
		for (Component c : DialogRobot.components(dc))
			if (c instanceof Button && ((Button) c).getLabel().equals(label))
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
		EventQueue.invokeAndWait(() -> {});
	}

	// Date chooser: the close box keeps the typed date; OK gives the chosen day at 02:00.
	@Test
	public void dateChooserGivesChosenDay() throws Exception {
		Thread t = DialogRobot.start(() -> new Transaction().getUserInput(Jabp.as.getAccount("Bank"), null));
		// The > button opens the date chooser on the typed date, 10/03/2024.
		DialogRobot.answer("New transaction", ">", "Description", "Rent", "Date", "10/03/2024");
		DateChooser dc = chooser();
		click(dc, "<");
		click(dc, "15");
		closeBox(dc);
		DialogManager dm = DialogRobot.waitFor("New transaction");
		// Both dates carry 02:00; the chooser's close box keeps 10 March, while OK below takes the
		// chosen 15th of the month before, 15 February.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 10, 2, 0).getTime(), Jabp.jp.lastUsedDate);
		DialogRobot.press(dm, ">");
		dc = chooser();
		click(dc, "<");
		click(dc, "15");
		click(dc, "OK");
		DialogRobot.answer("New transaction", "Cancel");
		DialogRobot.finish(t);
		assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 15, 2, 0).getTime(), Jabp.jp.lastUsedDate);
	}

	// Password rule: Cancel refuses even the right password.
	@Test
	public void passwordCancelRefused() throws Exception {
		Jabp.password = "Secret";
		boolean[] r = {true};
		// Cancel makes checkPassword return false even though the typed password matches.
		Thread t = DialogRobot.start(() -> r[0] = Jabp.fm.checkPassword());
		DialogRobot.answer("Password", "Cancel", "Password", "Secret");
		DialogRobot.finish(t);
		assertFalse(r[0]);
		Jabp.password = "";
	}

	// Settings rules: saved fields read back from the home folder; a missing or bad key gives its default.
	@Test
	public void settingsRoundTrip() throws Exception {
		// The timestamp and the colour only need to round-trip unchanged.
		Jabp.jp.lastUsedDate.setTime(1700000000000L);
		Jabp.jp.colorCursor = 0x123456;
		Jabp.jp.dateType = 0;
		Jabp.jp.saveProperties();
		File f = new File(home, "Jabp.properties");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		// With dateType removed and a non-number written into fontSize, a fresh JabpProperties
		// falls back to 2 and 12.
		p.remove("dateType");
		p.setProperty("fontSize", "big");
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		JabpProperties jp = new JabpProperties();
		assertEquals(2, jp.dateType);
		assertEquals(12, jp.fontSize);
		assertEquals(1700000000000L, jp.lastUsedDate.getTime());
		assertEquals(0x123456, jp.colorCursor);
	}

	/**
	 * Joins the current balance of each element, each followed by a space, so that an order can be
	 * compared as one string.
	 */
	static String sizes(Vector v) {
		String s = "";
		for (Object o : v)
			s += ((Balance) o).current + " ";
		return s;
	}

	// Sort directions as the callers pass them, parallel vectors following.
	@Test
	public void sortDirections() {
		Vector v = new Vector(Arrays.asList("cash", "Bank", "Amex"));
		// With false, sortString gives ascending order: Amex, Bank, cash.
		Sort.sortString(v, 0, 2, false);
		assertEquals(Arrays.asList("Amex", "Bank", "cash"), v);

		v = new Vector();
		for (double d : new double[] {5, -30, 40, -10}) {
			Category c = new Category();
			c.current = d;
			v.add(c);
		}
		// For categories, true sorts by size descending, from 40 down to -30, and false sorts
		// ascending.
		Sort.sortCategoryBySize(v, 0, 3, true);
		assertEquals("40.0 5.0 -10.0 -30.0 ", sizes(v));
		Sort.sortCategoryBySize(v, 0, 3, false);
		assertEquals("-30.0 -10.0 5.0 40.0 ", sizes(v));

		v = new Vector();
		for (String code : new String[] {"EUR", "USD", "GBP"}) {
			Currency c = new Currency();
			c.code = code;
			v.add(c);
		}
		// For currencies, true puts the codes in descending order, USD first and EUR last.
		Sort.sortCurrency(v, 0, 2, true);
		assertEquals("USD", ((Currency) v.get(0)).code);
		assertEquals("EUR", ((Currency) v.get(2)).code);

		Vector dates = new Vector(Arrays.asList(new Date(300), new Date(100), new Date(200)));
		Vector pos = new Vector(Arrays.asList(0, 1, 2));
		// For dates the flag runs the other way: true sorts ascending, so dates 300, 100, 200 with
		// positions 0, 1, 2 become 100, 200, 300 with 1, 2, 0; false then gives 300, 200, 100 with
		// 0, 2, 1, the positions moving with their dates.
		Sort.sortDatePos(dates, pos, 0, 2, true);
		assertEquals(Arrays.asList(1, 2, 0), pos);
		assertEquals(new Date(100), dates.get(0));
		Sort.sortDatePos(dates, pos, 0, 2, false);
		assertEquals(Arrays.asList(0, 2, 1), pos);
		assertEquals(new Date(300), dates.get(0));
	}
}
