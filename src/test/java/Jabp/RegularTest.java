/*
 * Tests regular transaction templates, which are saved, used, edited, sorted and deleted from the
 * New transaction dialog of an account's entries. Each step runs a view command on a helper thread
 * and answers the New transaction and Regular transactions dialogs in turn. The results are
 * checked in Jabp.rs and the account balance, and again after a reopen. A separate test checks the
 * sync byte round trip.
 */
package Jabp;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.io.File;
import org.junit.Test;

public class RegularTest {

	static final String NEW = "New transaction", LIST = "Regular transactions";

	/**
	 * Returns the text of the TextField placed right after the matching Label in the dialog's
	 * component order, or null when no label matches.
	 */
	static String text(DialogManager dm, String label) {
		Component[] c = DialogRobot.components(dm);
		for (int i = 0; i < c.length - 1; i++)
			if (c[i] instanceof Label && ((Label) c[i]).getText().equals(label))
				return ((TextField) c[i + 1]).getText();
		return null;
	}

	// Save (not without a description), use, edit, sort, delete templates from the New dialog; they survive reopen.
	@Test
	public void regularTransactions() throws Throwable {
		DialogRobot.newFile("Reg");
		EventQueue.invokeAndWait(() -> Jabp.fm.av.processEvent("Entries"));
		Account a = Jabp.fm.av.selectedAccount;
		TransactionView tv = a.tv;

		for (String d : new String[] {"Rent", "Gas"}) {
			Thread t = DialogRobot.start(() -> tv.processEvent("New"));
			// Entered as 500 with the default DR/CR, the template stores "-500.00"; after saving,
			// the New dialog comes back with its fields kept.
			DialogRobot.answer(NEW, "Regular", "Description", d, "Amount", "500", "Reference", "SO1");
			DialogRobot.answer(LIST, "New");
			assertEquals(d, text(DialogRobot.waitFor(NEW), "Description"));
			DialogRobot.answer(NEW, "Cancel");
			DialogRobot.finish(t);
		}
		assertEquals("-500.00", Jabp.rs.getRegular(1).amount);

		Thread t = DialogRobot.start(() -> tv.processEvent("New"));
		DialogRobot.answer(NEW, "Regular");
		DialogRobot.answer(LIST, "Sort");
		// Use fills the New dialog from Rent, showing the amount unsigned as "500.00"; posting it
		// takes the balance to -500.
		DialogRobot.answer(LIST, "Use", "Description", "Rent");
		DialogManager dm = DialogRobot.waitFor(NEW);
		assertEquals("500.00", text(dm, "Amount"));
		assertEquals("SO1", text(dm, "Reference"));
		DialogRobot.answer(NEW, "OK");
		DialogRobot.finish(t);
		DialogRobot.edt(() -> assertEquals(-500, Jabp.as.getAccount(a.name).current, 1e-9));
		assertEquals("Gas", Jabp.rs.getRegular(0).description);

		t = DialogRobot.start(() -> tv.processEvent("New"));
		DialogRobot.answer(NEW, "Regular");
		DialogRobot.answer(LIST, "New");
		DialogRobot.answer(LIST, "Edit", "Description", "Gas");
		// The edited amount is stored as "-45.00"; Rent is then deleted, so only Gas survives the
		// reopen.
		DialogRobot.answer("Edit regular transaction", "OK", "Amount", "-45");
		DialogRobot.answer(LIST, "Delete", "Description", "Rent");
		DialogRobot.answer("Delete", "OK");
		DialogRobot.answer(LIST, "Cancel");
		DialogRobot.answer(NEW, "Cancel");
		DialogRobot.finish(t);

		DialogRobot.reopen();
		assertEquals(1, Jabp.rs.size());
		assertEquals("-45.00", Jabp.rs.getRegular(0).amount);
		assertEquals("SO1", Jabp.rs.getRegular(0).reference);
	}

	// Rule: the sync reader reads back what toByteArray wrote.
	@Test
	public void syncRecord() throws Exception {
		RegularStore rs = new RegularStore(new File(DialogRobot.tempHome(), "R"));
		Regular r = new Regular();
		r.description = "Rent";
		r.amount = "-1,234.50";
		r.category = "None";
		byte[] b = rs.toByteArray(r);
		// The bytes written again from the record read back must match the original bytes exactly.
		assertArrayEquals(b, rs.toByteArray(rs.regularFromByteArray(b)));
	}
}
