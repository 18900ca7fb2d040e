package Jabp;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

// Test support: answers the program's modal DialogManager windows from the test thread through
// their real AWT components, while the code under test runs (and blocks) on another thread.
class DialogRobot {

	static final long WAIT = 15000;

	// A temporary folder that also becomes user.home, so the settings file lands there.
	static File tempHome() throws Exception {
		File dir = Files.createTempDirectory("jabp").toFile();
		System.setProperty("user.home", dir.getAbsolutePath());
		return dir;
	}

	// Runs view code that shows modal dialogs on the event thread, as the program's own clicks do
	// (the views and their repaints share the stores' files); finish() it after answering them.
	static Thread start(Runnable r) {
		return thread(() -> {
			try {
				EventQueue.invokeAndWait(r);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	// Runs r on a daemon thread of its own.
	static Thread thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	// Runs r on the event thread and waits: reads of the stores share the files with the views' paints.
	static void edt(Runnable r) throws Throwable {
		try {
			EventQueue.invokeAndWait(r);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw e.getCause();
		}
	}

	// Runs r as start() does, answers the dialog with this title (none when null) and waits for r.
	static void run(Runnable r, String title, String button, String... pairs) throws Exception {
		Thread t = start(r);
		if (title != null)
			answer(title, button, pairs);
		finish(t);
	}

	// Chooses a menu item of the main window; join the thread with finish() after its dialogs.
	static Thread menu(String item) {
		return start(() -> Jabp.fm.actionPerformed(new ActionEvent(Jabp.fm, ActionEvent.ACTION_PERFORMED, item)));
	}

	static void finish(Thread t) throws Exception {
		t.join(WAIT);
		if (t.isAlive())
			throw new AssertionError("still blocked in a dialog: " + showingTitle());
	}

	static String showingTitle() {
		for (Window w : Window.getWindows())
			if (w instanceof DialogManager && w.isShowing())
				return ((DialogManager) w).getTitle();
		return null;
	}

	// Waits for the showing DialogManager with this title.
	static DialogManager waitFor(String title) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof DialogManager && w.isShowing() && ((DialogManager) w).getTitle().equals(title)) {
					Thread.sleep(100);	// a dialog hidden while show() is still under way never returns
					return (DialogManager) w;
				}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog \"" + title + "\"; showing: " + showingTitle());
	}

	// Answers the dialog: each pair is a row label and its value (text for a field, item for a
	// choice, or the label of the checkbox to tick), then presses the button.
	static void answer(String title, String button, String... pairs) throws Exception {
		DialogManager dm = waitFor(title);
		for (int i = 0; i < pairs.length; i += 2)
			set(dm, pairs[i], pairs[i + 1]);
		press(dm, button);
	}

	static void set(DialogManager dm, String label, String value) {
		Component[] row = components(dm);
		for (int i = 0; i < row.length - 1; i++) {
			if (!(row[i] instanceof Label) || !((Label) row[i]).getText().equals(label))
				continue;
			Component c = row[i + 1];
			if (c instanceof TextField)
				((TextField) c).setText(value);
			else if (c instanceof Choice)
				((Choice) c).select(value);
			else
				for (int j = i + 1; j < row.length && row[j] instanceof Checkbox; j++)
					if (((Checkbox) row[j]).getLabel().equals(value))
						((Checkbox) row[j]).setState(true);
			return;
		}
		throw new AssertionError("no row \"" + label + "\" in " + dm.getTitle());
	}

	// Posts the button's action event to the AWT event queue and waits for the dialog to go.
	static void press(DialogManager dm, String label) throws Exception {
		for (Component c : components(dm))
			if (c instanceof Button && ((Button) c).getLabel().equals(label)) {
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
						new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
				long end = System.currentTimeMillis() + WAIT;
				while (dm.isShowing() && System.currentTimeMillis() < end)
					Thread.sleep(20);
				EventQueue.invokeAndWait(() -> {});
				return;
			}
		throw new AssertionError("no button \"" + label + "\" in " + dm.getTitle());
	}

	// The dialog's components in the order they were added, panels flattened into their parts.
	static Component[] components(Container c) {
		java.util.ArrayList<Component> all = new java.util.ArrayList<>();
		for (Component child : c.getComponents()) {
			if (child instanceof Container)
				all.addAll(java.util.Arrays.asList(components((Container) child)));
			else
				all.add(child);
		}
		return all.toArray(new Component[0]);
	}

	// The dialog's label texts as the user reads them, each ended by "|".
	static String text(DialogManager dm) {
		String s = "";
		for (Component c : components(dm))
			if (c instanceof Label)
				s += ((Label) c).getText() + "|";
		return s;
	}

	// Starts a new data file from the program's entry point: welcome, file name, home currency.
	static void newFile(File base, String homeCurrency) throws Exception {
		if (Jabp.fm != null)
			Jabp.fm.dispose();
		Jabp.jabpFile = null;
		Jabp.clickedFile = "";
		Thread t = thread(() -> Jabp.main(new String[0]));
		answer("Welcome", "OK");
		answer("New Jabp file", "OK", "Filename", base.getAbsolutePath());
		answer("Home currency", "OK", "Code", homeCurrency);
		finish(t);
	}

	// A new data file of that name in a new home folder, in pounds.
	static File newFile(String name) throws Exception {
		File base = new File(tempHome(), name);
		newFile(base, "GBP");
		return base;
	}

	// The account as stored, with a fresh index of its entries.
	static Account entries(String name) {
		Account a = Jabp.as.getAccount(name);
		a.ti = new TransactionIndex(a);
		return a;
	}

	// Closes the open file as Exit does (without exiting) and opens it again from its path.
	static void reopen() throws Exception {
		EventQueue.invokeAndWait(() -> {
			Jabp.fm.removeAll();	// no view may read the files once they are closed
			Jabp.fm.closeFiles();
			Jabp.fm.dispose();
		});
		Thread t = thread(() -> Jabp.main(new String[] {Jabp.jabpFile + "_AccountFile.jabp"}));
		finish(t);
	}
}
