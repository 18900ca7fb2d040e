/*
 * Drives the category view and store end to end: each view command runs through DialogRobot on its
 * own thread, which answers the modal dialog it shows, while checks read the stores on the event
 * thread. The first test builds, renames, shows, deletes and sorts categories, then reopens the
 * file to check that the stores kept the changes. The second checks the three default categories
 * and that a category's balances survive a round trip through its byte form.
 */
package Jabp;

import static org.junit.Assert.*;

import org.junit.Test;

public class CategoriesTest {

	/**
	 * Runs a command of the category view and answers the dialog with this title by filling each
	 * label and value pair and pressing the button; a null title answers none.
	 */
	static void cv(String command, String title, String button, String... pairs) throws Exception {
		DialogRobot.run(() -> Jabp.fm.cv.processEvent(command), title, button, pairs);
	}

	/**
	 * Reads the category of the account's first entry through a fresh index; in categoriesView,
	 * Cash holds the single Lunch entry.
	 */
	static String entryCategory(String account) {
		Account a = Jabp.as.getAccount(account);
		return new TransactionIndex(a).getTransaction(a, 0).category.name;
	}

	// New, an entry in it, Edit (rename rewrites the entry), Show, Delete (refused with a balance), Sort; kept after reopening.
	@Test
	public void categoriesView() throws Throwable {
		DialogRobot.newFile("Cat1");
		DialogRobot.finish(DialogRobot.menu("Categories"));
		assertTrue(Jabp.fm.cv.isShowing());
		cv("New", "New category", "OK", "Name", "Food");
		// Opening Cash here brings up a New transaction dialog, answered with a 12.50 entry in
		// Food, so Food's current becomes 12.5.
		DialogRobot.run(() -> Jabp.fm.setTransactionView("Cash"), "New transaction", "OK",
				"Description", "Lunch", "Amount", "12.50", "Category", "Food");
		DialogRobot.edt(() -> assertEquals(12.5, Jabp.cs.getCategory("Food").current, 0.001));

		DialogRobot.finish(DialogRobot.menu("Categories"));
		cv("Edit", "Edit category", "OK", "Name", "Groceries");
		DialogRobot.edt(() -> {
			assertNull(Jabp.cs.getCategory("Food"));
			assertEquals(12.5, Jabp.cs.getCategory("Groceries").current, 0.001);
			assertEquals("Groceries", entryCategory("Cash"));
		});
		cv("Show", "Show category", "OK");
		cv("Delete", "Delete", "OK");
		// The Delete after Zoo's creation removes it, so reopening finds four categories: the
		// three defaults and Groceries.
		cv("New", "New category", "OK", "Name", "Zoo");
		cv("Delete", "Delete", "OK");
		cv("Sort", null, null);

		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			assertEquals(4, Jabp.cs.size());
			assertNull(Jabp.cs.getCategory("Food"));
			assertNull(Jabp.cs.getCategory("Zoo"));
			// Sort leaves Transfer first and Groceries last, and reopening keeps that order.
			assertEquals("Groceries", Jabp.cs.getCategory(3).name);
			assertEquals("Transfer", Jabp.cs.getCategory(0).name);
			assertEquals(12.5, Jabp.cs.getCategory("Groceries").current, 0.001);
			assertEquals("Groceries", entryCategory("Cash"));
		});
	}

	// Rules: the default categories, sync bytes read back.
	@Test
	public void categoryStoreRules() throws Throwable {
		DialogRobot.newFile("Cat2");
		DialogRobot.edt(() -> {
			String names[] = {"None", "Split", "Transfer"};
			assertEquals(3, Jabp.cs.size());
			for (int i = 0; i < 3; i++) {
				assertEquals(names[i], Jabp.cs.getCategory(i).name);
				assertEquals(0, Jabp.cs.getCategory(i).current, 0);
			}

			Category c = Jabp.cs.getCategory("None");
			c.open = 0.07;
			c.current = -98765.43;
			c.today = 2;
			c.reconciled = -0.5;
			// Mixed signs, a fraction and a whole number must each come back within 0.001 from the
			// byte form.
			Category d = Jabp.cs.categoryFromByteArray(Jabp.cs.toByteArray(c));
			assertEquals("None", d.name);
			assertArrayEquals(new double[] {0.07, -98765.43, 2, -0.5},
					new double[] {d.open, d.current, d.today, d.reconciled}, 0.001);
		});
	}
}
