/*
 * Draws a scrolling list of investments on an AWT canvas, with a heading row and a totals row, and
 * turns mouse, drag and key input into cursor moves and actions on the selected entry. Each paint
 * lays out the columns for the current frame size and draws header, visible rows and footer into
 * an off-screen image, which is then copied to the screen. Scrolling state is held in startPos
 * (rows scrolled past) and currentPos (cursor row on the page). The selected investment is always
 * found as size-1-startPos-currentPos, so the list is shown in reverse storage order. Actions go
 * through processEvent, which changes the shared investment store, keeps the running total up to
 * date and writes sync records.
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

/**
 * Scroll state, column layout and the off-screen buffer are shared fields. They are written by the
 * input handlers and read by paint, so every handler changes state first and then calls repaint.
 */
class InvestmentView extends Canvas implements ActionListener, 
MouseListener, MouseMotionListener, KeyListener {
  /**
   * Sum of calcValue over all investments, shown in the footer. It is set in full by setTotals and
   * then adjusted in steps by each edit.
   */
  double totalValue;
  /**
   * The investment last fetched. After showPage or setTotals this is the entry under the cursor.
   */
  Investment inv;
  TimedMessage tm;
  UntimedMessage um;
  NumberFormat nf;
  NumberFormat nf1;
  Point point;
  Graphics g1;
  Image image;
  Font font;
  FontMetrics fm;
  /**
   * start marks the first paint. dragScreen stops the release that ends a drag from acting as a
   * tap. pointerExecute is set only when a press lands inside the list rows. oneClickFlag delays
   * opening the options until after a repaint.
   */
  boolean start = true, dragScreen = false, pointerExecute, oneClickFlag = false;
  boolean alwaysDisplayMenu = false;
  int width, height, currentX, currentY, oldX, oldY, lastDragY, numItems, numItemsPage;
  int fontHeight, fontAdjust, fontWidth, currentPos, startPos, spacing, investmentWidth, holdingWidth, 
  priceWidth, numberWidth;
  int holdingPosition, pricePosition, valuePosition, minInvestmentWidth;
  /**
   * Chosen again on every layout. It switches to 1 when the name column would be narrower than the
   * word "Description".
   */
  int investmentDisplayType;// 0=show price, value
  //1=show value only
  double minInvestmentAmount, maxInvestmentAmount;
  PopupMenu pm;

  InvestmentView() {
    font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
    setFont(font);
    fm = getFontMetrics(font);
    // One list row is the font height plus the configured extra spacing. All row and page
    // arithmetic uses this step.
    fontHeight = fm.getHeight() + Jabp.jp.fontSpace;

    // Baseline offset from the top of a row, used for every drawString.
    fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace / 2 + Jabp.jp.fontAdjustment;
    currentX = 0;
    currentY = fontHeight;
    currentPos = 0;
    startPos = 0;
    nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    nf1 = NumberFormat.getInstance();
    nf1.setMinimumFractionDigits(0);
    nf1.setMaximumFractionDigits(0);
    // A flag value of 0 turns off thousands separators in both formats. Any other value turns them
    // on.
    if (Jabp.jp.isGroupingUsed == 0) {
      nf.setGroupingUsed(false);
      nf1.setGroupingUsed(false);
    }
    else {
      nf.setGroupingUsed(true);
      nf1.setGroupingUsed(true);
    }
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);
    totalValue = 0;
    // The row count is cached here and then changed by hand when items are added or deleted, not
    // read again from the store.
    numItems = Jabp.is.size();
  }

  /**
   * Draws into the off-screen buffer g1 and copies it out in one step. Any one-click action that
   * is waiting runs only after the new selection has been drawn.
   */
  public void paint(Graphics g) {
    if (start) {
      start = false;
      // On the first paint the totals are computed. The gap between frame size and canvas size is
      // also recorded, so that later layouts can derive the canvas size from the frame size.
      setTotals();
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
    processOneClick();
  } //end paint

  /**
   * Skips the default clear-then-paint. The buffer covers the whole canvas, so clearing first
   * would only cause flicker.
   */
  public void update(Graphics g) {
    paint(g);
  }

  /**
   * Row i on the page shows entry numItems-1-i-startPos. For example, with 10 items and startPos
   * 2, row 0 shows index 7. Once the index would fall below 0 the loop stops, which leaves blank
   * rows.
   */
  void showPage() {
    g1.setColor(new Color(Jabp.jp.colorBackground));
    g1.fillRect(0, fontHeight, width, height - fontHeight * 2);
    g1.setColor(new Color(Jabp.jp.colorFont));
    if (numItems == 0) {
      g1.drawString("Click here to add investment",
      Jabp.jp.widthAdjustment, fontHeight + fontAdjust);
      return;
    }

    for (int i = 0; i < numItemsPage;i++) {
      if (i > numItems - 1 - startPos) {
        break; //don't show entries not in system
      }
      if (i == currentPos) {
        g1.setColor(new Color(Jabp.jp.colorCursor));
        // The cursor bar is filled before the text, so the row text is drawn on top of it.
        g1.fillRect(0, fontHeight * i + fontHeight, width, fontHeight);
        g1.setColor(new Color(Jabp.jp.colorFont));
      }
      inv = Jabp.is.getInvestment(numItems - 1 - i - startPos);
      buildLine(inv, fontHeight * i + fontHeight);
    }
    // Leaves inv pointing at the selected entry, for the handlers that use it later.
    inv = Jabp.is.getInvestment(numItems - 1 - startPos - currentPos);
  } //end showPage

  void showHeader() {
    g1.setColor(new Color(Jabp.jp.colorHeading));
    g1.fillRect(0, 0, width, fontHeight);
    g1.setColor(new Color(Jabp.jp.colorFont));
    g1.drawString("Investments", Jabp.jp.widthAdjustment, fontAdjust);
    // Headings are right-aligned to the same right edge as their column values, so they line up
    // with the numbers.
    g1.drawString("Holding", holdingPosition + holdingWidth -
    fm.stringWidth("Holding"), fontAdjust);
    if (investmentDisplayType == 0) {
      g1.drawString("Price", pricePosition + priceWidth -
      fm.stringWidth("Price"), fontAdjust);
      g1.drawString("Value", valuePosition + numberWidth -
      fm.stringWidth("Value"), fontAdjust);
    }
    else {
      g1.drawString("Value", valuePosition + numberWidth -
      fm.stringWidth("Value"), fontAdjust);
    }
  }

  void showFooter() {
    g1.setColor(new Color(Jabp.jp.colorHeading));

    g1.fillRect(0, height - fontHeight, width, fontHeight);
    g1.setColor(new Color(Jabp.jp.colorFont));

    // The footer sits in the last fontHeight pixels of the canvas. The total is right-aligned in
    // the value column.
    g1.drawString("Totals", Jabp.jp.widthAdjustment, height - fontHeight + fontAdjust);
    String x = nf.format(totalValue);
    g1.drawString(x, valuePosition + numberWidth - fm.stringWidth(x),
    height - fontHeight + fontAdjust);
  }

  /**
   * Moves the cursor up one entry. When it is on the top row, the page scrolls instead, with
   * currentPos put back and a full repaint. Otherwise only the two rows involved are repainted:
   * the new row and the old row below it.
   */
  void drawUp() {
    if (startPos + currentPos <= 0) {
      return; //already at top
    }
    oldY = currentY;
    currentY -= fontHeight;
    currentPos--;
    if (currentY < fontHeight) {
      currentY = fontHeight; //move to top
      startPos--;

      if (startPos < 0) {
        startPos = 0;
      }
      currentPos++;
      repaint();
    }
    else {
      repaint(0, fontHeight * currentPos + fontHeight, width, fontHeight * 2);
    }
  } //end drawUp

  /**
   * Moves the cursor down one entry. The cursor may not enter the footer: if the next row's bottom
   * plus the footer would pass the height, the page scrolls one row and the cursor stays put.
   * Otherwise the old row and the new row below it are repainted.
   */
  void drawDown() {
    if (startPos + currentPos >= numItems - 1) {
      return; //already at bottom
    }
    oldY = currentY;
    currentY += fontHeight;
    currentPos++;
    if (currentY + fontHeight * 2 > height) { //over limit
      currentY -= fontHeight;
      startPos++;
      currentPos--;
      if (startPos > numItems - 1) {
        startPos = numItems - 1 - currentPos;
      }
      repaint();
    }
    else {
      repaint(0, fontHeight * (currentPos - 1) + fontHeight, width, fontHeight * 2);
    }
  } //end drawDown

  /**
   * Draws one row whose top edge is at y. The name is cut by dropping trailing characters until it
   * fits investmentWidth. If not even one character fits, or the name is empty, no name is drawn.
   * Numbers are right-aligned at position plus column width.
   */
  void buildLine(Investment inv, int y) {
    //Investment name
    int length = inv.name.length();
    for (int j = 0; j < length;j++) {
      int end = length - j;
      if (fm.stringWidth(inv.name.substring(0, end)) <= investmentWidth) {
        g1.drawString(inv.name.substring(0, end), Jabp.jp.widthAdjustment, y + fontAdjust);
        break;
      }
    }
    //Holding
    String x = nf1.format(inv.holding);
    g1.drawString(x, holdingPosition + holdingWidth - fm.stringWidth(x), y + fontAdjust);

    if (investmentDisplayType == 0) {
      //Price
      x = nf.format(inv.price);
      g1.drawString(x, pricePosition + priceWidth - fm.stringWidth(x), y + fontAdjust);
    }
    //Value
    x = nf.format(inv.calcValue(inv));
    g1.drawString(x, valuePosition + numberWidth - fm.stringWidth(x), y + fontAdjust);
  } //end buildLine

  /**
   * Rebuilt on every paint. The canvas size comes from the frame size minus the offsets recorded
   * on first paint, and a new off-screen image of that size is created.
   */
  void setPositions() {
    width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
    height = Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight;
    setSize(width, height);
    image = createImage(width, height);
    g1 = image.getGraphics();

    // Unless a fixed pixel width is configured, the value column is sized from a sample string
    // that is one digit wider for each bracket the min/max range passes. For example, a max of
    // 12345.67 is over 9999.99 but not over 99999.99, so it uses "99999.99", or "99,999.99" when
    // grouping is on.
    if (Jabp.jp.numberWidthInPixels == 0) {
      if (minInvestmentAmount < -99999.99 || maxInvestmentAmount > 999999.99) {
        if (Jabp.jp.isGroupingUsed == 0) {
          numberWidth = fm.stringWidth("9999999.99");
        }
        else {
          numberWidth = fm.stringWidth("9,999,999.99");
        }
      }
      else if (minInvestmentAmount < -9999.99 || maxInvestmentAmount > 99999.99) {
        if (Jabp.jp.isGroupingUsed == 0) {
          numberWidth = fm.stringWidth("999999.99");
        }
        else {
          numberWidth = fm.stringWidth("999,999.99");
        }
      }
      else if (minInvestmentAmount < -999.99 || maxInvestmentAmount > 9999.99) {
        if (Jabp.jp.isGroupingUsed == 0) {
          numberWidth = fm.stringWidth("99999.99");
        }
        else {
          numberWidth = fm.stringWidth("99,999.99");
        }
      }
      else {
        if (Jabp.jp.isGroupingUsed == 0) {
          numberWidth = fm.stringWidth("9999.99");
        }
        else {
          numberWidth = fm.stringWidth("9,999.99");
        }
      }
    }
    else {
      numberWidth = Jabp.jp.numberWidthInPixels;
    }
    // The holding column is formatted with no decimals, so it is the value width less the width of
    // ".99".
    holdingWidth = numberWidth - fm.stringWidth(".99");
    priceWidth = fm.stringWidth("999.99");
    investmentDisplayType = 0;
    minInvestmentWidth = fm.stringWidth("Description");
    // Two rows are kept back for the header and footer. For example, a height of 200 with a
    // fontHeight of 20 gives 8 list rows.
    numItemsPage = height / fontHeight - 2;
    spacing = 10;
    if (width > 500) {
      spacing = 20;
    }
    if (width > 640) {
      spacing = 30;
    }

    // The name column gets whatever width is left. For example, with width 300, widthAdjustment 2,
    // holding 60, price 40, value 80 and spacing 10, it is 300-4-60-40-80-30 = 86.
    investmentWidth = width - Jabp.jp.widthAdjustment * 2 - holdingWidth -
    priceWidth - numberWidth - spacing * 3; //adjust for spacing

    // If the name column is too narrow, the price column is dropped and its width plus one spacing
    // goes to the name. In the example above, 86 becomes 136.
    if (investmentWidth < minInvestmentWidth) {
      investmentDisplayType = 1;
      investmentWidth += priceWidth + spacing;
    }
    // Columns are placed left to right, one spacing apart. In the example, holding starts at
    // 136+2+10 = 148 and value at 148+60+10 = 218.
    holdingPosition = investmentWidth + Jabp.jp.widthAdjustment + spacing;
    if (investmentDisplayType == 0) {
      pricePosition = holdingPosition + holdingWidth + spacing;
      valuePosition = pricePosition + priceWidth + spacing;
    }
    else {
      valuePosition = holdingPosition + holdingWidth + spacing;
    }
  } //end setPositions

  /**
   * Only widens the range, taking in the given entry's value and the current total. It never
   * narrows it.
   */
  void checkMinMax(Investment inv) {
    minInvestmentAmount = Math.min(minInvestmentAmount, inv.calcValue(inv));
    maxInvestmentAmount = Math.max(maxInvestmentAmount, inv.calcValue(inv));
    minInvestmentAmount = Math.min(minInvestmentAmount, totalValue);
    maxInvestmentAmount = Math.max(maxInvestmentAmount, totalValue);
  }

  /**
   * Starting min and max at 0 keeps zero inside the range. The total is included because the
   * footer uses the same value column.
   */
  void setTotals() {
    totalValue = 0;
    minInvestmentAmount = 0;
    maxInvestmentAmount = 0;
    if (numItems <= 0) {
      return; //nothing to add
    }
    for (int i = 0; i < numItems;i++) {
      inv = Jabp.is.getInvestment(i);
      double value = inv.calcValue(inv);
      totalValue += value;
      minInvestmentAmount = Math.min(minInvestmentAmount, value);
      maxInvestmentAmount = Math.max(maxInvestmentAmount, value);
    }

    minInvestmentAmount = Math.min(minInvestmentAmount, totalValue);
    maxInvestmentAmount = Math.max(maxInvestmentAmount, totalValue);

    // Caches the selected entry. This runs only when there is at least one item, so the index is
    // valid while startPos+currentPos is inside the list.
    inv = Jabp.is.getInvestment(numItems - 1 - startPos - currentPos);

  } //end setTotals

  /**
   * Handles only sources whose toString text after the first '[' begins with "menu". The menu
   * item's label then picks the action.
   */
  public void actionPerformed(ActionEvent e) {
    String eventName = e.getSource().toString();
    int index = eventName.indexOf("[");
    if (eventName.substring(index + 1, index + 5).equals("menu")) {
      MenuItem item = (MenuItem) e.getSource();
      processEvent(item.getLabel());
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  /**
   * A press on the header pages up, and a press on the footer pages down. Both clear
   * pointerExecute so that the release does nothing. A press below the last entry marks the
   * release to open the menu.
   */
  public void mousePressed(MouseEvent e) {
    point = e.getPoint();
    int y = point.y;
    lastDragY = y;
    pointerExecute = false;
    alwaysDisplayMenu = false;
    if (y < fontHeight) { //up one page
      // On the first page, "page up" moves the cursor to the top row instead of scrolling.
      if (startPos == 0) {
        currentPos = 0;
        currentY = fontHeight;
      }
      else {
        startPos -= numItemsPage;
        if (startPos < 0) {
          startPos = 0;
        }
      }
      repaint();
      return;
    }
    else if (y > height - fontHeight) { //down one page
      startPos += numItemsPage;
      // If the jump passes the last entry, the view goes to the last page with the cursor on its
      // bottom row. For example, with 25 items and 8 rows per page, currentPos is 7 and startPos
      // is 17.
      if (startPos + currentPos > numItems - 1) {
        currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0); //go to bottom
        startPos = Math.max(numItems - 1 - currentPos, 0);
        currentY = currentPos * fontHeight + fontHeight;
      }
      repaint();
      return;
    }
    pointerExecute = true;

    //click below the last item
    if (startPos + (y - fontHeight) / fontHeight >= numItems) {	
      alwaysDisplayMenu = true;
      return;
    }
    repaint();
  } //end mousePressed

  /**
   * A tap on a different row only moves the cursor. A tap on the row already selected opens the
   * options, either as a dialog or as a popup, depending on optionsDisplay.
   */
  public void mouseReleased(MouseEvent e) {
    if (dragScreen) {
      dragScreen = false;
      return; //don't re-process already processed pointer command
    }
    if (alwaysDisplayMenu) {
      displayPopupMenu();
      return;
    }
    if (!pointerExecute) {
      return; //don't run pointer release when pointer was pressed above or below items 
    }
    point = e.getPoint();
    int y = point.y;

    int newPos = (y - fontHeight) / fontHeight;
    if (newPos != currentPos && (startPos + newPos < numItems)) { //blank lines display menu
      currentPos = newPos;
      currentY = (currentPos + 1) * fontHeight;
      repaint();
      // With one-click mode, the options open from processOneClick after this repaint has drawn
      // the new cursor.
      if (Jabp.jp.oneClick > 0) {
        oneClickFlag = true;
      }
      return;
    }
    if (Jabp.jp.optionsDisplay == 1) {
      processEvent("");
    }
    else {
      displayPopupMenu();
    }
  } //end mouseReleased

  /**
   * Each whole fontHeight of movement since the last handled drag point scrolls one row. The
   * division truncates toward zero, so moves of less than a row add up until lastDragY is updated.
   */
  public void mouseDragged(MouseEvent e) {
    //only allow dragging up/down the screen
    point = e.getPoint();
    int y = point.y;
    int posChange = (y - lastDragY) / fontHeight;
    if (posChange > 0) {
      // Dragging down scrolls toward the top of the display. currentPos grows by the same amount,
      // so the same entry stays selected unless it is clamped to the page.
      startPos -= posChange;
      if (startPos < 0) {
        startPos = 0;
      }
      currentPos += posChange;

      if (currentPos > Math.min(numItems, numItemsPage) - 1) {
        currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0); //go to bottom
      }
      currentY = currentPos * fontHeight + fontHeight;
      lastDragY = y;
      repaint();
      dragScreen = true;
      return;
    }
    else if (posChange < 0) {
      // Dragging up scrolls toward the end. If that passes the last entry, the view is pinned to
      // the last page before the cursor moves back up.
      startPos -= posChange;
      if (startPos + currentPos > numItems - 1) {
        currentPos = Math.min(numItems, numItemsPage) - 1; //go to bottom
        startPos = numItems - 1 - currentPos;
        currentY = currentPos * fontHeight + fontHeight;
      }
      currentPos += posChange;
      if (currentPos < 0) {
        currentPos = 0;
      }
      currentY = currentPos * fontHeight + fontHeight;
      lastDragY = y;
      repaint();
      dragScreen = true;
    }
  } //end mouseDragged

  public void mouseMoved(MouseEvent e) {
    //nothing processed here
  }

  /**
   * Runs at the end of paint, so one-click options appear only once the selection is visible.
   */
  void processOneClick() {
    if (!oneClickFlag) {
      return; //do nothing
    }
    oneClickFlag = false;
    if (Jabp.jp.optionsDisplay == 1) {
      processEvent("");
    }
    else {
      displayPopupMenu();
    }
  }

  void displayPopupMenu() {
    // Any earlier popup is removed before a new one is built and attached, so only one stays
    // attached to the canvas.
    if (pm != null) remove(pm);
    pm = new PopupMenu();
    MenuItem m1 = new MenuItem("Price");
    MenuItem m2 = new MenuItem("New");
    MenuItem m3 = new MenuItem("Edit");
    MenuItem m4 = new MenuItem("Delete");
    MenuItem m5 = new MenuItem("Show");
    MenuItem m6 = new MenuItem("Sort");
    MenuItem m7 = new MenuItem("Cancel");
    m1.addActionListener(this);
    m2.addActionListener(this);
    m3.addActionListener(this);
    m4.addActionListener(this);
    m5.addActionListener(this);
    m6.addActionListener(this);
    m7.addActionListener(this);
    pm.add(m1);
    pm.add(m2);
    pm.add(m3);
    pm.add(m4);
    pm.add(m5);
    pm.add(m6);
    pm.add(m7);
    this.add(pm);
    // Without a recorded pointer, as when opened from the keyboard, the menu appears at the
    // top-left corner.
    if (point == null) {
      pm.show(this, 0, 0);
    }
    else {
      //shift the 7-item menu up so it stays on screen
      int yOffset = movePopup(7, 0);
      pm.show(this, point.x, yOffset + point.y);
    }
  } //end displayPopupMenu

  /**
   * Estimates the popup height as four thirds of a row per item. If the menu would pass the
   * bottom, it returns the offset that brings it back. For example, 7 items at fontHeight 15 gives
   * 140; at point.y 300 with height 400 the offset is -40.
   */
  int movePopup(int nbrItems, int yOffset) {
    int approximatePopupHeight = (nbrItems * fontHeight * 4) / 3;
    if (yOffset + point.y + approximatePopupHeight > height) {
      yOffset = height - approximatePopupHeight - point.y;
    }
    return yOffset;
  } //end movePopup

  /**
   * An empty text asks the user for the action in a dialog first. Each action then looks up the
   * selected entry as size-1-startPos-currentPos.
   */
  void processEvent(String text) {
    if (text.equals("")) { /*for non-touchscreens*/
      DialogManager dm = new DialogManager("Options");
      dm.addButton("Price");
      dm.addButton("New");
      dm.addButton("Edit");
      dm.addButton("Delete");
      dm.addButton("Show");
      dm.addButton("Sort");
      dm.addButton("Cancel");
      dm.centerShow();
      text = dm.checkButtonText();
      dm.dispose();
    }
    if (text.equals("Cancel")) {
      return;
    }
    // With an empty store, every action except New is refused with a message.
    if (Jabp.is.size() == 0 && !text.equals("New")) {
      tm = new TimedMessage("Please enter an investment");
      return;
    }
    if (text.equals("Price")) {
      int entryNumber = Jabp.is.size() - 1 - startPos - currentPos;
      inv = Jabp.is.getInvestment(entryNumber);
      Investment oldInvestment = Jabp.is.getInvestment(entryNumber);
      if (inv == null) {
        return;
      }
      double oldValue = inv.value;
      inv = inv.updatePrice(inv);
      if (inv == null) {
        return;
      }
      Jabp.is.setInvestment(inv, false);
      // The total moves by the change in value, and the min/max range is widened to fit the new
      // figures.
      totalValue = totalValue + (inv.value - oldValue);
      checkMinMax(inv);

      // Sync records are written as a pair: the entry fetched before the change is tagged -4, and
      // the updated entry is tagged 4.
      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(oldInvestment), -4);
      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(inv), 4);

      Jabp.fm.show();
      repaint();
    }
    if (text.equals("New")) {
      inv = new Investment();
      inv = inv.getUserInput();
      if (inv == null) {
        return;
      }
      // Names act as keys in the store's table, so a duplicate name is refused before anything is
      // added.
      if (Jabp.is.ht.containsKey(inv.name)) {
        tm = new TimedMessage("Investment " + inv.name + " already exists");
        return;
      }

      Jabp.is.addInvestment(inv);

      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(inv), 4);
      tm = new TimedMessage("Investment " + inv.name + " added");
      totalValue += inv.value;
      checkMinMax(inv);

      Jabp.fm.show();
      // numItems is a cached count, so it must be raised by hand to match the store.
      numItems++;
      repaint();
    }
    if (text.equals("Edit")) {
      int entryNumber = Jabp.is.size() - 1 - startPos - currentPos;
      inv = Jabp.is.getInvestment(entryNumber);
      if (inv == null) {
        return;
      }
      Investment oldInvestment = Jabp.is.getInvestment(entryNumber);
      String oldInvestmentName = inv.name;
      int oldLength = Jabp.is.calculateInvestmentLength(inv);
      double oldValue = inv.value;
      inv = inv.editInvestment(inv);
      if (inv == null) {
        return;
      }
      // On a rename, the table entry keeps its Position but moves to the new name key. A clash
      // with an existing name stops the edit before anything is saved.
      if (!inv.name.equals(oldInvestmentName)) { //new name
        if (Jabp.is.ht.containsKey(inv.name)) {
          tm = new TimedMessage("Investment " + inv.name + " already exists");
          return;
        }
        Position p = (Position) Jabp.is.ht.get(oldInvestmentName);
        Jabp.is.ht.remove(oldInvestmentName);
        Jabp.is.ht.put(inv.name, p);
      }

      Jabp.is.setInvestment2(inv, true);
      // The stored length of the old entry is added to reclaimSpace.
      Jabp.jp.reclaimSpace += oldLength;
      totalValue = totalValue + (inv.value - oldValue);
      checkMinMax(inv);

      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(oldInvestment), -4);
      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(inv), 4);

      Jabp.fm.show();
      repaint();
    }
    if (text.equals("Show")) {
      int entryNumber = Jabp.is.size() - 1 - startPos - currentPos;
      inv = Jabp.is.getInvestment(entryNumber);
      if (inv == null) {
        return;
      }
      inv.showInvestment(inv);
    }
    if (text.equals("Delete")) {
      DialogManager dm = new DialogManager("Delete");
      dm.addCenteredText("Are you sure?");
      dm.addOKCancelButtons();
      dm.centerShow();
      String buttonName = dm.checkButtonText();
      dm.dispose();
      if (buttonName.equals("Cancel")) {
        return;
      }
      int entryNumber = Jabp.is.size() - 1 - startPos - currentPos;
      inv = Jabp.is.getInvestment(entryNumber);
      if (inv == null) {
        return;
      }
      int oldLength = Jabp.is.calculateInvestmentLength(inv);
      totalValue -= inv.value;
      Jabp.is.deleteInvestment(inv);

      Jabp.jp.reclaimSpace += oldLength;
      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(inv), -4);

      Jabp.fm.show();
      numItems--;
      // If the deleted entry was last, the cursor moves up one row. When the cursor is already on
      // the top row, the page scrolls back one row instead.
      if (numItems > 0) {
        if (startPos + currentPos > numItems - 1) {
          if (currentPos > 0) {
            currentY -= fontHeight;
            currentPos--;
          }
          else {
            startPos--;
          }
        }
      }
      repaint();
    }
    if (text.equals("Sort")) {
      um = new UntimedMessage("Sorting...");
      // The list is reordered, so the view goes back to the first entry.
      Jabp.is.sortInvestmentIndex();
      um.removeMessage();
      startPos = 0;
      currentPos = 0;
      currentY = fontHeight;
      repaint();
    }
  } //end processEvent

  public void keyReleased(KeyEvent e) {
  }

  public void keyPressed(KeyEvent e) {
    // Left or Page Up acts the same as tapping the header.
    if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_PAGE_UP) { //up one page
      if (startPos == 0) {
        currentPos = 0;
        currentY = fontHeight;
      }
      else {
        startPos -= numItemsPage;
        if (startPos < 0) {
          startPos = 0;
        }
      }
      repaint();
    }
    else if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) { //down one page
      startPos += numItemsPage;
      if (startPos + currentPos > numItems - 1) {
        currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0); //go to bottom
        startPos = Math.max(numItems - 1 - currentPos, 0);
        currentY = currentPos * fontHeight + fontHeight;
      }
      repaint();
    }
    else if (e.getKeyCode() == KeyEvent.VK_HOME) {
      startPos = 0;
      currentPos = 0;
      currentY = fontHeight;
      repaint();
    }
    else if (e.getKeyCode() == KeyEvent.VK_END) {
      currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0); //end of list
      startPos = Math.max(numItems - 1 - currentPos, 0); //go to bottom
      currentY = currentPos * fontHeight + fontHeight;
      repaint();
    }
    else if (e.getKeyCode() == KeyEvent.VK_ENTER || (e.getKeyCode() == 63562 && Jabp.jp.
    machineType.equals("UIQ3"))) { /*for non-touchscreens and the UIQ3 menu key*/
      // With no items the options are not offered. The letter shortcuts below still reach
      // processEvent, which refuses everything except New.
      if (numItems == 0) {
        return; //nothing selected
      }
      if (Jabp.jp.optionsDisplay == 1) {
        processEvent("");
      }
      else {
        displayPopupMenu();
      }
    }
    else if (e.getKeyCode() == KeyEvent.VK_UP) { //up one record
      drawUp();
    }
    else if (e.getKeyCode() == KeyEvent.VK_DOWN) { //down one record
      drawDown();
    }
    else if (e.getKeyChar() == 'p') {
      processEvent("Price");
    }
    else if (e.getKeyChar() == 'n') {
      processEvent("New");
    }
    else if (e.getKeyChar() == 'e') {
      processEvent("Edit");
    }
    else if (e.getKeyChar() == 'd') {
      processEvent("Delete");
    }
    else if (e.getKeyChar() == 's') {
      processEvent("Show");
    }

  } //end keyPressed

  public void keyTyped(KeyEvent e) {
  }
} //end InvestmentView
