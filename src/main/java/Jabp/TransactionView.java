package Jabp;

//  TransactionView class - show one account's entries and add, change or remove them

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

@SuppressWarnings("deprecation")
class TransactionView extends Canvas
implements ActionListener, MouseListener, MouseMotionListener, KeyListener {
	Account account;
	boolean quickNew;
	int pendingPos = -1;
	TimedMessage tm;
	UntimedMessage um;
	NumberFormat nf;
	SimpleDateFormat sdf;
	Point point;
	Graphics g1;
	Image image;
	Font font;
	FontMetrics fm;
	boolean start, pointerExecute, oneClickFlag;
	boolean dragScreen = false;
	boolean alwaysDisplayMenu = false;
	int width, height, currentY, lastDragY,
	numItems, numItemsPage, fontHeight, fontAdjust, currentPos, startPos,
	dateWidth, numberWidth, reconciledWidth, descriptionWidth, descriptionPosition,
	amountPosition, spacing, referenceWidth, referencePosition,
	categoryWidth, categoryPosition;

	// With quickNew the New dialog opens once, after the first paint.
	TransactionView(Account account, boolean quickNew) {
		start = true;
		oneClickFlag = false;
		this.account = account;
		this.quickNew = quickNew;
		account.tv = this;
		// A fresh index, because Jabp.ts may have been replaced since the account was last shown.
		account.ti = new TransactionIndex(account);
		Jabp.jp.lastUsedAccount = account.name;
		referenceWidth = Jabp.jp.referenceWidthInPixels;
		categoryWidth = Jabp.jp.categoryWidthInPixels;

		font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
		setFont(font);
		fm = getFontMetrics(font);
		fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
		fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace/2 + Jabp.jp.fontAdjustment;
		dateWidth = fm.stringWidth("99/99");
		if (Jabp.jp.dateType > 1) dateWidth = fm.stringWidth("99/99/99");
		reconciledWidth = fm.stringWidth(" r");
		currentY = fontHeight;
		currentPos = 0;
		startPos = 0;

		if (Jabp.jp.dateType == 0) sdf = new SimpleDateFormat("dd/MM");
		if (Jabp.jp.dateType == 1) sdf = new SimpleDateFormat("MM/dd");
		if (Jabp.jp.dateType == 2) sdf = new SimpleDateFormat("dd/MM/yy");
		if (Jabp.jp.dateType == 3) sdf = new SimpleDateFormat("MM/dd/yy");

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		if (Jabp.jp.isGroupingUsed == 0) {
			nf.setGroupingUsed(false);
		} else {
			nf.setGroupingUsed(true);
		}

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	// Picks the entry on t's day with the same uniqueID, else the same description and amount, else
	// the first on that day; the cursor moves there at the next paint. A split found by FindView
	// carries the split's description and amount, so the uniqueID is tried first.
	void goToTransaction(Transaction t) {
		int found = -1, sameText = -1, sameDay = -1;
		long day = Utilities.dateToDays(t.transactionDate);
		for (int k = 0; k < account.ti.size(); k++) {
			if (Utilities.dateToDays(((DatePosition)account.ti.ht.get(new Integer(k))).date) != day) continue;
			Transaction t2 = account.ti.getTransaction(account, k);
			if (t2 == null) continue;
			if (sameDay == -1) sameDay = k;
			if (sameText == -1 && t2.description.equals(t.description) && Math.abs(t2.amount-t.amount) < 0.001) sameText = k;
			if (t.uniqueID != 0 && t2.uniqueID == t.uniqueID) {
				found = k;
				break;
			}
		}
		if (found == -1) found = sameText;
		if (found == -1) found = sameDay;
		if (found > -1) moveCursorTo(account.ti.size()-1-found);
	}

	public void paint(Graphics g) {
		if (start) {
			start = false;
			Jabp.fm.adjWidth = Jabp.fm.getSize().width - getSize().width;
			Jabp.fm.adjHeight = Jabp.fm.getSize().height - getSize().height;
		}

		// The index is read through account.ti each time, as Match in the New dialog replaces it.
		numItems = account.ti.size();
		setPositions();

		// A row chosen before this paint is brought onto the page; when it is off the page it goes
		// to the top, or as near as the end of the list allows.
		if (pendingPos > -1) {
			if ((pendingPos < startPos) || (pendingPos > startPos+numItemsPage-1)) {
				startPos = Math.max(0, Math.min(pendingPos, numItems-numItemsPage));
			}
			currentPos = pendingPos-startPos;
			currentY = currentPos*fontHeight+fontHeight;
			pendingPos = -1;
		}

		g1.clearRect(0, 0, width, height);
		g1.setFont(font);

		showHeader();
		showPage();
		showFooter();

		g.drawImage(image, 0, 0, this);

		processOneClick();
		if (quickNew) {
			quickNew = false;
			processEvent("New");
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	void showPage() {
		g1.setColor(new Color(Jabp.jp.colorBackground));
		g1.fillRect(0, fontHeight, width, height-(fontHeight*2));
		g1.setColor(new Color(Jabp.jp.colorFont));
		if (numItems == 0) {
			g1.drawString("Click here to add transaction", Jabp.jp.widthAdjustment, fontHeight+fontAdjust);
			return;
		}
		for (int i = 0; ((i < numItemsPage) && ((i+startPos) <= (numItems-1))); i++) {
			if (i == currentPos) {
				g1.setColor(new Color(Jabp.jp.colorCursor));
				g1.fillRect(0, fontHeight*i+fontHeight, width, fontHeight);
				g1.setColor(new Color(Jabp.jp.colorFont));
			}
			// Row i of the page shows key numItems-1-i-startPos; a record marked deleted is left blank.
			Transaction t = account.ti.getTransactionHeader(account, numItems-1-i-startPos);
			if (t != null) buildLine(t, (fontHeight*i+fontHeight));
		}
	}

	void showHeader() {
		g1.setColor(new Color(Jabp.jp.colorHeading));
		g1.fillRect(0, 0, width, fontHeight);
		g1.setColor(new Color(Jabp.jp.colorFont));
		int stringLength = account.name.length();
		for (int i=0; i < stringLength; i++) {
			if (fm.stringWidth(account.name.substring(0, stringLength-i)) <= width-(Jabp.jp.widthAdjustment*2)) {
				g1.drawString(account.name.substring(0, stringLength-i), Jabp.jp.widthAdjustment, fontAdjust);
				break;
			}
		}
	}

	// Balances are held in the home currency; an account in another currency shows them converted
	// at its rate and marked with an asterisk.
	void showFooter() {
		g1.setColor(new Color(Jabp.jp.colorHeading));
		g1.fillRect(0, height-fontHeight, width, fontHeight);
		g1.setColor(new Color(Jabp.jp.colorFont));
		double rate = 1.0;
		String mark = "";
		if (!account.currency.equals(Jabp.homeCurrency.code)) {
			rate = Jabp.ccys.getCurrency(account.currency).rate;
			mark = "*";
		}
		g1.drawString("C: "+nf.format(account.current*rate)+mark+
		"  T: "+nf.format(account.today*rate)+mark+
		"  R: "+nf.format(account.reconciled*rate)+mark,
		Jabp.jp.widthAdjustment, height-fontHeight+fontAdjust);
	}

	void drawUp() {
		if ((startPos+currentPos) <= 0) return;
		currentY -= fontHeight;
		currentPos--;
		if (currentY < fontHeight) {
			currentY = fontHeight;
			startPos--;
			if (startPos < 0) startPos = 0;
			currentPos++;
			repaint();
		} else {
			repaint(0, (fontHeight*currentPos)+fontHeight, width, fontHeight*2);
		}
	}

	void drawDown() {
		if ((startPos+currentPos) >= (numItems-1)) return;
		currentY += fontHeight;
		currentPos++;
		if ((currentY+(fontHeight*2)) > height) {
			currentY -= fontHeight;
			startPos++;
			currentPos--;
			if (startPos > (numItems-1)) startPos = numItems-1-currentPos;
			repaint();
		} else {
			repaint(0, (fontHeight*(currentPos-1))+fontHeight, width, fontHeight*2);
		}
	}

	String reconciledMark(boolean reconciled) {
		String string = "";
		if (reconciled) string = " r";
		return string;
	}

	void buildLine(Transaction t, int y) {

		g1.drawString(sdf.format(t.transactionDate), Jabp.jp.widthAdjustment, y+fontAdjust);

		int stringLength = t.description.length();
		for (int i=0; i < stringLength; i++) {
			if (fm.stringWidth(t.description.substring(0, stringLength-i)) <= descriptionWidth) {
				g1.drawString(t.description.substring(0, stringLength-i),
				descriptionPosition, y+fontAdjust);
				break;
			}
		}

		if (referenceWidth > 0) {
			stringLength = t.reference.length();
			for (int i=0; i < stringLength; i++) {
				if (fm.stringWidth(t.reference.substring(0, stringLength-i)) <= referenceWidth) {
					g1.drawString(t.reference.substring(0, stringLength-i),
					referencePosition, y+fontAdjust);
					break;
				}
			}
		}

		if (categoryWidth > 0) {
			stringLength = t.category.name.length();
			for (int i=0; i < stringLength; i++) {
				if (fm.stringWidth(t.category.name.substring(0, stringLength-i)) <= categoryWidth) {
					g1.drawString(t.category.name.substring(0, stringLength-i),
					categoryPosition, y+fontAdjust);
					break;
				}
			}
		}

		String string = nf.format(t.amount);
		g1.drawString(string, this.amountPosition+this.numberWidth-fm.stringWidth(string),
		y+fontAdjust);

		g1.drawString(reconciledMark(t.reconciled),
		width-reconciledWidth-Jabp.jp.widthAdjustment, y+fontAdjust);
	}

	// Columns left to right: date, description, reference, category, amount, reconciled flag.
	void setPositions() {
		width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
		height = Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight;
		setSize(width, height);
		image = createImage(width, height);
		g1 = image.getGraphics();

		numItemsPage = (height/fontHeight)-2;

		spacing = 10;
		if (width > 500) spacing = 20;

		if (Jabp.jp.numberWidthInPixels == 0) {
			if (Jabp.jp.isGroupingUsed == 0) {
				numberWidth = fm.stringWidth("999999.99");
			} else {
				numberWidth = fm.stringWidth("999,999.99");
			}
		} else {
			numberWidth = Jabp.jp.numberWidthInPixels;
		}

		descriptionWidth = width-numberWidth-dateWidth-reconciledWidth-referenceWidth-categoryWidth-
		(Jabp.jp.widthAdjustment*2)-(spacing*3);
		if (referenceWidth > 0) descriptionWidth -= spacing;
		if (categoryWidth > 0) descriptionWidth -= spacing;

		descriptionPosition = dateWidth+Jabp.jp.widthAdjustment+spacing;
		referencePosition = descriptionPosition+descriptionWidth+spacing;
		categoryPosition = referencePosition + referenceWidth;
		if (referenceWidth > 0) categoryPosition += spacing;
		amountPosition = categoryPosition + categoryWidth;
		if (categoryWidth > 0) amountPosition += spacing;
	}

	public void actionPerformed(ActionEvent e) {
		String str = e.getSource().toString();
		int bracketIndex = str.indexOf("[");
		if (str.substring(bracketIndex+1, bracketIndex+5).equals("menu")) {
			processEvent(((MenuItem)e.getSource()).getLabel());
		}
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
		point = me.getPoint();
		int y = point.y;
		lastDragY = y;
		pointerExecute = false;
		alwaysDisplayMenu = false;

		// A tap on the header pages up, or moves the cursor to the first row when already at the
		// top. A tap on the footer pages down, clamped so the cursor stays on the last entry.
		if (y < fontHeight) {
			if (startPos == 0) {
				currentPos = 0;
				currentY = fontHeight;
			} else {
				startPos -= numItemsPage;
				if (startPos < 0) {
					startPos = 0;
				}
			}
			repaint();
		} else {
			if (y > height-fontHeight) {
				startPos += numItemsPage;
				if ((startPos+currentPos) > (numItems-1)) {
					currentPos = Math.min(numItems, numItemsPage)-1;
					startPos = numItems-1-currentPos;
					currentY = currentPos*fontHeight+fontHeight;
				}
				repaint();
			} else {
				pointerExecute = true;
				// A tap below the last entry, or on an empty list, opens the options on release.
				if (((y-fontHeight)/fontHeight) < numItems) {
					repaint();
				} else {
					alwaysDisplayMenu = true;
				}
			}
		}
	}

	public void mouseReleased(MouseEvent me) {
		if (dragScreen) {
			dragScreen = false;
			return;
		}

		if (alwaysDisplayMenu) {
			displayPopupMenu();
			return;
		}

		if (pointerExecute) {
			point = me.getPoint();
			int newPos = (point.y-fontHeight)/fontHeight;
			// Tapping another row moves the cursor there; tapping the current row opens the options.
			if (newPos != currentPos && startPos+newPos < numItems) {
				currentPos = newPos;
				currentY = (currentPos+1)*fontHeight;
				repaint();
				if (Jabp.jp.oneClick > 0) {
					oneClickFlag = true;
				}
			} else {
				if (Jabp.jp.optionsDisplay == 1) {
					processEvent("");
				} else {
					displayPopupMenu();
				}
			}
		}
	}

	public void mouseDragged(MouseEvent me) {
		point = me.getPoint();
		int y = point.y;
		// A drag scrolls by whole rows; lastDragY only advances when a full row has been scrolled.
		int rowsDragged = (y-lastDragY)/fontHeight;
		if (rowsDragged > 0) {
			startPos -= rowsDragged;
			if (startPos < 0) startPos = 0;
			currentPos += rowsDragged;
			if (currentPos > (Math.min(numItems, numItemsPage)-1)) currentPos = Math.min(numItems, numItemsPage)-1;
			currentY = (currentPos*fontHeight)+fontHeight;
			lastDragY = y;
			repaint();
			dragScreen = true;
			return;
		}
		if (rowsDragged < 0) {
			startPos -= rowsDragged;
			if ((startPos+currentPos) > (numItems-1)) {
				currentPos = Math.min(numItems, numItemsPage)-1;
				startPos = numItems-1-currentPos;
				currentY = currentPos*fontHeight+fontHeight;
			}
			currentPos += rowsDragged;
			if (currentPos < 0) currentPos = 0;
			currentY = (currentPos*fontHeight)+fontHeight;
			lastDragY = y;
			repaint();
			dragScreen = true;
			return;
		}
	}

	public void mouseMoved(MouseEvent me) {
	}

	void processOneClick() {
		if (!oneClickFlag) return;

		oneClickFlag = false;
		if (Jabp.jp.optionsDisplay == 1) {
			processEvent("");
		} else {
			displayPopupMenu();
		}
	}

	void displayPopupMenu() {
		PopupMenu popupMenu = new PopupMenu();
		String[] commands = {"New", "Edit", "Delete", "Show", "Move", "Sort", "View Split", "Cancel"};
		for (int i = 0; i < commands.length; i++) {
			MenuItem menuItem = new MenuItem(commands[i]);
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);
		}

		add(popupMenu);
		if (point == null) {
			popupMenu.show(this, 0, 0);
		} else {
			popupMenu.show(this, point.x, movePopup(8, 0)+point.y);
		}
	}

	// Estimates the menu height as items*fontHeight*4/3 and shifts the menu up so it ends at the
	// canvas bottom.
	int movePopup(int items, int y) {
		int popupHeight = items*fontHeight*4/3;
		if ((y+point.y+popupHeight) > height) {
			y = height - popupHeight - point.y;
		}
		return y;
	}

	// Display row p (0 = top) holds index key size()-1-p, in either sort order.
	int indexKey(int displayPos) {
		return account.ti.size()-1-displayPos;
	}

	// The full record under the cursor, with its splits and uniqueID.
	Transaction current() {
		return account.ti.getTransaction(account, indexKey(startPos+currentPos));
	}

	void moveCursorTo(int displayPos) {
		pendingPos = displayPos;
		repaint();
	}

	// Adds t to a's entries and balances; with category false its category balance is left alone.
	// The sync record is left to SplitView when the splits are still to be entered.
	int postTransaction(Transaction t, Account a, boolean category, boolean sync) {
		if (a != account) a.ti = new TransactionIndex(a);
		int p = a.ti.addTransaction(t);
		a.ti.updateIndexFile(a);
		addToBalances(t, a, category);
		if (sync) Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(t), 7);
		return p;
	}

	// The category is read again just before it is changed: the two sides of a transfer share one
	// Category object, and a stale copy would undo the other side's update.
	void addToBalances(Transaction t, Account a, boolean category) {
		a.addTransactionToBalance(t, true);
		Jabp.as.setAccount(a, false);
		if (category) {
			Category c = Jabp.cs.getCategory(t.category.name);
			c.addTransactionToBalance(t, false);
			Jabp.cs.setCategory(c, false);
		}
		Jabp.fm.av = null;
	}

	// Reverses old's balances in a once its record has been marked deleted or replaced.
	void unpostTransaction(Transaction old, Account a, boolean category) {
		a.subtractTransactionFromBalance(old, true);
		Jabp.as.setAccount(a, false);
		if (category) {
			Category c = Jabp.cs.getCategory(old.category.name);
			c.subtractTransactionFromBalance(old, false);
			Jabp.cs.setCategory(c, false);
		}
		Jabp.jp.reclaimSpace += Jabp.ts.calculateTransactionLength(old);
		Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(old), -7);
		Jabp.fm.av = null;
	}

	// This view is hidden, not removed: SplitView's Close shows account.tv again.
	void openSplitView(Transaction t, int indexKey, boolean editable) {
		Jabp.fm.hideComponents();
		SplitView sv = new SplitView(t, indexKey, editable);
		Jabp.fm.add("Center", sv);
		sv.setVisible(true);
		Jabp.fm.show();
		sv.requestFocus();
	}

	// After a delete or a move, a cursor past the new last entry moves up a row, or the list
	// scrolls back when the cursor is on the top row.
	void cursorBack() {
		numItems = account.ti.size();
		if ((numItems > 0) && (startPos+currentPos > numItems-1)) {
			if (currentPos > 0) {
				currentY -= fontHeight;
				currentPos--;
			} else {
				startPos--;
			}
		}
		repaint();
	}

	// Fills a new standing order from t, lets the user change it, then adds it as the standing
	// orders view's New does.
	void createStandingOrder(Transaction t) {
		if (t.category.name.equals("Split")) {
			tm = new TimedMessage("Cannot use Split category");
			return;
		}
		Jabp.sos.transferFlag = false;
		Jabp.sos.transferAccount = "";
		StandingOrder so = new StandingOrder();
		so.name = t.description;
		so.account = account;
		so.amount = t.amount;
		so.reference = t.reference;
		so.category = t.category;
		so.currency = t.currency;
		so.processingDate = t.transactionDate;
		so.startDate = t.transactionDate;
		so = so.editStandingOrder(so);
		if (so == null) return;
		if (so.category.name.equals("Split")) {
			tm = new TimedMessage("Cannot use Split category");
			return;
		}
		if (Jabp.sos.ht.containsKey(so.name)) {
			tm = new TimedMessage("Standing Order " + so.name + " already exists");
			return;
		}
		if (so.category.name.equals("Transfer")) {
			if (Jabp.as.size() == 1) {
				tm = new TimedMessage("Cannot create transfer - only one account");
				return;
			}
			StandingOrder so1;
			while (true) {
				so1 = so.getTransferStandingOrder(so);
				if (so1 == null) {
					tm = new TimedMessage("Please enter an account");
					continue;
				}
				if (so1.account.name.equals(so.account.name)) {
					tm = new TimedMessage("Choose another account");
					continue;
				}
				break;
			}
			if (Jabp.sos.ht.containsKey(so1.name)) {
				tm = new TimedMessage("Standing Order " + so1.name + " already exists");
				return;
			}
			Jabp.sos.addStandingOrder(so1);
			Jabp.sos.transferFlag = true;
			Jabp.sos.transferAccount = so1.account.name;
		}
		Jabp.sos.addStandingOrder(so);
		// A transfer pair is synced as one record, named without its " >" suffix.
		if (Jabp.sos.transferFlag) {
			so.name = so.name.substring(0, (so.name.length() - 2));
		}
		Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(so), 6);
		Jabp.sos.transferFlag = false;
		Jabp.sos.transferAccount = "";
		tm = new TimedMessage("Standing Order " + so.name + " added");
		// The standing orders view counts its orders once, so it is built again when next shown.
		Jabp.fm.sov = null;
	}

	// An empty string first asks for the command in a dialog.
	void processEvent(String command) {
		if (command.equals("")) {
			DialogManager dm = new DialogManager("Options");
			dm.addButton("New");
			dm.addButton("Edit");
			dm.addButton("Delete");
			dm.addButton("Show");
			dm.addButton("Move");
			dm.addButton("Sort");
			dm.addButton("View Split");
			dm.addButton("Cancel");
			dm.centerShow();
			command = dm.checkButtonText();
			dm.dispose();
		}

		if (command.equals("Cancel")) return;

		if (account.ti.size() == 0 && !command.equals("New")) {
			tm = new TimedMessage("Please enter a transaction");
			return;
		}

		// A transfer first posts its mirror in the other account; Cancel in the account dialog
		// abandons the entry. A Split entry is posted, then the split view opens for its splits and
		// writes the sync record when it closes.
		if (command.equals("New")) {
			Transaction t = new Transaction().getUserInput(account, null);
			if (t == null) return;
			if (t.category.name.equals("Transfer")) {
				if (Jabp.as.size() == 1) {
					tm = new TimedMessage("Cannot create transfer - only one account");
					return;
				}
				Transaction t2;
				while (true) {
					t2 = t.getTransferTransaction(t);
					if (t2 == null) return;
					if (!t2.account.name.equals(account.name)) break;
					tm = new TimedMessage("Choose another account");
				}
				t.transferAccount = t2.account;
				postTransaction(t2, t2.account, true, true);
				tm = new TimedMessage("Updated " + t2.account.name);
			}
			boolean split = t.category.name.equals("Split");
			int p = postTransaction(t, account, true, !split);
			moveCursorTo(p);
			if (split) openSplitView(t, indexKey(p), true);
		}

		// The other side of a transfer is not changed, as in the split view.
		if (command.equals("Edit")) {
			int k = indexKey(startPos+currentPos);
			Transaction old = account.ti.getTransaction(account, k);
			Transaction t = account.ti.getTransaction(account, k);
			if (t == null) return;
			t = t.editTransaction(t);
			if (t == null) return;
			if (t.category.name.equals("Transfer") && !old.category.name.equals("Transfer")) {
				tm = new TimedMessage("Cannot change category to Transfer");
				return;
			}
			boolean split = t.category.name.equals("Split");
			if (old.category.name.equals("Split") && !split) {
				tm = new TimedMessage("Cannot change category from Split");
				return;
			}
			int p = account.ti.setTransaction2(t, k, 0);
			account.ti.updateIndexFile(account);
			unpostTransaction(old, account, true);
			addToBalances(t, account, true);
			if (!split) Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(t), 7);
			moveCursorTo(p);
			if (old.category.name.equals("Transfer")) tm = new TimedMessage("Did not update " + old.transferAccount.name);
			if (split) openSplitView(t, indexKey(p), true);
		}

		if (command.equals("Delete")) {
			DialogManager dm = new DialogManager("Delete");
			dm.addCenteredText("Are you sure?");
			dm.addOKCancelButtons();
			dm.centerShow();
			String text = dm.checkButtonText();
			dm.dispose();
			if (text.equals("Cancel")) return;

			int k = indexKey(startPos+currentPos);
			Transaction old = account.ti.getTransaction(account, k);
			if (old == null) return;
			account.ti.deleteTransaction(k);
			account.ti.updateIndexFile(account);
			unpostTransaction(old, account, true);
			// The split view posted each split to its own category, so each is taken back.
			for (int i = 0; i < old.ss.size(); i++) {
				Split s = old.ss.getSplit(i);
				Category c = Jabp.cs.getCategory(s.category.name);
				c.subtractSplitFromBalance(s);
				Jabp.cs.setCategory(c, false);
				if (s.transferAccount != null) tm = new TimedMessage("Did not update " + s.transferAccount.name);
			}
			if (old.category.name.equals("Transfer")) tm = new TimedMessage("Did not update " + old.transferAccount.name);
			cursorBack();
		}

		if (command.equals("Show")) {
			Transaction t = current();
			if (t == null) return;
			if (t.showTransaction(t, true)) createStandingOrder(t);
		}

		// The entry keeps its category, amount and splits, so only the two accounts' balances move.
		if (command.equals("Move")) {
			Account a2 = new Transaction().getMoveAccount();
			if (a2 == null) return;
			if (a2.name.equals(account.name)) {
				tm = new TimedMessage("Choose another account");
				return;
			}
			int k = indexKey(startPos+currentPos);
			Transaction old = account.ti.getTransaction(account, k);
			if (old == null) return;
			account.ti.deleteTransaction(k);
			account.ti.updateIndexFile(account);
			unpostTransaction(old, account, false);
			old.account = a2;
			postTransaction(old, a2, false, true);
			if (old.category.name.equals("Transfer")) tm = new TimedMessage("Did not update " + old.transferAccount.name);
			cursorBack();
		}

		// Each Sort turns the date order round; the newest entry is on top in ascending order.
		if (command.equals("Sort")) {
			boolean newSortOrder = !account.ti.normalSortOrder;
			um = new UntimedMessage("Sorting...");
			account.ti.sortTransactions(account, newSortOrder);
			account.ti.normalSortOrder = newSortOrder;
			um.removeMessage();
			startPos = 0;
			currentPos = 0;
			currentY = fontHeight;
			repaint();
		}

		if (command.equals("View Split")) {
			Transaction t = current();
			if (t == null) return;
			if (!t.category.name.equals("Split")) {
				tm = new TimedMessage("Not a split transaction");
				return;
			}
			openSplitView(t, indexKey(startPos+currentPos), false);
		}
	}

	public void keyReleased(KeyEvent ke) {
	}

	// The paging keys mirror header and footer taps, with the same clamping.
	public void keyPressed(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_LEFT
		|| ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
			if (startPos == 0) {
				currentPos = 0;
				currentY = fontHeight;
			} else {
				startPos -= numItemsPage;
				if (startPos < 0) startPos = 0;
			}
			repaint();
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_RIGHT
		|| ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
			startPos += numItemsPage;
			if ((startPos+currentPos) > (numItems-1)) {
				currentPos = Math.min(numItems, numItemsPage)-1;
				startPos = numItems-1-currentPos;
				currentY = currentPos*fontHeight+fontHeight;
			}
			repaint();
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_HOME) {
			startPos = 0;
			currentPos = 0;
			currentY = fontHeight;
			repaint();
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_END) {
			currentPos = Math.min(numItems, numItemsPage)-1;
			startPos = numItems-1-currentPos;
			currentY = currentPos*fontHeight+fontHeight;
			repaint();
			return;
		}

		// 63562 is the rocker key code on UIQ3 devices
		if (ke.getKeyCode() == KeyEvent.VK_ENTER
		|| (ke.getKeyCode() == 63562 && Jabp.jp.machineType.equals("UIQ3"))) {
			if (numItems == 0) return;

			if (Jabp.jp.optionsDisplay == 1) {
				processEvent("");
			} else {
				displayPopupMenu();
			}
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_UP) {
			drawUp();
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
			drawDown();
			return;
		}

		char ch = ke.getKeyChar();

		if (ch == 'n') {
			processEvent("New");
			return;
		}
		if (ch == 'e') {
			processEvent("Edit");
			return;
		}
		if (ch == 'd') {
			processEvent("Delete");
			return;
		}
		if (ch == 's') {
			processEvent("Show");
			return;
		}
	}

	public void keyTyped(KeyEvent ke) {
	}
}
