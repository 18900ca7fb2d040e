package Jabp;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

// Issue 6: the main window's opening rules, menus, sync and settings.
public class FrameTest {

	static File newFile(File home, String name) throws Exception {
		File base = new File(home, name);
		DialogRobot.newFile(base, "GBP");
		return base;
	}

	static Thread restart(boolean clean) throws Exception {
		DialogRobot.finish(DialogRobot.start(() -> {
			if (clean)
				Jabp.fm.closeFiles();
			Jabp.fm.dispose();
		}));
		return DialogRobot.thread(() -> Jabp.main(new String[] {Jabp.jabpFile + "_AccountFile.jabp"}));
	}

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

	static String inDays(int days) {
		return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	// Job 2: a missing integrity marker is told at the next open, which re-indexes and keeps the entries and
	// balances; a password is asked and checked.
	@Test
	public void integrityCheckAndPassword() throws Throwable {
		File base = DialogRobot.newFile("Crash");
		newAccount("Savings", "Bank", "10", "CR");
		TransactionsTest.add(TransactionsTest.open("Savings"), "Rent", "4.00", "None", "01/01/2024");
		Thread t = restart(false);
		DialogManager dm = DialogRobot.waitFor("Jabp message");
		assertEquals("Jabp did not properly|close last time|Click OK to|recreate index files|", DialogRobot.text(dm));
		DialogRobot.press(dm, "OK");
		DialogRobot.finish(t);
		assertEquals(4, Jabp.as.size());
		DialogRobot.edt(() -> {
			assertEquals(6, Jabp.as.getAccount("Savings").current, 0.001);
			assertEquals(4, Jabp.cs.getCategory("None").current, 0.001);
			assertEquals(1, DialogRobot.entries("Savings").ti.size());
			assertEquals("Rent", TransactionsTest.entry("Savings", 0).description);
		});
		assertFalse(new File(base + "_IntegrityCheck.jabp").exists());

		Jabp.password = "pw";
		t = restart(true);
		DialogRobot.answer("Password", "OK", "Password", "pw");
		DialogRobot.finish(t);
		assertSame(Jabp.fm.av, showing(AccountView.class));
		boolean ok[] = {true};
		t = DialogRobot.thread(() -> ok[0] = Jabp.fm.checkPassword());
		DialogRobot.answer("Password", "OK", "Password", "PW");
		DialogRobot.finish(t);
		assertFalse(ok[0]);
	}

	// View, Tools and Help menus open their views; job 14: a help topic's text, Index and Cancel.
	@Test
	public void menusOpenTheirViews() throws Exception {
		DialogRobot.newFile("Menus");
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
		DialogRobot.answer("New transaction", "OK", "Description", "Rent", "Amount", "50", "Date", inDays(10), "Reconciled", "No");
		DialogRobot.finish(t);
		t = DialogRobot.menu("Graphs");
		DialogRobot.answer("Graph type", "OK", "Type", "Future balance");
		DialogRobot.answer("Choose account", "OK", "Account", tv.account.name, "To date", inDays(30));
		DialogRobot.finish(t);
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
		t = DialogRobot.start(() -> hv.actionPerformed(new ActionEvent(hv, ActionEvent.ACTION_PERFORMED, "Index")));
		DialogRobot.answer("Help topics", "Cancel");
		DialogRobot.finish(t);
		showing(AccountView.class);
	}

	// Job 13: net worth adds every account type's balance and the investments' values.
	@Test
	public void netWorthTotals() throws Exception {
		DialogRobot.newFile("Worth");
		newAccount("House", "Asset", "1,000", "CR");
		newAccount("Loan", "Liability", "300", "DR");
		DialogRobot.finish(DialogRobot.menu("Investments"));
		Thread t = DialogRobot.start(() -> Jabp.fm.iv.processEvent("New"));
		DialogRobot.answer("New investment", "OK", "Name", "Fund", "Holding", "10", "Price", "5");
		DialogRobot.finish(t);
		DialogRobot.finish(DialogRobot.menu("Net Worth"));
		NetWorthView nw = showing(NetWorthView.class);
		for (int i = 0; i < 100 && nw.totalAmount != 750; i++)
			Thread.sleep(50);
		assertEquals(750, nw.totalAmount, 0.001);
	}

	// Job 16: a new account goes to the sync file; that file as another file's SyncIn is applied at its open.
	@Test
	public void syncRecordsAreWrittenAndApplied() throws Throwable {
		File home = DialogRobot.tempHome();
		Files.write(new File(home, "Jabp.properties").toPath(), "syncMode=1\n".getBytes());
		File one = newFile(home, "One");
		newAccount("Savings", "Bank", "0", "DR");
		File out = new File(one + "_SyncFile.jabp");
		assertTrue(out.length() > 0);

		File two = newFile(home, "Two");
		DialogRobot.edt(() -> assertNull(Jabp.as.getAccount("Savings")));
		File in = new File(two + "_SyncIn.jabp");
		Files.copy(out.toPath(), in.toPath());
		DialogRobot.finish(restart(true));
		DialogRobot.edt(() -> assertNotNull(Jabp.as.getAccount("Savings")));
		assertFalse(in.exists());
	}

	// Job 17: last used account and window size are saved at close and used at the next start (Quick Entry).
	@Test
	public void settingsSavedAtCloseDriveTheNextStart() throws Exception {
		DialogRobot.newFile("Settings");
		DialogRobot.finish(DialogRobot.start(() -> Jabp.fm.av.processEvent("Entries")));
		assertEquals("Cash", showing(TransactionView.class).account.name);
		Jabp.fm.setSize(700, 500);
		Jabp.jp.quickEntry = 1;
		Thread t = restart(true);
		DialogRobot.answer("Quick Entry", "Yes");
		DialogRobot.answer("New transaction", "Cancel");
		DialogRobot.finish(t);
		assertEquals("Cash", showing(TransactionView.class).account.name);
		assertEquals(new java.awt.Dimension(700, 500), Jabp.fm.getSize());
	}
}
