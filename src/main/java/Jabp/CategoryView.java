/*
 * Draws the category list on an AWT canvas, with each category's name and balance, a header with
 * column titles and a footer with totals, all painted into an off-screen image and copied to the
 * screen in one step. Row i of the page shows category index numItems-1-startPos-i, so the list
 * runs in reverse storage order and the cursor's category is numItems-1-startPos-currentPos. Mouse
 * and key handlers change startPos, currentPos and currentY and then repaint. Menu choices, dialog
 * buttons and letter keys all go through processEvent, which edits the shared category store and
 * adjusts the running totals. When a date filter is on, calculateFilter fills filterVector, which
 * showPage and the footer use instead of the stored balances.
 */
package Jabp;

import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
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
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

class CategoryView extends Canvas
    implements ActionListener, MouseListener, MouseMotionListener, KeyListener {

  /**
   * Category the last step worked on; showPage and setTotals leave it set to the category under
   * the cursor.
   */
  Category c;
  Balance totals;
  TimedMessage tm;
  UntimedMessage um;
  NumberFormat nf;
  Point point;
  PopupMenu popupMenu;
  Graphics g1;
  Image image;
  Font font;
  FontMetrics fm;
  /**
   * One Double per category, indexed the same way as Jabp.cs, built by calculateFilter for the
   * filter dates.
   */
  Vector filterVector;
  Date filterFromDate;
  Date filterToDate;
  double filterTotal;
  /**
   * True until the first paint, which then computes the totals and records the difference between
   * the frame size and the canvas size.
   */
  boolean start = true;
  boolean oneClickFlag = false;
  boolean filterFlag = false;
  /**
   * Set by mouseDragged so that the release ending a drag is not also treated as a click.
   */
  boolean dragScreen = false;
  /**
   * True only when the last press landed in the list area between the header and the footer.
   */
  boolean pointerExecute;
  /**
   * Set when a press lands below the last drawn row, so that the release opens the menu.
   */
  boolean alwaysDisplayMenu = false;
  int width;
  int height;
  int currentX;
  /**
   * Top of the cursor row in pixels, kept equal to (currentPos + 1) * fontHeight because row 0
   * sits below the header.
   */
  int currentY;
  int oldX;
  int oldY;
  int lastDragY;
  int numItems;
  int numItemsPage;
  int fontHeight;
  int fontAdjust;
  int fontWidth;
  /**
   * Cursor row within the visible page, counted from 0.
   */
  int currentPos;
  /**
   * Number of rows scrolled off the top of the list.
   */
  int startPos;
  int spacing;
  int categoryWidth;
  int numberWidth;
  int openPosition;
  int currentPosition;
  /**
   * Smallest and largest current balance seen, totals included; setPositions picks the width of
   * the number column from this range.
   */
  double minCategoryAmount;
  double maxCategoryAmount;
  /**
   * Chosen by setPositions on each paint: true only when a filter is on and the width leaves room
   * for both a Filter column and a Current column.
   */
  boolean showThreeColumns = false;

  CategoryView() {

    font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
    setFont(font);

    fm = getFontMetrics(font);
    // Row height is the font's line height plus the configured extra spacing.
    fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
    // Baseline offset of the text within a row; each drawString adds it to the row's top.
    fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace / 2 +
        Jabp.jp.fontAdjustment;

    currentX = 0;
    currentY = fontHeight;
    currentPos = 0;
    startPos = 0;

    nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    if (Jabp.jp.isGroupingUsed == 0) {
      nf.setGroupingUsed(false);
    }
    else {
      nf.setGroupingUsed(true);
    }

    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);

    // Item count taken from the store once; New and Delete keep it in step by hand.
    numItems = Jabp.cs.size();

    totals = new Balance();
  }

  public void paint(Graphics g) {

    if (start) {

      start = false;

      // Totals and the amount range are worked out only on the first paint; after that the event
      // handlers adjust them step by step.
      setTotals();
      // Needed for resizing screen
      Jabp.fm.adjWidth = Jabp.fm.getSize().width - getSize().width;
      Jabp.fm.adjHeight = Jabp.fm.getSize().height - getSize().height;
    }

    // Size, column layout and the off-screen image are rebuilt on every paint, so the canvas
    // follows any change in frame size.
    setPositions();

    g1.clearRect(0, 0, width, height);
    g1.setFont(font);

    showHeader();
    showPage();
    showFooter();

    g.drawImage(image, 0, 0, this);

    // Runs after the image reaches the screen, so a one-click menu opens with the new cursor row
    // already shown.
    processOneClick();
  }

  /**
   * Calls paint directly, without the default clearing of the background, because paint covers the
   * whole area from its buffer.
   */
  public void update(Graphics g) {
    paint(g);
  }

  void showPage() {

    g1.setColor(new Color(Jabp.jp.colorBackground));
    // Clears the list area between the header row and the footer row.
    g1.fillRect(0, fontHeight, width, height - fontHeight * 2);
    g1.setColor(new Color(Jabp.jp.colorFont));

    if (numItems == 0) {
      g1.drawString("Click here to add category", Jabp.jp.widthAdjustment,
                    fontHeight + fontAdjust);
      return;
    }

    for (int i = 0; i < numItemsPage; i++) {

      // Stops at the end of the list when the last page is not full.
      if (i + startPos > numItems - 1) {
        break;
      }

      if (i == currentPos) {
        g1.setColor(new Color(Jabp.jp.colorCursor));
        g1.fillRect(0, fontHeight * i + fontHeight, width, fontHeight);
        g1.setColor(new Color(Jabp.jp.colorFont));
      }

      // Reverse mapping: with numItems 10, startPos 2 and i 0, this row shows category 7.
      c = Jabp.cs.getCategory(numItems - 1 - i - startPos);
      // Open is cleared before drawing; when a filter is on it holds the filter amount in
      // three-column mode, and in two-column mode the filter amount replaces current, so the
      // Current column shows the filtered figure.
      c.open = 0.0;

      if (filterFlag) {
        double filterAmount = ((Double) (filterVector.elementAt(numItems - 1 - i - startPos))).doubleValue();
        if (showThreeColumns) {
          c.open = filterAmount;
        } else {
          c.current = filterAmount;
        }
      }

      buildLine(c, fontHeight * i + fontHeight);
    }

    // Leaves c on the category under the cursor, which the later menu actions then use.
    c = Jabp.cs.getCategory(numItems - 1 - startPos - currentPos);
  }

  void showHeader() {

    g1.setColor(new Color(Jabp.jp.colorHeading));
    g1.fillRect(0, 0, width, fontHeight);
    g1.setColor(new Color(Jabp.jp.colorFont));
    String s = "Categories";
    if (filterFlag) {
      s += "[*]";
    }
    g1.drawString(s, Jabp.jp.widthAdjustment, fontAdjust);

    String s1 = "Filter";
    String s2 = "Current";
    if (filterFlag && !showThreeColumns) {
      s2 = "Filter";
    }

    // Column titles are right-aligned to the end of their number column: x is the column start
    // plus numberWidth minus the text width.
    if (filterFlag && showThreeColumns) {
      g1.drawString(s1, openPosition + numberWidth - fm.stringWidth(s1),
                    fontAdjust);
    }

    g1.drawString(s2, currentPosition + numberWidth - fm.stringWidth(s2),
                  fontAdjust);
  }

  void showFooter() {

    g1.setColor(new Color(Jabp.jp.colorHeading));
    g1.fillRect(0, height - fontHeight, width, fontHeight);
    g1.setColor(new Color(Jabp.jp.colorFont));
    g1.drawString("Totals", Jabp.jp.widthAdjustment,
                  height - fontHeight + fontAdjust);
    String s = "";

    String s2;

    // With a filter in three columns the footer shows the filter sum and the stored current total;
    // in two columns only the filter sum appears, in the Current column.
    if (filterFlag) {
      if (showThreeColumns) {
        s = nf.format(filterTotal);
        s2 = nf.format(totals.current);
      } else {
        s2 = nf.format(filterTotal);
      }
    } else {
      s = nf.format(totals.open);
      s2 = nf.format(totals.current);
    }

    if (filterFlag && showThreeColumns) {
      g1.drawString(s, openPosition + numberWidth - fm.stringWidth(s),
                    height - fontHeight + fontAdjust);
    }

    g1.drawString(s2, currentPosition + numberWidth - fm.stringWidth(s2),
                  height - fontHeight + fontAdjust);
  }

  void drawUp() {

    // Nothing to do when the cursor is already on the first category of the whole list.
    if (startPos + currentPos <= 0) {
      return; // at top of list
    }

    oldY = currentY;
    currentY -= fontHeight;
    currentPos--;

    // Scrolling up
    if (currentY < fontHeight) {
      currentY = fontHeight;
      startPos--;
      if (startPos < 0) {
        startPos = 0;
      }
      currentPos++;
      repaint();
    }
    else {
      // Only the new cursor row and the old one just below it are repainted.
      repaint(0, fontHeight * currentPos + fontHeight, width, fontHeight * 2);
    }
  }

  void drawDown() {

    // Nothing to do when the cursor is on the last category.
    if (startPos + currentPos >= numItems - 1) {
      return; // at bottom of list
    }

    oldY = currentY;
    currentY += fontHeight;
    currentPos++;

    // Scrolling down
    if (currentY + fontHeight * 2 > height) {
      currentY -= fontHeight;
      startPos++;
      currentPos--;
      if (startPos > numItems - 1) {
        startPos = numItems - 1 - currentPos;
      }
      repaint();
    }
    else {
      // Repaints the old cursor row (currentPos - 1) and the new one below it.
      repaint(0, fontHeight * (currentPos - 1) + fontHeight, width,
              fontHeight * 2);
    }
  }

  void buildLine(Category c, int top) {

    int namelength = c.name.length();

    // Truncate the name until it fits the category column
    for (int j = 0; j < namelength; ++j) {
      String s = c.name.substring(0, namelength - j);
      if (fm.stringWidth(s) <= categoryWidth) {
        g1.drawString(c.name.substring(0, namelength - j),
                      Jabp.jp.widthAdjustment, top + fontAdjust);
        break;
      }
    }

    // Amounts are right-aligned so that the decimal points line up in each column.
    String s = "";
    if (filterFlag && showThreeColumns) {
      s = nf.format(c.open);
      g1.drawString(s, openPosition + numberWidth - fm.stringWidth(s),
                    top + fontAdjust);
    }
    s = nf.format(c.current);
    g1.drawString(s, currentPosition + numberWidth - fm.stringWidth(s),
                  top + fontAdjust);
  }

  void setPositions() {

    // adjWidth and adjHeight, recorded on the first paint, keep the canvas smaller than the frame
    // by the same amount.
    width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
    height =
        Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight;
    setSize(width, height);
    image = createImage(width, height);
    g1 = image.getGraphics();

    // Rows that fit between header and footer: height 200 with fontHeight 20 gives 10 - 2 = 8.
    numItemsPage = height / fontHeight - 2;

    spacing = 10;
    if (width > 500) {
      spacing = 20;
    }
    if (width > 640) {
      spacing = 30;
    }

    // Unless a fixed pixel width is set, the column is made as wide as a sample number with one
    // more digit than the largest amount: a maximum of 12345.67 passes 9999.99 and picks
    // "99999.99", or "99,999.99" when grouping is on.
    if (Jabp.jp.numberWidthInPixels == 0) {
      if (minCategoryAmount < -99999.99 || maxCategoryAmount > 999999.99) {
        if (Jabp.jp.isGroupingUsed == 0) {
          numberWidth = fm.stringWidth("9999999.99");
        } else {
          numberWidth = fm.stringWidth("9,999,999.99");
        }
      } else if (minCategoryAmount < -9999.99 || maxCategoryAmount > 99999.99) {
        if (Jabp.jp.isGroupingUsed == 0) {
          numberWidth = fm.stringWidth("999999.99");
        } else {
          numberWidth = fm.stringWidth("999,999.99");
        }
      } else if (minCategoryAmount < -999.99 || maxCategoryAmount > 9999.99) {
        if (Jabp.jp.isGroupingUsed == 0) {
          numberWidth = fm.stringWidth("99999.99");
        } else {
          numberWidth = fm.stringWidth("99,999.99");
        }
      } else {
        if (Jabp.jp.isGroupingUsed == 0) {
          numberWidth = fm.stringWidth("9999.99");
        } else {
          numberWidth = fm.stringWidth("9,999.99");
        }
      }
    } else {
      numberWidth = Jabp.jp.numberWidthInPixels;
    }

    // The name column takes what is left after one number column, both side margins and one gap.
    categoryWidth = width - numberWidth - Jabp.jp.widthAdjustment * 2 -
        spacing;
    // A second number column is added only while the name column would stay wider than a third of
    // the width; with width 600, margin 2, numberWidth 60 and spacing 20 this gives categoryWidth
    // 436, Filter at 458 and Current at 538, ending at 598.
    if (filterFlag && categoryWidth - numberWidth - spacing > width / 3) {

      categoryWidth = categoryWidth - numberWidth - spacing;
      openPosition = categoryWidth + Jabp.jp.widthAdjustment + spacing;
      currentPosition = openPosition + numberWidth + spacing;
      showThreeColumns = true;
    } else {

      // In two columns the name column is capped at two thirds of the width, so the amounts sit
      // right after it rather than at the far edge.
      categoryWidth = Math.min(categoryWidth, width * 2 / 3);
      currentPosition = categoryWidth + Jabp.jp.widthAdjustment + spacing;
      showThreeColumns = false;
    }
  }

  /**
   * Only ever widens the range, for a category just added or edited; the only reset is in
   * setTotals.
   */
  void checkMinMax(Category c) {

    minCategoryAmount = Math.min(minCategoryAmount, c.current);
    maxCategoryAmount = Math.max(maxCategoryAmount, c.current);
    minCategoryAmount = Math.min(minCategoryAmount, totals.current);
    maxCategoryAmount = Math.max(maxCategoryAmount, totals.current);
  }

  void setTotals() {

    totals.open = 0.0;
    totals.current = 0.0;
    // The range starts at zero, so it always includes zero.
    minCategoryAmount = 0.0;
    maxCategoryAmount = 0.0;

    if (numItems <= 0) {
      return;
    }

    for (int i = 0; i < numItems; i++) {
      c = Jabp.cs.getCategory(i);
      totals.open += c.open;
      totals.current += c.current;
      minCategoryAmount = Math.min(minCategoryAmount, c.current);
      maxCategoryAmount = Math.max(maxCategoryAmount, c.current);
    }

    minCategoryAmount = Math.min(minCategoryAmount, totals.current);
    maxCategoryAmount = Math.max(maxCategoryAmount, totals.current);

    // Points c at the category under the cursor, which for a fresh view is the last one in the
    // store.
    c = Jabp.cs.getCategory(numItems - 1 - startPos - currentPos);
  }

  /**
   * Two dialogs in turn: one to switch the filter on or off, then, for On, one for the dates;
   * cancelling the first clears the filter.
   */
  void getFilterDates() {

    DialogManager dm = new DialogManager("Filter");

    Choice choice1 = dm.addChoice("Set");
    dm.addChoiceItem(choice1, "Filter Off");
    dm.addChoiceItem(choice1, "Filter On");
    if (filterFlag) {
      dm.setSelectedChoice(choice1, 1);
    } else {
      dm.setSelectedChoice(choice1, 0);
    }

    dm.addOKCancelButtons();
    dm.centerShow();

    if (dm.checkButtons() == false) {
      dm.dispose();
      repaint();
      filterFlag = false;
      return;
    }
    int choiceItem = dm.getSelectedChoiceIndex(choice1);
    dm.dispose();

    if (choiceItem == 0) {
      filterFlag = false;
      return;
    }

    // The filter stays on only if the date dialog was confirmed and both dates parsed.
    filterFlag = selectDates(filterFromDate, filterToDate);
  }

  boolean selectDates(Date filterFromDate, Date filterToDate) {

    this.filterFromDate = filterFromDate;
    this.filterToDate = filterToDate;

    // Missing dates default to the present moment.
    if (this.filterFromDate == null) {
      this.filterFromDate = new Date();
    }
    if (this.filterToDate == null) {
      this.filterToDate = new Date();
    }

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH");

    DialogManager dm = new DialogManager("Select Dates");
    TextField fromDateTextField = dm.addTextFieldWithButton("From Date",
        sdf.format(this.filterFromDate), "1>");
    TextField toDateTextField = dm.addTextFieldWithButton("To Date",
        sdf.format(this.filterToDate), "2>");
    dm.addOKCancelButtons();
    dm.centerShow();

    if (dm.checkButtons() == false) {
      dm.dispose();
      return false;
    }

    // Both fields are parsed before any chooser button is handled, so a badly formatted field
    // stops the chooser from opening; the appended " 02" gives each parsed date an hour of 02.
    try {
      this.filterFromDate = (sdf2.parse(dm.getUserText(fromDateTextField) +
                                        " 02"));
      this.filterToDate = (sdf2.parse(dm.getUserText(toDateTextField) + " 02"));
    }
    catch (ParseException e) {
      tm = new TimedMessage("Illegal date format");
      dm.dispose();
      return false;
    }

    // The "1>" and "2>" buttons open a date chooser for that field; if the chooser returns 1 the
    // picked date is used, and the dates dialog is then shown again by recursion, whose answer
    // becomes this call's result.
    if (dm.checkButtonText().equals("1>")) {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(this.filterFromDate);
      DateChooser dc = new DateChooser(Jabp.fm, cal);
      if (dc.showDateChooser() == 1) {
        cal = dc.getDate();
      }
      this.filterFromDate = cal.getTime();
      dm.dispose();
      return selectDates(this.filterFromDate, this.filterToDate);
    } else if (dm.checkButtonText().equals("2>")) {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(this.filterToDate);
      DateChooser dc = new DateChooser(Jabp.fm, cal);
      if (dc.showDateChooser() == 1) {
        cal = dc.getDate();
      }
      this.filterToDate = cal.getTime();
      dm.dispose();
      return selectDates(this.filterFromDate, this.filterToDate);
    }

    dm.dispose();
    return true;
  }

  /**
   * Fills filterVector for the current filter dates and adds up its entries into filterTotal for
   * the footer.
   */
  void calculateFilter() {

    um = new UntimedMessage("Calculating...");
    filterVector = Jabp.ts.buildCategoriesFromDates(filterFromDate,
        filterToDate, null, true);
    um.removeMessage();

    filterTotal = 0.0;
    int filterCount = filterVector.size();
    for (int i = 0; i < filterCount; ++i) {
      filterTotal += ((Double) (filterVector.elementAt(i))).doubleValue();
    }
  }

  public void actionPerformed(ActionEvent e) {

    // Handles only sources whose toString has "menu" just after the first '[', as in the default
    // names AWT gives its menu items, and passes on the item's label.
    String s = e.getSource().toString();
    int index = s.indexOf("[");
    if (s.substring(index + 1, index + 5).equals("menu")) {
      processEvent(((MenuItem) e.getSource()).getLabel());
    }
  }

  public void mouseClicked(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  public void mousePressed(MouseEvent event) {

    point = event.getPoint();
    int y = point.y;
    lastDragY = y;

    pointerExecute = false;
    alwaysDisplayMenu = false;

    // A press on the header acts as page up: it goes to the top row if already on the first page,
    // or moves the window back one page, stopping at 0.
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
      return;
    }

    // A press on the footer acts as page down; if that passes the end, the cursor goes to the last
    // row of a final full page.
    if (y > height - fontHeight) {
      startPos += numItemsPage;
      if (startPos + currentPos > numItems - 1) {
        currentPos = Math.min(numItems, numItemsPage) - 1;
        startPos = numItems - 1 - currentPos;
        currentY = currentPos * fontHeight + fontHeight;
      }
      repaint();
      return;
    }

    pointerExecute = true;

    // A press below the last row of the list opens the menu on release instead of moving the
    // cursor.
    if ( (y - fontHeight) / fontHeight >= numItems) {
      alwaysDisplayMenu = true;
      return;
    }

    repaint();
  }

  public void mouseReleased(MouseEvent event) {

    // Checked in this order: a drag ends quietly, a press below the list opens the menu, and only
    // then is a press in the list treated as a click.
    if (dragScreen) {
      dragScreen = false;
      return;
    }
    if (alwaysDisplayMenu) {
      displayPopupMenu();
      return;
    }

    if (!pointerExecute) {
      return;
    }

    point = event.getPoint();
    int y = point.y;

    // Page row under the pointer, counted from 0 below the header.
    int clickPoint = (y - fontHeight) / fontHeight;

    // A click on the row that is already selected, or below the list, opens the options dialog or
    // the popup menu, as the optionsDisplay setting chooses.
    if (clickPoint == currentPos || startPos + clickPoint >= numItems) {
      if (Jabp.jp.optionsDisplay == 1) {
        processEvent("");
      } else {
        displayPopupMenu();
      }
      return;
    }

    currentPos = clickPoint;
    currentY = (currentPos + 1) * fontHeight;
    repaint();
    // With the one-click setting on, the menu opens from processOneClick once the repaint has
    // shown the new selection.
    if (Jabp.jp.oneClick > 0) {
      oneClickFlag = true;
    }
  }

  public void mouseDragged(MouseEvent event) {

    point = event.getPoint();
    int y = point.y;

    // Counts whole rows only: with fontHeight 20, a 45 pixel drag down gives 2; lastDragY moves
    // only when at least one row was counted, so smaller moves build up until they do.
    int drag = (y - lastDragY) / fontHeight;

    // Dragging down pulls earlier categories into view and moves the cursor down by the same
    // number of rows, both held within the list.
    if (drag > 0) {

      startPos -= drag;
      if (startPos < 0) {
        startPos = 0;
      }

      currentPos += drag;
      if (currentPos > Math.min(numItems, numItemsPage) - 1) {
        currentPos = Math.min(numItems, numItemsPage) - 1;
      }

      currentY = currentPos * fontHeight + fontHeight;
      lastDragY = y;
      repaint();
      dragScreen = true;
    } else if (drag < 0) {

      // Dragging up scrolls forward; past the end it goes to the last full page, then moves the
      // cursor up, held at row 0.
      startPos -= drag;
      if (startPos + currentPos > numItems - 1) {
        currentPos = Math.min(numItems, numItemsPage) - 1;
        startPos = numItems - 1 - currentPos;
        currentY = currentPos * fontHeight + fontHeight;
      }

      currentPos += drag;
      if (currentPos < 0) {
        currentPos = 0;
      }

      currentY = currentPos * fontHeight + fontHeight;
      lastDragY = y;
      repaint();
      dragScreen = true;
    }
  }

  public void mouseMoved(MouseEvent event) {
  }

  void processOneClick() {

    if (!oneClickFlag) {
      return;
    }

    oneClickFlag = false;

    if (Jabp.jp.optionsDisplay == 1) {
      processEvent("");
    } else {
      displayPopupMenu();
    }
  }

  void displayPopupMenu() {

    // Removes the previous menu from the canvas before adding a new one, so menus do not build up
    // on the component.
    if (popupMenu != null) remove(popupMenu);
    popupMenu = new PopupMenu();

    MenuItem menuItemNew = new MenuItem("New");
    MenuItem menuItemEdit = new MenuItem("Edit");
    MenuItem menuItemDelete = new MenuItem("Delete");
    MenuItem menuItemShow = new MenuItem("Show");
    MenuItem menuItemFilter = new MenuItem("Filter");
    MenuItem menuItemSort = new MenuItem("Sort");
    MenuItem menuItemFind = new MenuItem("Find");
    MenuItem menuItemTopExpenses = new MenuItem("Top Expenses");
    MenuItem menuItemCancel = new MenuItem("Cancel");

    menuItemNew.addActionListener(this);
    menuItemEdit.addActionListener(this);
    menuItemDelete.addActionListener(this);
    menuItemShow.addActionListener(this);
    menuItemFilter.addActionListener(this);
    menuItemSort.addActionListener(this);
    menuItemFind.addActionListener(this);
    menuItemTopExpenses.addActionListener(this);
    menuItemCancel.addActionListener(this);

    popupMenu.add(menuItemNew);
    popupMenu.add(menuItemEdit);
    popupMenu.add(menuItemDelete);
    popupMenu.add(menuItemShow);
    popupMenu.add(menuItemFilter);
    popupMenu.add(menuItemSort);
    popupMenu.add(menuItemFind);
    popupMenu.add(menuItemTopExpenses);
    popupMenu.add(menuItemCancel);

    add(popupMenu);

    int x = 0;
    int y = 0;

    if (point == null) {
      popupMenu.show(this, x, y);
    } else {
      // The 9 passed here must match the number of items added above, or the height estimate is
      // wrong.
      y = movePopup(9, y);
      popupMenu.show(this, x + point.x, y + point.y);
    }
  }

  int movePopup(int numberMenuItems, int y) {

    // Guesses the popup height as four thirds of a row per item: 9 items at fontHeight 15 give
    // 180, and the menu moves up just enough for its bottom to reach the canvas bottom.
    int popupHeight = numberMenuItems * fontHeight * 4 / 3;
    if (y + point.y + popupHeight > height) {
      y = height - popupHeight - point.y;
    }

    return y;
  }

  void processEvent(String eventName) {

    // An empty name shows an options dialog with the same labels as the popup menu; the pressed
    // button's text becomes the event.
    if (eventName.equals("")) {
      DialogManager dm = new DialogManager("Options");
      dm.addButton("New");
      dm.addButton("Edit");
      dm.addButton("Delete");
      dm.addButton("Show");
      dm.addButton("Filter");
      dm.addButton("Sort");
      dm.addButton("Find");
      dm.addButton("Top Expenses");
      dm.addButton("Cancel");
      dm.centerShow();
      eventName = dm.checkButtonText();
      dm.dispose();
    }

    if (eventName.equals("Cancel")) {
      return;
    }

    // With no categories, every action except New only shows a message.
    if (Jabp.cs.size() == 0 && !eventName.equals("New")) {
      tm = new TimedMessage("Please enter a category");
      return;
    }

    if (eventName.equals("New")) {
      c = new Category();
      c = c.getUserInput();
      if (c == null) {
        return;
      }

      // Names are the keys of the store's index table, so a duplicate name is turned away before
      // anything is written.
      if (Jabp.cs.ht.containsKey(c.name)) {
        tm = new TimedMessage("Category " + c.name + " already exists");
        return;
      }

      Jabp.cs.addCategory2(c);
      // The new record is passed to writeSyncRecord with 2; delete and edit pass the old record
      // with -2.
      Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(c), 2);
      tm = new TimedMessage("Category " + c.name + " added");

      // Totals are changed by the new category's balances instead of being summed again.
      totals.open += c.open;
      totals.current += c.current;
      totals.today += c.today;
      totals.reconciled += c.reconciled;

      checkMinMax(c);
      Jabp.fm.show();
      numItems++;
      if (filterFlag) {
        calculateFilter();
      }
      repaint();
    }

    if (eventName.equals("Edit")) {

      // Same reverse mapping as showPage, giving the category under the cursor.
      int categoryIndex = Jabp.cs.size() - 1 - startPos - currentPos;
      c = Jabp.cs.getCategory(categoryIndex);

      if (c == null) {
        return;
      }
      // Names None, Split and Transfer are refused for editing here and for deleting below.
      if (c.name.equals("None") || c.name.equals("Split") ||
          c.name.equals("Transfer")) {
        tm = new TimedMessage("Cannot edit this category");
        return;
      }

      Category cBackup = Jabp.cs.getCategory(categoryIndex);
      // Length and balances are taken before editCategory runs, for the space count and the totals
      // change after the edit.
      int oldCategoryLength = Jabp.cs.calculateCategoryLength(c);
      Balance oldBalance = new Balance();
      oldBalance.open = c.open;
      oldBalance.current = c.current;
      oldBalance.today = c.today;
      oldBalance.reconciled = c.reconciled;

      c = c.editCategory(c);

      if (c == null) {
        return;
      }

      // A rename is carried into transactions, standing orders, the index key and regular
      // transactions before the category itself is written.
      if (!c.name.equals(cBackup.name)) {

        if (Jabp.cs.ht.containsKey(c.name)) {
          tm = new TimedMessage("Category " + c.name + " already exists");
          return;
        }

        // Update names in transactions
        Jabp.ts.updateTransactionFile(cBackup.name, c.name, false);
        // The transaction and standing order stores are opened again from the file after their
        // names are rewritten, and the frame's sov is cleared.
        Jabp.ts = new TransactionStore(Jabp.jabpFile);
        Jabp.fm.sov = null;

        // Update names in standing orders
        Jabp.sos.updateStandingOrderFile(cBackup.name, c.name, false);
        Jabp.sos = new StandingOrderStore(Jabp.jabpFile);
        Jabp.sos.sortStandingOrderIndex();

        // Update name in category index
        Position pos = (Position) (Jabp.cs.ht.get(cBackup.name));
        Jabp.cs.ht.remove(cBackup.name);
        Jabp.cs.ht.put(c.name, pos);

        // Update names in regular transactions
        for (int i = 0; i < Jabp.rs.size(); i++) {
          Regular r = Jabp.rs.getRegular(i);
          if (r.category.equals(cBackup.name)) {
            // Each changed regular transaction is written out as a removal of the old record (-5)
            // and an addition of the new one (5).
            Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r), -5);
            r.category = c.name;
            Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r), 5);
            Jabp.rs.setRegular(r, i);
          }
        }
      }

      // The edited category is written as removal of the old record and addition of the new one,
      // and the old record's length is added to reclaimSpace.
      Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(cBackup), -2);
      Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(c), 2);
      Jabp.cs.setCategory2(c, true);

      Jabp.jp.reclaimSpace += oldCategoryLength;

      // Totals are moved by the difference from the balances saved in oldBalance before editing, instead of
      // being recalculated from every category.
      totals.open += (c.open - oldBalance.open);
      totals.current += (c.current - oldBalance.current);
      totals.today += (c.today - oldBalance.today);
      totals.reconciled += (c.reconciled - oldBalance.reconciled);

      checkMinMax(c);
      Jabp.fm.show();
      repaint();
    }

    if (eventName.equals("Show")) {

      int categoryIndex = Jabp.cs.size() - 1 - startPos - currentPos;
      c = Jabp.cs.getCategory(categoryIndex);
      if (c == null) {
        return;
      }
      c.showCategory(c);
    }

    if (eventName.equals("Delete")) {

      DialogManager dm = new DialogManager("Delete");
      dm.addCenteredText("Are you sure?");
      dm.addOKCancelButtons();
      dm.centerShow();
      // The dialog is disposed before its pressed button is read; anything but Cancel goes on.
      dm.dispose();
      if (dm.checkButtonText().equals("Cancel")) {
        return;
      }

      int categoryIndex = Jabp.cs.size() - 1 - startPos - currentPos;
      c = Jabp.cs.getCategory(categoryIndex);
      if (c == null) {
        return;
      }
      int length = Jabp.cs.calculateCategoryLength(c);

      // Balances count as zero only within 0.001 either way, which allows for rounding in doubles.
      if (Math.abs(c.open) > 0.001 || Math.abs(c.current) > 0.001) {
        tm = new TimedMessage("Cannot delete - there are balances");
        return;
      }

      if (c.name.equals("None") || c.name.equals("Split") ||
          c.name.equals("Transfer")) {
        tm = new TimedMessage("Cannot delete this category");
        return;
      }

      // Check if a standing order uses this category
      um = new UntimedMessage("Checking...");
      // Any standing order that uses this category blocks the delete, and the store is left
      // unchanged.
      Enumeration en = Jabp.sos.ht.keys();
      while (en.hasMoreElements()) {
        String key = (String) (en.nextElement());
        StandingOrder so = Jabp.sos.getStandingOrder(key);
        if (so.category.name.equals(c.name)) {
          um.removeMessage();
          tm = new TimedMessage("Cannot delete - there are orders");
          return;
        }
      }
      um.removeMessage();

      // Delete regular transactions that use this category
      boolean flag = true;
      // Each deletion shifts the later indexes, so the scan starts again from 0 after every
      // removal until a full pass finds none.
      while (flag) {
        flag = false;
        for (int i = 0; i < Jabp.rs.size(); i++) {
          Regular r = Jabp.rs.getRegular(i);
          if (r.category.equals(c.name)) {
            Jabp.rs.deleteRegular(i);
            Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r), -5);
            flag = true;
            break;
          }
        }
      }

      totals.open -= c.open;
      totals.current -= c.current;
      totals.today -= c.today;
      totals.reconciled -= c.reconciled;

      Jabp.cs.deleteCategory(c);
      Jabp.jp.reclaimSpace += length;

      Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(c), -2);
      Jabp.fm.show();

      numItems--;

      // If the cursor was on the removed last item, it moves up one row, or, already on row 0, the
      // window moves up; with 5 items left, startPos 0 and currentPos 5 the cursor moves to row 4.
      if (numItems > 0 && startPos + currentPos > numItems - 1) {
        if (currentPos > 0) {
          currentY -= fontHeight;
          currentPos--;
        } else {
          startPos--;
        }
      }
      // filterVector follows the store's indexes, so it is rebuilt after any change to the
      // categories.
      if (filterFlag) {
        calculateFilter();
      }
      repaint();

    }

    if (eventName.equals("Filter")) {

      // The view goes back to the top before the dialogs so that the cursor stays inside the list
      // after filtering.
      startPos = 0;
      currentPos = 0;
      currentY = fontHeight;

      getFilterDates();

      if (!filterFlag) {
        repaint();
        return;
      }

      calculateFilter();
      repaint();
    }

    if (eventName.equals("Sort")) {
      um = new UntimedMessage("Sorting...");
      Jabp.cs.sortCategoryIndex();
      um.removeMessage();
      startPos = 0;
      currentPos = 0;
      currentY = fontHeight;
      // Sorting reorders the indexes that filterVector is matched to, so the filter amounts are
      // rebuilt.
      if (filterFlag) {
        calculateFilter();
      }
      repaint();
    }

    if (eventName.equals("Find")) {
      int categoryIndex = Jabp.cs.size() - 1 - startPos - currentPos;
      c = Jabp.cs.getCategory(categoryIndex);
      if (c == null) {
        return;
      }
      // Find searches by the selected category's name between the filter dates, or from time zero
      // to now when no filter is on.
      if (filterFlag) {
        Jabp.fm.setFindView(new Find(0, true, new Vector(),
                                     c.name, 0.0, 0.0, filterFromDate,
                                     filterToDate, true));
      } else {
        Jabp.fm.setFindView(new Find(0, true, new Vector(),
                                     c.name, 0.0, 0.0, new Date(0),
                                     new Date(), true));
      }
    }

    if (eventName.equals("Top Expenses")) {

      // Uses the same filter dialogs; with no filter the expenses are shown without a filter
      // vector.
      getFilterDates();

      if (!filterFlag) {
        Jabp.fm.showTopExpenses(false, null);
        return;
      }

      calculateFilter();

      Jabp.fm.showTopExpenses(true, filterVector);
    }
  }

  public void keyReleased(KeyEvent event) {
  }

  public void keyPressed(KeyEvent event) {

    // Left and Page Up act like a press on the header.
    if (event.getKeyCode() == KeyEvent.VK_LEFT ||
        event.getKeyCode() == KeyEvent.VK_PAGE_UP) {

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
      return;
    }

    // Right and Page Down act like a press on the footer.
    if (event.getKeyCode() == KeyEvent.VK_RIGHT ||
        event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {

      startPos += numItemsPage;
      if (startPos + currentPos > numItems - 1) {
        currentPos = Math.min(numItems, numItemsPage) - 1;
        startPos = numItems - 1 - currentPos;
        currentY = currentPos * fontHeight + fontHeight;
      }
      repaint();
      return;
    }

    if (event.getKeyCode() == KeyEvent.VK_HOME) {
      startPos = 0;
      currentPos = 0;
      currentY = fontHeight;
      repaint();
      return;
    }

    // End puts the cursor on the last category, at the bottom of a full final page when there are
    // enough items.
    if (event.getKeyCode() == KeyEvent.VK_END) {
      currentPos = Math.min(numItems, numItemsPage) - 1;
      startPos = numItems - 1 - currentPos;
      currentY = currentPos * fontHeight + fontHeight;
      repaint();
      return;
    }

    // Enter, or the extra key code on machineType UIQ3, opens the options dialog or the popup
    // menu, but only when there are categories.
    if (event.getKeyCode() == KeyEvent.VK_ENTER ||
        (event.getKeyCode() == 63562 && Jabp.jp.machineType.equals("UIQ3"))) {
      if (numItems == 0) {
        return;
      }
      if (Jabp.jp.optionsDisplay == 1) {
        processEvent("");
      } else {
        displayPopupMenu();
      }
      return;
    }

    if (event.getKeyCode() == KeyEvent.VK_UP) {
      drawUp();
      return;
    }

    if (event.getKeyCode() == KeyEvent.VK_DOWN) {
      drawDown();
      return;
    }

    // Single letter shortcuts go straight to the named actions, without any menu.
    if (event.getKeyChar() == 'n') {
      processEvent("New");
      return;
    }

    if (event.getKeyChar() == 'e') {
      processEvent("Edit");
      return;
    }

    if (event.getKeyChar() == 'd') {
      processEvent("Delete");
      return;
    }

    if (event.getKeyChar() == 'f') {
      processEvent("Find");
      return;
    }

    if (event.getKeyChar() == 't') {
      processEvent("Top Expenses");
      return;
    }

    if (event.getKeyChar() == 's') {
      processEvent("Show");
      return;
    }
  }

  public void keyTyped(KeyEvent event) {
  }
}
