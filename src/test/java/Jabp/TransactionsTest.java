/*
 * Exercises an account's entries through the commands of its entries view, then checks the stored
 * entries, the account balances and the category totals, mostly after reopening the file. newFile
 * makes a fresh numbered file with Food and Car categories and opens Bank's entries, and open
 * returns to the account list and selects an account by its index. Commands run on their own
 * thread, through run or through split for the split view, while the test answers their dialogs. A
 * Split entry hides the entries view behind a split view until a Close is accepted.
 */
package Jabp;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import org.junit.Test;

// An account's entries through TransactionView's own commands.
public class TransactionsTest {

	/**
	 * Counts the files made so far, so each test gets its own file name: Tx0, Tx1 and so on.
	 */
	static int files;

	static TransactionView newFile() throws Exception {
		DialogRobot.newFile("Tx" + files++);
		for (String name : new String[] {"Food", "Car"}) {
			Category c = new Category();
			c.name = name;
			// addCategory2 is called with no dialog answered, so the categories exist before any
			// entry posts to Food or Car.
			Jabp.cs.addCategory2(c);
		}
		return open("Bank");
	}

	static TransactionView open(String name) throws Exception {
		TransactionView[] tv = new TransactionView[1];
		DialogRobot.finish(DialogRobot.menu("Accounts"));	// back to the list, as an entry leaves it stale
		EventQueue.invokeAndWait(() -> {
			Jabp.fm.av.startPos = 0;
			// The list shows accounts in reverse index order, so the account at index i is on row
			// size - 1 - i; with startPos at 0, that row is also the cursor position.
			Jabp.fm.av.currentPos = Jabp.as.size() - 1 - ((Position) Jabp.as.ht.get(name)).index;
			Jabp.fm.av.processEvent("Entries");
			tv[0] = Jabp.fm.av.selectedAccount.tv;
		});
		return tv[0];
	}

	static Thread run(TransactionView tv, String command) {
		return DialogRobot.start(() -> tv.processEvent(command));
	}

	static void add(TransactionView tv, String desc, String amount, String cat, String date, String... ccy) throws Exception {
		Thread t = run(tv, "New");
		DialogRobot.answer("New transaction", "OK", "Description", desc, "Amount", amount, "Category", cat, "Date", date,
				"Currency", ccy.length > 0 ? ccy[0] : "GBP");
		DialogRobot.finish(t);
	}

	/**
	 * Waits up to 5 seconds (500 × 10 ms) for a pending cursor move to settle at -1, drains the
	 * event queue, then returns the cursor's absolute row.
	 */
	static int row(TransactionView tv) throws Exception {
		for (int i = 0; i < 500 && tv.pendingPos > -1; i++) Thread.sleep(10);
		EventQueue.invokeAndWait(() -> {});
		assertEquals(-1, tv.pendingPos);
		return tv.startPos + tv.currentPos;
	}

	static Transaction entry(String name, int k) {
		Account a = DialogRobot.entries(name);
		return a.ti.getTransaction(a, k);
	}

	static double cat(String name) {
		return Jabp.cs.getCategory(name).current;
	}

	static String date(Transaction t) {
		return new SimpleDateFormat("dd/MM/yyyy").format(t.transactionDate);
	}

	/**
	 * Returns the first visible split view on the main frame, or null when none is shown; tests
	 * use this to tell whether Close was accepted.
	 */
	static SplitView splitView() {
		for (Component c : Jabp.fm.getComponents())
			if (c instanceof SplitView && c.isVisible()) return (SplitView) c;
		return null;
	}

	static void split(SplitView sv, String command, String title, String... pairs) throws Exception {
		Thread t = DialogRobot.start(() -> sv.processEvent(command));
		// A null title means the command raises no dialog to answer, as with Close.
		if (title != null) DialogRobot.answer(title, "OK", pairs);
		DialogRobot.finish(t);
	}

	/**
	 * Builds a 100.00 Bank entry split into Food at 60.00 and Fuel in Car with no amount typed,
	 * then ends the split view with Close.
	 */
	static void splitEntry() throws Throwable {
		add(newFile(), "Shopping", "100.00", "Split", "01/01/2023");
		SplitView sv = splitView();
		split(sv, "New", "New split", "Description", "Food", "Amount", "60.00", "Category", "Food");
		split(sv, "New", "New split", "Description", "Fuel", "Category", "Car");
		split(sv, "Close", null);
	}

	@Test // New: a foreign amount converted at the currency's rate, on the typed date
	public void newPostsConvertedEntry() throws Throwable {
		TransactionView tv = newFile();
		Currency usd = new Currency();
		usd.code = "USD";
		// At a rate of 2.0, 100.00 USD posts as 50.00 in the account, and the reference keeps the
		// foreign amount as USD100.00.
		usd.rate = 2.0;
		Jabp.ccys.addCurrency2(usd);
		add(tv, "Hotel", "100.00", "Food", "15/03/2023", "USD");
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			Transaction t = entry("Bank", 0);
			assertEquals("Hotel", t.description);
			assertEquals(-50.0, t.amount, 0.001);
			assertEquals("USD100.00", t.reference);
			assertEquals("15/03/2023", date(t));
			assertEquals(-50.0, Jabp.as.getAccount("Bank").current, 0.001);
			assertEquals(-50.0, Jabp.as.getAccount("Bank").today, 0.001);
			// Category totals carry the opposite sign to the account: a -50 debit adds 50 to Food.
			assertEquals(50.0, cat("Food"), 0.001);
		});
	}

	@Test // Edit: the old entry's balances go, the new ones come; a grouped amount reads whole; no change to Transfer
	public void editReplacesEntryAndBalances() throws Throwable {
		TransactionView tv = newFile();
		// The Edit below leaves the amount field as shown, and the test expects it to read back
		// whole as 1234.5.
		add(tv, "Shop", "1234.50", "None", "01/01/2023");
		Thread t = run(tv, "Edit");
		// Switching to CR turns the debit into a credit, so None loses its 1234.5 and Food takes
		// -1234.5.
		DialogRobot.answer("Edit transaction", "OK", "Description", "Refund", "DR/CR", "CR", "Category", "Food");
		DialogRobot.finish(t);
		t = run(tv, "Edit");
		// Transfer is refused on edit: the entry keeps Food and no mirror entry appears, so Bank
		// still holds one entry.
		DialogRobot.answer("Edit transaction", "OK", "Category", "Transfer");
		DialogRobot.finish(t);
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			Transaction e = entry("Bank", 0);
			assertEquals("Refund", e.description);
			assertEquals(1234.5, e.amount, 0.001);
			assertEquals("Food", e.category.name);
			assertEquals(1, DialogRobot.entries("Bank").ti.size());
			assertEquals(1234.5, Jabp.as.getAccount("Bank").current, 0.001);
			assertEquals(0.0, cat("None"), 0.001);
			assertEquals(-1234.5, cat("Food"), 0.001);
		});
	}

	@Test // Delete: the balances are restored; a cursor left past the end moves up
	public void deleteRestoresBalances() throws Throwable {
		TransactionView tv = newFile();
		add(tv, "Old", "10.00", "None", "01/01/2023");
		add(tv, "New", "5.00", "Food", "02/01/2023");
		// Waits for the cursor to settle after the two adds before it is moved.
		row(tv);
		// Row 1 holds Old; deleting it leaves a single row, so the cursor moves up to 0.
		tv.currentPos = 1;
		Thread t = run(tv, "Delete");
		DialogRobot.answer("Delete", "OK");
		DialogRobot.finish(t);
		assertEquals(0, tv.startPos + tv.currentPos);
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			assertEquals(1, DialogRobot.entries("Bank").ti.size());
			assertEquals("New", entry("Bank", 0).description);
			assertEquals(-5.0, Jabp.as.getAccount("Bank").current, 0.001);
			assertEquals(0.0, cat("None"), 0.001);
			assertEquals(5.0, cat("Food"), 0.001);
		});
	}

	@Test // Show: its Create S.O. makes a standing order from the entry
	public void showCreatesStandingOrder() throws Throwable {
		TransactionView tv = newFile();
		// The date lies far ahead, so the reopen below raises no due-order dialog and Bank keeps
		// its single entry.
		add(tv, "Rent", "500.00", "Food", "01/01/2090");
		Thread t = run(tv, "Show");
		// Create S.O. leads to the standing order dialog filled in from the entry; OK accepts it
		// unchanged, so the order copies the amount -500, the account, the category and the date.
		DialogRobot.answer("Show transaction", "Create S.O.");
		DialogRobot.answer("Edit standing order", "OK");
		DialogRobot.finish(t);
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			StandingOrder so = Jabp.sos.getStandingOrder("Rent");
			assertEquals(-500.0, so.amount, 0.001);
			assertEquals("Bank", so.account.name);
			assertEquals("Food", so.category.name);
			assertEquals("01/01/2090", new SimpleDateFormat("dd/MM/yyyy").format(so.processingDate));
			assertEquals(1, DialogRobot.entries("Bank").ti.size());
		});
	}

	@Test // Move: the entry leaves one account for the other, the category is unchanged
	public void moveTakesEntryToOtherAccount() throws Throwable {
		TransactionView tv = newFile();
		add(tv, "Fuel", "30.00", "Car", "01/01/2023");
		Thread t = run(tv, "Move");
		// Only the account changes: Car keeps its 30, Bank drops to 0 and Cash takes -30.
		DialogRobot.answer("Select move account", "OK", "Account", "Cash");
		DialogRobot.finish(t);
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			assertEquals(0, DialogRobot.entries("Bank").ti.size());
			assertEquals(0.0, Jabp.as.getAccount("Bank").current, 0.001);
			assertEquals("Fuel", entry("Cash", 0).description);
			assertEquals("Cash", entry("Cash", 0).account.name);
			assertEquals(-30.0, Jabp.as.getAccount("Cash").current, 0.001);
			assertEquals(30.0, cat("Car"), 0.001);
		});
	}

	/**
	 * Lists the descriptions from the last index down to the first.
	 */
	static String rows(TransactionView tv) {
		String s = "";
		int n = tv.account.ti.size();
		for (int p = 0; p < n; p++) s += tv.account.ti.getTransactionHeader(tv.account, n - 1 - p).description + " ";
		return s;
	}

	@Test // Sort: the order turns round, and a new entry takes its date's place in it
	public void sortReversesOrder() throws Throwable {
		TransactionView tv = newFile();
		add(tv, "Jan", "1.00", "None", "01/01/2023");
		add(tv, "Mar", "3.00", "None", "01/03/2023");
		DialogRobot.edt(() -> assertEquals("Mar Jan ", rows(tv)));
		// Sort raises no dialog, so its thread is only joined.
		run(tv, "Sort").join();
		DialogRobot.edt(() -> assertEquals("Jan Mar ", rows(tv)));
		// After the sort, Feb takes its place between Jan and Mar by its date, and the cursor
		// follows it to row 1.
		add(tv, "Feb", "2.00", "None", "01/02/2023");
		DialogRobot.edt(() -> assertEquals("Jan Feb Mar ", rows(tv)));
		assertEquals(1, row(tv));
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			assertEquals(3, DialogRobot.entries("Bank").ti.size());
			assertEquals(-6.0, Jabp.as.getAccount("Bank").current, 0.001);
		});
	}

	/**
	 * Polls for up to about 10 seconds for a showing date chooser and presses its OK; the sleep
	 * sits in the loop's update part, so it runs after each scan.
	 */
	static void chooseDate() throws Exception {
		for (int i = 0; i < 500; i++, Thread.sleep(20))
			for (Window w : Window.getWindows())
				if (w instanceof DateChooser && w.isShowing())
					for (Component c : DialogRobot.components(w))
						if (c instanceof Button && ((Button) c).getLabel().equals("OK")) {
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
									new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "OK"));
							return;
						}
		fail("no date chooser");
	}

	@Test // transfers: the mirror has the opposite sign, also through the date chooser; its own account is refused
	public void transferChangesBothAccounts() throws Throwable {
		TransactionView tv = newFile();
		Thread t = run(tv, "New");
		DialogRobot.answer("New transaction", "OK", "Description", "To cash", "Amount", "50.00", "Category", "Transfer", "Date", "01/01/2023");
		// Picking Bank, the entry's own account, is refused and the dialog comes back; the >
		// button, with Cash chosen, then opens the date chooser.
		DialogRobot.answer("Select transfer account", "OK", "Account", "Bank");
		DialogRobot.answer("Select transfer account", ">", "Account", "Cash");
		chooseDate();
		// The mirror entry in Cash gets +50 on the same date, and Transfer nets to 0.
		DialogRobot.answer("Select transfer account", "OK");
		DialogRobot.finish(t);
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			Transaction b = entry("Bank", 0), c = entry("Cash", 0);
			assertEquals(-50.0, b.amount, 0.001);
			assertEquals("Cash", b.transferAccount.name);
			assertEquals(50.0, c.amount, 0.001);
			assertEquals("Bank", c.transferAccount.name);
			assertEquals("01/01/2023", date(c));
			assertEquals(-50.0, Jabp.as.getAccount("Bank").current, 0.001);
			assertEquals(50.0, Jabp.as.getAccount("Cash").current, 0.001);
			assertEquals(0.0, cat("Transfer"), 0.001);
		});
	}

	@Test // Splits are added, edited and deleted, reach their categories, and Close refuses an unbalanced set
	public void splitsReachTheirCategories() throws Throwable {
		TransactionView tv = newFile();
		add(tv, "Shopping", "100.00", "Split", "01/01/2023");
		SplitView sv = splitView();
		assertFalse(tv.isVisible());
		split(sv, "New", "New split", "Description", "Food", "Amount", "60.00", "Category", "Food");
		// Close is refused while only 60.00 of the 100.00 is split, so the same split view stays.
		split(sv, "Close", null);
		assertSame(sv, splitView());
		// Fuel at 50.00 and Spare with no amount are added; Spare, at index 2, is deleted and Fuel
		// is edited to 40.00 in Car, which makes 60 + 40 = 100, and Close accepts that.
		split(sv, "New", "New split", "Description", "Fuel", "Amount", "50.00", "Category", "None");
		split(sv, "New", "New split", "Description", "Spare", "Category", "Food");
		sv.currentPos = 2;
		split(sv, "Delete", "Delete");
		sv.currentPos = 1;
		split(sv, "Edit", "Edit split", "Amount", "40.00", "Category", "Car");
		split(sv, "Close", null);
		assertNull(splitView());
		assertTrue(tv.isVisible());
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			Transaction e = entry("Bank", 0);
			assertEquals(2, e.ss.size());
			assertEquals("Car", e.ss.getSplit(1).category.name);
			assertEquals(-100.0, Jabp.as.getAccount("Bank").current, 0.001);
			assertEquals(60.0, cat("Food"), 0.001);
			assertEquals(40.0, cat("Car"), 0.001);
			assertEquals(0.0, cat("None"), 0.001);
			// Split itself and None end at 0, so only the split lines reach categories.
			assertEquals(0.0, cat("Split"), 0.001);
		});

		// Deleting the split entry takes 60 back from Food and 40 from Car.
		Thread t = run(open("Bank"), "Delete");
		DialogRobot.answer("Delete", "OK");
		DialogRobot.finish(t);
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			assertEquals(0.0, cat("Food"), 0.001);
			assertEquals(0.0, cat("Car"), 0.001);
			assertEquals(0.0, Jabp.as.getAccount("Bank").current, 0.001);
		});
	}

	@Test // End on an empty split list, and a tap on a blank row of a partly filled last page, leave the cursor on a split
	public void splitCursorStaysOnSplits() throws Throwable {
		add(newFile(), "Shopping", "100.00", "Split", "01/01/2023");
		SplitView sv = splitView();
		// VK_END on an empty split list must leave a cursor that the Edit after the first New can
		// use to reach S0.
		DialogRobot.edt(() -> sv.keyPressed(new java.awt.event.KeyEvent(sv, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
				java.awt.event.KeyEvent.VK_END, java.awt.event.KeyEvent.CHAR_UNDEFINED)));
		split(sv, "New", "New split", "Description", "S0", "Amount", "1.00", "Category", "Food");
		split(sv, "Edit", "Edit split", "Description", "T0");
		// numItemsPage + 2 splits leave two on the last page, so the third row there is blank.
		for (int i = 1; i < sv.numItemsPage + 2; i++)
			split(sv, "New", "New split", "Description", "S" + i, "Amount", "1.00", "Category", "Food");
		DialogRobot.edt(() -> {
			for (int y : new int[] {sv.height - 1, sv.fontHeight * 3 + 1})	// the footer pages down, then row 2 of 0..1 shown
				for (int id : new int[] {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED})
					sv.dispatchEvent(new java.awt.event.MouseEvent(sv, id, 0, 0, 5, y, 1, false));
			sv.remove(sv.p);
		});
		split(sv, "Edit", "Edit split", "Description", "T1");
		assertEquals("T0", sv.transaction.ss.getSplit(0).description);
		// The Edit after the tap reaches split numItemsPage, the first on the last page, while S0
		// keeps its earlier edit to T0.
		assertEquals("T1", sv.transaction.ss.getSplit(sv.numItemsPage).description);
	}

	@Test // View Split: the split view offers only Close, which returns to the entries and keeps the splits
	public void viewSplitIsReadOnly() throws Throwable {
		splitEntry();
		DialogRobot.reopen();
		TransactionView tv = open("Bank");
		run(tv, "View Split").join();
		SplitView sv = splitView();
		assertFalse(tv.isVisible());
		// An empty command opens the Options dialog, which for View Split shows no New button.
		Thread t = DialogRobot.start(() -> sv.processEvent(""));
		DialogManager dm = DialogRobot.waitFor("Options");
		for (Component c : DialogRobot.components(dm))
			assertFalse(c instanceof Button && ((Button) c).getLabel().equals("New"));
		DialogRobot.press(dm, "Close");
		DialogRobot.finish(t);
		assertTrue(tv.isVisible());
		assertNull(splitView());
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			// Closing from the read-only view changes nothing: the two splits, Food's 60 and
			// Bank's -100 all stay.
			assertEquals(2, entry("Bank", 0).ss.size());
			assertEquals(1, DialogRobot.entries("Bank").ti.size());
			assertEquals(60.0, cat("Food"), 0.001);
			assertEquals(-100.0, Jabp.as.getAccount("Bank").current, 0.001);
		});
	}
}
