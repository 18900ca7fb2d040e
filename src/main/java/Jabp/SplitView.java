/*
 * Shows the splits of one transaction on a double-buffered canvas and lets the user add, edit and
 * delete them. Each paint recomputes the column layout, draws the header, the visible rows and a
 * totals footer into an offscreen image, and then copies that image to the screen. startPos (the
 * first visible split) and currentPos (the cursor row within the page) hold the scrolling state.
 * The mouse, drag and key handlers change these and call repaint. The popup menu, the options
 * dialog and the letter keys all pass their commands to processEvent, which updates the split list
 * and the category balances, and for a transfer also the other account. Close writes the
 * transaction back at setPosition and hands the frame back to the account's view.
 */
package Jabp;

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
import java.util.Calendar;

class SplitView extends Canvas implements ActionListener, MouseListener, MouseMotionListener, KeyListener {
    double splitTotal;
    Account account, transferAccount;
    Split split, newSplit, olds;
    Transaction transaction, transferTransaction;
    /**
     * The view's state is shared through these fields and through static fields on Jabp, so
     * handlers must keep numItems, startPos, currentPos and currentY consistent with each other.
     */
    boolean actionLock, itemLock;
    int iSelected, iSelected2;
    /**
     * This is the index in account.ti where Close writes the edited transaction back.
     */
    int setPosition;
    TimedMessage tm;
    NumberFormat nf;
    boolean balancedSplitFlag;
    boolean isEditingAllowed;
    SimpleDateFormat sdf;
    Point point;
    PopupMenu p;
    Calendar calendar;
    Graphics g1;
    Image image;
    Font font;
    FontMetrics fm;
    String msg = "";
    /**
     * The first paint uses this to measure, only once, how much larger the frame is than this
     * canvas.
     */
    boolean start = true;
    /**
     * mouseReleased sets this flag, and processOneClick clears it after the next paint, so the
     * options open only after the newly selected row is drawn.
     */
    boolean oneClickFlag = false;
    /**
     * A drag sets this flag so that the following release neither selects a row nor opens a menu.
     */
    boolean dragScreen = false;
    boolean pointerExecute;
    boolean alwaysDisplayMenu = false;
    /**
     * The split under the cursor is at index startPos + currentPos. currentY is the pixel top of
     * the cursor row, (currentPos + 1) * fontHeight, because row 0 starts below the header.
     */
    int width, height, currentX, currentY, oldX, oldY, lastDragY, numItems, numItemsPage, fontHeight, fontAdjust, fontWidth, currentPos, startPos;
    int dateWidth, numberWidth, reconciledWidth, descriptionWidth, descriptionPosition, amountPosition;	
    /**
     * A width of zero hides the reference column. The same rule applies to the category width
     * below.
     */
    int referenceWidth = Jabp.jp.referenceWidthInPixels;
    int referencePosition;

    int categoryWidth = Jabp.jp.categoryWidthInPixels;
    int categoryPosition;

    /**
     * numItems is copied from transaction.ss.size() here, and every later add or delete must
     * adjust it by hand.
     */
    SplitView(Transaction transaction, int setPosition, boolean isEditingAllowed) {
	    calendar = Calendar.getInstance();
	    font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
	    setFont(font);
	    fm = getFontMetrics(font);

	    // fontHeight is the row pitch used for every vertical calculation. fontAdjust is the
	    // baseline offset of text within a row.
	    fontHeight = fm.getHeight() + Jabp.jp.fontSpace;;
	    fontAdjust = Jabp.jp.fontSize + (Jabp.jp.fontSpace/2) + Jabp.jp.fontAdjustment;

	    // The date column is measured on a sample in the same shape as the chosen date format.
	    // Types above 1 include a year.
	    dateWidth = fm.stringWidth("99/99");
	    if (Jabp.jp.dateType > 1) dateWidth = fm.stringWidth("99/99/99");
	    reconciledWidth = fm.stringWidth(" r");
		
	    currentX = 0;
	    currentY = fontHeight; 
	    currentPos = 0;
	    startPos = 0;
	    this.isEditingAllowed = isEditingAllowed;
	    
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
	    this.setPosition = setPosition;
	    this.transaction = transaction;
	    this.account = transaction.account;
	    addMouseListener(this);
	    addMouseMotionListener(this); 
	    addKeyListener(this);
	    numItems = transaction.ss.size();
	    Jabp.fm.setTitle("Splits for " + transaction.description);	
	    Jabp.jp.reclaimSpace+=Jabp.ts.calculateTransactionLength(transaction);
	    // Close sets this back to true only after the splits balance.
	    Jabp.balancedSplitFlag = false;
    }

    public void paint(Graphics g) {
	    // On later paints, setPositions can derive the canvas size from the frame size using these
	    // recorded differences.
	    if (start) {
		    start = false;
		    Jabp.fm.adjWidth = Jabp.fm.getSize().width - this.getSize().width;
		    Jabp.fm.adjHeight = Jabp.fm.getSize().height - this.getSize().height;
	    }
	    // The image is recreated on every paint, so a resized frame is picked up right away.
	    setPositions();
	    g1.clearRect(0, 0, width, height);
	    g1.setFont(font);
	    showHeader();
	    showPage();	    
	    showFooter();
	    g.drawImage(image, 0, 0, this);
	    // This runs after the image is shown, so a one-click selection opens its menu or dialog
	    // with the new row already highlighted.
	    processOneClick();
    }
	
    /**
     * Overriding update to call paint directly skips AWT's default background clear before
     * painting. The offscreen image already covers the whole canvas.
     */
    public void update(Graphics g) {
 	    paint(g);
    }

    /**
     * This fills the band between the header and the footer, then draws at most numItemsPage rows,
     * with row i at y = (i + 1) * fontHeight.
     */
    void showPage() {
	    g1.setColor(new Color(Jabp.jp.colorBackground));
	    g1.fillRect(0, fontHeight, width, height - fontHeight*2);
	    g1.setColor(new Color(Jabp.jp.colorFont));
	    // With no splits there is only a prompt. A press there falls below the last split, so
	    // mousePressed sets alwaysDisplayMenu.
	    if (numItems == 0) {
		    g1.drawString("Click here to add split", Jabp.jp.widthAdjustment, fontHeight + fontAdjust);
		    return;
	    }
	    for (int i = 0; i < numItemsPage; i++) {
		    // This stops on the final, partly filled page.
		    if (i + startPos > numItems - 1) break;
		    if (i == currentPos) {
			    g1.setColor(new Color(Jabp.jp.colorCursor));
     		      	    g1.fillRect(0, (i * fontHeight) + fontHeight, width, fontHeight);
			    g1.setColor(new Color(Jabp.jp.colorFont));
		    }
		    split = transaction.ss.getSplit(i + startPos);
		    buildLine(split, (i * fontHeight) + fontHeight);
	    }
	    // After drawing, split refers to the split under the cursor.
	    split = transaction.ss.getSplit(startPos + currentPos);
    }

    void showHeader() {
	    g1.setColor(new Color(Jabp.jp.colorHeading));
	    g1.fillRect(0, 0, width, fontHeight);	
	    g1.setColor(new Color(Jabp.jp.colorFont));	
	    g1.drawString("Splits for " + transaction.description, Jabp.jp.widthAdjustment, fontAdjust);
    }

    /**
     * When editing is allowed, the footer sums every split. For example, a 100.00 transaction with
     * splits of 60.00 and 25.50 shows "So far: 85.50 Left: 14.50".
     */
    void showFooter() {
	    g1.setColor(new Color(Jabp.jp.colorHeading));
	    g1.fillRect(0, height - fontHeight, width, fontHeight);	
	    String s = "";
	    if (isEditingAllowed == true) {
		    splitTotal = 0.0;
		    for (int i = 0; i < transaction.ss.size(); i++) {
			    split = transaction.ss.getSplit(i);
			    splitTotal+=split.amount;
		    }
		    s = "So far: " + nf.format(splitTotal) + " Left: " + nf.format(transaction.amount - splitTotal);;
	    } else {
		    s = "Total: " + nf.format(transaction.amount);
	    }
	    g1.setColor(new Color(Jabp.jp.colorFont));	
	    g1.drawString(s, Jabp.jp.widthAdjustment, height - fontHeight + fontAdjust);
    }
	
    /**
     * This moves the cursor one row up. If that would move it into the header, the cursor stays on
     * the top row and the list scrolls back by one. For example, startPos 5 with currentPos 0
     * becomes startPos 4 with currentPos 0.
     */
    void drawUp() {
	    if (startPos + currentPos <= 0) return;
	    oldY = currentY;
	    currentY -= fontHeight;
	    currentPos--;
	    if (currentY < fontHeight) { 
		    currentY = fontHeight;
		    startPos--;
		    if (startPos < 0) startPos = 0;
		    currentPos++;
	    }
	    repaint();
    }
	
    /**
     * This moves the cursor one row down, scrolling by one instead when the row would reach the
     * footer. With height 200 and fontHeight 20, moving from currentY 160 gives 180, and 180 + 40
     * > 200, so startPos grows and the cursor stays on row 7.
     */
    void drawDown() {
	    if (startPos + currentPos >= numItems - 1) return;
	    oldY = currentY;
	    currentY += fontHeight;
	    currentPos++;
	    if (currentY + fontHeight * 2 > height) { 
		    currentY -= fontHeight; 
		    startPos++;
		    currentPos--;
		    if (startPos > numItems -1) startPos = numItems - 1 - currentPos;
	    }
	    repaint();
    }
	
    String reconciledMark(boolean b) {
	    if (b) return " r"; else return "";
    }
	
    /**
     * Each text column is cut to the longest prefix that fits its width by trying ever shorter
     * prefixes. An empty string draws nothing because the loop never runs. The date, reference and
     * reconciled mark come from the parent transaction, so they are the same on every row.
     */
    void buildLine(Split split, int offset) {
	    g1.drawString((sdf.format(transaction.transactionDate)), Jabp.jp.widthAdjustment, offset + fontAdjust);
	    int length = split.description.length();
	    for (int i = 0; i < length; i++) {
		    int end = length - i;
		    if (fm.stringWidth(split.description.substring(0, end)) <= descriptionWidth) {
			    g1.drawString(split.description.substring(0, end), descriptionPosition, offset + fontAdjust);
			    break;
		    }
	    }
	if (referenceWidth > 0) {
	    length = transaction.reference.length();
	    for (int i = 0; i < length; i++) {
		    int end = length - i;
		    if (fm.stringWidth(transaction.reference.substring(0, end)) <= referenceWidth) {
			    g1.drawString(transaction.reference.substring(0, end), referencePosition, offset + fontAdjust);
			    break;
		    }
	    }
	}

	if (categoryWidth > 0) {
	    length = split.category.name.length();
	    for (int i = 0; i < length; i++) {
		    int end = length - i;
		    if (fm.stringWidth(split.category.name.substring(0, end)) <= categoryWidth) {
			    g1.drawString(split.category.name.substring(0, end), categoryPosition, offset + fontAdjust);
			    break;
		    }
	    }
	}
	    // The amount is right-aligned so that its right edge lands at amountPosition +
	    // numberWidth.
	    String s = nf.format(split.amount);
	    g1.drawString(s,  amountPosition + numberWidth-fm.stringWidth(s), offset + fontAdjust);
	    // The reconciled mark is right-aligned against the canvas edge, inside the width
	    // adjustment.
	    g1.drawString(reconciledMark(transaction.reconciled), width - reconciledWidth - Jabp.jp.widthAdjustment, offset + fontAdjust);
    }
	
    /**
     * This recomputes the canvas size, the page length and every column position from the current
     * frame size. It is called at the start of each paint.
     */
    void setPositions() {
	    width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
	    height = Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight; 
	    setSize(width, height);	
	    image = createImage(width, height); 
	    g1 = image.getGraphics();
	    // The header and footer each take one row. For example, height 200 with fontHeight 20
	    // gives 10 - 2 = 8 rows per page.
	    numItemsPage = (height / fontHeight) - 2;
	    int spacing = 10;
	    // The gap between columns widens from 10 to 20 pixels on canvases wider than 500.
	    if (width > 500) spacing = 20;

	    // A configured number width of zero means the width is measured from a sample amount, with
	    // or without a grouping comma to match the number format.
	    if (Jabp.jp.numberWidthInPixels == 0) {
		    if (Jabp.jp.isGroupingUsed == 0) {
			    numberWidth = fm.stringWidth("999999.99");
		    } else {
			    numberWidth = fm.stringWidth("999,999.99");
		    }
	    } else {
		    numberWidth = Jabp.jp.numberWidthInPixels;
	    }
	    // Columns run left to right: date, description, reference, category, amount, reconciled
	    // mark, with spacing gaps between them. For example, width 480 with numberWidth 60, dateWidth
	    // 40, reconciledWidth 10, no reference or category and widthAdjustment 2 gives a
	    // description width of 480-60-40-10-4-30 = 336, starting at 52.
	    descriptionWidth = width - numberWidth - dateWidth - reconciledWidth - referenceWidth - categoryWidth - Jabp.jp.widthAdjustment*2 - (spacing*3);
	    // Each optional column that is shown takes one more gap from the description.
	    if (referenceWidth > 0) descriptionWidth = descriptionWidth - spacing;

	    amountPosition = categoryPosition+categoryWidth;

	    if (categoryWidth > 0) descriptionWidth = descriptionWidth - spacing;

	    // Positions chain left to right. Each column starts after the previous one, plus a gap
	    // when that previous column is shown.
	    descriptionPosition = dateWidth + Jabp.jp.widthAdjustment + spacing;
	    referencePosition = descriptionPosition + descriptionWidth + spacing;
	    categoryPosition = referencePosition + referenceWidth; 
	    if (referenceWidth > 0) categoryPosition += spacing;
	    amountPosition = categoryPosition+categoryWidth;
	    if (categoryWidth > 0) amountPosition += spacing;
    }

    /**
     * MenuItem.toString includes a bracketed parameter string that starts with the item's
     * generated name, "menuitem...". Only such sources pass, and their label becomes the command.
     */
    public void actionPerformed(ActionEvent e) {
	    String str = e.getSource().toString();
	    int bracketIndex = str.indexOf("[");
	    if (str.substring(bracketIndex+1, bracketIndex+5).equals("menu")) { 
		    processEvent(((MenuItem)e.getSource()).getLabel());
	    } 
    }	
	
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    /**
     * A press in the header pages up, or moves the cursor to the top row when already at the
     * start. A press in the footer pages down. A press on the rows is acted on at release.
     */
    public void mousePressed(MouseEvent e) {
	    point = e.getPoint();
	    int y = point.y;
	    // This is where a following drag starts measuring from.
	    lastDragY = y;
	    pointerExecute = false;
	    alwaysDisplayMenu = false;
	    if (y < fontHeight) {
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
	    if (y > height - fontHeight) { 
		    startPos += numItemsPage;
		    // Paging past the end shows the last page with the cursor on the last split. For
		    // example, with 12 splits and 8 rows, startPos 8 and currentPos 7 become currentPos 7
		    // and startPos 4, at currentY 160.
		    if (startPos + currentPos > numItems - 1) {
			    currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
			    startPos = Math.max(numItems - 1 - currentPos, 0);
			    currentY = (currentPos * fontHeight) + fontHeight;
		    }
		    repaint();
		    return;
	    }
	    pointerExecute = true;
	    // A press below the last split, including on an empty list, opens the menu at release
	    // whatever the release position.
	    if (startPos + (y - fontHeight)/fontHeight >= numItems) {
		    alwaysDisplayMenu = true;
	    } else {
		    repaint();
	    }
    }
	
    /**
     * A release that ends a drag is ignored. Otherwise, releasing on another existing row moves
     * the cursor, and releasing on the current row opens the options.
     */
    public void mouseReleased(MouseEvent e) {
	    if (dragScreen) {
		    dragScreen = false;
		    return;
	    }
	    if (alwaysDisplayMenu) {
		    displayPopupMenu();
		    return;
	    }
	    if (!pointerExecute) return;
	    point = e.getPoint();
	    int newPos = (point.y - fontHeight)/fontHeight;
	    if (newPos != currentPos && startPos + newPos < numItems) {
		    currentPos = newPos;
		    currentY = (currentPos + 1) * fontHeight;
		    repaint();
		    // With one-click mode the options still open, but only after the repaint, through
		    // oneClickFlag and processOneClick.
		    if (Jabp.jp.oneClick > 0) {
			    oneClickFlag = true;
			    return;
		    }
	    } else {
		    // An optionsDisplay of 1 chooses the button dialog. Any other value chooses the popup
		    // menu.
		    if (Jabp.jp.optionsDisplay == 1) {
			    processEvent("");
		    } else {
			    displayPopupMenu();	
		    }
		    return;
	    }
    }
	
    /**
     * Integer division means the pointer must move at least one full row height before anything
     * scrolls. lastDragY moves only when a scroll happens, so smaller movements add up.
     */
    public void mouseDragged(MouseEvent e) {
	    point = e.getPoint();
	    int y = point.y;
	    //calculate how many slots you've moved in the course of the drag...
	    int screenChange = (y - lastDragY)/fontHeight;
	    if (screenChange > 0) {
		    // startPos goes down while currentPos goes up by the same amount, so the selected
		    // split stays the same while its row follows the pointer, unless a clamp stops it.
		    startPos-= screenChange; 
		    if (startPos < 0) startPos = 0;
		    currentPos+= screenChange;
		    if (currentPos > Math.min(numItems, numItemsPage) - 1)
			    currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);			
		    currentY = currentPos * fontHeight + fontHeight;
		    lastDragY = y;
		    repaint();
		    dragScreen = true;
		    return;
	    }
	    if (screenChange < 0) {
		    // Dragging upward scrolls forward. If that runs past the last split, the view is
		    // clamped to the last page before the cursor row is adjusted.
		    startPos-= screenChange;
		    if ((startPos + currentPos) > numItems - 1) {
			    currentPos = Math.min(numItems, numItemsPage) - 1;
			    startPos = numItems - 1 - currentPos;
			    currentY = (currentPos * fontHeight) + fontHeight;
		    }
		    currentPos += screenChange;
		    if (currentPos < 0) currentPos = 0;
		    currentY = currentPos * fontHeight + fontHeight;
		    lastDragY = y;
		    repaint();
		    dragScreen = true;
		    return;
	    }
    }
	
    public void mouseMoved(MouseEvent e) {}
	
    /**
     * This is called at the end of paint, so the pending one-click action runs after the newly
     * selected row has been drawn.
     */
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
	    // The previous popup is detached first so that only one stays attached to the canvas.
	    if (p != null) remove(p);
	    p = new PopupMenu();
	    if (isEditingAllowed == true) {
		    MenuItem miNew = new MenuItem("New");
		    MenuItem miEdit = new MenuItem("Edit");
		    MenuItem miDelete = new MenuItem("Delete");
		    miNew.addActionListener(this);
		    miEdit.addActionListener(this);
		    miDelete.addActionListener(this);
		    p.add(miNew); p.add(miEdit); p.add(miDelete);
	    }
	    MenuItem miClose = new MenuItem("Close");
	    MenuItem miCancel = new MenuItem("Cancel");
	    miClose.addActionListener(this);
	    miCancel.addActionListener(this);
	    p.add(miClose); p.add(miCancel);
	    add(p);

	    int x = 0;
	    int y = 0;
	    // Before any mouse press, as when Enter is used first, there is no pointer position, so
	    // the popup opens at the top-left corner.
	    if (point == null) {
		    p.show(SplitView.this, x, y);
	    } else {
		    int moveUp = 0;
		    if (isEditingAllowed == true) {
			    // The item count matches the popup: five entries when editing is allowed,
			    // otherwise two.
			    moveUp = movePopup(5, y);
		    } else {
			    moveUp = movePopup(2, y);
		    }
		    p.show(SplitView.this, x + point.x, moveUp + point.y);
	    }	
    }
	
    /**
     * The popup height is estimated as four thirds of a row per item. The return value is a
     * vertical offset that lifts the popup to keep it above the bottom edge. For example, with 5
     * items and fontHeight 20 the estimate is 133, and a press at y 150 on a 200-pixel canvas
     * gives -83, so the popup opens at 67.
     */
    int movePopup(int items, int y) {
	    int popupHeight = (items * fontHeight * 4)/3;
	    if (y + point.y + popupHeight > height) y = height - popupHeight - point.y;
	    return y;
    }
	
    void processEvent(String command) {
	    // An empty command asks the user through a dialog and uses the text of the button pressed.
	    if (command.equals("")) {
		    DialogManager dialog = new DialogManager("Options");
		    if (isEditingAllowed == true) {
			    dialog.addButton("New");
			    dialog.addButton("Edit");
			    dialog.addButton("Delete");
		    }
		    dialog.addButton("Close");
		    dialog.addButton("Cancel");
		    dialog.centerShow();
		    command = dialog.checkButtonText();
		    dialog.dispose();
	    }
	    if (command.equals("Cancel")) return;
	    // With no splits, New is the only command acted on.
	    if (transaction.ss.size() == 0 && !command.equals("New")) {
		    tm = new TimedMessage("Please enter a split");
		    return;
	    }
	    if (command.equals("New")) {
		    newSplit = new Split();
		    // A null result means the input was cancelled.
		    newSplit = newSplit.getUserInput(transaction);
		    if (newSplit == null) return;
		    if (newSplit.category.name.equals("Split")) {
			    tm = new TimedMessage("Cannot create split within split");
			    return;
		    }
		    if (newSplit.category.name.equals("Transfer")) {
			    // A transfer needs another account to receive the matching transaction.
			    if (Jabp.as.size() == 1) {
				    tm = new TimedMessage("Cannot create transfer - only one account");
				    return;
			    }
			    Transaction tempTransaction = new Transaction();
			    tempTransaction.account = account;
			    tempTransaction.description = newSplit.description;
			    tempTransaction.amount = newSplit.amount;
			    tempTransaction.category = newSplit.category;
			    // This repeats until the chosen account differs from this one. A null result shows
			    // a prompt and asks again.
			    while (true) {
				    transferTransaction = tempTransaction.getTransferTransaction(tempTransaction);
				    if (transferTransaction == null) tm = new TimedMessage("Please enter an account");
				    else if (!transferTransaction.account.name.equals(account.name)) break;
				    else tm = new TimedMessage("Choose another account");
			    }
			    transferAccount = transferTransaction.account;
			    newSplit.transferAccount = transferAccount;
			    // The matching transaction is added to the other account's index, and that
			    // account's balance and its category's balance are updated and stored.
			    transferAccount.ti = new TransactionIndex(transferAccount);
			    transferAccount.ti.addTransaction(transferTransaction);
			    transferAccount.ti.updateIndexFile(transferAccount);
			    transferAccount.addTransactionToBalance(transferTransaction, true);
			    Jabp.as.setAccount(transferAccount, false);
			    transferTransaction.category.addTransactionToBalance(transferTransaction, false);
			    Jabp.cs.setCategory(transferTransaction.category, false);
			    tm = new TimedMessage("Updated " + transferAccount.name);
		    }
		    // The split is added and its category balance updated, and numItems must grow with the
		    // list.
		    transaction.ss.addSplit(newSplit);
		    newSplit.category.addSplitToBalance(newSplit);	
		    Jabp.cs.setCategory(newSplit.category, false);
		    numItems++;
		    repaint();
	    }
	    if (command.equals("Edit")) {
		    int position = startPos + currentPos;
		    newSplit = transaction.ss.getSplit(position);
		    // A copy of the split before editing is kept so that its old amount can be taken out
		    // of its old category.
		    olds = new Split();
		    try {
			    olds = olds.cloneSplit(newSplit);
		    } catch (CloneNotSupportedException e) { }
		    newSplit = newSplit.editSplit(newSplit);
		    if (newSplit == null) return;		
		    // A split may stay a transfer, but another category cannot become one, because editing
		    // never creates the matching transaction.
		    if (newSplit.category.name.equals("Transfer") && !olds.category.name.equals("Transfer")) {
			    tm = new TimedMessage("Cannot change category to Transfer");
			    return;
		    }
		    if (newSplit.category.name.equals("Split")) {
			    tm = new TimedMessage("Cannot change category to Split");
			    return;
		    }
		    transaction.ss.setSplit(newSplit, position);
		    // The old and new categories are looked up by name in Jabp.cs, so the balance changes
		    // apply to the stored category objects.
		    olds.category = Jabp.cs.getCategory(olds.category.name);
		    if (olds.category == null) return;
		    olds.category.subtractSplitFromBalance(olds);
		    Jabp.cs.setCategory(olds.category, false);

		    newSplit.category = Jabp.cs.getCategory(newSplit.category.name);
		    newSplit.category.addSplitToBalance(newSplit);
		    Jabp.cs.setCategory(newSplit.category, false);
		    if (newSplit.category.name.equals("Transfer")) {
			    // Editing a transfer split leaves the other account's transaction unchanged, and
			    // this message says so.
			    if (newSplit.transferAccount != null) tm = new TimedMessage("Did not update " + newSplit.transferAccount.name);
		    }
		    repaint();
	    }
	    if (command.equals("Delete")) {
		    DialogManager dialog = new DialogManager("Delete");
		    dialog.addCenteredText("Are you sure?");
		    dialog.addOKCancelButtons();
		    dialog.centerShow();
		    dialog.dispose();
		    // The button text is read after dispose, once the modal dialog has returned.
		    if (dialog.checkButtonText().equals("Cancel")) return;
		    int position = startPos + currentPos;
		    olds = transaction.ss.getSplit(position);
		    olds.category = Jabp.cs.getCategory(olds.category.name);
		    if (olds.category == null) return;
		    olds.category.subtractSplitFromBalance(olds);
		    Jabp.cs.setCategory(olds.category, false);		
		    transaction.ss.deleteSplit(position);
		    numItems--;
		    // When the deleted split was the last one, the cursor moves up a row or, on the top
		    // row, the list scrolls back by one, so it still points at an existing split.
		    if (numItems > 0 && startPos + currentPos > numItems - 1) {
			    if (currentPos > 0) {
				    currentY-=fontHeight;
				    currentPos--;
			    } else {
				    startPos--;
			    }
		    }
		    repaint();
	    }
	    if (command.equals("Close")) {
		    splitTotal = 0.0;
		    for (int i = 0; i < transaction.ss.size(); i++) {
			    newSplit = transaction.ss.getSplit(i);
			    splitTotal+=newSplit.amount;
		    }
		    //compare with a tolerance, since the summed amounts are floating point
		    if (Math.abs(transaction.amount - splitTotal) > .001 && isEditingAllowed == true) {
			    tm = new TimedMessage("Splits not equal to transaction");
			    return;
		    }
		    // Close goes ahead only when the splits balance or editing is not allowed. It stores
		    // the transaction at setPosition and rewrites the account's index file.
		    Jabp.balancedSplitFlag = true;
		    account.ti.setTransaction(transaction, setPosition);
		    account.ti.updateIndexFile(account);
		    if (isEditingAllowed == true) {
			    Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(transaction), 7);
		    }
		    // This canvas is removed, and the account's transaction view is shown again and given
		    // focus.
		    Jabp.fm.remove(this);
		    Jabp.fm.hideComponents();
		    // Frames 320 pixels wide or less get the shorter title.
		    if (Jabp.fm.screenSize.width > 320) {
			    Jabp.fm.setTitle("Jabp: Transactions for " + account.name);
		    } else {
			    Jabp.fm.setTitle("Jabp: " + account.name);
		    }
		    Jabp.fm.pack();
		    Jabp.fm.show();
		    account.tv.setVisible(true);
		    account.tv.requestFocus();
	    }
    }
	
    public void keyReleased(KeyEvent e) {}
	
    public void keyPressed(KeyEvent e) {	
	    if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
		    //process page up...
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
	    if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
		    //process page down...
		    startPos += numItemsPage;
		    if (startPos + currentPos > numItems - 1) {
			    currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
			    startPos = Math.max(numItems - 1 - currentPos, 0);
			    currentY = (currentPos * fontHeight) + fontHeight;
		    }
		    repaint();
		    return;
	    }
	    if (e.getKeyCode() == KeyEvent.VK_HOME) {
		    startPos = 0;
		    currentPos = 0;
		    currentY = fontHeight;
		    repaint();
		    return;
	    }	
	    if (e.getKeyCode() == KeyEvent.VK_END) {
		    currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
		    startPos = Math.max(numItems - 1 - currentPos, 0);
		    currentY = (currentPos * fontHeight) + fontHeight;
		    repaint();
		    return;
	    }
	    // Enter, or one other key code on one machine type, opens the options. It does nothing
	    // while the list is empty.
	    if (e.getKeyCode() == KeyEvent.VK_ENTER || (e.getKeyCode() == 63562 && Jabp.jp.machineType.equals("UIQ3"))) {
		    if (numItems == 0) return;
		    if (Jabp.jp.optionsDisplay == 1) {
			    processEvent("");
		    } else {
			    displayPopupMenu();	
		    }
		    return;
	    }
	    if (e.getKeyCode() == KeyEvent.VK_UP) {drawUp();return;}
	    if (e.getKeyCode() == KeyEvent.VK_DOWN) {drawDown();return;}
	    // The letter shortcuts for New, Edit and Delete work only when editing is allowed. 'c'
	    // closes in either mode.
	    if (isEditingAllowed == true) {
		    if (e.getKeyChar() == 'n') {
			    processEvent("New");
			    return;
		    }
		    if (e.getKeyChar() == 'e') {
			    processEvent("Edit");
			    return;
		    }
		    if (e.getKeyChar() == 'd') {
			    processEvent("Delete");
			    return;
		    }
	    }
	    if (e.getKeyChar() == 'c') {
		    processEvent("Close");
		    return;
	    }
    }
	
    public void keyTyped(KeyEvent e) {}

}
