/*
 * Runs the main window: its menus, the single view shown in the centre, the opening and closing of
 * a data set, and the exchange of sync records. Menu commands arrive at actionPerformed, which
 * builds a view or reuses one and hands it to setView; the account, category, standing order,
 * investment and net worth views are kept in fields between uses. After start-up, openFile closes
 * every store, drops the kept views, opens another base name and then applies any incoming sync
 * file. writeSyncRecord appends type-and-length records to an outgoing file, and syncJabpLite
 * reads records of that same shape and applies them to the stores.
 */
package Jabp;

//  FrameManager class - the main window: menus, views, files and sync

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

class FrameManager extends Frame implements ActionListener {
	AccountView av;
	InvestmentView iv;
	NetWorthView nwv;
	StandingOrderView sov;
	CategoryView cv;
	Menu file;
	MenuItem miOpenUIQ3;
	Dimension screenSize;
	int adjWidth, adjHeight;
	/**
	 * This is the outgoing sync stream, opened lazily by openSyncFile and set back to null by
	 * closeFiles so it can be reopened for another base.
	 */
	DataOutputStream dos;

	TimedMessage tm;

	FrameManager(String title) {
		super(title);
		screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		MenuBar mb = new MenuBar();
		file = addMenu(mb, "File", new String[] {"Open", "Exit"});
		addMenu(mb, "View", new String[] {"Accounts", "Categories", "Standing Orders",
				"Investments", "Currencies", "Graphs", "Find"});
		addMenu(mb, "Tools", new String[] {"Net Worth"});
		addMenu(mb, "Help", new String[] {"Help"});
		setMenuBar(mb);

		if (screenSize.width > 640)
			setSize(640, 480);
		else
			setSize(screenSize);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitJabp();
			}
		});
	}

	Menu addMenu(MenuBar mb, String title, String items[]) {
		Menu m = new Menu(title);
		for (int i = 0; i < items.length; i++) {
			MenuItem mi = new MenuItem(items[i]);
			mi.addActionListener(this);
			m.add(mi);
		}
		mb.add(m);
		return m;
	}

	// pack() keeps the current size, so the frame does not collapse when its view is removed
	public Dimension getPreferredSize() {
		return getSize();
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		// Each command is tested in turn rather than with else-if, and because the labels are
		// distinct at most one branch runs.
		if (command.equals("Open"))
			openFiles(false);
		if (command.equals("Open(UIQ3)"))
			getUIQFile(false);
		if (command.equals("Exit"))
			exitJabp();
		if (command.equals("Accounts"))
			setAccountView();
		if (command.equals("Categories"))
			setCategoryView();
		if (command.equals("Standing Orders")) {
			// A reused view has numItems reset from its store's size, so items added since it was
			// built are listed.
			if (sov == null)
				sov = new StandingOrderView();
			else
				sov.numItems = Jabp.sos.size();
			setView(sov, "Jabp: Standing Orders");
		}
		if (command.equals("Investments")) {
			if (iv == null)
				iv = new InvestmentView();
			else {
				iv.numItems = Jabp.is.size();
				iv.setTotals();
			}
			setView(iv, "Jabp: Investments");
		}
		if (command.equals("Currencies"))
			setView(new CurrencyView(), "Jabp: Currencies");
		if (command.equals("Graphs")) {
			GraphView gv = new GraphView();
			// A graph view whose graphType is -1 is never shown, and the current view stays.
			if (gv.graphType != -1)
				setView(gv, "Jabp: Graphs");
		}
		if (command.equals("Find"))
			setFindView(null);
		if (command.equals("Net Worth")) {
			if (nwv == null)
				nwv = new NetWorthView();
			setView(nwv, "Jabp: Net Worth");
		}
		if (command.equals("Help")) {
			HelpView hv = new HelpView();
			setView(hv, "Jabp: Help");
			hv.chooseHelpTopic();
		}
	}

	void setView(Component v, String title) {
		// Labels survive removeViews; the view goes in the centre, show makes the frame visible,
		// and the view then takes the focus.
		removeViews();
		setTitle(title);
		add("Center", v);
		v.setVisible(true);
		show();
		v.requestFocus();
	}

	// prepares the accounts without showing them (the password may still be asked)
	void prepareAccountView() {
		if (av == null)
			av = new AccountView();
		else {
			av.numItems = Jabp.as.size();
			av.setTotals();
		}
		removeViews();
		setTitle("Jabp: Accounts");
		add("Center", av);
		av.setVisible(false);
	}

	void setAccountView() {
		prepareAccountView();
		av.setVisible(true);
		show();
		av.requestFocus();
	}

	void setCategoryView() {
		if (cv == null)
			cv = new CategoryView();
		else {
			cv.numItems = Jabp.cs.size();
			cv.setTotals();
		}
		setView(cv, "Jabp: Categories");
	}

	void setTransactionView(String accountName) {
		Account a = Jabp.as.getAccount(accountName);

		// An account name that is not in the store falls back to the account list.
		if (a == null) {
			setAccountView();
			return;
		}
		a.tv = new TransactionView(a, true);
		if (screenSize.width > 320)
			setView(a.tv, "Jabp: Transactions for " + a.name);
		else
			setView(a.tv, "Jabp: " + a.name);
	}

	void setFindView(Find find) {
		FindView fv = new FindView(find);

		if (fv.find1 == null)		// cancelled: the accounts are already showing
			return;
		setView(fv, "Jabp: Find");
	}

	void showTopExpenses(boolean filterFlag, Vector filterVector) {
		setView(new TopExpensesView(filterFlag, filterVector), "Jabp: Top Expenses");
	}

	// a message's label stays: its TimedMessage removes it
	void removeViews() {
		// getComponents returns an array filled before the loop, so removing components while
		// iterating does not skip any.
		Component c[] = getComponents();
		for (int i = 0; i < c.length; i++)
			if (!(c[i] instanceof Label))
				remove(c[i]);
	}

	void hideComponents() {
		Component c[] = getComponents();
		for (int i = 0; i < c.length; i++)
			c[i].setVisible(false);
	}

	void openFiles(boolean first) {
		FileDialog fd = new FileDialog(this, "Open", FileDialog.LOAD);
		// show blocks until the user picks a file or cancels; getFile is null on cancel, and then
		// nothing is opened.
		fd.show();
		if (fd.getFile() != null)
			openFile(fd.getDirectory() + fd.getFile(), first);
	}

	void getUIQFile(boolean first) {
		DialogManager dm = new DialogManager("Open");
		TextField tf = dm.addTextField("Filename", "");
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		if (dm.checkButtons())
			openFile(dm.getUserText(tf), first);
	}

	// path is any Jabp file; the base name is the path cut at the file name's last "_"
	void openFile(String path, boolean first) {
		// For /data/home_AccountFile.jabp the last _ gives the base /data/home; a _ only in the
		// directory part, or none at all, leaves fileEnd at or before the last separator, and the
		// path is rejected.
		int fileEnd = path.lastIndexOf("_");

		if (fileEnd <= path.lastIndexOf(File.separator) || !path.endsWith(".jabp"))
			return;
		// At start-up nothing is open yet, so only the base name is recorded and the caller opens
		// the files.
		if (!first) {
			String base = path.substring(0, fileEnd);
			// the same test as at start-up
			if (!new File(base + "_AccountFile.jabp").exists() && !new File(base + "_IntegrityCheck.jabp").exists()) {
				tm = new TimedMessage("File does not exist");
				return;
			}
			removeAll();		// no view may read the files once they are closed
			closeFiles();
			// Dropping the kept views makes the next display build them from the new stores.
			av = null;
			cv = null;
			iv = null;
			nwv = null;
			sov = null;
		}
		Jabp.jabpFile = new File(path.substring(0, fileEnd));
		if (first)
			return;
		Jabp.openExistingFile(Jabp.jabpFile);
		openSyncFile();
		if (checkJabpLite())
			syncJabpLite();
	}

	File getNewFileName(String title, String prompt, String example) {
		DialogManager dm = new DialogManager(title);
		dm.addCenteredText(prompt);
		TextField tf = dm.addTextField("Filename", "");
		dm.addCenteredText(example);
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		if (!dm.checkButtons() || dm.getUserText(tf).equals(""))
			return null;
		return new File(dm.getUserText(tf));
	}

	void closeFiles() {
		// The sync stream is closed before the stores, and the integrity check file is created
		// last, after every store has been closed.
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException e) {
				tm = new TimedMessage(e + " in closeFiles");
				System.out.println(e);
			}
			dos = null;
		}
		Jabp.ccys.closeCurrencyFiles(Jabp.jabpFile, true);
		Jabp.jp.saveProperties();
		Jabp.as.closeAccountFiles();
		Jabp.cs.closeCategoryFiles();
		Jabp.ts.closeTransactionFiles();
		Jabp.sos.closeStandingOrderFiles();
		Jabp.is.closeInvestmentFiles();
		Jabp.createIntegrityCheckFile(Jabp.jabpFile);
	}

	void exitJabp() {
		if (Jabp.as != null)		// a file is open
			closeFiles();
		System.exit(0);
	}

	// the stores rebuild their indexes from the data files when they are opened again
	void reIndex() {
		UntimedMessage um = new UntimedMessage("Recreating index files...");
		Jabp.as.closeAccountFiles();
		Jabp.cs.closeCategoryFiles();
		Jabp.ts.closeTransactionFiles();
		Jabp.sos.closeStandingOrderFiles();
		Jabp.is.closeInvestmentFiles();
		Jabp.setJabpFiles(Jabp.jabpFile, false, false);
		um.removeMessage();
	}

	boolean checkPassword() {
		// With no password set the dialog is skipped; otherwise the user must press OK and type an
		// exact, case-sensitive match.
		if (Jabp.password.equals(""))
			return true;
		DialogManager dm = new DialogManager("Password");
		TextField tf = dm.addTextField("Password", "");
		tf.setEchoChar('*');
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		return dm.checkButtons() && dm.getUserText(tf).equals(Jabp.password);
	}

	void openSyncFile() {
		// Only sync mode 1 writes a sync file, and an open stream is reused, so repeated calls do
		// nothing further.
		if (Jabp.jp.syncMode != 1 || dos != null)
			return;
		try {
			// The file is opened for appending, so records from earlier sessions are kept.
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream
					(Jabp.jabpFile.getAbsolutePath() + "_SyncFile.jabp", true), 8192));
		} catch (IOException e) {
			tm = new TimedMessage(e + " in openSyncFile");
			System.out.println(e);
		}
	}

	void writeSyncRecord(byte data[], int type) {
		if (Jabp.jp.syncMode != 1)
			return;
		openSyncFile();
		if (dos == null)
			return;
		try {
			// Each record is the type as an int, the byte count as an int, then the bytes, so a
			// 40-byte record takes 48; the flush pushes each record out of the 8 KB buffer at
			// once.
			dos.writeInt(type);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in writeSyncRecord");
			System.out.println(e);
		}
	}

	boolean checkJabpLite() {
		return Jabp.jp.syncMode == 1 &&
				new File(Jabp.jabpFile.getAbsolutePath() + "_SyncIn.jabp").exists();
	}

	// applies the incoming sync records in file order, then deletes the file
	void syncJabpLite() {
		File f = new File(Jabp.jabpFile.getAbsolutePath() + "_SyncIn.jabp");
		DataInputStream dis;
		byte held[] = null;
		int heldType = 0;

		// at start-up this is the main thread, and the event thread may be painting the accounts
		if (!EventQueue.isDispatchThread()) {
			try {
				// invokeAndWait reruns this method on the event thread and blocks the caller until
				// it finishes; any exception from it is only printed.
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						syncJabpLite();
					}
				});
			} catch (Exception e) {
				System.out.println(e);
			}
			return;
		}
		removeAll();		// no view may read the files meanwhile
		UntimedMessage um = new UntimedMessage("Applying sync file...");

		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 8192));
			try {
				while (true) {
					// The loop ends on the EOFException at the end of the file; a record cut short
					// also ends it inside readFully, and that record is dropped.
					int type = dis.readInt();
					byte data[] = new byte[dis.readInt()];
					dis.readFully(data);
					// a view's Edit sends the old account or category directly followed by the new
					// one, so a -1 or -2 waits for the next record, which may make it a rename
					boolean renamed = held != null && type == -heldType && renameSyncRecord(held, data, type);
					if (held != null && !renamed)
						applySyncRecord(held, heldType);
					held = null;
					if (!renamed && (type == -1 || type == -2)) {
						held = data;
						heldType = type;
					} else if (!renamed)
						applySyncRecord(data, type);
				}
			} catch (EOFException e) {}
			if (held != null)
				applySyncRecord(held, heldType);
			dis.close();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in syncJabpLite");
			System.out.println(e);
		}
		f.delete();
		um.removeMessage();
		// The stores have changed under every view, so all kept views are dropped and the account
		// list is rebuilt.
		av = null;
		cv = null;
		iv = null;
		nwv = null;
		sov = null;
		setAccountView();
	}

	// a renamed account (1) or category (2) is renamed as the views' Edit does it: the entries,
	// standing orders and regular templates take the new name and the record keeps its place
	boolean renameSyncRecord(byte old[], byte data[], int type) {
		boolean isAccount = type == 1;
		KeyedStore ks = isAccount ? Jabp.as : Jabp.cs;
		Account a = isAccount ? Jabp.as.accountFromByteArray(data) : null;
		Category c = isAccount ? null : Jabp.cs.categoryFromByteArray(data);
		String oldName = isAccount ? Jabp.as.accountFromByteArray(old).name : Jabp.cs.categoryFromByteArray(old).name;
		String newName = isAccount ? a.name : c.name;

		// A rename is refused when the name is unchanged, the old name is not stored or the new
		// name is taken, and the caller then applies the records as a plain delete and add.
		if (newName.equals(oldName) || !ks.ht.containsKey(oldName) || ks.ht.containsKey(newName))
			return false;
		Jabp.ts.updateTransactionFile(oldName, newName, isAccount);
		// Once the transaction and standing order files carry the new name, fresh store objects on
		// the same base replace the old ones.
		Jabp.ts = new TransactionStore(Jabp.jabpFile);
		Jabp.sos.updateStandingOrderFile(oldName, newName, isAccount);
		Jabp.sos = new StandingOrderStore(Jabp.jabpFile);
		Jabp.sos.sortStandingOrderIndex();
		// The index value under the old key moves to the new key before setAccount2 or
		// setCategory2 writes the record, and both of those also write the index file.
		ks.ht.put(newName, ks.ht.remove(oldName));
		if (isAccount) {
			Jabp.as.setAccount2(a, true);
			return true;
		}
		// Regular templates are renamed only for categories, because an account rename has already
		// returned.
		for (int i = 0; i < Jabp.rs.size(); i++) {
			Regular r = Jabp.rs.getRegular(i);
			if (r.category.equals(oldName)) {
				r.category = newName;
				Jabp.rs.setRegular(r, i);
			}
		}
		Jabp.cs.setCategory2(c, true);
		return true;
	}

	// +type adds or replaces the record with the same key, -type deletes it
	void applySyncRecord(byte data[], int type) {
		boolean add = type > 0;

		// Keyed types follow one rule: present with add replaces, present with delete removes,
		// absent with add adds, and a delete for an absent key is ignored.
		if (Math.abs(type) == 1) {
			Account a = Jabp.as.accountFromByteArray(data);
			if (Jabp.as.ht.containsKey(a.name)) {
				if (add)
					Jabp.as.setAccount(a, true);
				else
					Jabp.as.deleteAccount(a);
			} else if (add)
				Jabp.as.addAccount(a);
		}
		if (Math.abs(type) == 2) {
			Category c = Jabp.cs.categoryFromByteArray(data);
			if (Jabp.cs.ht.containsKey(c.name)) {
				if (add)
					Jabp.cs.setCategory(c, true);
				else
					Jabp.cs.deleteCategory(c);
			} else if (add)
				Jabp.cs.addCategory2(c);
		}
		if (Math.abs(type) == 3) {
			// A currency is always deleted first and re-added only on add, so an add replaces any
			// currency that matches it.
			Currency c = Jabp.ccys.currencyFromByteArray(data);
			Jabp.ccys.deleteCurrency(c);
			if (add)
				Jabp.ccys.addCurrency2(c);
		}
		if (Math.abs(type) == 4) {
			Investment inv = Jabp.is.investmentFromByteArray(data);
			if (Jabp.is.ht.containsKey(inv.name)) {
				if (add)
					Jabp.is.setInvestment(inv, true);
				else
					Jabp.is.deleteInvestment(inv);
			} else if (add)
				Jabp.is.addInvestment(inv);
		}
		if (Math.abs(type) == 5) {
			Regular r = Jabp.rs.regularFromByteArray(data);
			int i;
			// Templates have no key, so each stored one is compared byte for byte with the
			// incoming one; an add that finds an identical template does nothing, and a delete
			// removes the first identical one.
			for (i = 0; i < Jabp.rs.size(); i++) {
				if (Arrays.equals(Jabp.rs.toByteArray(Jabp.rs.getRegular(i)), Jabp.rs.toByteArray(r)))
					break;
			}
			if (i < Jabp.rs.size()) {
				if (!add)
					Jabp.rs.deleteRegular(i);
			} else if (add)
				Jabp.rs.addRegular(r);
		}
		if (Math.abs(type) == 6) {
			StandingOrder so = Jabp.sos.standingOrderFromByteArray(data);
			// a transfer pair is sent as one record without its " >" / " <" suffixes
			// (a deleted pair comes without the transfer account, so its category tells)
			if (Jabp.sos.transferFlag || so.category.name.equals("Transfer")) {
				// For example, Rent at -500 becomes Rent > at -500 in its own account and Rent <
				// at +500 in the transfer account, and each is applied by name.
				StandingOrder so2 = Jabp.sos.standingOrderFromByteArray(data);
				so2.name = so.name + " <";
				so2.account = Jabp.as.getAccount(Jabp.sos.transferAccount);
				so2.amount = -so.amount;
				so.name = so.name + " >";
				applyStandingOrder(so2, add);
			}
			// The transfer flags are cleared so the next standing order record is not taken as a
			// pair.
			Jabp.sos.transferFlag = false;
			Jabp.sos.transferAccount = "";
			applyStandingOrder(so, add);
		}
		if (Math.abs(type) == 7) {
			Transaction t = Jabp.ts.transactionFromByteArray(data);
			Account a = t.account;
			// A transaction whose account or category could not be found is skipped.
			if (a == null || t.category == null)
				return;
			a.ti = new TransactionIndex(a);
			// The stored copy with the same uniqueID is removed and its postings are reversed on
			// the account and categories before the new copy is posted, so an edited entry is not
			// counted twice.
			for (int i = 0; i < a.ti.size(); i++) {
				Transaction old = a.ti.getTransaction(a, i);
				if (old.uniqueID == t.uniqueID) {
					a.ti.deleteTransaction(i);
					a.subtractTransactionFromBalance(old, true);
					postToCategories(old, false);
					break;
				}
			}
			if (add) {
				a.ti.addTransaction(t);
				a.ti.updateIndexFile(a);
				a.addTransactionToBalance(t, true);
				postToCategories(t, true);
			}
			// The account is saved whether the entry was added, replaced or removed.
			Jabp.as.setAccount(a, false);
		}
	}

	void applyStandingOrder(StandingOrder so, boolean add) {
		if (Jabp.sos.ht.containsKey(so.name)) {
			if (add)
				Jabp.sos.setStandingOrder2(so, true);
			else
				Jabp.sos.deleteStandingOrder(so);
		} else if (add)
			Jabp.sos.addStandingOrder(so);
	}

	// each category is read fresh, as a split may share it with another line
	void postToCategories(Transaction t, boolean add) {
		Category c = Jabp.cs.getCategory(t.category.name);

		// The main category takes the whole amount unless it is Split, which Category itself
		// skips; each split line is then posted to its own category.
		if (add)
			c.addTransactionToBalance(t, false);
		else
			c.subtractTransactionFromBalance(t, false);
		Jabp.cs.setCategory(c, false);
		for (int i = 0; i < t.ss.size(); i++) {
			Split s = t.ss.getSplit(i);
			c = Jabp.cs.getCategory(s.category.name);
			if (add)
				c.addSplitToBalance(s);
			else
				c.subtractSplitFromBalance(s);
			Jabp.cs.setCategory(c, false);
		}
	}
}
