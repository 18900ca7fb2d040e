/*
 * Draws a one-page net worth summary on a canvas, using an off-screen image that each paint
 * rebuilds. paint runs setPositions, then the header, page and footer, then copies the image to
 * the screen. showPage adds each account's today balance into a total for its type and values
 * every investment through its currency rate. It also sets totalAmount, which showFooter reads, so
 * the page must be drawn before the footer. A mouse press or the Enter key offers Close, through a
 * popup menu or an Options dialog, and Close returns to the account view.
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
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * This class displays net worth totals
 * by account type and investments
 */

class NetWorthView extends Canvas implements ActionListener, MouseListener, KeyListener {

  TimedMessage     tm;
  UntimedMessage   um;
  NumberFormat     nf;
  Point            point;
  PopupMenu        popupMenu;
  Graphics         g1;
  Image            image;
  Font             font;
  FontMetrics      fm;
  /**
   * Only the first paint records how much larger the frame is than this canvas, in adjWidth and
   * adjHeight; setPositions subtracts these on every later paint.
   */
  boolean          start = true;
  int              width, height;
  int              currentX, currentY, oldX, oldY;
  int              numItems, numItemsPage, fontHeight, fontAdjust, fontWidth;
  int              currentPos,startPos, numberWidth, nameWidth, amountPosition;
  double           totalAmount;

  NetWorthView() {

    font = new Font( Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);  // create new Graphics Font
    setFont( font);
    fm = getFontMetrics( font);

    fontHeight      = fm.getHeight() + Jabp.jp.fontSpace;   // set vertical space for each line
    fontAdjust      = Jabp.jp.fontSize + Jabp.jp.fontSpace/2 + Jabp.jp.fontAdjustment; // adjust for difference between desired Y position and position returned by Graphics
    currentX        = 0;
    currentY        = fontHeight;
    currentPos      = 0;
    startPos        = 0;

    // Amounts always show exactly two decimals, so 1234.5 is drawn as 1234.50 when grouping is
    // off.
    nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits( 2);
    nf.setMaximumFractionDigits( 2);                           // number format 2 decimal places
    if( Jabp.jp.isGroupingUsed == 0)
    nf.setGroupingUsed( false);                                // exclude thousands separator
    else
    nf.setGroupingUsed( true);

    addMouseListener( this);            // add a MouseListener
    addKeyListener( this);              // add a KeyListener
  }

  public void paint( Graphics g) {

    if( start) {
      start = false;
      Jabp.fm.adjWidth  = Jabp.fm.getSize().width - getSize().width;       // adjust width for exact screen size
      Jabp.fm.adjHeight = Jabp.fm.getSize().height - getSize().height;     // adjust height for exact screen size
    }

    // A fresh image is sized to the frame's current size on every paint, so resizing the frame is
    // followed on the next repaint.
    setPositions();

    g1.clearRect( 0, 0, width, height);
    g1.setFont( font);
    showHeader();
    showPage();
    showFooter();
/*
 * draw image onto screen
*/
    g.drawImage( image, 0, 0, this);
  }

  /**
   * Canvas's default update clears the area before painting; calling paint directly lets the
   * full-size image replace everything at once.
   */
  public void update( Graphics g) {
    paint( g);
  }

  void showPage() {

    g1.setColor( new Color( Jabp.jp.colorBackground));
    g1.fillRect( 0, fontHeight, width, height - fontHeight*2);
    g1.setColor( new Color( Jabp.jp.colorFont));

    currentY     = fontHeight;

    double banks       = 0;
    double cards       = 0;
    double cash        = 0;
    double assets      = 0;
    double liabilities = 0;
    double other       = 0;
    double investment  = 0;

    Hashtable htTotals = new Hashtable();
    Account   account;

    for( int i = 0; i < Jabp.as.size(); i++) {

      account = Jabp.as.getAccount( i);

      // A null account stops the page before any line is drawn, and totalAmount then keeps the
      // value from the previous paint.
      if( account == null)
        return;

      if( account.type.equals( "Bank"))
        banks += account.today;
      else if( account.type.equals( "Credit Card"))
        cards += account.today;
      else if( account.type.equals( "Cash"))
        cash  += account.today;
      else if( account.type.equals( "Asset"))
        assets  += account.today;
      else if( account.type.equals( "Liability"))
        liabilities += account.today;
      else {
        // An account type outside the five fixed ones gets its own running total in htTotals,
        // keyed by the type name. It is also added to other, which only feeds totalAmount.
        double totals = 0;

        if( htTotals.containsKey( account.type)) {
          totals = ( (Double) htTotals.get( account.type)).doubleValue();
        }

        totals = totals + account.today;
        htTotals.put( account.type, new Double( totals));
        other += account.today;
      }
    }

    if( Jabp.is.size() > 0) {

      Investment in;
      Currency   ccy;

      for( int i = 0; i < Jabp.is.size(); i++) {
        in = Jabp.is.getInvestment( i);
        ccy = Jabp.ccys.getCurrency( in.currency);
        // Investment value is holding times price divided by the currency rate; for example, 10
        // units at 5.00 with a rate of 2 gives 25.00.
        investment = investment + in.holding * in.price / ccy.rate;
      }
    }

    totalAmount = banks + cards + cash + assets + liabilities + other + investment;
    buildLine( "Banks", banks);
    buildLine( "Cards", cards);
    buildLine( "Cash",  cash);
    buildLine( "Assets",  assets);
    buildLine( "Liabilities",  liabilities);

    // Hashtable keys come back in no fixed order, so the extra type lines may appear in any order
    // between Liabilities and Investments.
    Enumeration typeNames = htTotals.keys();
    String      key;

    while( typeNames.hasMoreElements()) {

      key = (String) typeNames.nextElement();
      buildLine( key, ( (Double) htTotals.get( key)).doubleValue());
    }
    buildLine( "Investments", investment);
  }
/*
 * show page header
*/
  void showHeader() {

    g1.setColor( new Color( Jabp.jp.colorHeading));
    g1.fillRect( 0, 0, width, fontHeight);
    g1.setColor( new Color( Jabp.jp.colorFont));
    g1.drawString( "Net Worth", Jabp.jp.widthAdjustment, fontAdjust);
    g1.drawString( "Amount", amountPosition + numberWidth - fm.stringWidth( "Amount"), fontAdjust);
  }
/*
 * show page footer
*/
  void showFooter() {

    String m;

    g1.setColor( new Color( Jabp.jp.colorHeading));
    g1.fillRect( 0, height - fontHeight, width, fontHeight);
    g1.setColor( new Color( Jabp.jp.colorFont));
    g1.drawString( "Net Worth", Jabp.jp.widthAdjustment, height - fontHeight + fontAdjust);

    m = nf.format( totalAmount);
    g1.drawString( m, amountPosition + numberWidth - fm.stringWidth( m),
      height - fontHeight + fontAdjust);
  }

  void buildLine( String name, double amount) {

    // When the page has room for 12 or more rows, a blank row is added before each entry, so the
    // lines are spaced two rows apart.
    if( numItemsPage >= 12)
      currentY += fontHeight;

    g1.drawString( name, Jabp.jp.widthAdjustment, currentY + fontAdjust);
    // The amount is right-aligned so that its right edge sits at amountPosition + numberWidth, the
    // same edge as the header and footer amounts.
    g1.drawString( nf.format( amount), amountPosition + numberWidth - fm.stringWidth( nf.format( amount)), currentY + fontAdjust);
    currentY += fontHeight;
  }

  void setPositions() {

    width  = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
    height = Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight;
    setSize( width,  height);
    image      = createImage( width, height);
    g1         = image.getGraphics();
    // These are the rows between the header and the footer; for example, a height of 400 with
    // fontHeight 20 gives 18 rows.
    numItemsPage = height / fontHeight - 2;

    int pixelSpace = 10;

    if( width > 500)
      pixelSpace = 20;

    // A zero setting means the column is as wide as the widest expected amount in the current
    // font, with or without a thousands separator.
    if( Jabp.jp.numberWidthInPixels == 0) {
      if( Jabp.jp.isGroupingUsed == 0)
        numberWidth = fm.stringWidth( "999999.99");
      else
        numberWidth = fm.stringWidth( "999,999.99");
    } else {
      numberWidth = Jabp.jp.numberWidthInPixels;
    }
    // For example, width 600, numberWidth 60, widthAdjustment 5 and pixelSpace 20 give 510, less
    // 250 for a wide screen is 260. amountPosition is then 285.
    nameWidth   = width - numberWidth - Jabp.jp.widthAdjustment*2 - pixelSpace;
    if( width > 500)
      nameWidth -= 250;

    amountPosition = nameWidth + Jabp.jp.widthAdjustment + pixelSpace;
  }

  public void actionPerformed( ActionEvent e)  {

    String eventSource = e.getSource().toString();     // get event origin
    int    ptr = eventSource.indexOf( "[");    // find first [ character in String
    // The four characters after the first '[' in the source's string form must read "menu" before
    // the source is cast to MenuItem.
    String sourcePrefix = eventSource.substring( ptr+1, ptr+5);

    if( sourcePrefix.equals( "menu"))                   // check this is a MenuItem not a Button

      processEvent( ( (MenuItem) e.getSource()).getLabel());
  }

  public void mouseClicked( MouseEvent m) {

    point = m.getPoint();
  }

  public void mouseEntered( MouseEvent m) {

    point = m.getPoint();
  }

  public void mouseExited( MouseEvent m) {

    point = m.getPoint();
  }

  public void mousePressed( MouseEvent m) {

    point = m.getPoint();

    // Setting optionsDisplay to 1 chooses the Options dialog, and any other value chooses the
    // popup menu.
    if( Jabp.jp.optionsDisplay == 1)
      processEvent( "");
    else
      displayPopupMenu();
  }

  public void mouseReleased( MouseEvent m) {

    point = m.getPoint();
  }
/*
 * Called from mousePressed and keyPressed
 *
 * Displays a pop-up menu
 * with the list of options
 */
  void displayPopupMenu() {

    // Any earlier popup is detached first, so repeated presses do not pile menus onto the canvas.
    if( popupMenu != null) remove( popupMenu);
    popupMenu = new PopupMenu();
    MenuItem  m1        = new MenuItem( "Close");

    m1.addActionListener( this);

    popupMenu.add( m1);
    add( popupMenu);

    int x = 0;
    int y = 0;

    // point stays null if Enter is pressed before any mouse event, and the menu then opens at the
    // canvas's top-left corner.
    if( point == null)
      popupMenu.show( this, x, y);
    else
      popupMenu.show( this, point.x + x, point.y + y);
  }
/*
 * Handles the chosen option; if none is given,
 * shows an Options dialog to choose one
 */
  void processEvent( String choice) {

    // An empty choice comes from the dialog path; the label of the button pressed becomes the
    // choice handled below.
    if( choice.equals( "")) {

      DialogManager dm = new DialogManager( "Options");
      dm.addButton( "Close");

      dm.centerShow();
      choice = dm.checkButtonText();
      dm.dispose();
    }

    if( choice.equals( "Close"))

      Jabp.fm.setAccountView();
  }

  public void keyReleased( KeyEvent k) {
  }

  public void keyPressed( KeyEvent k) {

    // Only Enter opens the options; every other key is ignored.
    if( k.getKeyCode() == KeyEvent.VK_ENTER) {
      if( Jabp.jp.optionsDisplay == 1)
        processEvent( "");
      else
        displayPopupMenu();

      return;
    }
  }

  public void keyTyped( KeyEvent k) {
  }
}
