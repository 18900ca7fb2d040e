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

// Filter, Top Expenses, Find, graphs and the transaction file's rules, on entries in January and February 2024.
public class ReportsTest {

	static final SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yyyy");

	static Date day(String s) {
		try {
			return new SimpleDateFormat("dd/MM/yyyy HH").parse(s + " 02");
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	// A Split entry in Bank through New and the split view, its splits (description, amount, category)
	// in turn, a Transfer split's mirror put in Cash on the same day; the entry is written at Close.
	static SplitView splitEntry(String desc, String amount, String date, String... splits) throws Exception {
		TransactionsTest.add(TransactionsTest.open("Bank"), desc, amount, "Split", date);
		SplitView sv = TransactionsTest.splitView();
		for (int i = 0; i < splits.length; i += 3) {
			Thread t = DialogRobot.start(() -> sv.processEvent("New"));
			DialogRobot.answer("New split", "OK", "Description", splits[i], "Amount", splits[i + 1], "Category", splits[i + 2]);
			if (splits[i + 2].equals("Transfer"))
				DialogRobot.answer("Select transfer account", "OK", "Account", "Cash", "Date", date);
			DialogRobot.finish(t);
		}
		return sv;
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
		});
		TransactionView bank = TransactionsTest.open("Bank");
		TransactionsTest.add(bank, "Food", "10.00", "Food", "01/01/2024");
		TransactionsTest.add(bank, "Fuel", "7.00", "Fuel", "31/01/2024");
		TransactionsTest.add(bank, "Food", "20.00", "Food", "01/02/2024");
		TransactionsTest.add(TransactionsTest.open("Cash"), "Food", "5.00", "Food", "15/01/2024");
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

	@Test // Filter totals each category over a date range, and stays beside them after New, Sort and Delete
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

	@Test // Top Expenses view, its Export to a CSV file, and Close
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

	static FindView find(String description) throws Exception {
		Thread t = DialogRobot.menu("Find");
		DialogRobot.answer("Find between dates", "OK", "From date", "01/01/2024", "To date", "31/12/2024");
		DialogRobot.answer("Find options", "OK", "Find type", "Description");
		DialogRobot.answer("Enter description", "OK", "Description", description);
		DialogRobot.finish(t);
		return FrameTest.showing(FindView.class);
	}

	// Go To Entry on the found row: the entry's account shows with the cursor on the row that holds it.
	static int goTo(FindView fv, int row) throws Throwable {
		DialogRobot.edt(() -> {
			fv.currentPos = row;
			fv.processEvent("Go To Entry");
		});
		int r = TransactionsTest.row(fv.t.account.tv);
		DialogRobot.edt(() -> assertEquals(fv.t.description, fv.t.account.tv.current().description));
		return r;
	}

	@Test // Find by description; Go To Entry's cursor: the same uniqueID first, then the same text and amount
	public void findByDescriptionAndGoToEntry() throws Throwable {
		TransactionsTest.add(TransactionsTest.open("Bank"), "Food", "10.00", "Food", "01/01/2024");
		TransactionsTest.split(splitEntry("Shop", "3.00", "15/01/2024", "Food money", "3.00", "Transfer"), "Close", null);
		FindView fv = find("food");
		assertEquals(5, fv.numItems);
		assertEquals(-42.0, fv.totalValue, 0.001);
		assertEquals(3, goTo(fv, 3));	// the second of two alike entries on 01/01, of five in Bank
		assertEquals("Bank", fv.t.account.name);
		FindView fv2 = find("money");	// the transfer split's mirror in Cash has no uniqueID
		assertEquals(0, goTo(fv2, 0));
		assertEquals("Cash", fv2.t.account.name);
		assertEquals(0, fv2.t.uniqueID);
	}

	@Test // On a partly filled last page a click on a blank row opens the options and keeps the cursor
	public void findBlankRowClick() throws Throwable {
		FindView fv = find("food");
		Jabp.jp.optionsDisplay = 1;
		DialogRobot.edt(() -> {
			fv.paint(fv.getGraphics());	// the page's height is set by the first paint
			fv.startPos = 2;	// the last page holds the third of three results
		});
		java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(fv, 0, 0, 0, 5, fv.fontHeight * 3 + 1, 1, false);
		Thread t = DialogRobot.start(() -> { fv.mousePressed(e); fv.mouseReleased(e); });
		DialogRobot.answer("Options", "Show");
		DialogRobot.answer("Show transaction", "OK");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> {
			assertEquals(0, fv.currentPos);
			fv.paint(fv.getGraphics());
		});
	}

	GraphView graph(String type, String title, String... rows) throws Throwable {
		Thread t = DialogRobot.menu("Graphs");
		DialogRobot.answer("Graph type", "OK", "Type", type);
		DialogRobot.answer(title, "OK", rows);
		DialogRobot.finish(t);
		GraphView gv = FrameTest.showing(GraphView.class);
		DialogRobot.edt(() -> {
			gv.paint(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics());
			assertTrue(gv.isShowing());
		});
		return gv;
	}

	void close(GraphView gv) throws Throwable {
		DialogRobot.edt(() -> gv.processEvent("Close"));
		assertTrue(Jabp.fm.av.isShowing());
	}

	@Test // Account, income and future balance graphs, each closed back to the accounts; Details of the income
	public void graphs() throws Throwable {
		DialogRobot.edt(() -> {
			StandingOrder so = new StandingOrder();
			so.name = "Rent";
			so.account = Jabp.as.getAccount("Bank");
			so.category = Jabp.cs.getCategory("None");
			so.amount = -50;
			so.processingDate = so.startDate = new Date(System.currentTimeMillis() + 7 * 86400000L);
			Jabp.sos.addStandingOrder(so);
		});
		TransactionView bank = TransactionsTest.open("Bank");
		DialogRobot.run(() -> bank.processEvent("New"), "New transaction", "OK", "Description", "Pay", "Amount", "100.00",
				"DR/CR", "CR", "Category", "None", "Date", "10/01/2024");
		DialogRobot.run(() -> bank.processEvent("New"), "New transaction", "OK", "Description", "Refund", "Amount", "30.00",
				"DR/CR", "CR", "Category", "Fuel", "Date", "11/01/2024");
		close(graph("Account", "Choose account", "Account", "Bank", "From date", "01/01/2024", "To date", "31/12/2024"));
		GraphView gv = graph("Income/Expense", "Choose settings", "Type", "Income", "Dates", "Select",
				"From date", "01/01/2024", "To date", "31/01/2024");
		Thread t = DialogRobot.start(() -> gv.processEvent("Details"));
		DialogRobot.press(DialogRobot.waitFor("Total Income"), "Alpha");
		DialogRobot.press(DialogRobot.waitFor("Total Income"), "Size");	// size order again, the rows lettered as the bars
		DialogManager dm = DialogRobot.waitFor("Total Income");
		assertEquals("Total Income: -123 (Days: 31)|None  -100  81% (A)|Fuel  -23  19% (B)|", DialogRobot.text(dm));
		DialogRobot.press(dm, "OK");
		DialogRobot.finish(t);
		t = DialogRobot.start(() -> gv.processEvent("Details"));
		DialogRobot.press(DialogRobot.waitFor("Total Income"), "Alpha");
		DialogRobot.press(DialogRobot.waitFor("Total Income"), "OK");
		DialogRobot.finish(t);
		assertEquals("None", ((Category) gv.items.elementAt(0)).name);	// the bars keep the size order
		close(gv);
		close(graph("Future balance", "Choose account", "Account", "Bank",
				"To date", DF.format(new Date(System.currentTimeMillis() + 30 * 86400000L))));
	}

	static long length(String account, int k) {
		return Jabp.ts.calculateTransactionLength(TransactionsTest.entry(account, k));
	}

	@Test // An account graph whose entries all fall on one day draws its step
	public void accountGraphOverOneDay() throws Throwable {
		graph("Account", "Choose account", "Account", "Cash", "From date", "01/01/2024", "To date", "31/12/2024");
	}

	@Test // An account graph from a date after the first entry plots each day at its date, the balance carried in dated
	public void accountGraphFromADateAfterTheFirstEntry() throws Throwable {
		TransactionView bank = TransactionsTest.open("Bank");
		DialogRobot.run(() -> bank.processEvent("New"), "New transaction", "OK", "Description", "Pay", "Amount", "100.00",
				"DR/CR", "CR", "Category", "None", "Date", "31/01/2024");
		GraphView gv = graph("Account", "Choose account", "Account", "Bank", "From date", "15/01/2024", "To date", "31/12/2024");
		assertEquals(17, gv.count);	// the last day plotted, 01/02, is 17 days right of the left edge, 15/01
		Thread t = DialogRobot.start(() -> gv.processEvent("Account Balances"));
		DialogManager dm = DialogRobot.waitFor("Account Balances");
		assertEquals("  Balance @ 15/01/2024: -10.00|  Balance @ 31/12/2024:  63.00|  Minimum @ 01/01/2024: -10.00|"
				+ "  Maximum @ 31/01/2024:  83.00|", DialogRobot.text(dm));
		DialogRobot.press(dm, "OK");
		DialogRobot.finish(t);
	}

	@Test // A graph that cannot be drawn says why over the accounts it goes back to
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
		SplitView sv = splitEntry("Caf\u00e9 \u20ac", "5.00", "20/01/2024", "Food", "3.00", "Food", "Cash", "2.00", "Transfer");
		long before = Jabp.ts.af.length();
		TransactionsTest.split(sv, "Close", null);
		DialogRobot.edt(() -> assertEquals(Jabp.ts.af.length() - before, length("Bank", 1)));
		long before2 = Jabp.ts.af.length();
		Thread th = TransactionsTest.run(TransactionsTest.open("Bank"), "New");
		DialogRobot.answer("New transaction", "OK", "Description", "To cash", "Amount", "4.00", "Category", "Transfer", "Date", "21/01/2024");
		DialogRobot.answer("Select transfer account", "OK", "Account", "Cash");
		DialogRobot.finish(th);
		DialogRobot.edt(() -> {
			assertEquals(Jabp.ts.af.length() - before2, length("Bank", 2) + length("Cash", 2));
			DialogRobot.entries("Bank").ti.deleteTransaction(0);
		});
		TransactionsTest.open("Cash");	// the accounts' cursor on Cash
		th = DialogRobot.start(() -> Jabp.fm.av.processEvent("Edit"));
		DialogRobot.answer("Edit account", "OK", "Name", "Wallet");
		DialogRobot.finish(th);
		DialogRobot.edt(() -> {
			assertNull(Jabp.ts.ht.get("Cash"));
			assertEquals(7, Jabp.ts.size());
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
		TransactionsTest.split(splitEntry("Shop", "5.00", "20/01/2024", "Food", "3.00", "Food", "Fuel", "2.00", "Fuel"), "Close", null);
		DialogRobot.edt(() -> {
			Vector v = Jabp.ts.buildCategoriesFromDates(day("01/01/2024"), day("31/01/2024"), Jabp.as.getAccount("Bank"), true);
			assertEquals(13.0, total(v, "Food"), 0.001);
			assertEquals(9.0, total(v, "Fuel"), 0.001);
			assertEquals(0.0, total(v, "Split"), 0.001);
		});
	}
}
