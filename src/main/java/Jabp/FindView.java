/*
 * Runs a transaction search and shows its matches as a scrollable list on an AWT canvas. The
 * search criteria come either from the constructor or from getUserDates and getUserInput.
 * displayFindResults then reads the store file from start to end, records each match's byte offset
 * in a table kept in date order, and sums the matched amounts. Each paint draws a header, the
 * visible rows and a footer into an offscreen image, re-reading every row from the random-access
 * file through getFoundResult. Key, mouse and drag handlers move startPos and currentPos. The
 * popup menu or the options dialog sends Show, Go To Entry, New Find and Close to processEvent.
 */
package Jabp;

import java.awt.Canvas;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings({"unchecked", "deprecation"})
class FindView extends Canvas
implements ActionListener, MouseListener, MouseMotionListener, KeyListener {
	// Set only when the constructor receives a ready Find; Close uses it to choose between the
	// category view and the account view.
	boolean categoryFlag;
	TimedMessage tm;
	UntimedMessage um;
	Date date1, date2;
	NumberFormat nf;
	RandomAccessFile raf;
	File af;
	DataInputStream dis;
	TextField text, description, reference, amount, amount2;
	double totalValue, exactAmount, minAmount, maxAmount;
	Find find1, find2;
	Transaction t;
	SimpleDateFormat sdf;
	String string;
	Point point;
	PopupMenu popupMenu;
	TransactionIndex ti;
	// Maps Integer keys 0 to size-1 to DatePosition entries in ascending date order; rows are
	// drawn from the highest key down, so the newest match comes first.
	Hashtable ht;
	Calendar calendar;
	Graphics g1;
	Image image;
	Font font;
	FontMetrics fm;
	// start makes the first paint measure the frame border; pointerExecute marks a press inside
	// the list body; oneClickFlag asks the next paint to open the options after the cursor has
	// been redrawn.
	boolean start, pointerExecute, oneClickFlag;
	// Set by mouseDragged so the release that ends a drag is not also taken as a tap.
	boolean dragScreen = false;
	// Set when a press falls on a row index at or past numItems, so the release opens the popup
	// menu without moving the cursor.
	boolean alwaysDisplayMenu = false;
	// startPos counts matches from the newest one to the top visible row, currentPos is the cursor
	// row within the page, and currentY is that row's top pixel, which is always
	// (currentPos+1)*fontHeight.
	int width, height, currentX, currentY, lastOffset,
	oldX, oldY, lastDragY,
	numItems, numItemsPage, fontHeight, fontAdjust, fontWidth, currentPos, startPos,
	dateWidth, numberWidth, reconciledWidth, descriptionWidth, descriptionPosition,
	amountPosition, spacing, referenceWidth, referencePosition,
	categoryWidth, categoryPosition;
	// Index of the split where getFoundResult resumes its search when the same record offset is
	// read twice in a row; lastOffset holds the offset of the previous read.
	int nextSplit = 0;
	// These remember the last entries across New Find runs so the dialogs open prefilled with
	// them.
	String lastCategoryName = "";
	String lastCategoryString = "";
	String lastReferenceName = "";
	String lastDescriptionName = "";

	// Builds fonts, formats and listeners before any search, because getUserInput and
	// displayFindResults run inside the constructor and the first paint depends on all of them.
	FindView(Find find1) {
		start = true;
		lastOffset = -1;
		this.find1 = find1;
		oneClickFlag = false;
		referenceWidth = Jabp.jp.referenceWidthInPixels;
		categoryWidth = Jabp.jp.categoryWidthInPixels;

		calendar = Calendar.getInstance();
		font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
		setFont(font);
		fm = getFontMetrics(font);
		// fontHeight is the row pitch, including the configured extra space; fontAdjust is the
		// offset from a row's top to the text baseline used by every drawString.
		fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
		fontAdjust = Jabp.jp.fontSize + (Jabp.jp.fontSpace/2) + Jabp.jp.fontAdjustment;
		dateWidth = fm.stringWidth("99/99");
		if (Jabp.jp.dateType > 1) dateWidth = fm.stringWidth("99/99/99");
		reconciledWidth = fm.stringWidth(" r");
		currentX = 0;
		currentY = fontHeight;
		currentPos = 0;
		startPos = 0;

		// Only dateType values 0 to 3 assign a formatter; 2 and 3 add the two-digit year, which is
		// why dateWidth was measured on a longer sample above.
		if (Jabp.jp.dateType == 0) sdf = new SimpleDateFormat("dd/MM");
		if (Jabp.jp.dateType == 1) sdf = new SimpleDateFormat("MM/dd");
		if (Jabp.jp.dateType == 2) sdf = new SimpleDateFormat("dd/MM/yy");
		if (Jabp.jp.dateType == 3) sdf = new SimpleDateFormat("MM/dd/yy");

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		// Amounts always show exactly two decimals; the grouping setting also decides which sample
		// string setPositions measures for numberWidth.
		if (Jabp.jp.isGroupingUsed == 0) {
			nf.setGroupingUsed(false);
		} else {
			nf.setGroupingUsed(true);
		}

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);

		// raf is shared with the transaction store and is used for random reads of single rows; af
		// is opened separately for the sequential scan.
		raf = Jabp.ts.raf;
		af = Jabp.ts.af;
		categoryFlag = false;

		if (this.find1 == null) {
			this.find1 = getUserInput();
		} else {
			categoryFlag = true;
		}
		// A null Find here means the user cancelled the dialogs, so the frame goes back to the
		// account view and an empty table is left in place.
		if (this.find1 == null) {
			ht = new Hashtable();
			Jabp.fm.setAccountView();
		} else {
			// The TransactionIndex is built on a fresh Account and is used only for its
			// readTransaction method in getFoundResult.
			ti = new TransactionIndex(new Account());
			displayFindResults();
			numItems = ht.size();
		}
	}

	// Everything is redrawn into a new offscreen image on each call and then copied in one step.
	public void paint(Graphics g) {
		// On the first paint, the difference between the frame size and this canvas size is
		// stored, and setPositions later subtracts it from the frame size to get the canvas size.
		if (start) {
			start = false;
			Jabp.fm.adjWidth = Jabp.fm.getSize().width - getSize().width;
			Jabp.fm.adjHeight = Jabp.fm.getSize().height - getSize().height;
		}

		setPositions();

		g1.clearRect(0, 0, width, height);
		g1.setFont(font);

		showHeader();
		showPage();
		showFooter();

		g.drawImage(image, 0, 0, this);

		// Runs after the image is on screen, so a one-click selection shows the moved cursor
		// before the menu or dialog appears.
		processOneClick();
	}

	// Skips AWT's default clearing of the background, because paint always covers the whole area
	// with the offscreen image.
	public void update(Graphics g) {
		paint(g);
	}

	// Fills the area between the header and the footer and draws up to numItemsPage rows, stopping
	// at the oldest match.
	void showPage() {
		g1.setColor(new Color(Jabp.jp.colorBackground));
		g1.fillRect(0, fontHeight, width, height-(fontHeight*2));
		g1.setColor(new Color(Jabp.jp.colorFont));
		if (numItems == 0) {
			g1.drawString("No Find Results to Display", Jabp.jp.widthAdjustment, fontHeight+fontAdjust);
			return;
		}
		// Row i shows key numItems-1-i-startPos; for example, with 10 matches and startPos 3, row
		// 0 shows key 6 and row 6 shows key 0, the oldest match.
		for (int i = 0; ((i < numItemsPage) && ((i+startPos) <= (numItems-1))); i++) {
			if (i == currentPos) {
				g1.setColor(new Color(Jabp.jp.colorCursor));
				g1.fillRect(0, fontHeight*i+fontHeight, width, fontHeight);
				g1.setColor(new Color(Jabp.jp.colorFont));
			}
			t = getFoundResult(((DatePosition)(ht.get(new Integer(numItems-1-i-startPos)))).position);
			buildLine(t, (fontHeight*i+fontHeight));
		}
		// Leaves the field t holding the cursor row's transaction, which processEvent uses to call
		// showTransaction.
		t = getFoundResult(((DatePosition)(ht.get(new Integer(numItems-1-startPos-currentPos)))).position);
	}

	void showHeader() {
		g1.setColor(new Color(Jabp.jp.colorHeading));
		g1.fillRect(0, 0, width, fontHeight);
		g1.setColor(new Color(Jabp.jp.colorFont));
		g1.drawString(""+ht.size()+" matching transactions",
		Jabp.jp.widthAdjustment,
		fontAdjust);
	}

	void showFooter() {
		g1.setColor(new Color(Jabp.jp.colorHeading));
		g1.fillRect(0, height-fontHeight, width, fontHeight);
		g1.setColor(new Color(Jabp.jp.colorFont));
		g1.drawString("Total", Jabp.jp.widthAdjustment,
		height-fontHeight+fontAdjust);
		// The total is right-aligned in the same column as the row amounts, ending at
		// amountPosition+numberWidth.
		String string = nf.format(totalValue);
		g1.drawString(string, this.amountPosition+this.numberWidth-fm.stringWidth(string),
		height-fontHeight+fontAdjust);
	}

	// Does nothing on the newest match; otherwise it moves the cursor up one row, or scrolls the
	// page down by one when the cursor is already on the top row.
	void drawUp() {
		if ((startPos+currentPos) <= 0) return;
		oldY = currentY;
		currentY -= fontHeight;
		currentPos--;
		// When the cursor would pass above the first list row, it stays on that row and startPos
		// drops by one, so the whole page is repainted.
		if (currentY < fontHeight) {
			currentY = fontHeight;
			startPos--;
			if (startPos < 0) startPos = 0;
			currentPos++;
			repaint();
		} else {
			// When no scroll happens, only the new cursor row and the old cursor row below it need
			// to be redrawn, so the repaint covers a two-row strip.
			repaint(0, (fontHeight*currentPos)+fontHeight, width, fontHeight*2);
		}
	}

	// Mirrors drawUp: it stops at the oldest match, and when the next row would overlap the footer
	// it scrolls by raising startPos.
	void drawDown() {
		if ((startPos+currentPos) >= (numItems-1)) return;
		oldY = currentY;
		currentY += fontHeight;
		currentPos++;
		// currentY+2*fontHeight past the height means the new row's bottom would reach into the
		// footer row.
		if ((currentY+(fontHeight*2)) > height) {
			currentY -= fontHeight;
			startPos++;
			currentPos--;
			if (startPos > (numItems-1)) startPos = numItems-1-currentPos;
			repaint();
		} else {
			// Repaints the two-row strip starting at the old cursor row, which is currentPos-1
			// after the increment.
			repaint(0, (fontHeight*(currentPos-1))+fontHeight, width, fontHeight*2);
		}
	}

	String reconciledMark(boolean reconciled) {
		String string = "";
		if (reconciled) string = " r";
		return string;
	}

	// Draws one row at pixel top y: the date, the truncated text columns, the right-aligned
	// amount, and the reconciled mark at the right edge.
	void buildLine(Transaction t, int y) {

		g1.drawString(sdf.format(t.transactionDate), Jabp.jp.widthAdjustment, y+fontAdjust);

		// Drops characters from the end until the prefix fits the column; for example, if only 15
		// of 20 characters fit, substring(0,15) is drawn. An empty string, or one whose first
		// character alone is too wide, draws nothing.
		int stringLength = t.description.length();
		for (int i=0; i < stringLength; i++) {
			if (fm.stringWidth(t.description.substring(0, stringLength-i)) <= descriptionWidth) {
				g1.drawString(t.description.substring(0, stringLength-i),
				descriptionPosition, y+fontAdjust);
				break;
			}
		}

		// The reference and category columns are drawn only when their configured width is
		// positive, matching the space setPositions leaves for them.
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

		// The amount's x position is the column's right edge minus the string's width, so the
		// decimal places line up across rows.
		String string = nf.format(t.amount);
		g1.drawString(string, this.amountPosition+this.numberWidth-fm.stringWidth(string),
		y+fontAdjust);

		// The mark is drawn for every row; an unreconciled row draws an empty string.
		g1.drawString(reconciledMark(t.reconciled),
		width-reconciledWidth-Jabp.jp.widthAdjustment, y+fontAdjust);
	}

	// Recomputes the canvas size, a new offscreen image and all column positions on each paint, so
	// the layout follows any change in the frame size.
	void setPositions() {
		width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
		// The frame size is reduced by the border difference measured on the first paint and by
		// the configured height adjustment.
		height = Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight;
		setSize(width, height);
		image = createImage(width, height);
		g1 = image.getGraphics();

		// Two rows are taken by the header and the footer; for example, a height of 300 with
		// fontHeight 20 gives 13 list rows.
		numItemsPage = (height/fontHeight)-2;

		spacing = 10;
		if (width > 500) spacing = 20;

		// A configured pixel width of 0 means the amount column is sized to a sample number, with
		// or without the grouping comma.
		if (Jabp.jp.numberWidthInPixels == 0) {
			if (Jabp.jp.isGroupingUsed == 0) {
				numberWidth = fm.stringWidth("999999.99");
			} else {
				numberWidth = fm.stringWidth("999,999.99");
			}
		} else {
			numberWidth = Jabp.jp.numberWidthInPixels;
		}

		// The description takes whatever width the fixed columns, the two side margins and three
		// gaps leave over, and loses one more gap for each optional column that is shown.
		descriptionWidth = width-numberWidth-dateWidth-reconciledWidth-referenceWidth-categoryWidth-
		(Jabp.jp.widthAdjustment*2)-(spacing*3);
		if (referenceWidth > 0) descriptionWidth -= spacing;
		amountPosition = categoryPosition + categoryWidth;
		if (categoryWidth > 0) descriptionWidth -= spacing;

		// Columns run from left to right as date, description, reference, category and amount,
		// each after a gap; the reconciled mark is placed from the right edge in buildLine.
		descriptionPosition = dateWidth+Jabp.jp.widthAdjustment+spacing;
		referencePosition = descriptionPosition+descriptionWidth+spacing;
		categoryPosition = referencePosition + referenceWidth;
		if (referenceWidth > 0) categoryPosition += spacing;
		amountPosition = categoryPosition + categoryWidth;
		if (categoryWidth > 0) amountPosition += spacing;
	}

	// Returns false only when the dialog is cancelled; the chosen dates are left in the date1 and
	// date2 fields for getUserInput to pass into the Find.
	boolean getUserDates(Date date1, Date date2) {
		// With no previous dates, both fields start at today.
		if (date1 == null) {
			date1 = new Date();
			date2 = new Date();
		}

		this.date1 = date1;
		this.date2 = date2;

		DialogManager dm = new DialogManager("Find between dates");
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy HH");
		TextField text = dm.addTextFieldWithButton("From date",
		dateFormat.format(this.date1), "1>");
		TextField text2 = dm.addTextFieldWithButton("To date",
		dateFormat.format(this.date2), "2>");
		dm.addOKCancelButtons();
		dm.centerShow();
		if (dm.checkButtons()) {
			try {
				// The typed dates are parsed with the hour set to 02, so both bounds fall at 02:00
				// on their days; a parse error in either field resets both to now.
				this.date1 = dateFormat2.parse(dm.getUserText(text)+" 02");
				this.date2 = dateFormat2.parse(dm.getUserText(text2)+" 02");
			} catch (ParseException pe) {
				this.date1 = new Date();
				this.date2 = new Date();
			}
			// The "1>" and "2>" buttons open a date chooser for one field, then reopen this dialog
			// with the updated dates and return the result of that new call.
			if (dm.checkButtonText().equals("1>")) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(this.date1);
				DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
				if (dateChooser.showDateChooser() == 1) {
					gc = dateChooser.getDate();
				}
				this.date1 = gc.getTime();
				dm.dispose();
				return getUserDates(this.date1, this.date2);
			}
			if (dm.checkButtonText().equals("2>")) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(this.date2);
				DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
				if (dateChooser.showDateChooser() == 1) {
					gc = dateChooser.getDate();
				}
				this.date2 = gc.getTime();
				dm.dispose();
				return getUserDates(this.date1, this.date2);
			}
			dm.dispose();
		} else {
			dm.dispose();
			return false;
		}
		return true;
	}

	// Asks for dates, then a find type and an account filter, then any extra details for that
	// type; a cancel at any step returns null.
	Find getUserInput() {
		boolean allAccountsSelected, includeTransfers;
		int findType;
		Vector storeSelectedAccounts;

		// The previous dates are passed back in, so a New Find opens with the last range used.
		if (!getUserDates(date1, date2)) return null;
		allAccountsSelected = false;
		exactAmount = 0.00;

		includeTransfers = true;

		DialogManager dm = new DialogManager("Find options");
		Choice choice = dm.addChoice("Find type");
		dm.addChoiceItem(choice, "Category");
		dm.addChoiceItem(choice, "Description");
		dm.addChoiceItem(choice, "Reference");
		dm.addChoiceItem(choice, "Unreconciled");
		dm.addChoiceItem(choice, "Amount (Exact)");
		dm.addChoiceItem(choice, "Amount (Range)");

		List list = dm.addList("Account filter");
		dm.addListItem(list, "All accounts");
		dm.selectListItem(list, 0);
		Vector accounts = new Vector();
		// Account names are taken from the keys of the account store's table, sorted, and listed
		// after the "All accounts" entry, so account i sits at list index i+1.
		Enumeration en = Jabp.as.ht.keys();
		while (en.hasMoreElements()) {
			accounts.addElement(en.nextElement());
		}
		Sort.sortString(accounts, 0, Jabp.as.size()-1, false);
		for (int i = 0; i < Jabp.as.size(); i++) {
			dm.addListItem(list, (String)accounts.elementAt(i));
		}

		dm.addOKCancelButtons();
		dm.centerShow();
		if (dm.checkButtons()) {
			dm.dispose();
			findType = dm.getSelectedChoiceIndex(choice);

			//allAccounts
			storeSelectedAccounts = new Vector();
			// When "All accounts" is selected, any other selections are ignored.
			if (dm.isListIndexSelected(list, 0)) {
				allAccountsSelected = true;
			} else {
				for (int i=0; i<Jabp.as.size(); i++) {
					if (dm.isListIndexSelected(list, i+1)) {
						storeSelectedAccounts.addElement(dm.getListItem(list, i+1));
					}
				}
			}

			// Choice indices 0 to 5 follow the order the types were added: Category, Description,
			// Reference, Unreconciled, Amount (Exact), Amount (Range). Unreconciled (3) has no
			// dialog of its own, so string keeps its previous value.
			if (findType == 0) {
				DialogManager dm2 = new DialogManager("Choose category");
				Choice choice2 = dm2.addChoice("Select");
				accounts = new Vector();
				String categoryName;
				en = Jabp.cs.ht.keys();
				while (en.hasMoreElements()) {
					accounts.addElement(en.nextElement());
				}
				Sort.sortString(accounts, 0, Jabp.cs.size()-1, false);
				for (int i = 0; i < Jabp.cs.size(); i++) {
					categoryName = (String)accounts.elementAt(i);
					dm2.addChoiceItem(choice2, categoryName);
					if (categoryName.equals(lastCategoryName)) {
						dm2.setSelectedChoice(choice2, categoryName);
					}
				}
				dm2.addCenteredText("or");
				text = dm2.addTextField("Match", lastCategoryString);
				dm2.addOKCancelButtons();
				dm2.centerShow();
				if (dm2.checkButtons()) {
					string = dm2.getUserText(text);
					// A non-empty Match field overrides the chosen category and becomes a
					// substring search; an empty one uses the chosen category name for an exact
					// match.
					if (string.equals("")) {
						string = dm2.getSelectedChoiceString(choice2);
						lastCategoryName = string;
					} else {
						lastCategoryString = string;
						// a leading "&&" marks a partial, case-insensitive match
						string = "&&"+string;
					}
				} else {
					dm2.dispose();
					return null;
				}
				dm2.dispose();
			}

			if (findType == 1) {
				DialogManager dm2 = new DialogManager("Enter description");
				description = dm2.addTextField("Description", lastDescriptionName);
				dm2.addOKCancelButtons();
				dm2.centerShow();
				if (dm2.checkButtons()) {
					string = dm2.getUserText(description);
					lastDescriptionName = string;
				} else {
					dm2.dispose();
					return null;
				}
				dm2.dispose();
			}

			if (findType == 2) {
				DialogManager dm2 = new DialogManager("Enter reference");
				reference = dm2.addTextField("Reference", lastReferenceName);
				dm2.addOKCancelButtons();
				dm2.centerShow();
				if (dm2.checkButtons()) {
					string = dm2.getUserText(reference);
					lastReferenceName = string;
				} else {
					dm2.dispose();
					return null;
				}
				dm2.dispose();
			}

			// The amount is entered as a positive number, and choosing DR negates it, so debits
			// compare as negative amounts.
			if (findType == 4) {
				DialogManager dm2 = new DialogManager("Enter amount");
				amount = dm2.addTextField("Amount", "");
				boolean drCrSelection = false;
				CheckboxGroup cbg = dm2.addCheckboxGroup();
				// With drCrSelection false, DR and "No" start selected, so transfers are left out
				// unless Yes is chosen.
				dm2.addCheckboxItem("DR/CR", "DR", !drCrSelection, "CR", drCrSelection, cbg);
				CheckboxGroup cbg2 = dm2.addCheckboxGroup();
				dm2.addCheckboxItem("Include transfers", "No", !drCrSelection, "Yes", drCrSelection, cbg2);
				dm2.addOKCancelButtons();
				dm2.centerShow();
				if (dm2.checkButtons()) {
					if (dm2.getSelectedCheckbox(cbg).getLabel().equals("DR")) {
						exactAmount = -dm2.getUserDouble(amount);
					} else {
						exactAmount = dm2.getUserDouble(amount);
					}
					if (dm2.getSelectedCheckbox(cbg2).getLabel().equals("No")) includeTransfers = false;
				} else {
					dm2.dispose();
					return null;
				}
				dm2.dispose();
			}

			// Each bound has its own DR/CR choice; for example, "50 CR" to "20 DR" gives min 50
			// and max -20.
			if (findType == 5) {
				DialogManager dm2 = new DialogManager("Enter amount range");
				amount = dm2.addTextField("From amount", "");
				boolean drCrSelection = false;
				CheckboxGroup cbg = dm2.addCheckboxGroup();
				dm2.addCheckboxItem("DR/CR", "DR", !drCrSelection, "CR", drCrSelection, cbg);
				amount2 = dm2.addTextField("To amount", "");
				CheckboxGroup cbg2 = dm2.addCheckboxGroup();
				dm2.addCheckboxItem("DR/CR", "DR", !drCrSelection, "CR", drCrSelection, cbg2);
				CheckboxGroup cbg3 = dm2.addCheckboxGroup();
				dm2.addCheckboxItem("Include transfers", "No", !drCrSelection, "Yes", drCrSelection, cbg3);
				dm2.addOKCancelButtons();
				dm2.centerShow();
				if (dm2.checkButtons()) {
					if (dm2.getSelectedCheckbox(cbg).getLabel().equals("DR")) {
						minAmount = -dm2.getUserDouble(amount);
					} else {
						minAmount = dm2.getUserDouble(amount);
					}
					if (dm2.getSelectedCheckbox(cbg2).getLabel().equals("DR")) {
						maxAmount = -dm2.getUserDouble(amount2);
					} else {
						maxAmount = dm2.getUserDouble(amount2);
					}
					// Reversed bounds are swapped, with exactAmount used as the temporary value;
					// in the example above they become min -20 and max 50.
					if (maxAmount < minAmount) {
						exactAmount = maxAmount;
						maxAmount = minAmount;
						minAmount = exactAmount;
					}
					if (dm2.getSelectedCheckbox(cbg3).getLabel().equals("No")) includeTransfers = false;
				} else {
					dm2.dispose();
					return null;
				}
				dm2.dispose();
			}

			// Types 0 to 4 pass exactAmount as the Find's minimum and 0 as its maximum; the exact
			// match in displayFindResults compares against minAmount.
			if (findType < 5) {
				return new Find(findType, allAccountsSelected, storeSelectedAccounts,
				string, exactAmount, 0.00, this.date1, this.date2, includeTransfers);
			} else {
				return new Find(findType, allAccountsSelected, storeSelectedAccounts,
				string, minAmount, maxAmount, this.date1, this.date2, includeTransfers);
			}

		} else {
			dm.dispose();
			return null;
		}
	}

	// Only events whose source string has "menu" right after the first '[' are treated as popup
	// choices, and the item's label is then passed on as the command.
	public void actionPerformed(ActionEvent ae) {
		String string = ae.getSource().toString();
		int index = string.indexOf("[");
		string = string.substring(index+1, index+5);
		if (string.equals("menu"))
		processEvent(((MenuItem)ae.getSource()).getLabel());
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	// A press on the header pages back, a press on the footer pages forward, and a press in the
	// body is handled on release.
	public void mousePressed(MouseEvent me) {
		point = me.getPoint();
		int y = point.y;
		lastDragY = y;
		pointerExecute = false;
		alwaysDisplayMenu = false;

		// On the first page, a header press moves the cursor to the top row; otherwise startPos
		// moves back one page and stops at 0.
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
				// Moving past the end puts the cursor on the oldest match in a full last page; for
				// example, with 30 matches, 13 rows and startPos moving from 13 to 26 with
				// currentPos 5, it ends at currentPos 12 and startPos 17.
				if ((startPos+currentPos) > (numItems-1)) {
					currentPos = Math.min(numItems, numItemsPage)-1;
					startPos = numItems-1-currentPos;
					currentY = currentPos*fontHeight+fontHeight;
				}
				repaint();
			} else {
				pointerExecute = true;
				// The row under the press is (y-fontHeight)/fontHeight; an index at or past
				// numItems skips the repaint and asks for the popup menu on release.
				if (((y-fontHeight)/fontHeight) < numItems) {
					repaint();
				} else {
					alwaysDisplayMenu = true;
				}
			}
		}
	}

	public void mouseReleased(MouseEvent me) {
		// Ending a drag does nothing else, so the scrolled list stays as it is.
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
			// A tap on a different row that holds a match moves the cursor; a tap on the cursor
			// row, or on a row past the last match, opens the options.
			if (newPos != currentPos && startPos+newPos < numItems) {
				currentPos = newPos;
				currentY = (currentPos+1)*fontHeight;
				repaint();
				// With one-click set, the options open on the next paint, after the new cursor
				// position has been drawn.
				if (Jabp.jp.oneClick > 0) {
					oneClickFlag = true;
				}
			} else {
				// optionsDisplay 1 picks the button dialog in processEvent; any other value picks
				// the popup menu.
				if (Jabp.jp.optionsDisplay == 1) {
					processEvent("");
				} else {
					displayPopupMenu();
				}
			}
		}
	}

	// Scrolls by whole rows; moves of less than a row are ignored and lastDragY is kept, so small
	// moves add up until they reach a full row.
	public void mouseDragged(MouseEvent me) {
		point = me.getPoint();
		int y = point.y;
		int rowsDragged = (y-lastDragY)/fontHeight;
		// Dragging down shows newer matches, and the cursor row moves down by the same count,
		// staying on the same match until it is clamped to the last visible row.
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
			// Dragging up raises startPos; when that passes the end, the page is pinned to the
			// last page before the cursor is shifted back up by the dragged rows.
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

	// Called at the end of paint, and clears the flag first, so each one-click selection opens the
	// options only once.
	void processOneClick() {
		if (!oneClickFlag) return;

		oneClickFlag = false;
		if (Jabp.jp.optionsDisplay == 1) {
			processEvent("");
		} else {
			displayPopupMenu();
		}
	}

	// Builds a fresh four-item popup each time and removes the previous one first, so only one
	// popup stays attached to the canvas.
	void displayPopupMenu() {
		if (popupMenu != null) remove(popupMenu);
		popupMenu = new PopupMenu();
		MenuItem menuItem;
		int popupMenuX, popupMenuY;

		menuItem = new MenuItem("Show"); menuItem.addActionListener(this);
		popupMenu.add(menuItem);

		menuItem = new MenuItem("Go To Entry"); menuItem.addActionListener(this);
		popupMenu.add(menuItem);

		menuItem = new MenuItem("New Find"); menuItem.addActionListener(this);
		popupMenu.add(menuItem);

		menuItem = new MenuItem("Close"); menuItem.addActionListener(this);
		popupMenu.add(menuItem);

		add(popupMenu);
		popupMenuX = 0;
		popupMenuY = 0;
		// Without a stored press point, as after a keyboard action, the menu opens at the top-left
		// corner; otherwise it opens at the press point, raised if needed to fit.
		if (point == null) {
			popupMenu.show(this, popupMenuX, popupMenuY);
		} else {
			popupMenuY = movePopup(4, popupMenuY);
			popupMenu.show(this, popupMenuX+point.x, popupMenuY+point.y);
		}
	}

	// Estimates the popup height as lines*fontHeight*4/3; for example, 4 lines at fontHeight 15
	// give 80, so a press at y 250 on a 300-pixel canvas moves the menu up by 30, to y 220.
	int movePopup(int popupMenuLines, int popupMenuY) {
		int popupHeight = popupMenuLines*fontHeight*4/3;
		if ((popupMenuY+point.y+popupHeight) > height) {
			popupMenuY = height - popupHeight - point.y;
		}
		return popupMenuY;
	}

	// Carries out one command by its label: Show, Go To Entry, New Find or Close.
	void processEvent(String resultString) {
		// An empty command opens the options dialog, and the label of the button pressed becomes
		// the command.
		if (resultString.equals("")) {
			DialogManager dm = new DialogManager("Options");
			dm.addButton("Show");
			dm.addButton("Go To Entry");
			dm.addButton("New Find");
			dm.addButton("Close");
			dm.centerShow();
			resultString = dm.checkButtonText();
			dm.dispose();
		}

		// With no matches, every command except Close only shows a short message.
		if ((ht.size() == 0) && !resultString.equals("Close")) {
			tm = new TimedMessage("No found entries");
			return;
		}

		if (resultString.equals("Show")) {
			// The table key is found as in showPage, and the record at that key's offset is
			// re-read and displayed through the transaction that showPage last left in t.
			int index = ht.size()-1-startPos-currentPos;
			int position = ((DatePosition)ht.get(new Integer(index))).position;
			t.showTransaction(getFoundResult(position), false);
		}

		// Replaces the frame's contents with a TransactionView for the match's account and moves
		// that view to the matching transaction.
		if (resultString.equals("Go To Entry")) {
			int index = ht.size()-1-startPos-currentPos;
			t = getFoundResult(((DatePosition)ht.get(new Integer(index))).position);
			Account a = t.account;
			Jabp.fm.hideComponents();
			if (Jabp.fm.screenSize.width > 320) {
				Jabp.fm.setTitle("Jabp: Transactions for "+a.name);
			} else {
				Jabp.fm.setTitle("Jabp: "+a.name);
			}
			a.tv = new TransactionView(a, false);
			Jabp.fm.add("Center", a.tv);
			a.tv.setVisible(true);
			Jabp.fm.show();
			a.tv.goToTransaction(t);
			a.tv.requestFocus();
		}

		if (resultString.equals("New Find")) {
			find2 = getUserInput();
			// A cancelled New Find keeps the current results; a completed one resets scrolling to
			// the newest match and scans the file again.
			if (find2 == null) {
				repaint();
			} else {
				find1 = find2;
				currentX = 0;
				currentY = fontHeight;
				currentPos = 0;
				startPos = 0;
				ti = new TransactionIndex(new Account());
				displayFindResults();
				numItems = ht.size();
				repaint();
			}
		}

		// Drops the results table and returns to the category view when this view was opened with
		// a ready Find, or to the account view otherwise.
		if (resultString.equals("Close")) {
			ht = null;
			if (categoryFlag) {
				Jabp.fm.setCategoryView();
			} else {
				Jabp.fm.setAccountView();
			}
			return;
		}
	}

	// Inserts one entry while keeping keys 0 to size-1 in ascending day order. Entries with later
	// days are moved up one key, and ties go after existing entries, so same-day matches keep
	// their scan order. For example, days [5,8,9] plus 7 becomes [5,7,8,9].
	void addIndex(Transaction transaction, int position) {
		int j = -1;
		long transactionDate = Utilities.dateToDays(transaction.transactionDate);
		// Walks from the last key down, moving each later entry to the next key, until an entry on
		// the same day or earlier is found; the new entry goes just after it.
		for (int i = ht.size()-1; i >= 0; i--) {
			if (transactionDate >= Utilities.dateToDays(((DatePosition)ht.get(new Integer(i))).date)) {
				j = (i+1);
				ht.put(new Integer(i+1), new DatePosition(transaction.transactionDate, position));
				break;
			} else {
				DatePosition dp = (DatePosition)ht.get(new Integer(i));
				ht.put(new Integer(i+1), dp);
			}
		}
		// No earlier entry was found, so every entry has already moved up and the new one takes
		// key 0.
		if (j == -1) {
			ht.put(new Integer(0), new DatePosition(transaction.transactionDate, position));
			j = 0;
		}
	}

	// Scans the store file in record order. recordOffset is each record's byte offset in the file,
	// which each match stores so getFoundResult can seek back to it.
	void displayFindResults() {
		// Resets the table and the total so a New Find starts from empty results.
		int recordOffset = 0;
		int endPos = 0;
		int nextPos = 0;
		boolean includeThis;
		int storeCount = 0;
		int matchCount = 0;
		ht = new Hashtable();
		totalValue = 0.00;

		try {
			um = new UntimedMessage("Displaying found entries...");
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
			while (true) {
				t = new Transaction();
				// Fields are read in the store's record order; a record whose leading flag is
				// false is still read in full, so the offset can advance past it, but it is not
				// matched or counted.
				includeThis = dis.readBoolean();
				t.account = new Account();
				t.account.name = dis.readUTF();
				t.description = dis.readUTF();
				t.amount = dis.readDouble();
				t.reference = dis.readUTF();
				t.category = new Category();
				t.category.name = dis.readUTF();
				t.currency = dis.readUTF();
				t.currencyRate = dis.readDouble();
				t.transactionDate = new Date(dis.readLong());
				t.reconciled = dis.readBoolean();
				// A Transfer category is followed by the other account's name, which appears only
				// in that case; the same rule applies to each split.
				if (t.category.name.equals("Transfer")) {
					t.transferAccount = new Account();
					t.transferAccount.name = dis.readUTF();
				}
				t.uniqueID = dis.readLong();
				int splits = dis.readInt();
				if (splits > 0) {
					t.ss = new SplitStore();
					Split split;
					for (int i=0; i<splits; i++) {
						split = new Split();
						split.description = dis.readUTF();
						split.amount = dis.readDouble();
						split.category = new Category();
						split.category.name = dis.readUTF();
						if (split.category.name.equals("Transfer")) {
							split.transferAccount = new Account();
							split.transferAccount.name = dis.readUTF();
						}
						t.ss.addSplit(split);
					}
				}

				// A match must fall within the dates inclusively and belong to a selected account
				// before the type's own test is applied.
				if (includeThis) {
					if (t.transactionDate.before(find1.fromDate)
					|| t.transactionDate.after(find1.toDate)) {
						// outside find date range
					} else {
						if ((!find1.allAccountsSelected) && (!find1.storeSelectedAccounts.contains(t.account.name))) {
							// do not include this account
						} else {
							// Category finds test the record's own category, either exactly or,
							// with the "&&" prefix, as a case-insensitive substring.
							if (find1.findType == 0) {
								if (find1.string.startsWith("&&")) {
									if (t.category.name.toLowerCase().indexOf(find1.string.substring(2).toLowerCase()) > -1) {
										addIndex(t, recordOffset);
										totalValue += t.amount; matchCount++;
									}
								} else {
									if (t.category.name.equals(find1.string)) {
										addIndex(t, recordOffset);
										totalValue += t.amount; matchCount++;
									}
								}
							}

							// For a Split record, each matching split adds its own entry, carrying
							// the split's description, amount and category with the parent's date,
							// all at the parent's offset.
							if (find1.findType == 0
							&& t.category.name.equals("Split")) {
								int splitSize = t.ss.size();
								for (int j = 0; j < splitSize; j++) {
									Split split = t.ss.getSplit(j);
									if (find1.string.startsWith("&&")) {
										if (split.category.name.toLowerCase().indexOf(find1.string.substring(2).toLowerCase()) > -1) {
											Transaction tx = new Transaction();
											tx.description = split.description;
											tx.amount = split.amount;
											tx.category = new Category();
											tx.category.name = split.category.name;
											tx.transactionDate = t.transactionDate;
											tx.reconciled = t.reconciled;
											addIndex(tx, recordOffset);
											totalValue += tx.amount; matchCount++;
										}
									} else {
										if (split.category.name.equals(find1.string)) {
											Transaction tx = new Transaction();
											tx.description = split.description;
											tx.amount = split.amount;
											tx.category = new Category();
											tx.category.name = split.category.name;
											tx.transactionDate = t.transactionDate;
											tx.reconciled = t.reconciled;
											addIndex(tx, recordOffset);
											totalValue += tx.amount; matchCount++;
										}
									}
								}
							}

							if ((find1.findType == 1) && (t.description.toLowerCase().indexOf(find1.string.toLowerCase()) > -1)) {
								addIndex(t, recordOffset);
								totalValue += t.amount; matchCount++;
							}
							if ((find1.findType == 2) && (t.reference.toLowerCase().indexOf(find1.string.toLowerCase()) > -1)) {
								addIndex(t, recordOffset);
								totalValue += t.amount; matchCount++;
							}
							if ((find1.findType == 3) && (!t.reconciled)) {
								addIndex(t, recordOffset);
								totalValue += t.amount; matchCount++;
							}
							// An exact amount matches within 0.001, and the range bounds are
							// inclusive; the transfer filter applies only to these two amount
							// types.
							if ((find1.findType == 4) && (Math.abs(t.amount - find1.minAmount) < 0.001)
							&& (find1.includeTransfers || (!t.category.name.equals("Transfer")))) {
								addIndex(t, recordOffset);
								totalValue += t.amount; matchCount++;
							}
							if ((find1.findType == 5) && (t.amount >= find1.minAmount) && (t.amount <= find1.maxAmount)
							&& (find1.includeTransfers || (!t.category.name.equals("Transfer")))) {
								addIndex(t, recordOffset);
								totalValue += t.amount; matchCount++;
							}
						}
					}
					storeCount++;
					// Stops once as many live records as the store holds have been read. A shorter
					// file ends in EOFException, which the catch prints before closing the stream
					// and removing the message.
					if (storeCount == Jabp.ts.size()) break;
				}
				// The offset must advance by exactly the number of bytes this record used, or
				// every later match would point into the middle of a record.
				recordOffset += Jabp.ts.calculateTransactionLength(t);
			}
			dis.close();
			um.removeMessage();
		} catch (IOException e) {
			System.out.println(e);
			try {
				if (dis != null) dis.close();
			} catch (IOException e2) {}
			if (um != null) um.removeMessage();
		}
	}

	// Reads the record at a byte offset, or returns null if the seek fails.
	Transaction getFoundResult(int offset) {
		try {
			raf.seek(offset);
		} catch (IOException e) {
			System.out.println("Error "+e.toString()+" in getFoundResult()");
			return null;
		}

		Transaction t2 = ti.readTransaction(raf, null);

		// For category finds on Split records, the row shows a matching split's description,
		// amount and category in place of the parent's.
		if (find1.findType == 0 && t2.category.name.equals("Split")) {
			int splitSize = t2.ss.size();
			// Reading a new offset starts the split search at the first split; reading the same
			// offset again resumes after the split found last time, so entries sharing one record
			// can show different splits.
			if (lastOffset != offset) nextSplit = 0;
			for (int j = nextSplit; j < splitSize; j++) {
				Split split = t2.ss.getSplit(j);
				if (find1.string.startsWith("&&")) {
					if (split.category.name.toLowerCase().indexOf(find1.string.substring(2).toLowerCase()) > -1) {
						t2.description = split.description;
						t2.amount = split.amount;
						t2.category = new Category();
						t2.category.name = split.category.name;
						nextSplit = j+1;
						break;
					}
				} else {
					if (split.category.name.equals(find1.string)) {
						t2.description = split.description;
						t2.amount = split.amount;
						t2.category = new Category();
						t2.category.name = split.category.name;
						nextSplit = j+1;
						break;
					}
				}
			}
		}

		// Stored after every read, so the split search resumes only when the next read is for the
		// same record.
		lastOffset = offset;
		return t2;
	}

	public void keyReleased(KeyEvent ke) {
	}

	// The arrow and paging keys repeat the header and footer taps, Home and End jump to the newest
	// and oldest matches, and Enter opens the options.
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
			// Uses the same clamping as a footer tap, so paging past the end settles on a full
			// last page with the cursor on the oldest match.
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

		// The cursor goes to the last row that holds a match; for example, with 5 matches and 13
		// rows, currentPos 4 and startPos 0.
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
			// With no matches, Enter does nothing, so no menu opens on an empty list.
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

		// The lowercase 'c' key is a shortcut for Close.
		if (ch == 'c') {
			processEvent("Close");
			return;
		}
	}

	public void keyTyped(KeyEvent ke) {
	}
}
