/*
 * Draws a scrollable list of accounts with their open, current, today and reconciled balances on
 * an AWT canvas, and turns mouse, drag and key input into cursor moves and account commands. Each
 * paint recomputes the layout in setPositions, draws the header, the visible rows and a totals
 * footer into an off-screen image, then copies that image to the screen. Scroll state lives in
 * startPos (rows scrolled off the top), currentPos (cursor row on the page) and currentY (that
 * row's pixel top). The input handlers change this state and then request a repaint. Commands from
 * the popup menu, the options dialog or letter keys all go through processEvent, which changes the
 * shared account store and adjusts the running totals by the amounts involved instead of
 * re-summing them.
 */
package Jabp;

//Canvas to display for the Accounts view
class AccountView extends java.awt.Canvas implements java.awt.event.ActionListener,
  java.awt.event.MouseListener, java.awt.event.MouseMotionListener, java.awt.event.KeyListener

  {  
  /**
   * Reused as scratch: the loops in showPage and setTotals overwrite it, and showPage leaves it on
   * the account under the cursor.
   */
  Account selectedAccount;
  Balance totals;
  TimedMessage tm;
  UntimedMessage um;
  boolean start;  //indicates that ths is the first time paint is called
  java.awt.FontMetrics fm;  //the font metrics
  /**
   * g1 draws into image, and setPositions replaces both on every paint, so g1 is only meaningful
   * during a paint.
   */
  java.awt.Graphics g1; //dummy image (for scrolling)
  int width; //canvas width
  int height; //canvas height
  int currentX; //for cursor during drag
  /**
   * Kept equal to (currentPos+1)*fontHeight, the pixel top of the cursor row, and updated by the
   * handlers alongside currentPos.
   */
  int currentY;
  int oldX;
  int oldY;
  /**
   * Y of the press, or of the last drag step that moved at least one whole row.
   */
  int lastDragY;
  /**
   * startPos + currentPos is the display index of the selected account, which maps to store index
   * (numItems-1) - startPos - currentPos; e.g. with 10 accounts, startPos 2 and currentPos 1,
   * store index 6 is selected.
   */
  int currentPos;
  int startPos;
  int spacing; //spacing between each column
  int accountWidth; //of account column
  int numberWidth; //of number columns
  /**
   * Left pixel edge of each amount column; amounts are right-aligned, so their text ends at
   * position + numberWidth; openPosition is only set for layout 0.
   */
  int openPosition;
  int currentPosition;
  int todayPosition; 
  int reconciledPosition;
  int minAccountWidth;
  int numItems; //number of accounts
  /**
   * Rows that fit between the header and footer bands.
   */
  int numItemsPage;
  int fontHeight;  //height of font in pixels
  int fontAdjust; //distance down to print current item
  int fontWidth; //width of one character
  java.awt.Point point;
  java.awt.PopupMenu pm;
  java.awt.Font font;
  java.awt.Image image;
  /**
   * Layout level chosen by setPositions, from 0 (four amount columns) to 3 (one amount column); a
   * higher value means less width was available.
   */
  int accountDisplayType;
  boolean oneClickFlag; //for finger-down one click
  /**
   * Set by mouseDragged so that the following release is swallowed instead of being treated as a
   * selection click.
   */
  boolean dragScreen; 
  /**
   * True only when the last press landed between the header and the footer.
   */
  boolean pointerExecute; 
  /**
   * Set when a press lands on a row index at or beyond numItems, so the release opens the menu
   * directly.
   */
  boolean alwaysDisplayMenu; 
  /**
   * Both start at zero in setTotals, so the range includes zero; afterwards they only widen, and
   * they decide how wide the amount columns are.
   */
  double minAccountAmount; //with totals
  double maxAccountAmount; //with totals
  java.text.NumberFormat nf; //number format


  AccountView()
    {
    dragScreen = false;
    alwaysDisplayMenu = false;
    start = true;
    oneClickFlag = false;
    // Font settings come from Jabp.jp; fontHeight adds the fontSpace gap to the metric height and
    // is the pitch of every row, header and footer, so all y-to-row arithmetic divides by it.
    font = new java.awt.Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize); 
    setFont(font);
    fm = getFontMetrics(font);
    fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
    // Baseline offset from the top of a row, used for every drawString.
    fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace/2 + Jabp.jp.fontAdjustment;
    currentX = 0;
    // The cursor starts on the first row below the header, matching currentPos 0.
    currentY = fontHeight; 
    currentPos = 0; 
    startPos = 0; 
    // Amounts show exactly two decimals in the default locale; grouping follows isGroupingUsed,
    // which setPositions also reads when sizing columns.
    nf = java.text.NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);      
    if (Jabp.jp.isGroupingUsed == 0)
        nf.setGroupingUsed(false);
    else nf.setGroupingUsed(true);      
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);
    // Cached count of the store; New and Delete adjust it by hand rather than rereading the size.
    numItems = Jabp.as.size();
    totals = new Balance();
    }


  public void paint(java.awt.Graphics g)
    {
    // On the first paint only, totals are summed and the difference between frame and canvas sizes
    // is stored in the frame's adjWidth and adjHeight; setPositions subtracts these on every later
    // paint, so this block must run first.
    if (start)
      {
      start = false;
      setTotals();
      Jabp.fm.adjWidth = Jabp.fm.getSize().width - getSize().width;
      Jabp.fm.adjHeight = Jabp.fm.getSize().height - getSize().height;
      width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
      height = (Jabp.fm.getSize().height - Jabp.jp.heightAdjustment) - Jabp.fm.adjHeight;
      setSize(width, height);
      Jabp.fm.setResizable(true);
      }
    
    // Layout and off-screen image are rebuilt on each paint, so a resized frame is picked up
    // without a separate listener.
    setPositions();
    g1.clearRect(0, 0, width, height);
    g1.setFont(font);
    showHeader();
    showPage();
    showFooter();
    // Everything is drawn into image first and copied in one call, which gives double buffering.
    g.drawImage(image, 0, 0, this);
    // Runs after the copy, so a one-click selection is seen highlighted before the menu or dialog
    // appears.
    processOneClick();
    }


  /**
   * AWT's default update clears the component before calling paint; going straight to paint skips
   * that clear because the whole area is redrawn from the image.
   */
  public void update(java.awt.Graphics g){paint(g);} //no flickering!!


  void showPage()
    {
    int i;

    g1.setColor(new java.awt.Color(Jabp.jp.colorBackground));
    // Only the band between header and footer is filled; the header and footer fill their own
    // bands.
    g1.fillRect(0, fontHeight, width, height-(fontHeight*2));
    g1.setColor(new java.awt.Color(Jabp.jp.colorFont));

    // With no accounts the prompt sits on row 0, and a press there counts as a row at or beyond
    // numItems, so its release opens the menu, where New is allowed.
    if (numItems == 0)
      {
      g1.drawString("Click here to add account", Jabp.jp.widthAdjustment, fontHeight + fontAdjust);
      return;
      }

    for (i=0;i<numItemsPage;i++) //normal display
      {
      // Stops early on a short last page; e.g. 10 accounts, startPos 5 and 8 rows draws rows 0 to
      // 4 and breaks at i=5.
      if (i+startPos > numItems-1) break;
      if (i == currentPos)
        {
        g1.setColor(new java.awt.Color(Jabp.jp.colorCursor));
        g1.fillRect(0, (i*fontHeight) + fontHeight, width, fontHeight); //draw cursor
        g1.setColor(new java.awt.Color(Jabp.jp.colorFont));
        }
      // Rows are in reverse store order: row 0 at startPos 0 shows the highest store index.
      selectedAccount = Jabp.as.getAccount((numItems-1)-i-startPos);
      buildLine(selectedAccount, (i*fontHeight) + fontHeight);
      }

    // Leaves selectedAccount on the cursor's account.
    selectedAccount = Jabp.as.getAccount((numItems-1)-startPos-currentPos);
    }


  void showHeader()
    {
    String name;

    g1.setColor(new java.awt.Color(Jabp.jp.colorHeading));
    g1.fillRect(0, 0, width, fontHeight);
    g1.setColor(new java.awt.Color(Jabp.jp.colorFont));
    g1.drawString("Accounts", Jabp.jp.widthAdjustment, fontAdjust);
    // Labels use the same right-aligned positions as rows and footer, and these branches mirror
    // the accountDisplayType cases in setPositions.
    if (accountDisplayType == 0)
      {
      name = "Open";
      g1.drawString(name, (openPosition + numberWidth) - fm.stringWidth(name), fontAdjust);
      }

    if (accountDisplayType <= 1)
    {
      name = "Current";
      g1.drawString(name, (currentPosition + numberWidth) - fm.stringWidth(name), fontAdjust);
      name = "Today";
      g1.drawString(name, (todayPosition + numberWidth) - fm.stringWidth(name), fontAdjust);
      name = "Reconciled";
      // The short label is used when the full word is wider than a column.
      if (fm.stringWidth(name) > numberWidth)
        name = "Rec";
      g1.drawString(name, (reconciledPosition + numberWidth) - fm.stringWidth(name), fontAdjust);
    }

    else
    {
      // At types 2 and 3 only one of Current or Today appears: showBalanceType 1 picks Current,
      // any other value picks Today.
      if (Jabp.jp.showBalanceType == 1)
      {
        name = "Current";
        g1.drawString(name, (currentPosition + numberWidth) - fm.stringWidth(name), fontAdjust);
      }
      else
      {
        name = "Today";
        g1.drawString(name, (todayPosition + numberWidth) - fm.stringWidth(name), fontAdjust);
      }

      // Type 3 drops the reconciled column, leaving a single amount.
      if (accountDisplayType < 3)
      {
        name = "Rec";
        g1.drawString(name, (reconciledPosition + numberWidth) - fm.stringWidth(name), fontAdjust);
      }
    }
    }


  void showFooter()
    {
    g1.setColor(new java.awt.Color(Jabp.jp.colorHeading));
    // The footer occupies the last fontHeight pixels of the canvas.
    g1.fillRect(0, height - fontHeight, width, fontHeight);
    g1.setColor(new java.awt.Color(Jabp.jp.colorFont));
    g1.drawString("Totals", Jabp.jp.widthAdjustment, height-fontHeight +fontAdjust);
    String s = "";
    // Values come from the totals field, kept in step by setTotals and processEvent rather than
    // re-summed here.
    if (accountDisplayType == 0)
      {
      s = nf.format(totals.open);
      g1.drawString(s, (openPosition + numberWidth) - fm.stringWidth(s), height-fontHeight + fontAdjust);
      }

    if (accountDisplayType <= 1)
    {
      s = nf.format(totals.current);
      g1.drawString(s, (currentPosition + numberWidth) - fm.stringWidth(s), height - fontHeight + fontAdjust);
      s = nf.format(totals.today);
      g1.drawString(s, (todayPosition + numberWidth) - fm.stringWidth(s), height - fontHeight + fontAdjust);
    }
    else if (Jabp.jp.showBalanceType == 1)
    { //current
      s = nf.format(totals.current);
      g1.drawString(s, (currentPosition + numberWidth) - fm.stringWidth(s), height - fontHeight + fontAdjust);
    }
    else
    { //today
      s = nf.format(totals.today);
      g1.drawString(s, (todayPosition + numberWidth) - fm.stringWidth(s), height - fontHeight + fontAdjust);
    }

    if (accountDisplayType < 3)
    {
      s = nf.format(totals.reconciled);
      g1.drawString(s, (reconciledPosition + numberWidth) - fm.stringWidth(s), height -fontHeight + fontAdjust);
    }
    }


  void drawUp()
    {
    // Display index 0 is the top of the list, so there is nothing above it.
    if (startPos + currentPos <= 0) return; //cannot move up any more
    oldY = currentY; 
    currentY = currentY - fontHeight;  
    currentPos = currentPos-1;

    // Moving above the first body row scrolls one row instead: the cursor stays on row 0, startPos
    // drops and the whole canvas repaints; otherwise only the new cursor row and the old one below
    // it are repainted.
    if (currentY < fontHeight) //start scrolling
      {
      currentY = fontHeight;
      startPos = startPos-1;
      if (startPos < 0) startPos = 0;
      currentPos = currentPos + 1;
      repaint();
      }
    else repaint(0, (currentPos*fontHeight)+fontHeight, width, fontHeight*2); 
    }


  void drawDown()
    {
    // The last display index is numItems-1, so the cursor cannot go lower.
    if (startPos + currentPos >= numItems-1) return; //cannot move down any more
    oldY = currentY; 
    currentY = currentY + fontHeight;  
    currentPos = currentPos+1;
    
    // The test means the new row would overlap the footer; e.g. fontHeight 20, height 200: row 7
    // has top 160, moving down gives 180 and 180+40 > 200, so the cursor stays on row 7 and
    // startPos rises by one; otherwise only the old row above and the new row are repainted.
    if (currentY + (fontHeight*2) > height) //start scrolling
      {
      currentY = currentY - fontHeight;
      startPos = startPos+1;
      currentPos = currentPos-1;
      if (startPos > (numItems-1)) startPos = (numItems-1)-currentPos;
      repaint();
      }
    else repaint(0, (currentPos-1)*fontHeight+fontHeight, width, fontHeight*2); 
    }


  void buildLine(Account a, int y)
    {
    // The name is cut from the right until it fits accountWidth; e.g. if only five characters of
    // "Savings" fit, "Savin" is drawn; an empty name, or one whose first character is already too
    // wide, draws no name.
    for (int i=0; i<a.name.length(); i++) //take off last character until it fits
      {
      int j = a.name.length()-i;
      if (fm.stringWidth(a.name.substring(0, j)) <= accountWidth)
        {
        g1.drawString(a.name.substring(0, j), Jabp.jp.widthAdjustment, y + fontAdjust);
        break;
        }
      }

    String s = "";
    // These amount branches must stay in step with the header, the footer and setPositions, which
    // use the same accountDisplayType cases.
    if (accountDisplayType == 0)
      {
      s = nf.format(a.open);
      g1.drawString(s, (openPosition + numberWidth) - fm.stringWidth(s), y + fontAdjust);
      }

    if (accountDisplayType <= 1)
    {
      s = nf.format(a.current);
      g1.drawString(s, (currentPosition + numberWidth) - fm.stringWidth(s), y + fontAdjust);
      s = nf.format(a.today);
      g1.drawString(s, (todayPosition + numberWidth) - fm.stringWidth(s), y + fontAdjust);
    }

    else if (Jabp.jp.showBalanceType == 1)
    { //current
      s = nf.format(a.current);
      g1.drawString(s, (currentPosition + numberWidth) - fm.stringWidth(s), y + fontAdjust);
    }

    else
    { //today
      s = nf.format(a.today);
      g1.drawString(s, (todayPosition + numberWidth) - fm.stringWidth(s), y + fontAdjust);
    }

    if (accountDisplayType < 3)
    {
      s = nf.format(a.reconciled);
      g1.drawString(s, (reconciledPosition + numberWidth) - fm.stringWidth(s), y + fontAdjust);
    }

    return;
    }                                      


  void setPositions()
    {
    // Canvas size is the frame size minus the offsets measured on the first paint and minus the
    // heightAdjustment setting.
    width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
    height = (Jabp.fm.getSize().height - Jabp.jp.heightAdjustment) - Jabp.fm.adjHeight;
    setSize(width, height);
    image = createImage(width, height);
    g1 = image.getGraphics();
    // Two rows go to the header and footer; e.g. height 200 and fontHeight 20 leave 8 account
    // rows.
    numItemsPage = (height/fontHeight)-2; //number of records on a page
    // The gap between columns grows with width: 10 px, 20 above 500, 30 above 640.
    spacing = 10;
    if (width > 500) spacing = 20;
    if (width > 640) spacing = 30;
    // A numberWidthInPixels of 0 means automatic: the width of a sample string with enough integer
    // digits for the range; the negative limits are one digit lower because the minus sign takes a
    // digit's place, e.g. a maximum of 150000.00 exceeds 99999.99 and picks the six-digit sample.
    if (Jabp.jp.numberWidthInPixels == 0)
      {
      if ((minAccountAmount < -99999.99) || (maxAccountAmount > 999999.99))
        {
        if (Jabp.jp.isGroupingUsed == 0)
          numberWidth = fm.stringWidth("9999999.99"); //seven left of decimal point
        else numberWidth = fm.stringWidth("9,999,999.99"); //seven left of decimal point
        }
      else if ((minAccountAmount < -9999.99) || (maxAccountAmount > 99999.99))
        {
        if (Jabp.jp.isGroupingUsed == 0)
          numberWidth = fm.stringWidth("999999.99"); //six left of decimal point
        else numberWidth = fm.stringWidth("999,999.99"); //six left of decimal point
        }
      else if ((minAccountAmount < -999.99) || (maxAccountAmount > 9999.99))
        {
        if (Jabp.jp.isGroupingUsed == 0)
          numberWidth = fm.stringWidth("99999.99"); //five left of decimal point
        else numberWidth = fm.stringWidth("99,999.99"); //five left of decimal point
        }
      else
      if (Jabp.jp.isGroupingUsed == 0)
        numberWidth = fm.stringWidth("9999.99"); //four left of decimal point
      else numberWidth = fm.stringWidth("9,999.99"); //four left of decimal point
      }
    else numberWidth = Jabp.jp.numberWidthInPixels;

    minAccountWidth = fm.stringWidth("My Accounts"); //just a representative five+ character name
    accountDisplayType = 0; //show all four amounts of 0=open, current, today, reconciled
    // Example: width 480, widthAdjustment 2, numberWidth 50 and spacing 10 give 476 - 200 - 40 =
    // 236 pixels for names.
    accountWidth = (width - (Jabp.jp.widthAdjustment*2)) - numberWidth*4 - (spacing *4); //subtract both borders plus all four columns plus their four spaces
    // Each step hands one column's width plus its gap back to the name column, so types 1 to 3
    // each drop one amount; after type 3 no further step is taken even if names are still short of
    // room.
    if (accountWidth < minAccountWidth) //if not enough room
      {
      accountDisplayType = 1; //drop open, show current and today and reconciled
      accountWidth += numberWidth + spacing;
      }
    if (accountWidth < minAccountWidth) //if not enough room
      {
      accountDisplayType = 2; //just show current or today and reconciled
      accountWidth += numberWidth + spacing;
      }
    if (accountWidth < minAccountWidth) //if not enough room
      {
      accountDisplayType = 3; //just show single amount
      accountWidth += numberWidth + spacing;
      }
      
    if (accountDisplayType == 0)
      {
      // Columns are chained left to right; continuing the example, open is 236+2+10 = 248, current
      // 308, today 368 and reconciled 428, so reconciled text ends at 478, inside width 480.
      openPosition = accountWidth + Jabp.jp.widthAdjustment + spacing;
      currentPosition = openPosition + numberWidth + spacing;
      todayPosition = currentPosition + numberWidth + spacing;
      reconciledPosition = todayPosition + numberWidth + spacing;
      }
    
    else if (accountDisplayType == 1)
      {
      //openPosition is not used
      currentPosition = accountWidth + Jabp.jp.widthAdjustment + spacing;
      todayPosition = currentPosition + numberWidth + spacing;
      reconciledPosition = todayPosition + numberWidth + spacing;
      }

    else if (Jabp.jp.showBalanceType == 1)
    {
      //openPosition is not used
      currentPosition = accountWidth + Jabp.jp.widthAdjustment + spacing;
      // At types 2 and 3 the chosen balance column comes right after the names; reconciledPosition
      // is still set at type 3, though nothing is drawn there.
      reconciledPosition = currentPosition + numberWidth + spacing;
    }

    else
      {
      //openPosition is not used
      todayPosition = accountWidth + Jabp.jp.widthAdjustment + spacing;
      reconciledPosition = todayPosition + numberWidth + spacing;
      }
    }

   
  void checkMinMax(Account a)
    {
    // Widens the range with one account and the latest totals but never narrows it, so after a
    // large account shrinks the columns stay wide until setTotals runs again, which this class
    // does only on the first paint.
    minAccountAmount = Math.min(minAccountAmount, a.current);
    maxAccountAmount = Math.max(maxAccountAmount, a.current);
    minAccountAmount = Math.min(minAccountAmount, totals.current);
    maxAccountAmount = Math.max(maxAccountAmount, totals.current);
    }


  void setTotals()
    {
    // Totals and range are reset before summing, so repeated calls do not accumulate.
    totals.open = 0.0;
    totals.current = 0.0;
    totals.today = 0.0;
    totals.reconciled = 0.0;
    minAccountAmount = 0.0;
    maxAccountAmount = 0.0;
    // An empty store leaves every total and both range ends at zero.
    if (numItems <= 0) return;
    for (int i=0; i<numItems; i++)
      {
      selectedAccount = Jabp.as.getAccount(i); //current record data 
      totals.open += selectedAccount.open;
      totals.current += selectedAccount.current;
      totals.today += selectedAccount.today;
      totals.reconciled += selectedAccount.reconciled;
      minAccountAmount = Math.min(minAccountAmount, selectedAccount.current);
      maxAccountAmount = Math.max(maxAccountAmount, selectedAccount.current);
      }
    // The total itself joins the range so the footer figure fits its column too.
    minAccountAmount = Math.min(minAccountAmount, totals.current);
    maxAccountAmount = Math.max(maxAccountAmount, totals.current);
    }


  public void actionPerformed(java.awt.event.ActionEvent e)
    {
    // Menu items are recognized from the source's toString: when the four characters after the
    // first '[' are "menu", the source is treated as a MenuItem and its label becomes the command,
    // e.g. the "Edit" item runs the Edit branch of processEvent.
    String source = e.getSource().toString();
    int i = source.indexOf("[");

    if (source.substring(i+1, i+5).equals("menu"))
      processEvent(((java.awt.MenuItem)e.getSource()).getLabel());
    }


  /**
   * Selection is handled on press and release, so click events are ignored.
   */
  public void mouseClicked(java.awt.event.MouseEvent e){;}


  public void mouseEntered(java.awt.event.MouseEvent e){;}


  public void mouseExited(java.awt.event.MouseEvent e){;}


  public void mousePressed(java.awt.event.MouseEvent e)
    {
    point = e.getPoint();
    int y = point.y; //y position of pointer
    // Each press starts a new gesture, so the drag origin and both flags are reset here.
    lastDragY = y; //for dragging
    pointerExecute = false; //turn on if pointer makes selection
    alwaysDisplayMenu = false;
    // The header band acts as page up: at the top it moves the cursor to row 0, otherwise it
    // scrolls back a page and keeps the cursor row; e.g. startPos 5 with 8 rows clamps to 0.
    if (y < fontHeight) //page up: above top item
      {
      if (startPos == 0) //at top?
        {
        currentPos = 0;
        currentY = fontHeight;
        }
      else
        {
        startPos -= numItemsPage; //page up
        if (startPos < 0) startPos = 0; //back to top
        }
      repaint();
      return;
      }
    else if (y > height - fontHeight) //page down: below last item
      {
      // The footer band pages down; going past the last account shows the last page with the
      // cursor on the last row, e.g. 30 accounts and 8 rows give currentPos 7 and startPos 22,
      // selecting store index 0.
      startPos += numItemsPage; //page down
      if (startPos+currentPos > numItems-1) //past end
        {
        currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0); 
        startPos = Math.max((numItems-1) - currentPos, 0);
        currentY = (currentPos*fontHeight) + fontHeight;
        }
      repaint();
      return;
      }

    pointerExecute = true; //allow execution
    // A row index at or beyond numItems has no account under it, so the release opens the menu
    // without moving the cursor.
    if ((y - fontHeight)/fontHeight >= numItems)
      {
      alwaysDisplayMenu = true;
      return;
      }
    repaint();
    }
    

  public void mouseReleased(java.awt.event.MouseEvent e)
    {
    // This release ends a drag, so it must not also select a row.
    if (dragScreen)
      {
      dragScreen = false;
      return;
      }

    if (alwaysDisplayMenu)
      {  
      displayPopupMenu();
      return;
      }

    if (!pointerExecute) return; //return if no items at pointer position

    point = e.getPoint();
    int y = point.y; //y position of pointer
    // Row from pixel y, e.g. fontHeight 20 and y 75 give (75-20)/20 = 2.
    int pos = (y - fontHeight)/fontHeight; //y position of displayed pointer
    
    // Releasing on the row already selected, or past the last account, opens the commands:
    // optionsDisplay 1 uses the dialog through processEvent(""), any other value the popup.
    if (pos == currentPos || startPos + pos >= numItems) //execute on second click
      {
      if (Jabp.jp.optionsDisplay == 1)
        processEvent(""); //display menu of options
      else displayPopupMenu();
      return;
      }

    // A different row only moves the cursor; with oneClick above zero, processOneClick opens the
    // menu once the repaint has shown the new selection.
    currentPos = pos;  
    currentY = (currentPos+1) * fontHeight;
    repaint();
    if (Jabp.jp.oneClick > 0)
      oneClickFlag = true; //fake action event after the repaint
    return;
    }


  public void mouseDragged(java.awt.event.MouseEvent e)
    {
    point = e.getPoint();
    int y = point.y; //y position of pointer
    // Integer division ignores movement under one row and leaves lastDragY unchanged, so slow
    // drags add up; e.g. with fontHeight 20, 45 px gives 2 rows and 15 px gives 0.
    int difference = (y - lastDragY)/fontHeight;
    
    if (difference > 0) //drag down
      {
      // Dragging down reveals earlier rows: startPos falls and currentPos rises by the same
      // amount, so the same account stays selected unless a clamp at the top or at the page's last
      // row applies.
      startPos = startPos - difference;
      if (startPos < 0) startPos = 0;
      currentPos = currentPos + difference;
      if (currentPos > Math.min(numItems, numItemsPage)-1)
        currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
      currentY = (currentPos * fontHeight) + fontHeight;
      lastDragY = y; //save for next time
      repaint();
      // Marks the gesture as a drag so mouseReleased ignores it.
      dragScreen = true;
      return;
      }      

    else if (difference < 0) //drag up
      {
      // Dragging up makes difference negative, so startPos grows; past the end it snaps to the
      // last page as page down does, then the cursor moves up by the same count.
      startPos = startPos - difference;
      if (startPos+currentPos > numItems-1) //past end
        {
        currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0); 
        startPos = Math.max((numItems-1) - currentPos, 0);
        currentY = (currentPos*fontHeight) + fontHeight;
        }
      currentPos = currentPos + difference;
      if (currentPos < 0) currentPos = 0;
      currentY = (currentPos * fontHeight) + fontHeight;
      lastDragY = y; //save for next time
      repaint();
      dragScreen = true;
      return;
      }      
    }


  public void mouseMoved(java.awt.event.MouseEvent e){;}


  void processOneClick()
    {
    if (!oneClickFlag) return;
    // Cleared before acting, so the menu opens once even though the command may trigger more
    // repaints.
    oneClickFlag = false;
    if (Jabp.jp.optionsDisplay == 1)
      processEvent(""); //display menu of options
    else displayPopupMenu();
    }


  void displayPopupMenu()
    {
    // Any earlier popup is removed from the canvas first, so repeated opens do not pile up menus
    // on the component.
    if (pm != null) remove(pm);
    pm = new java.awt.PopupMenu();
    java.awt.MenuItem miEntries = new java.awt.MenuItem("Entries");
    java.awt.MenuItem miNew = new java.awt.MenuItem("New");
    java.awt.MenuItem miEdit = new java.awt.MenuItem("Edit");
    java.awt.MenuItem miDelete = new java.awt.MenuItem("Delete");
    java.awt.MenuItem miShow = new java.awt.MenuItem("Show");
    java.awt.MenuItem miSort = new java.awt.MenuItem("Sort");
    java.awt.MenuItem miCancel = new java.awt.MenuItem("Cancel");
    // Every item reports to actionPerformed, which passes the label on, so these labels must match
    // the names processEvent tests.
    miEntries.addActionListener(this);
    miNew.addActionListener(this);
    miEdit.addActionListener(this);
    miDelete.addActionListener(this);
    miShow.addActionListener(this);
    miSort.addActionListener(this); 
    miCancel.addActionListener(this);
    pm.add(miEntries);
    pm.add(miNew);
    pm.add(miEdit);
    pm.add(miDelete); 
    pm.add(miShow); 
    pm.add(miSort);   
    pm.add(miCancel);
    add(pm);
    int xmove = 0;
    int ymove = 0;
    // With no press recorded yet, as with keyboard use only, the menu opens at the canvas's
    // top-left corner; otherwise at the pointer, shifted by movePopup to stay inside the canvas.
    if (point == null)
      pm.show(this, xmove,ymove); 
    else
      {
      // 7 is the number of items added above.
      ymove = movePopup(7, ymove);
      pm.show(this, xmove + point.x, ymove + point.y); //pop up current menu at pointer position
      }
    }


  int movePopup(int numberMenuItems, int movement)
    {
    // Popup height is estimated at 4/3 of a text row per item; e.g. fontHeight 15 and 7 items give
    // 140, and with height 400 and point.y 300, 440 > 400 so movement is -40 and the menu opens at
    // y 260.
    int popupHeight = (fontHeight * numberMenuItems * 4)/3;
    if (movement + point.y + popupHeight > height)
      movement = height - popupHeight - point.y;
    return movement;
    }


  void processEvent(String eventName)
    {
    // An empty name opens the options dialog; the chosen button's text replaces eventName and
    // flows into the matching branch below.
    if(eventName.equals(""))
      {
      DialogManager dm = new DialogManager("Options");
      dm.addButton("Entries");
      dm.addButton("New");
      dm.addButton("Edit");
      dm.addButton("Delete");
      dm.addButton("Show");
      dm.addButton("Sort");
      dm.addButton("Cancel");
      dm.centerShow();
      eventName = dm.checkButtonText(); //drop through to process event if desired
      dm.dispose();
      }
    
    if (eventName.equals("Cancel"))return;

    // Every command except New needs at least one account.
    if (Jabp.as.size() == 0 && !eventName.equals("New")) //check no accounts created
      {
      tm = new TimedMessage("Please enter an account");
      return;
      }

    // The commands are separate ifs, but their names differ, so at most one branch runs; Entries
    // swaps the frame's centre to a TransactionView for the selected account, with a shorter title
    // on screens 320 px wide or less.
    if (eventName.equals("Entries"))
      {
      // Same store-index mapping as showPage uses for the cursor row.
      int i = (Jabp.as.size()-1)-startPos-currentPos;
      selectedAccount = Jabp.as.getAccount(i);
      if (selectedAccount == null) return;
      Jabp.fm.hideComponents();
      if (Jabp.fm.screenSize.width > 320)
        Jabp.fm.setTitle("Jabp: Transactions for " + selectedAccount.name);
      else Jabp.fm.setTitle("Jabp: " + selectedAccount.name);
      selectedAccount.tv = new TransactionView(selectedAccount, false);
      Jabp.fm.add("Center", selectedAccount.tv); 
      selectedAccount.tv.setVisible(true);
      Jabp.fm.show(); 
      selectedAccount.tv.requestFocus();
      }
    
    if (eventName.equals("New"))
      {
      selectedAccount = new Account();
      selectedAccount = selectedAccount.getUserInput();
      // A null from getUserInput ends the command with nothing stored.
      if (selectedAccount == null) return;
      // Names are the keys of the store's ht, so a duplicate is refused before anything is
      // written.
      if (Jabp.as.ht.containsKey(selectedAccount.name))
        {
        tm = new TimedMessage("Account " + selectedAccount.name + " already exists");
        return;
        }
      Jabp.as.addAccount(selectedAccount);
      // A sync record flagged 1 marks an addition; the Edit and Delete branches use -1 for removed
      // records.
      Jabp.fm.writeSyncRecord(Jabp.as.toByteArray(selectedAccount), 1);
      tm = new TimedMessage("Account " + selectedAccount.name + " added");
      // Totals grow by the new account's amounts instead of being re-summed, and checkMinMax may
      // widen the amount columns.
      totals.open += selectedAccount.open;
      totals.current += selectedAccount.current;
      totals.today += selectedAccount.today;
      totals.reconciled += selectedAccount.reconciled;
      checkMinMax(selectedAccount);
      Jabp.fm.show();
      // Keeps the cached count in step with the store.
      numItems++; //add to number of items
      repaint(); //this is ok as only one item added
      }
    
    if (eventName.equals("Edit"))
      {
      int i = (Jabp.as.size()-1)-startPos-currentPos;
      selectedAccount = Jabp.as.getAccount(i);
      if (selectedAccount == null) return;
      Account oldAccount = Jabp.as.getAccount(i);
      // Name, record length and balances are captured before editAccount so the rename, the
      // reclaimed space and the total changes can be worked out afterwards.
      String oldName = selectedAccount.name; //save old name incase name changed
      int oldAccountLength = Jabp.as.calculateAccountLength(selectedAccount);
      Balance oldBalance = new Balance();
      oldBalance.open = selectedAccount.open;
      oldBalance.current = selectedAccount.current;
      oldBalance.today = selectedAccount.today;
      oldBalance.reconciled = selectedAccount.reconciled;
      selectedAccount = selectedAccount.editAccount(selectedAccount);
      if (selectedAccount == null) return;
      // On a rename the new name is first checked for duplicates, then the transaction and
      // standing-order files are rewritten with it, both stores are reopened, and the Position
      // entry moves to the new key; get must precede remove.
      if (!selectedAccount.name.equals(oldName)) //new name?
        {
        if (Jabp.as.ht.containsKey(selectedAccount.name))
          {
          tm = new TimedMessage("Account " + selectedAccount.name + " already exists");
          return;
          }
        Jabp.ts.updateTransactionFile(oldName, selectedAccount.name, true); //name was changed
        Jabp.ts = new TransactionStore(Jabp.jabpFile); //refresh index
        Jabp.fm.sov = null; //standing orders will have to be reloaded
        Jabp.sos.updateStandingOrderFile(oldName, selectedAccount.name, true); //name was changed
        Jabp.sos = new StandingOrderStore(Jabp.jabpFile); //refresh index
        Jabp.sos.sortStandingOrderIndex();
        Position p = (Position)Jabp.as.ht.get(oldName);
        Jabp.as.ht.remove(oldName);
        Jabp.as.ht.put(selectedAccount.name, p);
        }
      Jabp.fm.writeSyncRecord(Jabp.as.toByteArray(oldAccount), -1); //mark original record as deleted
      Jabp.fm.writeSyncRecord(Jabp.as.toByteArray(selectedAccount), 1); //add amended record as added
      Jabp.as.setAccount2(selectedAccount, true);
      Jabp.jp.reclaimSpace += oldAccountLength;
      // Totals shift by each difference, e.g. current going from 100 to 250 adds 150.
      totals.open += selectedAccount.open - oldBalance.open;
      totals.current += selectedAccount.current - oldBalance.current;
      totals.today += selectedAccount.today - oldBalance.today;
      totals.reconciled += selectedAccount.reconciled - oldBalance.reconciled;
      checkMinMax(selectedAccount);
      Jabp.fm.show(); 
      repaint(); //this is ok as only one item changed
      }
    
    if (eventName.equals("Show"))
      {
      int i = (Jabp.as.size()-1)-startPos-currentPos;
      selectedAccount = Jabp.as.getAccount(i);
      if (selectedAccount == null) return;
      selectedAccount.showAccount(selectedAccount);
      }

    if (eventName.equals("Delete"))
      {
      DialogManager dm = new DialogManager("Delete");
      // Only the text "Cancel" aborts; any other button returned proceeds to the checks below.
      dm.addCenteredText("Are you sure?");
      dm.addOKCancelButtons();
      dm.centerShow();
      String text = dm.checkButtonText();
      dm.dispose();
      if (text.equals("Cancel"))return;

      int i = (Jabp.as.size()-1)-startPos-currentPos;
      selectedAccount = Jabp.as.getAccount(i);
      if (selectedAccount == null) return;
      int accountLength = Jabp.as.calculateAccountLength(selectedAccount);
      // An account that has any transactions in its index, or is named by any standing order, is
      // refused and the message is cleared.
      selectedAccount.ti = new TransactionIndex(selectedAccount); 
      um = new UntimedMessage("Checking...");
      if (selectedAccount.ti.size() > 0) //ensure no transactions
        {
        um.removeMessage();
        tm = new TimedMessage("Cannot delete - there are transactions");
        return;
        }

      java.util.Enumeration ckeys; //check no standing orders 
      String ckey = "";
      ckeys = Jabp.sos.ht.keys();
      while (ckeys.hasMoreElements())
        {
        ckey = (String)ckeys.nextElement();
        StandingOrder so = Jabp.sos.getStandingOrder(ckey);
        if (so.account.name.equals(selectedAccount.name))
          {
          um.removeMessage();
          tm = new TimedMessage("Cannot delete - there are orders");
          return;
          }
        }

      um.removeMessage();  //it's ok to delete

      // Totals are reduced before the account is deleted; the min/max range is left unchanged.
      totals.open -= selectedAccount.open;
      totals.current -= selectedAccount.current;
      totals.today -= selectedAccount.today;
      totals.reconciled -= selectedAccount.reconciled;
      Jabp.as.deleteAccount(selectedAccount);
      Jabp.jp.reclaimSpace += accountLength;

      selectedAccount.ti.deleteIndexFile(selectedAccount);  
      Jabp.fm.writeSyncRecord(Jabp.as.toByteArray(selectedAccount), -1); //mark deleted for sync
      Jabp.fm.show();
      numItems--; //one less item
      // If the removed row was last in display order, the cursor steps up a row, or the page
      // scrolls up one when the cursor is already on row 0; e.g. 5 accounts with startPos 0 and
      // currentPos 4 leave 4 accounts and the cursor moves to row 3.
      if ((numItems > 0) && (startPos + currentPos > numItems-1)) //we've removed the last item
        if (currentPos > 0)
          {
          currentY = currentY - fontHeight;
          currentPos -= 1;
          }
        else startPos = startPos-1;
      repaint();
      }
    
    if (eventName.equals("Sort"))
      {
      // Sorting reorders the store index, so the view goes back to the top.
      um = new UntimedMessage("Sorting...");
      Jabp.as.sortAccountIndex();
      um.removeMessage();
      startPos = 0;
      currentPos = 0;
      currentY = fontHeight;
      repaint();
      }
    }


  public void keyReleased(java.awt.event.KeyEvent e){;}


  public void keyPressed(java.awt.event.KeyEvent e)
    {
    // VK_LEFT and VK_RIGHT (left and right arrows) page up and down just like VK_PAGE_UP and
    // VK_PAGE_DOWN.
    if ((e.getKeyCode() == java.awt.event.KeyEvent.VK_LEFT) || (e.getKeyCode() == java.awt.event.KeyEvent.VK_PAGE_UP)) //pgUp
      {
      // Same behaviour as a press on the header band.
      if (startPos == 0) //at top?
        {
        currentPos = 0;
        currentY = fontHeight;
        }
      else
        {
        startPos -= numItemsPage; //page up
        if (startPos < 0) startPos = 0; //back to top
        }
      repaint();
      return;
      }
    
    if ((e.getKeyCode() == java.awt.event.KeyEvent.VK_RIGHT) || (e.getKeyCode() == java.awt.event.KeyEvent.VK_PAGE_DOWN)) //pgDown
      {
      // Same behaviour as a press on the footer band.
      startPos += numItemsPage; //page down
      if (startPos+currentPos > numItems-1) //past end
        {
        currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0); 
        startPos = Math.max((numItems-1) - currentPos, 0);
        currentY = (currentPos*fontHeight) + fontHeight;
        }  
      repaint(); //this is ok as we cannot page down past end of screen
      return; 
      }

    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_HOME)//home
      {
      startPos = 0;
      currentPos = 0; 
      currentY = fontHeight;
      repaint();
      return; 
      }

    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_END)//end
      {
      // End uses the same formula as paging past the end: the last page, with the cursor on its
      // last row.
      currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0); 
      startPos = Math.max((numItems-1) - currentPos, 0);
      currentY = (currentPos*fontHeight) + fontHeight;
      repaint();
      return; 
      }

    // Enter, or that key code when machineType is "UIQ3", opens the commands; with no accounts
    // nothing happens.
    if ((e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) || ((e.getKeyCode() == 63562) && Jabp.jp.machineType.equals("UIQ3")))
      {
      if (numItems == 0) return;
      if (Jabp.jp.optionsDisplay == 1)
          processEvent(""); //display menu of options
      else displayPopupMenu();
      return;
      }

    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_UP) //up arrow
      {
      drawUp();
      return;
      }

    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN) //arrow down
      {
      drawDown();
      return;
      }

    // Shortcuts compare the exact character, so only lowercase letters trigger New, Edit, Delete
    // and Show, and '1' opens Entries.
    if (e.getKeyChar() == '1')
      {processEvent("Entries"); return;}

    if (e.getKeyChar() == 'n')
      {processEvent("New"); return;}

    if (e.getKeyChar() == 'e')
      {processEvent("Edit"); return;}

    if (e.getKeyChar() == 'd')
      {processEvent("Delete"); return;}

    if (e.getKeyChar() == 's')
      {processEvent("Show"); return;}

    return;
      }


  public void keyTyped(java.awt.event.KeyEvent e){;}

  }
