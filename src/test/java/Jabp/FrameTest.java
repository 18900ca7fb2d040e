/*
 * Tests the main window by driving it through DialogRobot. Each test creates or reopens a file,
 * runs menu and view commands on helper threads, and answers the dialogs that appear, matching
 * each dialog by its title. It then checks the shared static state in Jabp (fm, as, cs, rs,
 * jabpFile) on the event thread. The helpers restart, handOver and syncHome build the close,
 * reopen and sync-file sequences the tests need. showing is also used by other test classes to
 * find the view on screen.
 */
package Jabp;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

// The main window's opening rules, menus, sync and settings.
public class FrameTest {

	/**
	 * Returns the base path, which has no "_AccountFile.jabp" suffix, so callers can build the
	 * sibling file names such as base + "_SyncIn.jabp".
	 */
	static File newFile(File home, String name) throws Exception {
		File base = new File(home, name);
		DialogRobot.newFile(base, "GBP");
		return base;
	}

	/**
	 * Reopens whatever file is currently open, as held in Jabp.jabpFile.
	 */
	static Thread restart(boolean clean) throws Exception {
		return restart(clean, Jabp.jabpFile);
	}

	/**
	 * With clean false only dispose runs, so the files are left unclosed;
	 * integrityCheckAndPassword relies on this to get the "did not properly close" message at the
	 * next open. The returned thread is still running main, so the caller can answer the dialogs
	 * main raises before joining it.
	 */
	static Thread restart(boolean clean, File base) throws Exception {
		// The shutdown is started and joined before main is launched, so the old frame is gone
		// before the new one opens.
		DialogRobot.finish(DialogRobot.start(() -> {
			if (clean)
				Jabp.fm.closeFiles();
			Jabp.fm.dispose();
		}));
		return DialogRobot.thread(() -> Jabp.main(new String[] {base + "_AccountFile.jabp"}));
	}

	// Closes the open file and hands its outgoing sync records to another file, as the companion does.
	static File handOver(File to) throws Throwable {
		// The files are closed on the event thread before the sync file is moved, so the move
		// happens after the close.
		DialogRobot.edt(() -> {
			Jabp.fm.removeAll();
			Jabp.fm.closeFiles();
		});
		File in = new File(to + "_SyncIn.jabp");
		// A move rather than a copy, so the source file's _SyncFile is gone afterwards; Files.move
		// with no options throws if the target SyncIn already exists.
		Files.move(new File(Jabp.jabpFile + "_SyncFile.jabp").toPath(), in.toPath());
		return in;
	}

	/**
	 * Every file created under this home has sync on; syncRecordsAreWrittenAndApplied checks that
	 * such a file writes a non-empty _SyncFile.
	 */
	static File syncHome() throws Exception {
		File home = DialogRobot.tempHome();
		Files.write(new File(home, "Jabp.properties").toPath(), "syncMode=1\n".getBytes());
		return home;
	}

	/**
	 * Only the frame's direct children are searched, and only one that is on screen matches; when
	 * none matches it throws AssertionError, so the call doubles as an assertion.
	 */
	static <T> T showing(Class<T> c) {
		for (Component x : Jabp.fm.getComponents())
			if (c.isInstance(x) && x.isShowing())
				return c.cast(x);
		throw new AssertionError(c.getSimpleName() + " not showing");
	}

	static void newAccount(String name, String type, String open, String drcr) throws Exception {
		Thread t = DialogRobot.start(() -> Jabp.fm.av.processEvent("New"));
		DialogRobot.answer("New account", "OK", "Name", name, "Type", type, "Opening balance", open, "DR/CR", drcr);
		DialogRobot.finish(t);
	}

	/**
	 * The arithmetic is done in long (86400000L), so offsets of many days don't overflow int; for
	 * example, inDays(10) gives the date ten days after now.
	 */
	static String inDays(int days) {
		return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	// A missing integrity marker is told at the next open, which re-indexes and keeps the entries and
	// balances; a password is asked and checked.
	@Test
	public void integrityCheckAndPassword() throws Throwable {
		File base = DialogRobot.newFile("Crash");
		newAccount("Savings", "Bank", "10", "CR");
		TransactionsTest.add(TransactionsTest.open("Savings"), "Rent", "4.00", "None", "01/01/2024");
		// No closeFiles before the restart, so the next open reports an improper close and
		// rebuilds the index files.
		Thread t = restart(false);
		DialogManager dm = DialogRobot.waitFor("Jabp message");
		assertEquals("Jabp did not properly|close last time|Click OK to|recreate index files|", DialogRobot.text(dm));
		DialogRobot.press(dm, "OK");
		DialogRobot.finish(t);
		assertEquals(4, Jabp.as.size());
		DialogRobot.edt(() -> {
			// The opening balance of 10 CR less the 4.00 Rent leaves 6, and the None category
			// carries the 4.
			assertEquals(6, Jabp.as.getAccount("Savings").current, 0.001);
			assertEquals(4, Jabp.cs.getCategory("None").current, 0.001);
			assertEquals(1, DialogRobot.entries("Savings").ti.size());
			assertEquals("Rent", TransactionsTest.entry("Savings", 0).description);
		});
		assertFalse(new File(base + "_IntegrityCheck.jabp").exists());

		// With a password set, the next open asks for it; restart(true) closes cleanly, so no
		// integrity message comes before the password prompt.
		Jabp.password = "pw";
		t = restart(true);
		DialogRobot.answer("Password", "OK", "Password", "pw");
		DialogRobot.finish(t);
		assertSame(Jabp.fm.av, showing(AccountView.class));
		boolean ok[] = {true};
		// checkPassword blocks on its dialog, so it runs on its own thread; the result comes out
		// through a one-element array because a lambda can only capture effectively final locals.
		// "PW" differs from "pw" only in case, and it is still refused.
		t = DialogRobot.thread(() -> ok[0] = Jabp.fm.checkPassword());
		DialogRobot.answer("Password", "OK", "Password", "PW");
		DialogRobot.finish(t);
		assertFalse(ok[0]);
	}

	// View, Tools and Help menus open their views; Help: a topic's text, Index and Cancel.
	@Test
	public void menusOpenTheirViews() throws Exception {
		DialogRobot.newFile("Menus");
		// Pairs of a menu item and the view it must put on screen; the list ends with Accounts, so
		// the accounts view is showing again afterwards.
		Object views[][] = {{"Categories", CategoryView.class}, {"Standing Orders", StandingOrderView.class},
				{"Investments", InvestmentView.class}, {"Currencies", CurrencyView.class},
				{"Net Worth", NetWorthView.class}, {"Accounts", AccountView.class}};
		for (Object v[] : views) {
			DialogRobot.finish(DialogRobot.menu((String)v[0]));
			showing((Class<?>)v[1]);
		}
		DialogRobot.finish(DialogRobot.start(() -> Jabp.fm.av.processEvent("Entries")));
		TransactionView tv = showing(TransactionView.class);
		Thread t = DialogRobot.start(() -> tv.processEvent("New"));
		// The entry is dated 10 days ahead and not reconciled, so it falls inside both the 30-day
		// future balance graph and the Unreconciled find below.
		DialogRobot.answer("New transaction", "OK", "Description", "Rent", "Amount", "50", "Date", inDays(10), "Reconciled", "No");
		DialogRobot.finish(t);
		t = DialogRobot.menu("Graphs");
		DialogRobot.answer("Graph type", "OK", "Type", "Future balance");
		DialogRobot.answer("Choose account", "OK", "Account", tv.account.name, "To date", inDays(30));
		DialogRobot.finish(t);
		// Polls the title up to 100 times at 50 ms, about 5 seconds, without failing by itself;
		// showing on the next line makes the assertion.
		for (int i = 0; i < 100 && !Jabp.fm.getTitle().equals("Jabp: Future Balance Graph"); i++)
			Thread.sleep(50);
		showing(GraphView.class);
		t = DialogRobot.menu("Find");
		DialogRobot.answer("Find between dates", "OK", "To date", inDays(30));
		DialogRobot.answer("Find options", "OK", "Find type", "Unreconciled");
		DialogRobot.finish(t);
		assertEquals(1, showing(FindView.class).numItems);

		t = DialogRobot.menu("Help");
		DialogRobot.answer("Help topics", "OK", "Topic", "Tools>Net Worth");
		DialogRobot.finish(t);
		HelpView hv = showing(HelpView.class);
		assertTrue(hv.ta.getText().startsWith("Tools>Net Worth\n\nThis option shows the total balances"));
		// Index is sent straight to the help view as an ActionEvent; cancelling the topic list it
		// opens returns to the accounts view.
		t = DialogRobot.start(() -> hv.actionPerformed(new ActionEvent(hv, ActionEvent.ACTION_PERFORMED, "Index")));
		DialogRobot.answer("Help topics", "Cancel");
		DialogRobot.finish(t);
		showing(AccountView.class);
	}

	// Net worth adds every account type's balance and the investments' values.
	@Test
	public void netWorthTotals() throws Exception {
		DialogRobot.newFile("Worth");
		// Worked total: the 1,000 asset plus the investment's 10 × 5 = 50, less the 300 DR
		// liability, gives 750.
		newAccount("House", "Asset", "1,000", "CR");
		newAccount("Loan", "Liability", "300", "DR");
		DialogRobot.finish(DialogRobot.menu("Investments"));
		Thread t = DialogRobot.start(() -> Jabp.fm.iv.processEvent("New"));
		DialogRobot.answer("New investment", "OK", "Name", "Fund", "Holding", "10", "Price", "5");
		DialogRobot.finish(t);
		DialogRobot.finish(DialogRobot.menu("Net Worth"));
		NetWorthView nw = showing(NetWorthView.class);
		// Polls up to about 5 seconds for the total to reach 750 before the assertion, which
		// allows a tolerance of 0.001.
		for (int i = 0; i < 100 && nw.totalAmount != 750; i++)
			Thread.sleep(50);
		assertEquals(750, nw.totalAmount, 0.001);
	}

	// File > Open of a name that does not exist says so and keeps the open file.
	@Test
	public void openOfAMissingFileKeepsTheOpenOne() throws Throwable {
		File base = DialogRobot.newFile("Alice");
		String nobody = new File(base.getParentFile(), "Nobody_AccountFile.jabp").getPath();
		DialogRobot.finish(DialogRobot.start(() -> Jabp.fm.openFile(nobody, false)));
		DialogRobot.edt(() -> {
			assertEquals(base, Jabp.jabpFile);
			assertSame(Jabp.fm.av, showing(AccountView.class));
			// The error text is shown in a Label that is the frame's first component.
			assertEquals("File does not exist", ((Label) Jabp.fm.getComponent(0)).getText());
			assertNotNull(Jabp.as.getAccount("Cash"));
		});
	}

	// A new account goes to the sync file; that file as another file's SyncIn is applied at its open.
	@Test
	public void syncRecordsAreWrittenAndApplied() throws Throwable {
		File home = syncHome();
		File one = newFile(home, "One");
		newAccount("Savings", "Bank", "0", "DR");
		File out = new File(one + "_SyncFile.jabp");
		assertTrue(out.length() > 0);

		File two = newFile(home, "Two");
		DialogRobot.edt(() -> assertNull(Jabp.as.getAccount("Savings")));
		File in = new File(two + "_SyncIn.jabp");
		// A copy, so One's sync file stays in place; opening Two applies its SyncIn and then
		// deletes it.
		Files.copy(out.toPath(), in.toPath());
		DialogRobot.finish(restart(true));
		DialogRobot.edt(() -> assertNotNull(Jabp.as.getAccount("Savings")));
		assertFalse(in.exists());
	}

	// A category renamed in one file arrives in the other as a rename; its entry and regular template follow.
	@Test
	public void syncedRenameRewritesTheEntries() throws Throwable {
		File home = syncHome();
		// tom is only a path for now; the Tom file is created after the first handover, and Tom
		// receives Sue's records as its SyncIn.
		File sue = newFile(home, "Sue"), tom = new File(home, "Tom");
		DialogRobot.finish(DialogRobot.menu("Categories"));
		CategoriesTest.cv("New", "New category", "OK", "Name", "Food");
		Thread t = DialogRobot.start(() -> Jabp.fm.setTransactionView("Cash"));
		// Regular saves the Lunch entry as a template before OK posts it, so both the entry and
		// the template refer to Food.
		DialogRobot.answer("New transaction", "Regular", "Description", "Lunch", "Amount", "15.00", "Category", "Food");
		DialogRobot.answer("Regular transactions", "New");
		DialogRobot.answer("New transaction", "OK");
		DialogRobot.finish(t);
		handOver(tom);
		DialogRobot.newFile(tom, "GBP");
		DialogRobot.finish(restart(true, sue));
		DialogRobot.finish(DialogRobot.menu("Categories"));
		CategoriesTest.cv("Edit", "Edit category", "OK", "Name", "Groceries");
		handOver(tom);
		// handOver has already closed the files, so this restart does not need to close them
		// again.
		DialogRobot.finish(restart(false, tom));
		DialogRobot.edt(() -> {
			assertNull(Jabp.cs.getCategory("Food"));
			// The 15.00 of Lunch now counts under Groceries.
			assertEquals(15, Jabp.cs.getCategory("Groceries").current, 0.001);
			assertEquals("Groceries", CategoriesTest.entryCategory("Cash"));
			assertEquals(1, Jabp.rs.size());
			assertEquals("Groceries", Jabp.rs.getRegular(0).category);
		});
	}

	// The companion file is applied on the event thread, so it cannot take the accounts away
	// from a paint under way there at the open.
	@Test
	public void syncWaitsForThePaintUnderWay() throws Throwable {
		File one = newFile(syncHome(), "One");
		newAccount("Savings", "Bank", "0", "DR");
		File in = handOver(one);
		Thread t[] = new Thread[1];
		// The whole block runs on the event thread: main starts on another thread while this block
		// sleeps up to 200 × 10 ms; because the sync file is applied on the event thread, SyncIn
		// must still exist when the block ends. It is gone once main's thread has finished.
		DialogRobot.edt(() -> {
			Jabp.fm.dispose();
			t[0] = DialogRobot.thread(() -> Jabp.main(new String[] {one + "_AccountFile.jabp"}));
			try {
				for (int i = 0; i < 200 && in.exists(); i++)
					Thread.sleep(10);
			} catch (InterruptedException e) {}
			assertTrue(in.exists());
		});
		DialogRobot.finish(t[0]);
		assertFalse(in.exists());
		DialogRobot.edt(() -> assertNotNull(Jabp.as.getAccount("Savings")));
	}

	// Last used account and window size are saved at close and used at the next start (Quick Entry).
	@Test
	public void settingsSavedAtCloseDriveTheNextStart() throws Exception {
		DialogRobot.newFile("Settings");
		DialogRobot.finish(DialogRobot.start(() -> Jabp.fm.av.processEvent("Entries")));
		assertEquals("Cash", showing(TransactionView.class).account.name);
		// The size and quickEntry are set directly; restart(true) closes cleanly, which saves them
		// along with the last account used.
		Jabp.fm.setSize(700, 500);
		Jabp.jp.quickEntry = 1;
		Thread t = restart(true);
		// With quickEntry on, the start offers a New transaction in the last-used account; Cancel
		// leaves that account's entries showing.
		DialogRobot.answer("Quick Entry", "Yes");
		DialogRobot.answer("New transaction", "Cancel");
		DialogRobot.finish(t);
		assertEquals("Cash", showing(TransactionView.class).account.name);
		assertEquals(new java.awt.Dimension(700, 500), Jabp.fm.getSize());
	}
}
