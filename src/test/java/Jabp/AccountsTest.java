package Jabp;

import static org.junit.Assert.*;

import java.awt.Component;
import java.io.File;
import org.junit.Test;

public class AccountsTest {

	static void av(String command, String title, String button, String... pairs) throws Exception {
		DialogRobot.run(() -> Jabp.fm.av.processEvent(command), title, button, pairs);
	}

	static TransactionView shownEntries() {
		for (Component c : Jabp.fm.getComponents())
			if (c instanceof TransactionView && c.isVisible())
				return (TransactionView) c;
		return null;
	}

	// New, Entries with an entry, Edit (rename), Show, Delete refused with entries, Sort, Delete; kept after reopening.
	@Test
	public void accountsView() throws Throwable {
		DialogRobot.newFile("Acc1");
		av("New", "New account", "OK", "Name", "Savings", "Opening balance", "100.00", "DR/CR", "CR");
		av("Entries", null, null);
		TransactionView tv = shownEntries();
		assertEquals("Savings", tv.account.name);
		File f = new File(Jabp.jabpFile + "_AccountFile.jabp");
		long length = f.length();
		DialogRobot.run(() -> tv.processEvent("New"), "New transaction", "OK", "Description", "Rent", "Amount", "20.00");
		assertEquals(length, f.length());

		DialogRobot.finish(DialogRobot.menu("Accounts"));
		av("Edit", "Edit account", "OK", "Name", "Holiday", "Opening balance", "150.00");
		DialogRobot.edt(() -> {
			assertNull(Jabp.as.getAccount("Savings"));
			assertEquals(130, Jabp.as.getAccount("Holiday").current, 0.001);
		});
		av("Show", "Show account", "OK");
		av("Delete", "Delete", "OK");
		av("Sort", null, null);
		DialogRobot.edt(() -> assertEquals("Bank", Jabp.as.getAccount(3).name));
		av("Delete", "Delete", "OK");

		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			assertEquals(3, Jabp.as.size());
			assertNull(Jabp.as.getAccount("Savings"));
			assertNull(Jabp.as.getAccount("Bank"));
			assertEquals("Cash", Jabp.as.getAccount(2).name);
			Account a = Jabp.as.getAccount(0);
			assertEquals("Holiday", a.name);
			assertEquals(130, a.current, 0.001);
			assertEquals(1, new TransactionIndex(a).size());
		});
	}

	// Rules: the default accounts, delete renumbers the order, sync bytes read back.
	@Test
	public void accountStoreRules() throws Throwable {
		DialogRobot.newFile("Acc2");
		String names[] = {"Bank", "Credit Card", "Cash"};
		DialogRobot.edt(() -> {
			for (int i = 0; i < 3; i++) {
				Account a = Jabp.as.getAccount(i);
				assertEquals(names[i] + "|" + names[i] + "|GBP", a.name + "|" + a.type + "|" + a.currency);
				assertEquals(0, a.current, 0);
			}
		});

		Jabp.fm.av.currentPos = 1;
		av("Delete", "Delete", "OK");
		DialogRobot.edt(() -> assertEquals("Cash", Jabp.as.getAccount(1).name));
		DialogRobot.reopen();
		DialogRobot.edt(() -> {
			assertEquals("Bank", Jabp.as.getAccount(0).name);
			assertEquals("Cash", Jabp.as.getAccount(1).name);

			Account a = Jabp.as.getAccount(1);
			a.open = -12.34;
			a.today = 1234567.89;
			a.reconciled = 0.1;
			Account b = Jabp.as.accountFromByteArray(Jabp.as.toByteArray(a));
			assertEquals("Cash|Cash|GBP", b.name + "|" + b.type + "|" + b.currency);
			assertArrayEquals(new double[] {-12.34, 0, 1234567.89, 0.1},
					new double[] {b.open, b.current, b.today, b.reconciled}, 0.001);
		});
	}

	// On a partly filled last page a click on a blank row opens the options and keeps the cursor;
	// End on the empty list leaves the cursor on the first account then added.
	@Test
	public void cursorStaysOnAnAccount() throws Throwable {
		DialogRobot.newFile("Acc3");
		AccountView av = Jabp.fm.av;
		Jabp.jp.optionsDisplay = 1;
		DialogRobot.edt(() -> {
			av.paint(av.getGraphics());	// the page's height is set by the first paint
			av.startPos = 2;	// the last page holds the third of three accounts
		});
		java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(av, 0, 0, 0, 5, av.fontHeight * 3 + 1, 1, false);
		DialogRobot.run(() -> { av.mousePressed(e); av.mouseReleased(e); }, "Options", "Cancel");
		DialogRobot.edt(() -> {
			assertEquals(0, av.currentPos);
			av.paint(av.getGraphics());
			av.startPos = 0;
		});

		for (int i = 0; i < 3; i++)
			av("Delete", "Delete", "OK");
		DialogRobot.edt(() -> av.keyPressed(new java.awt.event.KeyEvent(av, 0, 0, 0, java.awt.event.KeyEvent.VK_END, ' ')));
		av("New", "New account", "OK", "Name", "Savings");
		DialogRobot.edt(() -> {
			av.paint(av.getGraphics());
			assertEquals("Savings", av.selectedAccount.name);
		});
	}
}
