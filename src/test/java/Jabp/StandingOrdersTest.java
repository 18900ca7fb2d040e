/*
 * Drives the Standing Orders view through its own command handler and checks the stored orders,
 * the postings and the balances that follow. Each test starts a fresh file with open, which leaves
 * the view in sov. A command runs on its own thread through run while the test answers its
 * dialogs, and finish then waits for that thread. add enters one order through the New dialog and,
 * for a Transfer category, also picks Cash as the other account. Results are read on the event
 * thread through DialogRobot.edt.
 */
package Jabp;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

// The Standing Orders view and the standing-order rules: processing at open and by date.
public class StandingOrdersTest {

	/**
	 * One dd/MM/yyyy format serves both for the typed dates and for the checks made through date.
	 */
	static final SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yyyy");
	StandingOrderView sov;

	void open(String base) throws Throwable {
		DialogRobot.newFile(base);
		DialogRobot.finish(DialogRobot.menu("Standing Orders"));
		sov = Jabp.fm.sov;
	}

	/**
	 * The command is run off the test thread so that the test can answer the dialog it raises; the
	 * caller must pass the returned thread to finish.
	 */
	Thread run(String command) {
		return DialogRobot.start(() -> sov.processEvent(command));
	}

	/**
	 * Every order gets an amount of 10.00, so the balance checks below count in tens.
	 */
	void add(String name, String account, String category, String date, String end, String period) throws Throwable {
		Thread t = run("New");
		DialogRobot.answer("New standing order", "OK", "Name", name, "Amount", "10.00", "Account", account,
				"Category", category, "Processing Date", date, "End Date", end, "Period", period);
		if (category.equals("Transfer"))
			DialogRobot.answer("Select transfer account", "OK", "Account", "Cash");
		DialogRobot.finish(t);
	}

	String date(StandingOrder so) {
		return DF.format(so.processingDate);
	}

	@Test // New (also a transfer pair), Edit, Show, Sort, Delete, Process in the view
	public void standingOrdersView() throws Throwable {
		open("Orders");
		add("Rent", "Bank", "None", "15/03/2098", "31/12/2099", "Monthly");
		// A Transfer order is stored as a pair named with > and < suffixes, so two adds give three
		// orders; the < side sits on Cash with the positive amount.
		add("Save", "Bank", "Transfer", "15/02/2098", "31/12/2099", "Monthly");
		DialogRobot.edt(() -> {
			assertEquals(3, sov.numItems);
			assertEquals("Cash", Jabp.sos.getStandingOrder("Save <").account.name);
			assertEquals(10.0, Jabp.sos.getStandingOrder("Save <").amount, 0.001);
		});

		// Edit acts on the order at the cursor; setting 25 changes both sides of the pair, with
		// opposite signs, as the next checks show.
		Thread t = run("Edit");
		DialogRobot.answer("Edit standing order", "OK", "Amount", "25.00");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> {
			assertEquals(-25.0, Jabp.sos.getStandingOrder("Save >").amount, 0.001);
			assertEquals(25.0, Jabp.sos.getStandingOrder("Save <").amount, 0.001);
		});

		t = run("Show");
		DialogRobot.answer("Show standing order", "OK");
		DialogRobot.finish(t);

		// After Sort, Rent sits at index 2, behind the two Save orders.
		DialogRobot.finish(run("Sort"));
		DialogRobot.edt(() -> assertEquals("Rent", Jabp.sos.getStandingOrder(2).name));

		// Position 1 holds one side of the transfer; the count falling from 3 to 1 shows that its
		// pair is deleted with it.
		sov.currentPos = 1;
		t = run("Delete");
		DialogRobot.answer("Delete", "OK");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> assertEquals(1, sov.numItems));

		// Processing up to 15/03/2098 posts Rent once, taking Bank to -10, and moves its date on
		// one month to 15/04/2098.
		t = run("Process");
		DialogRobot.answer("Specify date", "OK", "Date", "15/03/2098");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> {
			assertEquals(1, DialogRobot.entries("Bank").ti.size());
			assertEquals(-10.0, Jabp.as.getAccount("Bank").current, 0.001);
			assertEquals("15/04/2098", date(Jabp.sos.getStandingOrder("Rent")));
		});
	}

	@Test // End on an empty list, and a tap on a blank row of a partly filled last page, leave the cursor on an order
	public void cursorStaysOnOrders() throws Throwable {
		open("Cursor");
		// VK_END on a list with no orders must leave a usable cursor, or the Edit after the first
		// add would miss O0.
		DialogRobot.edt(() -> sov.keyPressed(new KeyEvent(sov, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED)));
		add("O0", "Bank", "None", "15/03/2098", "31/12/2099", "Monthly");
		Thread t = run("Edit");
		DialogRobot.answer("Edit standing order", "OK", "Amount", "25.00");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> assertEquals(-25.0, Jabp.sos.getStandingOrder("O0").amount, 0.001));

		// numItemsPage + 2 orders in all leave exactly two on the last page, so the third row
		// there is blank.
		for (int i = 1; i < sov.numItemsPage + 2; i++)
			add("O" + i, "Bank", "None", "15/03/2098", "31/12/2099", "Monthly");
		DialogRobot.edt(() -> {
			for (int y : new int[] {sov.height - 1, sov.fontHeight * 3 + 1})	// the footer pages down, then row 2 of 0..1 shown
				for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
					sov.dispatchEvent(new MouseEvent(sov, id, 0, 0, 5, y, 1, false));
			sov.remove(sov.popupMenu);
		});
		// After the tap on the blank row, Edit must still land on an order, which the test expects
		// to be O1.
		t = run("Edit");
		DialogRobot.answer("Edit standing order", "OK", "Amount", "30.00");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> assertEquals(-30.0, Jabp.sos.getStandingOrder("O1").amount, 0.001));
	}

	@Test // Orders due at open are offered with Defer/Process
	public void dueOrdersOfferedAtOpen() throws Throwable {
		open("Due");
		String today = DF.format(new Date());
		// 86400000 ms is one day, so Paper fell due yesterday and Milk falls due today; both are
		// due when the file reopens.
		add("Paper", "Cash", "None", DF.format(new Date(System.currentTimeMillis() - 86400000L)), "31/12/2099", "Monthly");
		add("Milk", "Cash", "None", today, "31/12/2099", "Monthly");
		// reopen raises the due-order dialogs, so it runs on its own thread while the answers come
		// from here.
		Thread t = DialogRobot.thread(() -> {
			try {
				DialogRobot.reopen();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The checks show that the first offer is Paper, which is deferred and posts nothing, and
		// the second is Milk, which is processed.
		DialogRobot.answer("Standing order", "Defer");
		DialogRobot.answer("Standing order", "Process");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> {
			Account cash = DialogRobot.entries("Cash");
			assertEquals(1, cash.ti.size());
			assertEquals("Milk", cash.ti.getTransaction(cash, 0).description);
			assertFalse(date(Jabp.sos.getStandingOrder("Paper")).equals(today));
			assertTrue(Jabp.sos.getStandingOrder("Milk").processingDate.after(new Date()));
		});
	}

	@Test // rules: catch-up of a monthly order, an ended order removed, a transfer pair posts to both accounts
	public void processingRules() throws Throwable {
		open("Rules");
		add("Rent", "Bank", "None", "31/01/2098", "31/12/2099", "Monthly");
		add("Gym", "Bank", "None", "01/01/2098", "02/01/2098", "Daily");
		add("Save", "Bank", "Transfer", "15/03/2098", "31/12/2099", "Monthly");
		// Worked to 31/03/2098: Rent posts on 31/01, in February and on 31/03, and its next date
		// falls on 30/04; Gym posts on 01/01 and 02/01, then passes its end date and is removed;
		// Save posts once on 15/03. That makes 3 + 2 + 1 = 6 Bank entries of -10, or -60, while
		// Cash takes the +10 side and Transfer nets to 0.
		Date end = DF.parse("31/03/2098");
		DialogRobot.edt(() -> {
			Jabp.sos.processStandingOrders(end, false);
			assertEquals("30/04/2098", date(Jabp.sos.getStandingOrder("Rent")));
			assertNull(Jabp.sos.getStandingOrder("Gym"));
			// Three orders remain: Rent and the two sides of Save.
			assertEquals(3, Jabp.sos.size());
			assertEquals(6, DialogRobot.entries("Bank").ti.size());
			assertEquals(-60.0, Jabp.as.getAccount("Bank").current, 0.001);
			Account cash = DialogRobot.entries("Cash");
			Transaction t = cash.ti.getTransaction(cash, 0);
			assertEquals(10.0, t.amount, 0.001);
			assertEquals("Bank", t.transferAccount.name);
			assertEquals(10.0, Jabp.as.getAccount("Cash").current, 0.001);
			assertEquals(0.0, Jabp.cs.getCategory("Transfer").current, 0.001);
			assertEquals("15/04/2098", date(Jabp.sos.getStandingOrder("Save <")));
		});
	}
}
