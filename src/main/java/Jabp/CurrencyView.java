/*
 * Draws a scrollable, double-buffered list of the currencies in Jabp.ccys, last stored entry
 * first, with a heading row, a footer row and a highlighted cursor row, and turns mouse, drag and
 * key input into cursor moves, paging and commands. Each paint resizes the canvas from the frame,
 * draws header, rows and footer onto an offscreen image, then copies that image to the screen. The
 * view position lives in startPos (entries skipped from the end of the list), currentPos (cursor
 * row on the page) and currentY (the cursor row's pixel top), and the selected currency is read at
 * index size() - 1 - startPos - currentPos. Commands arrive as label strings from popup menu
 * items, the options dialog or letter keys. processEvent then adds, edits, shows, deletes or sorts
 * currencies, writes sync records, and carries a changed code into accounts, investments and
 * standing orders.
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
import java.util.Enumeration;

class CurrencyView
   extends Canvas
   implements ActionListener, MouseListener, MouseMotionListener, KeyListener
{
   /**
    * ccy is a working variable for commands and, after each showPage, the currency under the
    * cursor; oldccy keeps the pre-edit currency so its code and rate can be compared with the
    * edited one.
    */
   Currency ccy, oldccy;

   TimedMessage tm;
   UntimedMessage um;

   NumberFormat nf;
   /**
    * Last mouse press or release position; displayPopupMenu anchors the menu here, or at the
    * top-left corner while it is still null.
    */
   Point point;
   /**
    * g1 and image are the offscreen buffer, recreated by setPositions on every paint, so g1 stays
    * null until the first paint.
    */
   Graphics g1;
   Image image;
   Font font;
   FontMetrics fm;
   PopupMenu pum;

   /**
    * start marks the first paint, when frame-to-canvas size differences are measured; oneClickFlag
    * defers opening the options until after the repaint that shows a new selection; dragScreen
    * makes the release that ends a drag do nothing.
    */
   boolean start = true, oneClickFlag = false, dragScreen = false;
   /**
    * pointerExecute is set only by a press inside the list area, and alwaysDisplayMenu only by a
    * press below the last row; mouseReleased acts on both.
    */
   boolean pointerExecute, alwaysDisplayMenu = false;

   /**
    * Geometry in pixels and paging in rows: numItemsPage rows fit between header and footer,
    * ratePosition plus numberWidth is the right edge of the rate column, and currencyWidth caps
    * the drawn code.
    */
   int width, height,
   currentX, currentY, oldX, oldY, 
   lastDragY, numItems, numItemsPage,
   fontHeight, fontAdjust, fontWidth,
   currentPos, startPos, spacing, numberWidth,
   ratePosition, currencyWidth;

   CurrencyView()
   {
      font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
      setFont(font);
      fm = getFontMetrics(font);

      // Row pitch is the font's line height plus the configured extra space, and fontAdjust is the
      // baseline offset inside a row, so text in row r is drawn at r*fontHeight + fontAdjust.
      fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
      fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace/2 + Jabp.jp.fontAdjustment;

      // The cursor starts on the first list row, just below the header at y = fontHeight.
      currentX = 0;
      currentY = fontHeight;
      currentPos = 0;
      startPos = 0;

      // Rates show exactly four decimals, so 1.5 becomes 1.5000; an isGroupingUsed of 0 turns
      // grouping separators off.
      nf = NumberFormat.getInstance();
      nf.setMinimumFractionDigits(4);
      nf.setMaximumFractionDigits(4);
      
      if (Jabp.jp.isGroupingUsed == 0)
         nf.setGroupingUsed(false);
      else
         nf.setGroupingUsed(true);
      
      addMouseListener(this);
      addMouseMotionListener(this);
      addKeyListener(this);

      // numItems is a cached count, so every add or delete in processEvent must adjust it to keep
      // paging in step with Jabp.ccys.
      numItems = Jabp.ccys.size();
   }

   public void paint(Graphics g)
   {
      // To get adj. first time round
      if (start)
      {
         // On the first paint the frame's size minus this canvas's size is stored, and
         // setPositions subtracts it on every later paint to fit the canvas inside the frame.
         start = false;
         Jabp.fm.adjWidth = Jabp.fm.getSize().width - getSize().width;
         Jabp.fm.adjHeight = Jabp.fm.getSize().height - getSize().height;
      }

      // setPositions must run first because it creates the image and g1 that the drawing steps
      // below use.
      setPositions();
      g1.clearRect(0, 0, width, height);
      g1.setFont(font);

      showHeader();
      showPage();
      showFooter();

      g.drawImage(image, 0, 0, this);

      // Runs after the image reaches the screen, so a one-click selection is visible before its
      // menu or dialog opens.
      processOneClick();
   }

   /**
    * Skips the default clear-then-paint step; paint already covers the whole area through the
    * offscreen image, which avoids flicker.
    */
   public void update(Graphics g)
   {
      paint(g);
   }

   /**
    * Draws up to numItemsPage rows starting startPos entries back from the end of the list, so the
    * last stored currency is the top row when startPos is 0.
    */
   void showPage()
   {
      g1.setColor(new Color(Jabp.jp.colorBackground));
      g1.fillRect(0, fontHeight, width, height - fontHeight*2);

      g1.setColor(new Color(Jabp.jp.colorFont));

      // With no currencies a prompt fills the first row; a press there has row index 0 >=
      // numItems, which opens the menu so New can be chosen.
      if (numItems == 0)
      {
         g1.drawString("Click here to add currency",
         Jabp.jp.widthAdjustment, fontHeight + fontAdjust);
         return;
      }

      for (int i=0; i<numItemsPage; i++)
      {
         // Stops early on the last page when fewer entries remain than rows, e.g. 10 items with
         // startPos 8 draws 2 rows.
         if (i + startPos > numItems - 1)
            break;

         if (i == currentPos)
         {
            g1.setColor(new Color(Jabp.jp.colorCursor));
            g1.fillRect(0, i*fontHeight + fontHeight, width, fontHeight);
            g1.setColor(new Color(Jabp.jp.colorFont));
         }

         // Row i maps to index size()-1-i-startPos; with 10 items and startPos 3, row 0 is index
         // 6.
         ccy = Jabp.ccys.getCurrency(Jabp.ccys.size() - 1 - i - startPos);
         buildLine(ccy, i*fontHeight + fontHeight);
      }

      ccy = Jabp.ccys.getCurrency(Jabp.ccys.size() - 1 - startPos - currentPos);
   }

   void showHeader()
   {
      g1.setColor(new Color(Jabp.jp.colorHeading));
      g1.fillRect(0, 0, width, fontHeight);
      g1.setColor(new Color(Jabp.jp.colorFont));

      g1.drawString("Currency", Jabp.jp.widthAdjustment, fontAdjust);
      // Right-aligns the heading to the rate column's right edge, the same edge buildLine uses for
      // each number.
      g1.drawString("Rate", ratePosition + numberWidth
      - fm.stringWidth("Rate"), fontAdjust);
   }

   void showFooter()
   {
      g1.setColor(new Color(Jabp.jp.colorHeading));
      g1.fillRect(0, height - fontHeight, width, fontHeight);
      g1.setColor(new Color(Jabp.jp.colorFont));
   }

   /**
    * Moves the cursor one row up; on the first page row it scrolls one entry back and keeps the
    * cursor in place, and on the very first entry it does nothing.
    */
   void drawUp()
   {
      if (startPos + currentPos <= 0)
         return;

      oldY = currentY;
      currentY -= fontHeight;

      currentPos--;

      // Only a scroll needs a full repaint; otherwise just the two rows touched, the new cursor
      // row and the old one below it, are redrawn.
      if (currentY < fontHeight)
      {
         currentY = fontHeight;
         startPos--;

         if (startPos < 0)
            startPos = 0;

         // Undoes the decrement above, so the cursor stays on page row 0 while the list scrolls.
         currentPos++;

         repaint();
      }
      else
         repaint(0, currentPos*fontHeight + fontHeight, width, fontHeight*2);
   }

   /**
    * Moves the cursor one row down; when that row would reach the footer it scrolls one entry
    * forward instead, and on the last entry it does nothing.
    */
   void drawDown()
   {
      if (startPos + currentPos >= numItems - 1)
         return;

      oldY = currentY;
      currentY += fontHeight;

      currentPos++;

      // Tests whether the cursor row would overlap the footer; with height 300 and fontHeight 20,
      // currentY 280 gives 320 > 300, so the list scrolls.
      if (currentY + fontHeight*2 > height)
      {
         currentY -= fontHeight;
         startPos++;
         currentPos--;

         if (startPos > numItems - 1)
            startPos = numItems - 1 - currentPos;

         repaint();
      }
      else
         repaint(0, (currentPos - 1)*fontHeight + fontHeight,
         width, fontHeight*2);
   }

   /**
    * Draws one row: the code, with " (*)" added for the home currency and cut from the right until
    * it fits currencyWidth, then the rate right-aligned to the rate column.
    */
   void buildLine(Currency ccy, int y)
   {
      String s = ccy.code;
      
      if (s.equals(Jabp.homeCurrency.code))
         s += " (*)";

      int len = s.length();

      // Tries the full string, then one character shorter on each pass; if not even one character
      // fits, no code is drawn.
      for (int i=0; i<len; i++)
      {
         if (fm.stringWidth(s.substring(0, len - i)) <= currencyWidth)
         {
            g1.drawString(s.substring(0, len - i),
            Jabp.jp.widthAdjustment, y + fontAdjust);
            break;
         }
      }

      s = nf.format(ccy.rate);

      g1.drawString(s,
      ratePosition + numberWidth - fm.stringWidth(s),
      y + fontAdjust);
   }

   /**
    * Recomputes size and column layout from the frame size on each paint, so a resized frame takes
    * effect at the next repaint.
    */
   void setPositions()
   {
      width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
      height = Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight;

      setSize(width, height);
      image = createImage(width, height);
      g1 = image.getGraphics();
      // Two rows go to header and footer; height 300 with fontHeight 20 leaves 13 list rows.
      numItemsPage = height/fontHeight - 2;

      // The gap between code and rate columns grows with width: 10 up to 500 pixels, 20 up to 640,
      // and 30 above that.
      spacing = 10 ;
      if (width > 500)
         spacing = 20;
      if (width > 640)
         spacing = 30;

      // A setting of 0 means measure a sample number in the current font, with or without a
      // grouping comma to match the formatter.
      if (Jabp.jp.numberWidthInPixels == 0)
      {
         if (Jabp.jp.isGroupingUsed == 0)
            numberWidth = fm.stringWidth("999999.99");
         else
            numberWidth = fm.stringWidth("999,999.99");
      }
      else
         numberWidth = Jabp.jp.numberWidthInPixels;
      
      // The code column gets what remains, capped at two thirds of the width; width 400,
      // numberWidth 70, widthAdjustment 2 and spacing 10 give 316, capped to 266, so ratePosition
      // is 268 and rates end at 338.
      currencyWidth = width - numberWidth - Jabp.jp.widthAdjustment*2 - spacing;

      currencyWidth = Math.min(currencyWidth, width*2/3);
      
      ratePosition = currencyWidth + Jabp.jp.widthAdjustment;
   }

   /**
    * A source is handled only if the four characters after the first '[' of its toString are
    * "menu"; AWT menu item names begin that way, so the item's label becomes the command.
    */
   public void actionPerformed(ActionEvent ae)
   {
      String s = ae.getSource().toString();
      int n = s.indexOf("[");
      String sourcePrefix = s.substring(n + 1, n + 5);

      if (sourcePrefix.equals("menu"))
         processEvent(((MenuItem)ae.getSource()).getLabel());
   }

   public void mouseClicked(MouseEvent me) {}
   public void mouseEntered(MouseEvent me) {}
   public void mouseExited(MouseEvent me) {}

   /**
    * A press in the header pages up, or moves the cursor to the top when already on the first
    * page; a press in the footer pages down; a press in the list only arms mouseReleased.
    */
   public void mousePressed(MouseEvent me)
   {
      point = me.getPoint();
      int y = point.y;
      lastDragY = y;
      pointerExecute = false;
      alwaysDisplayMenu = false;

      if (y < fontHeight)
      {
         if (startPos == 0)
         {
            currentPos = 0;
            currentY = fontHeight;
         }
         else
         {
            startPos -= numItemsPage;

            if (startPos < 0)
               startPos = 0;
         }

         repaint();
      }
      else if (y > (height - fontHeight))
      {
         startPos += numItemsPage;

         // Paging past the end lands on the last page with the cursor on its bottom row; 30 items
         // and 13 rows give currentPos 12 and startPos 17.
         if (startPos + currentPos > numItems - 1)
         {
            currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
            startPos = Math.max(numItems - 1 - currentPos, 0);
            currentY = currentPos*fontHeight + fontHeight;
         }

         repaint();
      }
      else
      {
         pointerExecute = true;

         // Row index from the top of the list area; a press below the last filled row asks for the
         // menu on release instead of moving the cursor.
         if ((y - fontHeight)/fontHeight >= numItems)
            alwaysDisplayMenu = true;
         else
            repaint();
      }
   }

   /**
    * Completes a click: the release ending a drag is ignored, a release on the cursor row or below
    * the list opens the options, and any other row moves the cursor there.
    */
   public void mouseReleased(MouseEvent me)
   {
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

      if (!pointerExecute)
         return;

      point = me.getPoint();

      // pos is the page row under the pointer, e.g. y 75 with fontHeight 20 gives row 2.
      int y = point.y, pos = (y - fontHeight)/fontHeight;

      if (pos == currentPos || startPos + pos >= numItems)
      {
         if (Jabp.jp.optionsDisplay == 1)
            processEvent("");
         else
            displayPopupMenu();
      }
      else
      {
         currentPos = pos;
         currentY = (currentPos + 1)*fontHeight;
         repaint();

         // With oneClick set, the flag makes the next paint open the options, so one click both
         // selects and opens.
         if (Jabp.jp.oneClick > 0)
         {
            oneClickFlag = true;
         }
      }
   }

   /**
    * Scrolls by whole rows of pointer travel; integer division drops partial rows and lastDragY
    * changes only after a move, so a slow drag accumulates until it passes a full row.
    */
   public void mouseDragged(MouseEvent me)
   {
      point = me.getPoint();
      int y = point.y,
      move = (y - lastDragY)/fontHeight;

      // A positive move shows earlier entries and moves the cursor down by the same count, clamped
      // to the page's last filled row.
      if (move > 0) // Up
      {
         startPos -= move;

         if (startPos < 0)
            startPos = 0;

         currentPos += move;

         if (currentPos > Math.min(numItems, numItemsPage) - 1)
            currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);

         currentY = currentPos*fontHeight + fontHeight;
         lastDragY = y;
         repaint();
         // Marks the gesture so mouseReleased skips its click handling.
         dragScreen = true;
      }
      else if (move < 0) // Down
      {
         // A negative move raises startPos, clamps to the last page if that runs past the end,
         // then moves the cursor up, but not above row 0.
         startPos -= move;

         if (startPos + currentPos > numItems - 1)
         {
            currentPos = Math.min(numItems, numItemsPage) - 1;
            startPos = numItems - 1 - currentPos;
            currentY = currentPos*fontHeight + fontHeight;
         }

         currentPos += move;

         if (currentPos < 0)
            currentPos = 0;

         currentY = currentPos*fontHeight + fontHeight;
         lastDragY = y;
         repaint();
         dragScreen = true;
      }
   }

   public void mouseMoved(MouseEvent me) {}

   /**
    * Called at the end of paint; clears the flag first so later paints do not reopen the options.
    */
   void processOneClick()
   {
      if (!oneClickFlag)
         return;

      oneClickFlag = false;

      if (Jabp.jp.optionsDisplay == 1)
         processEvent("");
      else
         displayPopupMenu();
   }

   /**
    * Builds a fresh menu each time and removes the previous one from the canvas so menus do not
    * pile up; each item reports to actionPerformed.
    */
   void displayPopupMenu()
   {
      if (pum != null)
         remove(pum);
      pum = new PopupMenu();
      MenuItem mi1 = new MenuItem("New");
      MenuItem mi2 = new MenuItem("Edit");
      MenuItem mi3 = new MenuItem("Delete");
      MenuItem mi4 = new MenuItem("Show");
      MenuItem mi5 = new MenuItem("Sort");
      MenuItem mi6 = new MenuItem("Cancel");
      mi1.addActionListener(this);
      mi2.addActionListener(this);
      mi3.addActionListener(this);
      mi4.addActionListener(this);
      mi5.addActionListener(this);
      mi6.addActionListener(this);
      pum.add(mi1);
      pum.add(mi2);
      pum.add(mi3);
      pum.add(mi4);
      pum.add(mi5);
      pum.add(mi6);

      add(pum);

      int x = 0, y = 0;

      // With no pointer position yet, as after keyboard-only use, the menu opens at the canvas's
      // top-left corner.
      if (point == null)
         pum.show(this, x, y);
      else
      {
         int numElements = 5;

         y = movePopup(numElements, y);

         pum.show(this, x + point.x, y + point.y);
      }
   }

   /**
    * Returns a y offset that lifts the menu so an estimated height of 4/3 row per element stays
    * above the bottom; 5 elements at fontHeight 20 give 133, so a press at y 250 with height 300
    * gives -83 and the menu opens at 167.
    */
   int movePopup(int numElements, int y)
   {
      int adj = (4*numElements*fontHeight)/3;

      if (y + point.y + adj > height)
         y = height - adj - point.y;

      return y;
   }

   /**
    * Runs one command named by its label; an empty string first asks through the options dialog
    * and uses the button chosen. s is not changed after that, so only the block matching the label
    * runs.
    */
   void processEvent(String s)
   {
      int pos;

      if (s.equals(""))
      {
         // The dialog offers New, Edit, Delete, Sort and Cancel; Show is reached only from the
         // popup menu or the 's' key.
         DialogManager dm = new DialogManager("Options");

         dm.addButton("New");
         dm.addButton("Edit");
         dm.addButton("Delete");
         dm.addButton("Sort");
         dm.addButton("Cancel");

         dm.centerShow();
         s = dm.checkButtonText();

         dm.dispose();
      }

      if (s.equals("Cancel"))
         return;

      if (s.equals("New"))
      {
         ccy = new Currency();

         ccy = ccy.getUserInput();

         if (ccy == null)
            return;

         // Codes must be unique: an existing match stops the add with a message, and nothing is
         // stored.
         for (int i=0; i<Jabp.ccys.size(); i++)
         {
            if (Jabp.ccys.getCurrency(i).code.equals(ccy.code))
            {
               tm = new TimedMessage("Currency " + ccy.code
               + " already exists");

               return;
            }
         }

         // Add to currency list
         Jabp.ccys.addCurrency2(ccy);

         // Write sync record
         Jabp.fm.writeSyncRecord(Jabp.ccys.toByteArray(ccy), 3);

         tm = new TimedMessage("Currency " + ccy.code + " added");

         // Keeps the cached count in step with the list after the add.
         numItems ++;

         repaint();
      }

      if (s.equals("Edit"))
      {
         if (numItems == 0)
            return;

         // oldccy is the entry under the cursor; editCurrency returns the changed currency, or
         // null when the edit is abandoned.
         oldccy = Jabp.ccys.getCurrency(Jabp.ccys.size() - 1 - startPos - currentPos);
         String code = oldccy.code;
         
         ccy = new Currency();

         ccy = ccy.editCurrency(oldccy);

         if (ccy == null)
            return;

         // The duplicate check runs only for a changed code, since an unchanged code would match
         // the entry itself.
         if (!ccy.code.equals(code))
         {
            for (int i=0; i<Jabp.ccys.size(); i++)
            {
               if (Jabp.ccys.getCurrency(i).code.equals(ccy.code))
               {
                  tm = new TimedMessage("Currency " + ccy.code
                  + " already exists");

                  return;
               }
            }
         }
         
         // May also be home currency
         if (code.equals(Jabp.homeCurrency.code))
            Jabp.homeCurrency = ccy;

         // Write sync records
         Jabp.fm.writeSyncRecord(Jabp.ccys.toByteArray(oldccy), -3);
         // The old record is written with -3 and the edited one with 3, the same codes that Delete
         // and New use.
         Jabp.fm.writeSyncRecord(Jabp.ccys.toByteArray(ccy), 3);

         // Update currency list
         Jabp.ccys.setCurrency(ccy, Jabp.ccys.size() - 1 - startPos - currentPos);

         // Update accounts
         um = new UntimedMessage("Updating accounts");
         
         // Each account, investment and standing order on the old code is moved to the new code
         // and saved, so a changed code keeps its references; a message shows while each pass
         // runs.
         Enumeration accountNames = Jabp.as.ht.keys();
         String accountName;
         Account a;
         
         while (accountNames.hasMoreElements())
         {
            accountName = (String) accountNames.nextElement();
            a = Jabp.as.getAccount(accountName);
            if (a.currency.equals(oldccy.code))
            {
               a.currency = ccy.code;
               Jabp.as.setAccount(a, true);
            }
         }
         
         um.removeMessage();
         
         // Update investments
         um = new UntimedMessage("Updating investments");
         
         Enumeration investmentNames = Jabp.is.ht.keys();
         String investmentName;
         Investment inv;
         
         while (investmentNames.hasMoreElements())
         {
            investmentName = (String) investmentNames.nextElement();
            inv = Jabp.is.getInvestment(investmentName);
            if (inv.currency.equals(oldccy.code))
            {
               inv.currency = ccy.code;
               Jabp.is.setInvestment(inv, true);
            }
         }
         
         um.removeMessage();
         
         // Update standing orders
         um = new UntimedMessage("Updating Standing Orders");
         
         Enumeration soNames = Jabp.sos.ht.keys();
         String soName;
         StandingOrder so;
         
         while (soNames.hasMoreElements())
         {
            soName = (String) soNames.nextElement();
            so = Jabp.sos.getStandingOrder(soName);
            
            if (so.currency.equals(oldccy.code))
            {
               so.currency = ccy.code;
               Jabp.sos.setStandingOrder2(so, true);
            }
         }
         
         // Once standing orders are done, the rate check below triggers an FX adjustment only when
         // the rate moved by more than 0.0001, the smallest step shown at four decimals.
         um.removeMessage();

         // Make FX Adjustment
         if (Math.abs(ccy.rate - oldccy.rate) > 0.0001)
            Jabp.ccys.processFXAdjustment(ccy, oldccy);

         repaint();
      }

      if (s.equals("Show"))
      {
         if (numItems == 0)
            return;

         // Shows the cursor's currency; the null check stops before showCurrency when no entry is
         // returned.
         pos = Jabp.ccys.size() - 1 - startPos - currentPos;
         ccy = Jabp.ccys.getCurrency(pos);

         if (ccy == null)
            return;

         ccy.showCurrency(ccy);
      }

      // After confirmation, deletion is still refused for the home currency or for a code used by
      // any account or investment.
      if (s.equals("Delete"))
      {
         if (numItems == 0)
            return;

         // Confirm user wants to delete
         DialogManager dm = new DialogManager("Delete");
         dm.addCenteredText("Are you sure?");
         dm.addOKCancelButtons();
         dm.centerShow();

         // Any button other than Cancel counts as confirmation.
         if (dm.checkButtonText().equals("Cancel"))
            return;

         pos = Jabp.ccys.size() - 1 - startPos - currentPos;
         ccy = Jabp.ccys.getCurrency(pos);
         String code = ccy.code;

         if (code.equals(Jabp.homeCurrency.code))
         {
            tm = new TimedMessage("Cannot delete home currency");
            return;
         }
         
         Enumeration accountNames = Jabp.as.ht.keys();
         String accountName;
         
         while (accountNames.hasMoreElements())
         {
            accountName = (String) accountNames.nextElement();
            if (code.equals(Jabp.as.getAccount(accountName).currency))
            {
               tm = new TimedMessage("Currency used by account");
               return;
            }
         }
         
         Enumeration investmentNames = Jabp.is.ht.keys();
         String investmentName;
         
         while (investmentNames.hasMoreElements())
         {
            investmentName = (String) investmentNames.nextElement();
            if (code.equals(Jabp.is.getInvestment(investmentName).currency))
            {
               tm = new TimedMessage("Currency used by investment");
               return;
            }
         }

         // Delete from currency list
         Jabp.ccys.deleteCurrency(Jabp.ccys.size() - 1 - startPos - currentPos);

         // Write sync record
         Jabp.fm.writeSyncRecord(Jabp.ccys.toByteArray(ccy), -3);

         // If the cursor now points past the end it is pulled back onto the list: 5 items with the
         // cursor on page row 4 leave 4 items and the cursor on row 3, while a cursor on row 0
         // makes the page start one entry earlier instead.
         numItems --;

         if (numItems > 0)
         {
            if (startPos + currentPos > numItems - 1)
            {
               if (currentPos > 0)
               {
                  currentY -= fontHeight;
                  currentPos --;
               }
               else
                  startPos --;
            }
         }

         repaint();
      }

      if (s.equals("Sort"))
      {
         um = new UntimedMessage("Sorting...");
         // Sorts the whole list, indices 0 to size()-1, then returns the view to the top because
         // the cursor's entry may have moved.
         Sort.sortCurrency(Jabp.ccys, 0, Jabp.ccys.size() - 1, true);
         um.removeMessage();

         startPos = 0;
         currentPos = 0;
         currentY = fontHeight;
         repaint();
      }
   }

   public void keyReleased(KeyEvent ke) {}

   /**
    * Keys mirror the mouse: Left/Page Up and Right/Page Down page like header and footer presses,
    * Home and End jump to the first and last entries, arrows move one row, and n, e, d and s run
    * New, Edit, Delete and Show.
    */
   public void keyPressed(KeyEvent ke)
   {
      if (ke.getKeyCode() == KeyEvent.VK_LEFT
      || ke.getKeyCode() == KeyEvent.VK_PAGE_UP)
      {
         if (startPos == 0)
         {
            currentPos = 0;
            currentY = fontHeight;
         }
         else
         {
            startPos -= numItemsPage;

            if (startPos < 0)
               startPos = 0;
         }

         repaint();
      }
      else if (ke.getKeyCode() == KeyEvent.VK_RIGHT
      || ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
      {
         startPos += numItemsPage;

         if (startPos + currentPos > numItems - 1)
         {
            currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
            startPos = Math.max(numItems - 1 - currentPos, 0);
            currentY = currentPos*fontHeight + fontHeight;
         }

         repaint();
      }
      else if (ke.getKeyCode() == KeyEvent.VK_HOME)
      {
         startPos = 0;
         currentPos = 0;
         currentY = fontHeight;
         repaint();
      }
      else if (ke.getKeyCode() == KeyEvent.VK_END)
      {
         // End fills the last page; 30 items and 13 rows put the cursor on row 12 with startPos
         // 17, and 5 items give row 4 with startPos 0.
         currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
         startPos = Math.max(numItems - 1 - currentPos, 0);
         currentY = currentPos*fontHeight + fontHeight;
         repaint();
      }
      else if (ke.getKeyCode() == KeyEvent.VK_ENTER
      || (ke.getKeyCode() == 63562 && Jabp.jp.machineType.equals("UIQ3")))
      {
         // Enter, or key code 63562 when machineType is "UIQ3", opens the options unless the list
         // is empty.
         if (numItems == 0)
            return;

         if (Jabp.jp.optionsDisplay == 1)
            processEvent("");
         else
            displayPopupMenu();
      }
      else if (ke.getKeyCode() == KeyEvent.VK_UP)
      {
         drawUp();
      }
      else if (ke.getKeyCode() == KeyEvent.VK_DOWN)
      {
         drawDown();
      }
      else if (ke.getKeyChar() == 'n')
         processEvent("New");
      else if (ke.getKeyChar() == 'e')
         processEvent("Edit");
      else if (ke.getKeyChar() == 'd')
         processEvent("Delete");
      else if (ke.getKeyChar() == 's')
         processEvent("Show");
   }

   public void keyTyped(KeyEvent ke) {}
}
