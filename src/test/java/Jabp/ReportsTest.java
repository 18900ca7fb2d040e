package Jabp;

import static org.junit.Assert.*;

import java.awt.Label;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

// Jobs 6 (Filter), 7, 11 and 12 and the transaction file's rules, on entries in January and February 2024.
public class ReportsTest {

	static final SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yyyy");

	static Date day(String s) {
		try {
			return new SimpleDateFormat("dd/MM/yyyy HH").parse(s + " 02");
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	static Transaction entry(String account, String category, String date, double amount) {
		Transaction t = new Transaction();
		t.account = Jabp.as.getAccount(account);
		t.category = Jabp.cs.getCategory(category);
		t.description = category;
		t.amount = amount;
		t.transactionDate = day(date);
		return t;
	}

	static Split split(Transaction t, String category, double amount) {
		Split s = new Split();
		s.transaction = t;
		s.description = category;
		s.amount = amount;
		s.category = Jabp.cs.getCategory(category);
		t.ss.addSplit(s);
		return s;
	}

	static void post(Transaction t) {
		t.account.ti = new TransactionIndex(t.account);
		t.account.ti.addTransaction(t);
		t.account.ti.updateIndexFile(t.account);
		t.account.addTransactionToBalance(t, true);
		Jabp.as.setAccount(t.account, false);
		t.category.addTransactionToBalance(t, false);
		Jabp.cs.setCategory(t.category, false);
	}

	static double total(Vector v, String category) {
		return ((Double) v.elementAt(((Position) Jabp.cs.ht.get(category)).index)).doubleValue();
	}

	@Before
	public void open() throws Throwable {
		DialogRobot.newFile("Reports");
		DialogRobot.edt(() -> {
			for (String name : new String[] {"Food", "Fuel"}) {
				Category c = new Category();
				c.name = name;
				Jabp.cs.addCategory(c);
			}
			post(entry("Bank", "Food", "01/01/2024", -10));
			post(entry("Cash", "Food", "15/01/2024", -5));
			post(entry("Bank", "Fuel", "31/01/2024", -7));
			post(entry("Bank", "Food", "01/02/2024", -20));
		});
	}

	static void assertFilter(CategoryView cv) throws Throwable {
		DialogRobot.edt(() -> {
			assertTrue(cv.filterFlag);
			assertEquals(Jabp.cs.size(), cv.filterVector.size());
			assertEquals(15.0, total(cv.filterVector, "Food"), 0.001);
			assertEquals(7.0, total(cv.filterVector, "Fuel"), 0.001);
			assertEquals(22.0, cv.filterTotal, 0.001);
		});
	}

	@Test // job 6: Filter totals each category over a date range, and stays beside them after New, Sort and Delete
	public void filterTotalsADateRange() throws Throwable {
		DialogRobot.finish(DialogRobot.menu("Categories"));
		CategoryView cv = Jabp.fm.cv;
		Thread t = DialogRobot.start(() -> cv.processEvent("Filter"));
		DialogRobot.answer("Filter", "OK", "Set", "Filter On");
		DialogRobot.answer("Select Dates", "OK", "From Date", "01/01/2024", "To Date", "31/01/2024");
		DialogRobot.finish(t);
		assertFilter(cv);
		DialogRobot.run(() -> cv.processEvent("New"), "New category", "OK", "Name", "Gifts");
		assertFilter(cv);
		DialogRobot.run(() -> cv.processEvent("Sort"), null, null);
		assertFilter(cv);
		cv.currentPos = 2;	// Food, Fuel, Gifts from the top
		DialogRobot.run(() -> cv.processEvent("Delete"), "Delete", "OK");
		DialogRobot.edt(() -> assertNull(Jabp.cs.getCategory("Gifts")));
		assertFilter(cv);
	}

	@Test // job 7: Top Expenses view, its Export to a CSV file, and Close
	public void topExpensesExport() throws Throwable {
		DialogRobot.finish(DialogRobot.menu("Categories"));
		Thread t = DialogRobot.start(() -> Jabp.fm.cv.processEvent("Top Expenses"));
		DialogRobot.answer("Filter", "OK", "Set", "Filter Off");
		DialogRobot.finish(t);
		TopExpensesView tev = FrameTest.showing(TopExpensesView.class);
		File csv = new File(Jabp.jabpFile.getParentFile(), "Top");
		t = DialogRobot.start(() -> tev.processEvent("Export"));
		DialogRobot.answer("Export filename", "OK", "Filename", csv.getPath());
		DialogRobot.answer("Export options", "OK", "File type", "CSV");
		DialogRobot.finish(t);
		List<String> lines = Files.readAllLines(new File(csv + ".csv").toPath());
		assertEquals("\"Category\",\"Amount\"", lines.get(0));
		assertEquals("\"Food\",\"35.00\"", lines.get(1));
		assertEquals("\"Fuel\",\"7.00\"", lines.get(2));
		assertEquals("\"Total\",\"42.00\"", lines.get(lines.size() - 1));
		DialogRobot.edt(() -> tev.processEvent("Close"));
		assertTrue(Jabp.fm.cv.isShowing());
	}

	@Test // job 11: Find by description, then Go To Entry opens the entry's account
	public void findByDescriptionAndGoToEntry() throws Throwable {
		Thread t = DialogRobot.menu("Find");
		DialogRobot.answer("Find between dates", "OK", "From date", "01/01/2024", "To date", "31/12/2024");
		DialogRobot.answer("Find options", "OK", "Find type", "Description");
		DialogRobot.answer("Enter description", "OK", "Description", "food");
		DialogRobot.finish(t);
		FindView fv = FrameTest.showing(FindView.class);
		assertEquals(3, fv.numItems);
		assertEquals(-35.0, fv.totalValue, 0.001);
		DialogRobot.edt(() -> fv.processEvent("Go To Entry"));
		DialogRobot.edt(() -> {
			assertEquals("Bank", fv.t.account.name);
			assertTrue(fv.t.account.tv.isShowing());
		});
	}

	void graph(String type, String title, String... rows) throws Throwable {
		Thread t = DialogRobot.menu("Graphs");
		DialogRobot.answer("Graph type", "OK", "Type", type);
		DialogRobot.answer(title, "OK", rows);
		DialogRobot.finish(t);
		GraphView gv = FrameTest.showing(GraphView.class);
		DialogRobot.edt(() -> {
			gv.paint(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics());
			assertTrue(gv.isShowing());
			gv.processEvent("Close");
		});
		assertTrue(Jabp.fm.av.isShowing());
	}

	@Test // job 12: account, category expense and future balance graphs, each closed back to the accounts
	public void graphs() throws Throwable {
		DialogRobot.edt(() -> {
			StandingOrder so = new StandingOrder();
			so.name = "Rent";
			so.account = Jabp.as.getAccount("Bank");
			so.category = Jabp.cs.getCategory("None");
			so.amount = -50;
			so.processingDate = so.startDate = new Date(System.currentTimeMillis() + 7 * 86400000L);
			Jabp.sos.addStandingOrder2(so);
		});
		graph("Account", "Choose account", "Account", "Bank", "From date", "01/01/2024", "To date", "31/12/2024");
		graph("Income/Expense", "Choose settings", "Type", "Expense", "Dates", "Select",
				"From date", "01/01/2024", "To date", "31/01/2024");
		graph("Future balance", "Choose account", "Account", "Bank",
				"To date", DF.format(new Date(System.currentTimeMillis() + 30 * 86400000L)));
	}

	@Test // job 12: an account graph whose entries all fall on one day draws its step
	public void accountGraphOverOneDay() throws Throwable {
		graph("Account", "Choose account", "Account", "Cash", "From date", "01/01/2024", "To date", "31/12/2024");
	}

	@Test // job 12: a graph that cannot be drawn says why over the accounts it goes back to
	public void graphRefusalIsShown() throws Throwable {
		Thread t = DialogRobot.menu("Graphs");
		DialogRobot.answer("Graph type", "OK", "Type", "Account");
		DialogRobot.answer("Choose account", "OK", "Account", "Credit Card");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> {
			assertTrue(Jabp.fm.av.isShowing());
			Label l = (Label) Jabp.fm.getComponent(0);
			assertEquals("No entries in account", l.getText());
			assertTrue(l.isShowing());
		});
	}

	@Test // rules: calculateTransactionLength is the bytes written; an account rename rewrites every entry
	public void lengthsAndAccountRename() throws Throwable {
		DialogRobot.edt(() -> {
			Transaction t = entry("Bank", "Split", "20/01/2024", -5);
			t.description = "Caf\u00e9 \u20ac";
			split(t, "Food", -3);
			split(t, "Transfer", -2).transferAccount = Jabp.as.getAccount("Cash");
			Transaction t2 = entry("Bank", "Transfer", "21/01/2024", -4);
			t2.transferAccount = Jabp.as.getAccount("Cash");
			for (Transaction x : new Transaction[] {t, t2}) {
				long before = Jabp.ts.af.length();
				post(x);
				assertEquals(Jabp.ts.af.length() - before, Jabp.ts.calculateTransactionLength(x));
			}
			DialogRobot.entries("Bank").ti.deleteTransaction(0);
		});
		Thread th = DialogRobot.start(() -> Jabp.fm.av.processEvent("Edit"));
		DialogRobot.answer("Edit account", "OK", "Name", "Wallet");
		DialogRobot.finish(th);
		DialogRobot.edt(() -> {
			assertNull(Jabp.ts.ht.get("Cash"));
			assertEquals(5, Jabp.ts.size());
			Account w = DialogRobot.entries("Wallet");
			assertEquals("Wallet", w.ti.getTransaction(w, 0).account.name);
			Account b = DialogRobot.entries("Bank");
			assertEquals(4, b.ti.size());
			assertEquals("Caf\u00e9 \u20ac", b.ti.getTransaction(b, 0).description);
			assertEquals("Wallet", b.ti.getTransaction(b, 0).ss.getSplit(1).transferAccount.name);
			assertEquals("Wallet", b.ti.getTransaction(b, 1).transferAccount.name);
		});
	}

	@Test // rule: buildCategoriesFromDates counts only the range and the chosen account, a split through its splits
	public void categoriesFromDates() throws Throwable {
		DialogRobot.edt(() -> {
			Transaction t = entry("Bank", "Split", "20/01/2024", -5);
			split(t, "Food", -3);
			split(t, "Fuel", -2);
			post(t);
			Vector v = Jabp.ts.buildCategoriesFromDates(day("01/01/2024"), day("31/01/2024"), Jabp.as.getAccount("Bank"), true);
			assertEquals(13.0, total(v, "Food"), 0.001);
			assertEquals(9.0, total(v, "Fuel"), 0.001);
			assertEquals(0.0, total(v, "Split"), 0.001);
		});
	}
}
