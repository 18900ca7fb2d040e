package Jabp;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

// A new file from the start command, then the same file opened again by its path,
// in a folder whose name holds an underscore and a dot.
public class StartTest {

	@Test
	public void newFileIsCreatedAndOpensAgain() throws Throwable {
		File base = new File(DialogRobot.tempHome(), "my_data.d/MyJabp");
		base.getParentFile().mkdir();
		DialogRobot.newFile(base, "GBP");

		assertTrue(new File(base + "_AccountFile.jabp").exists());
		assertEquals(3, Jabp.as.size());
		DialogRobot.edt(() -> assertNotNull(Jabp.cs.getCategory("Transfer")));
		assertTrue(Jabp.fm.av.isShowing());

		DialogRobot.reopen();
		assertEquals("GBP", Jabp.homeCurrency.code);
		assertEquals(3, Jabp.as.size());
		assertTrue(Jabp.fm.av.isShowing());
		assertFalse(new File(base + "_IntegrityCheck.jabp").exists());
	}
}
