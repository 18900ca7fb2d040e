/*
 * Draws a scrollable, double-buffered list of the standing orders held in Jabp.sos, and turns
 * mouse, drag, key and menu input into commands on them. Each paint recomputes the column layout
 * from the frame size. It then draws the header, rows and footer into an off-screen image and
 * copies that image to the screen, with the last stored order at the top. Scroll state lives in
 * startPos (rows scrolled past), currentPos (the cursor row on the page) and currentY (the
 * cursor's pixel top); the input handlers change these and then call repaint. processEvent carries
 * out New, Edit, Delete, Show, Sort and Process: it updates the index in Jabp.sos, writes sync
 * records through Jabp.fm, and keeps numItems in step with the list by hand.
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
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

class StandingOrderView extends Canvas
        implements ActionListener, MouseListener, MouseMotionListener, KeyListener {
    /**
     * Date chosen in getUserDate and handed to processStandingOrders by the Process command.
     */
    Date date1;
    /**
     * Set by showPage to the order under the cursor after each redraw; it also serves as the row
     * variable while rows are drawn.
     */
    StandingOrder so;
    /**
     * so1 and so2 hold the orders being built or changed by processEvent; so1 is used only for the
     * transfer counterpart created under New.
     */
    StandingOrder so1;
    StandingOrder so2;
    TimedMessage tm;
    UntimedMessage um;
    NumberFormat nf;
    SimpleDateFormat sdf;
    /**
     * Last pressed or released mouse position; displayPopupMenu anchors the menu here, or at the
     * top-left corner while it is still null.
     */
    Point point;
    PopupMenu popupMenu;
    /**
     * g1 draws into image, the off-screen buffer that setPositions creates again at the current
     * size on every paint.
     */
    Graphics g1;
    Font font;
    FontMetrics fm;
    Image image;
    /**
     * Becomes true once a drag has scrolled the list, so the release that follows is swallowed
     * instead of selecting a row.
     */
    boolean dragScreen = false;
    /**
     * Set on a press inside the row area; mouseReleased acts on a row only when this is true, so
     * releases after header or footer presses do nothing more.
     */
    boolean pointerExecute;
    /**
     * Set when the press lands below the last row; the release then opens the popup menu directly.
     */
    boolean alwaysDisplayMenu = false;
    int width;
    int height;
    int currentX;
    int currentY;
    int oldX;
    int oldY;
    int lastDragY;
    /**
     * Cached count of orders, not reread on each paint, so every command that adds or removes
     * orders must adjust it itself.
     */
    int numItems;
    int numItemsPage;
    int fontHeight;
    int fontAdjust;
    int fontWidth;
    /**
     * The list index of the cursor row is numItems - 1 - startPos - currentPos, with currentPos 0
     * being the first row under the header.
     */
    int currentPos;
    int startPos;
    int spacing;
    int amountPosition;
    int accountWidth;
    int numberWidth;
    int categoryPosition;
    int accountPosition;
    int categoryWidth;
    int dateWidth;
    int namePosition;
    int nameWidth;
    int minNameWidth;
    /**
     * True until the first paint, which records how much larger the frame is than this canvas.
     */
    boolean start = true;
    /**
     * Set when a click moves the cursor while one-click mode is on; processOneClick consumes it
     * after the next paint to open the options straight away.
     */
    boolean oneClickFlag = false;

    /**
     * Reads font, column widths, number grouping and date style from Jabp.jp once, so later
     * changes to those settings do not reach this view; numItems is taken from the list size at
     * this moment.
     */
    StandingOrderView() {
        categoryWidth = Jabp.jp.categoryWidthInPixels;
        accountWidth = Jabp.jp.accountWidthInPixels;
        font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
        setFont(font);
        fm = getFontMetrics(font);
        // fontHeight is the row pitch used for all layout and hit-testing, while fontAdjust is the
        // offset from a row's top to the text baseline.
        fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
        fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace / 2 + Jabp.jp.fontAdjustment;
        // The date column is sized on a sample string with the same shape as sdf's output, so
        // two-digit fields always fit.
        dateWidth = fm.stringWidth("99/99");
        if (Jabp.jp.dateType > 1) {
            dateWidth = fm.stringWidth("99/99/99");
        }
        currentX = 0;
        currentY = fontHeight;
        currentPos = 0;
        startPos = 0;
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        if (Jabp.jp.isGroupingUsed == 0) {
            nf.setGroupingUsed(false);
        } else {
            nf.setGroupingUsed(true);
        }
        // dateType 0 and 2 put the day first, 1 and 3 the month first, and 2 and up add a
        // two-digit year, matching the width measured above.
        if (Jabp.jp.dateType == 0) {
            sdf = new SimpleDateFormat("dd/MM");            
        }
        if (Jabp.jp.dateType == 1) {
            sdf = new SimpleDateFormat("MM/dd");            
        }
        if (Jabp.jp.dateType == 2) {
            sdf = new SimpleDateFormat("dd/MM/yy");            
        }
        if (Jabp.jp.dateType == 3) {
            sdf = new SimpleDateFormat("MM/dd/yy");            
        }
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        numItems = Jabp.sos.size();
    }

    /**
     * setPositions must run first because it creates the image and g1 that the drawing calls use.
     * Drawing reaches the screen only when drawImage copies the buffer. processOneClick runs last
     * so any options open over a finished screen.
     */
    public void paint(Graphics g) {
        // Only on the first paint, the difference between frame and canvas size is stored in
        // Jabp.fm so that setPositions can later derive the canvas size from the frame size.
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
        processOneClick();
    }
    
    /**
     * Overridden so AWT's default background clear is skipped and the buffered image replaces the
     * screen in one step.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    // Show page list
    void showPage() {
        // Fills only the band between the header and footer rows.
        g1.setColor(new Color(Jabp.jp.colorBackground));
        g1.fillRect(0, fontHeight, width, height - fontHeight * 2);
        g1.setColor(new Color(Jabp.jp.colorFont));
        // With no orders the row area shows a prompt. A press there lies below the last row, so
        // its release opens the menu.
        if (numItems == 0) {
            g1.drawString("Click here to add standing order",
                    Jabp.jp.widthAdjustment, fontHeight + fontAdjust);
            return;
        }        
        // Stops at the page size or the end of the list, whichever comes first. Example: numItems
        // 10, startPos 2 and 18 rows a page give i from 0 to 7, showing list indexes 7 down to 0.
        for (int i = 0; i < numItemsPage && i + startPos <= numItems - 1; i++) {
            if (i == currentPos) {
                g1.setColor(new Color(Jabp.jp.colorCursor));
                g1.fillRect(0, fontHeight * i + fontHeight, width, fontHeight);
                g1.setColor(new Color(Jabp.jp.colorFont));
            }
            // The index counts back from the end, so with startPos 0 the last stored order is
            // drawn on the top row.
            so = Jabp.sos.getStandingOrder(numItems - 1 - i - startPos);            
            buildLine(so, fontHeight * i + fontHeight);
        }      
        so = Jabp.sos.getStandingOrder(numItems - 1 - startPos - currentPos);
    }

    // Show header
    void showHeader() {
        g1.setColor(new Color(Jabp.jp.colorHeading));
        g1.fillRect(0, 0, width, fontHeight);
        g1.setColor(new Color(Jabp.jp.colorFont));
        g1.drawString("Standing Orders", Jabp.jp.widthAdjustment, fontAdjust);
        // The Category and Account headings appear only on frames wider than 320 pixels, but rows
        // draw those columns whenever setPositions leaves their widths above zero.
        if (width > 320) {
            if (categoryWidth > 0) {
                g1.drawString("Category", categoryPosition, fontAdjust);
            }
            if (accountWidth > 0) {
                g1.drawString("Account", accountPosition, fontAdjust);
            }
        }
        // Right-aligns the heading against the right edge of the amount column, the same way
        // buildLine aligns each amount.
        g1.drawString("Amount", amountPosition + numberWidth - fm.stringWidth("Amount"),
                fontAdjust);
    }   

    // Show footer
    void showFooter() {
        g1.setColor(new Color(Jabp.jp.colorHeading));
        g1.fillRect(0, height - fontHeight, width, fontHeight);
        g1.setColor(new Color(Jabp.jp.colorFont));
    }
    
    // Handle cursor UP processing
    void drawUp() {
        // Adjust start position and current position
        if (startPos + currentPos > 0) {
            // Adjust current position
            oldY = currentY;
            currentY = currentY - fontHeight;
            currentPos--;
            // If the new row would sit above the first row, currentPos is restored and startPos
            // drops by one, so the list scrolls instead and needs a full repaint.
            if (currentY < fontHeight) {
                currentY = fontHeight;
                startPos--;
                if (startPos < 0) {
                    startPos = 0;
                }
                currentPos++;
                repaint();
            } else {
                // Only the new cursor row and the old one below it change, so only that two-row
                // strip is repainted.
                repaint(0, fontHeight * currentPos + fontHeight,
                        width, fontHeight * 2);
            }
        }
    }

    // Handle cursor DOWN processing
    void drawDown() {
        // The guard keeps the cursor from moving past the last list entry.
        if (startPos + currentPos < numItems - 1) {
            // Adjust current position
            oldY = currentY;
            currentY = currentY + fontHeight;
            currentPos++;
            // Example: with height 300 and fontHeight 15, a cursor top of 270 gives 300 > 300,
            // which is false, so the cursor moves; at 285 the cursor is pulled back and the list
            // scrolls one row.
            if (currentY + fontHeight * 2 > height) {
                currentY = currentY - fontHeight;
                startPos++;
                currentPos--;
                if (startPos > numItems - 1) {
                    startPos = numItems - 1 - currentPos;
                }
                repaint();
            } else {
                // Repaints the strip from the previous cursor row through the new one.
                repaint(0, fontHeight * (currentPos - 1) + fontHeight,
                        width, fontHeight * 2);
            }
        }
    }

    // Build line to be displayed
    void buildLine(StandingOrder so, int y) {
        // Columns are placed at the positions setPositions computed; y is the top of the row and
        // fontAdjust moves text down to its baseline.
        g1.drawString(sdf.format(so.processingDate), Jabp.jp.widthAdjustment,
                y + fontAdjust);
        // Draw standing order name, truncated to fit
        int length = so.name.length();
        // Tries ever shorter prefixes until one fits nameWidth. An empty name draws nothing, and
        // so does a name whose first character alone is too wide. Example: if "Rent payment" is
        // too wide but "Rent paym" fits, "Rent paym" is drawn.
        for (int j = 0; j < length; j++) {
            int end = length - j;
            if (fm.stringWidth(so.name.substring(0, end)) <= nameWidth) {
                g1.drawString(so.name.substring(0, end), namePosition,
                        y + fontAdjust);
                break;                
            }
        }
        // Draw category name
        if (categoryWidth > 0) {
            // Same truncation for the category, done only while setPositions has left the column a
            // nonzero width.
            length = so.category.name.length();
            for (int j = 0; j < length; j++) {
                int end = length - j;
                if (fm.stringWidth(so.category.name.substring(0, end)) <= categoryWidth) {
                    g1.drawString(so.category.name.substring(0, end), categoryPosition,
                            y + fontAdjust);
                    break;                
                }
            }            
        }
        // Draw account name
        if (accountWidth > 0) {
            length = so.account.name.length();
            for (int j = 0; j < length; j++) {
                int end = length - j;
                if (fm.stringWidth(so.account.name.substring(0, end)) <= accountWidth) {
                    g1.drawString(so.account.name.substring(0, end), accountPosition,
                            y + fontAdjust);
                    break;                
                }
            }            
        }
        // Draw amount
        String amountString = nf.format(so.amount);
        // Right-aligns the amount so the decimal points line up down the column.
        g1.drawString(amountString, amountPosition + numberWidth - fm.stringWidth(amountString),
                y + fontAdjust);
    }
    
    // Calculate screen metrics
    void setPositions() {
        // Calculate display size
        width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
        // The canvas size is the frame size minus the offsets recorded on the first paint and a
        // configured height adjustment, so the view follows frame resizing through setSize.
        height = Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight;
        setSize(width, height);
        // A new buffer at the current size is made on every paint, replacing the previous one.
        image = createImage(width, height);
        g1 = image.getGraphics();
        // Set default width values for number
        if (Jabp.jp.numberWidthInPixels == 0) {
            if (Jabp.jp.isGroupingUsed == 0) {
                numberWidth = fm.stringWidth("999999.99");
            } else {
                numberWidth = fm.stringWidth("999,999.99");                
            }
        } else {
            numberWidth = Jabp.jp.numberWidthInPixels;
        }
        // Threshold below which the optional category and account columns are given up to widen
        // the name column.
        minNameWidth = fm.stringWidth("Description");
        // Set display details
        numItemsPage = (height / fontHeight) - 2;
        // The gap between columns grows with the frame: 10 pixels up to 500 wide, 20 up to 640,
        // and 30 above that.
        spacing = 10;
        if (width > 500) {
            spacing = 20;
        }
        if (width > 640) {
            spacing = 30;
        }
        //  Calculate date, number and name display lengths
        nameWidth = width - 2 * Jabp.jp.widthAdjustment - dateWidth - numberWidth -
        accountWidth - categoryWidth - 4 * spacing;
        // A narrow name column takes over the category column's width plus one gap, and then the
        // account column gets the same test. Example: width 480, widthAdjustment 4, date 30,
        // number 60, account and category 80 each, and spacing 10 give 480-8-30-60-80-80-40 = 182.
        // Once zeroed, the field stays zero, because only the constructor sets it from the
        // settings.
        if (nameWidth < minNameWidth || categoryWidth == 0) {
            nameWidth = nameWidth + categoryWidth + spacing;
            categoryWidth = 0;
        }
        if (nameWidth < minNameWidth || accountWidth == 0) {
            nameWidth = nameWidth + accountWidth + spacing;
            accountWidth = 0;
        }
        namePosition = Jabp.jp.widthAdjustment + dateWidth + spacing;
        // Each column starts one gap after the one before it; a dropped column takes no space, so
        // the next column starts at the same position.
        categoryPosition = namePosition + nameWidth + spacing;
        if (categoryWidth > 0) {
            accountPosition = categoryPosition + categoryWidth + spacing;
        } else {
            accountPosition = categoryPosition;
        }
        if (accountWidth > 0) {
            amountPosition = accountPosition + accountWidth + spacing;
        } else {
            amountPosition = accountPosition;
        }
    }

    // Handle pop-up menu events
    public void actionPerformed(ActionEvent e) {
        String sourceText = e.getSource().toString();
        // The check relies on the default AWT component name, which starts with "menu" right after "[" in a
        // MenuItem's toString.
        int bracketIndex = sourceText.indexOf("[");
        String menuName = sourceText.substring(bracketIndex + 1, bracketIndex + 5);
        if (menuName.equals("menu")) {
            // The item's label is passed on as the command, so menu labels must match the strings
            // processEvent compares against.
            processEvent(((MenuItem)e.getSource()).getLabel());
        }
    }

    // Handle mouse clicked
    public void mouseClicked(MouseEvent e) {
    }

    // Handle mouse entered
    public void mouseEntered(MouseEvent e) {
    }

    // Handle mouse exited
    public void mouseExited(MouseEvent e) {
    }

    // Handle mouse pressed
    public void mousePressed(MouseEvent me) {
        // Reads the press by its row band: the header pages up, the footer pages down, a row arms
        // pointerExecute, and space below the last row arms the menu. Both flags are reset first
        // so state from an earlier press cannot carry over.
        point = me.getPoint();
        int y = point.y;
        lastDragY = y;
        pointerExecute = false;
        alwaysDisplayMenu = false;
        // Check if header selected
        if (y < fontHeight) {
            // Move up a page and reset current position
            if (startPos == 0) {
                // On the first page, a header press moves the cursor to the top row instead of
                // scrolling.
                currentPos = 0;
                currentY = fontHeight;
            } else {
                // Scrolls back one page while keeping currentPos, and clamps at the top of the
                // list.
                startPos = startPos - numItemsPage;
                if (startPos < 0) {
                    startPos = 0;
                }
            }
            repaint();
            return;
        }
        // Check if footer has been selected
        if (y > height - fontHeight) {
            startPos = startPos + numItemsPage;
            // Start posiiton should not be larger than number of items
            // minus page size
            if (startPos + currentPos > numItems - 1) {
                // Shows the last full page with the cursor on its last row. Example: numItems 25,
                // 18 rows, startPos 10 and currentPos 5 give 28 + 5 > 24, so currentPos becomes 17
                // and startPos 7. With no orders, both become 0.
                currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
                startPos = Math.max(numItems - 1 - currentPos, 0);
                currentY = currentPos * fontHeight + fontHeight;
            }
            repaint();
            return;
        }
        pointerExecute = true;
        // Check if blank area selected and set memu to display
        if (startPos + (y - fontHeight) / fontHeight >= numItems) {
            alwaysDisplayMenu = true;
            return;
        }
        repaint();
    }

    // Handle mouse released
    public void mouseReleased(MouseEvent me) {
        // If drag processing for scrolling screen, set dragScreen flag false
        if (dragScreen) {
            // A drag has already scrolled the list, so this release neither selects a row nor
            // opens anything.
            dragScreen = false;
            return;
        }
        // Display menu if blank area has been pressed
        if (alwaysDisplayMenu) {
            displayPopupMenu();
            return;
        }
	if (!pointerExecute) {
            return;
        }
        // Highlight line or display options for current line
        point = me.getPoint();
        // Calculate position in screen - don't include header line in calculation
        int i = (point.y - fontHeight) / fontHeight;
        // If not current line, set current line
        if (i != currentPos && startPos + i < numItems) {
            // The row comes from the release point. A release on a different existing row only
            // moves the cursor there. The options open on a release over the row already under the
            // cursor, or, in one-click mode, after the repaint through processOneClick.
            currentPos = i;
            currentY = (currentPos + 1) * fontHeight;
            repaint();
            if (Jabp.jp.oneClick > 0) {
                oneClickFlag = true;
            }
            return;
        }
        // optionsDisplay 1 uses the button dialog inside processEvent; any other value uses the
        // popup menu.
        if (Jabp.jp.optionsDisplay == 1) {
            processEvent("");
        } else {
            displayPopupMenu();
        }
    }
    
    // Handle mouse dragged
    public void mouseDragged(MouseEvent me) {
        point = me.getPoint();
        int y = point.y;
        // Calculate drag movement in lines
        int shift = (y - lastDragY) / fontHeight;
        // Dragging down pulls the list toward its top. startPos falls by shift and the cursor
        // moves down by the same amount, so it stays on the same order where the clamps allow.
        if (shift > 0) {
            startPos = startPos - shift;
            if (startPos < 0) {
                startPos = 0;
            }
            currentPos += shift;
            if (currentPos > Math.min(numItems, numItemsPage) - 1) {
                currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
            }
            currentY = (currentPos) * fontHeight + fontHeight;
            lastDragY = y;
            repaint();
            dragScreen = true;
            return;
        } else if (shift < 0) {
            startPos = startPos - shift;
            if (startPos + currentPos > numItems - 1) {
                currentPos = Math.min(numItems, numItemsPage) - 1;
                startPos = numItems - 1 - currentPos;
                currentY = (currentPos) * fontHeight + fontHeight;
            }
            currentPos += shift;
            if (currentPos < 0) {
                currentPos = 0;
            }
            currentY = (currentPos) * fontHeight + fontHeight;
            lastDragY = y;
            repaint();
            dragScreen = true;
            return;
        }
    }

    // Handle mouse moved
    public void mouseMoved(MouseEvent e) {
    }
        
    void processOneClick() {
        if (!oneClickFlag) {
            return;
        }
        // The flag is cleared before acting, so later paints do not open the options again.
        oneClickFlag = false;
        if (Jabp.jp.optionsDisplay == 1) {
            processEvent("");
        } else {
            displayPopupMenu();
        }
    }

    // Display popup menu
    void displayPopupMenu() {
        // A new menu is built on each call and the previous one is detached first, so only one
        // popup is attached to the canvas at a time.
        if (popupMenu != null) remove(popupMenu);
        popupMenu = new PopupMenu();
        MenuItem miNew = new MenuItem("New");
        MenuItem miEdit = new MenuItem("Edit");
        MenuItem miDelete = new MenuItem("Delete");
        MenuItem miShow = new MenuItem("Show");
        MenuItem miSort = new MenuItem("Sort");
        MenuItem miProcess = new MenuItem("Process");
        MenuItem miCancel = new MenuItem("Cancel");
        miNew.addActionListener(this);
        miEdit.addActionListener(this);
        miDelete.addActionListener(this);
        miShow.addActionListener(this);
        miSort.addActionListener(this);
        miCancel.addActionListener(this);
        miProcess.addActionListener(this);
        popupMenu.add(miNew);
        popupMenu.add(miEdit);
        popupMenu.add(miDelete);
        popupMenu.add(miShow);
        popupMenu.add(miSort);
        popupMenu.add(miProcess);
        popupMenu.add(miCancel);
        add(popupMenu);
        int x = 0;
        int y = 0;
        int moveFactor = 0;
        if (point == null) {
           popupMenu.show(this, x, y);           
        } else {
            // Passes 7, the number of items added above, so the menu is raised when it would run
            // past the bottom of the canvas.
            moveFactor = movePopup(7, y);
            popupMenu.show(this, x + point.x, y + moveFactor + point.y);           
        }
    }

    // Move popup up if off the bottom of the screen
    int movePopup(int numberMenuItems, int y) {
        // Estimates the menu height as four thirds of a row per item. Example: 7 items, fontHeight
        // 15, point.y 250 and height 300 give popupHeight 140; 390 > 300, so the offset is -90 and
        // the menu opens at y 160.
        int popupHeight = numberMenuItems * fontHeight * 4 / 3;
        int movePos = y;
        if (movePos + point.y + popupHeight > height) {
            movePos = height - popupHeight - point.y;
        }
        return movePos;
    }

    // Get user date and return relevant parts
    boolean getUserDate(Date date1) {
        // Check if date provided and if not use today's date
        if (date1 == null) {
            // Shows a date dialog seeded with the given date, or today when null, and stores the
            // result in the field date1; it returns false only when the dialog is cancelled.
            date1 = new Date();
        }
        this.date1 = date1;
        DialogManager dm = new DialogManager("Specify date");
        // Create date formatter for dialog
        DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy");
        // Parser including an hour component
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH");
        // The field is filled in day-first form with a four-digit year, the same form the parser
        // below expects.
        TextField date = dm.addTextFieldWithButton("Date", df1.format(this.date1));
        dm.addOKCancelButtons();
        dm.centerShow();
        dm.dispose();

        // On cancel the method returns false and date1 keeps the starting value set above.
        if (dm.checkButtons()) {
            // Reset date variable from text
            try {
                // Append hour to date
                this.date1 = df.parse(dm.getUserText(date) + " 02");
            } catch (ParseException pe) {
                // Text that cannot be parsed falls back to the current date and time instead of
                // failing.
                this.date1 = new Date();
            }
        } else {
            return false;
        }
        // If calendar is required run calendar and make recursive call
        GregorianCalendar calendar;
        // The ">" button opens a calendar picker. The picked date, or the typed one if the picker
        // does not return 1, seeds a fresh dialog through recursion, which repeats until the
        // dialog ends with another button.
        if (dm.checkButtonText().equals(">")) {
            calendar = new GregorianCalendar();
            calendar.setTime(this.date1);
            DateChooser dc = new DateChooser(Jabp.fm, calendar);
            if (dc.showDateChooser() == 1) {
                calendar = dc.getDate();
            }
            this.date1 = calendar.getTime();
            return getUserDate(this.date1);
        }
        return true;
    }

    // Process user menu selection and mouse clicks and keypresses
    void processEvent(String command) {
        // If nothing passed display options dialog
        if (command.equals("")) {
            // An empty command shows a dialog with the same choices and uses the label of the
            // pressed button. Cancel, or a label that matches no branch below, ends with no
            // change.
            DialogManager dm = new DialogManager("Options");
            dm.addButton("New");
            dm.addButton("Edit");
            dm.addButton("Delete");
            dm.addButton("Show");
            dm.addButton("Sort");
            dm.addButton("Process");
            dm.addButton("Cancel");
            dm.centerShow();
            command = dm.checkButtonText();
            dm.dispose();
        }
        if (command.equals("Cancel")) {
            return;
        }
        // Check if no standing orders exist and New not requested
        if (Jabp.sos.size() == 0 && !command.equals("New")) {
            // Every command except New needs at least one order, so an empty list only shows a
            // message.
            tm = new TimedMessage("Please enter a standing order");
            return;
        }
        // Add standing order
        if (command.equals("New")) {
          // Clears the shared transfer flags before building the order; they are set only when a
          // transfer pair is created below and are cleared again after the sync record is written.
          Jabp.sos.transferFlag = false;
          Jabp.sos.transferAccount = "";
          so2 = new StandingOrder();
          so2 = so2.getUserInput();
          // Check if input cancelled
          if (so2 == null) {
              return;
          }
          // Check if category is split
          if (so2.category.name.equals("Split")) {
              tm = new TimedMessage("Cannot use Split category");
              return;
          }
          // Check if key exists
          if (Jabp.sos.ht.containsKey(so2.name)) {
              tm = new TimedMessage("Standing Order " + so2.name + " already exists");
              return;
          }
          // Check transfer
          if (so2.category.name.equals("Transfer")) {
              // A transfer needs a second account, so a setup with a single account is refused.
              if (Jabp.as.size() == 1) {
                  tm = new TimedMessage("Cannot create transfer - only one account");
                  return;                  
              }
              // The loop ends only when a non-null counterpart on a different account than so2 is
              // returned; each failed try shows a message and asks again.
              while(true) {
                so1 = so2.getTransferStandingOrder(so2);
                if (so1 == null) {
                    tm = new TimedMessage("Please enter an account");
                    continue;
                }
                // Check if account the same as current account
                if (so1.account.name.equals(so2.account.name)) {
                    tm = new TimedMessage("Choose another account");
                    continue;
                }
                break;
              }
              // Check if key exists for transfer
              if (Jabp.sos.ht.containsKey(so1.name)) {
                  tm = new TimedMessage("Standing Order " +
                  so1.name + " already exists");
                  return;
              }
              // The counterpart is stored first. transferFlag and transferAccount are then set
              // while so2 is added, and numItems counts both orders.
              Jabp.sos.addStandingOrder(so1);
              // Set flags for adding so1
              Jabp.sos.transferFlag = true;
              Jabp.sos.transferAccount = so1.account.name;
              numItems++;
          }
          // Add standing order to class
          Jabp.sos.addStandingOrder(so2);
          // For a transfer pair, so2's name loses its last two characters before the sync record
          // is written; a name such as "Rent >" becomes "Rent".
          if (Jabp.sos.transferFlag) {
              so2.name = so2.name.substring(0, (so2.name.length() - 2));
          }
          // Write new standing order
          Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(so2), 6);
          // Reset transfer flags
          Jabp.sos.transferFlag = false;
          Jabp.sos.transferAccount = "";
          tm = new TimedMessage("Standing Order " + so2.name + " added");
          // numItems now matches the list again: one for so2, plus one added earlier for any
          // transfer counterpart.
          numItems++;
          repaint();
        }
        // Edit standing order
        if (command.equals("Edit")) {
          Jabp.sos.transferFlag = false;
          Jabp.sos.transferAccount = "";
          // Converts the cursor row to a list index the same way showPage does. Example: 10
          // orders, startPos 2 and currentPos 1 give index 6.
          int pos = Jabp.sos.size() - 1 - startPos - currentPos;
          so2 = Jabp.sos.getStandingOrder(pos);
          // Check if invalid record 
          if (so2 == null) {
              return;
          }
          // Taken from the same index before the edit; it supplies the old name for the transfer
          // lookup and for the sync record written with -6.
          StandingOrder soOriginal = Jabp.sos.getStandingOrder(pos);
          // Save standing order name to remove key and original standing order
          String originalKey = so2.name;
          // Get size of standing order before edit
          int originalLength = Jabp.sos.calculateStandingOrderLength(so2);
          // Edit standing order
          so2 = so2.editStandingOrder(so2);
          // A null result ends the command with no index, sync or reclaim-space changes.
          if (so2 == null) {
              return;
          }
          // Check if category is split
          if (so2.category.name.equals("Split")) {
              tm = new TimedMessage("Cannot use Split category");
              return;
          }
           // Check if name changed and if it already exists
           if (!so2.name.equals(originalKey)) {
              // If key already exists
              if (Jabp.sos.ht.containsKey(so2.name)) {
                  tm = new TimedMessage("Standing Order " + so2.name +
                  " already exists");
                  return;
              }
              // Key ok, remove old and add new
              DateIndexPosition dip = (DateIndexPosition)
              Jabp.sos.ht.get(originalKey);
              // On a rename, the index entry keeps its DateIndexPosition and is moved under the
              // new key.
              Jabp.sos.ht.remove(originalKey);
              Jabp.sos.ht.put(so2.name, dip);
           }
            // Updated record is in class, check if transfer
            // If transfer, check other one
            String soName;
            // For a transfer, the counterpart is found by swapping the " >" and " <" ending of the
            // original name. It then gets the opposite amount and the same reference, dates,
            // period and interval, and is rekeyed to match so2's new name.
            if (soOriginal.category.name.equals("Transfer")) {
                // Check other standing order
                save:
                {
                  // The labelled block lets a missing counterpart jump straight to updating so2.
                  soName = soOriginal.name;
                  if (soOriginal.name.endsWith(" >")) {
                    soName = soOriginal.name.substring(0, soOriginal.name.length() - 2) +
                      " <";
                  }
                  if (soOriginal.name.endsWith(" <")) {
                    soName = soOriginal.name.substring(0, soOriginal.name.length() - 2) +
                      " >";
                  }
                  StandingOrder soTransfer = Jabp.sos.getStandingOrder(soName);
                  if (soTransfer == null) {
                      // Break to ensure update standing order always done
                      break save;
                  }
                  // Get length of transfer
                  int originalLengthTransfer = Jabp.sos.calculateStandingOrderLength(soTransfer);
                  // The counterpart's old length is added to reclaimSpace before it is rewritten
                  // below, just as originalLength is for so2.
                  Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + originalLengthTransfer;
                  // Change transfer details to opposite of original
                  if (so2.name.endsWith(">")) {
                    soTransfer.name = so2.name.substring(0, so2.name.length() - 2) + " <";
                  }
                  if (so2.name.endsWith("<")) {
                    soTransfer.name = so2.name.substring(0, so2.name.length() - 2) + " >";
                  }
                  // Example: editing so2's amount to -50.00 gives the counterpart +50.00, so the
                  // two sides offset each other.
                  soTransfer.amount = - so2.amount;
                  soTransfer.reference = so2.reference;
                  soTransfer.processingDate = so2.processingDate;
                  soTransfer.startDate = so2.startDate;
                  soTransfer.endDate = so2.endDate;
                  soTransfer.period = so2.period;
                  soTransfer.interval = so2.interval;
                  // Get key from hash table, remove and replace with new data
                  DateIndexPosition dip = (DateIndexPosition)
                  Jabp.sos.ht.get(soName);
                  Jabp.sos.ht.remove(soName);
                  Jabp.sos.ht.put(soTransfer.name, dip);
                  // Update standing order with values
                  Jabp.sos.setStandingOrder2(soTransfer, true);
                  // Set transfer flags
                  Jabp.sos.transferFlag = true;
                  Jabp.sos.transferAccount = soTransfer.account.name;
                }
            }
            // Replace indexed entry
            Jabp.sos.setStandingOrder2(so2, true);
            // Adjust standing order names to remove transfer suffixes
            if (Jabp.sos.transferFlag) {
                // With a transfer, both names lose their last two characters before the sync
                // records are written, so each record carries the name without its " >" or " <"
                // ending.
                soOriginal.name = soOriginal.name.substring(0, (soOriginal.name.length() - 2));
                so2.name = so2.name.substring(0, (so2.name.length() - 2));
            }
            // Write updated data to sync record
            Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(soOriginal), - 6);
            // The old version is written with -6, the code Delete uses, and the new version with
            // 6, the code New uses.
            Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(so2), 6);
            // Update reclaim space
            Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + originalLength;
            // Reset transfer flags
            Jabp.sos.transferFlag = false;
            Jabp.sos.transferAccount = "";
            repaint();
        }
        // Show standing order
        if (command.equals("Show")) {
          int pos = Jabp.sos.size() - 1 - startPos - currentPos;
          so2 = Jabp.sos.getStandingOrder(pos);
          // Check if invalid record 
          if (so2 == null) {
              return;
          }
          // Show only displays the order under the cursor and changes no state here.
          so2.showStandingOrder(so2);        
        }
        // Delete standing order record
        if (command.equals("Delete")) {
          Jabp.sos.transferFlag = false;
          Jabp.sos.transferAccount = "";
          DialogManager dm = new DialogManager("Delete");
          dm.addCenteredText("Are you sure?");
          dm.addOKCancelButtons();
          dm.centerShow();
          dm.dispose();
          // Any button other than Cancel goes on to delete.
          if (dm.checkButtonText().equals("Cancel")) {
              return;
          }
          // Same row-to-index conversion as Edit and showPage.
          int pos = Jabp.sos.size() - 1 - startPos - currentPos;
          so2 = Jabp.sos.getStandingOrder(pos);
          // Check if invalid record 
          if (so2 == null) {
              return;
          }
          // Save standing order name to remove key and original standing order
          String originalKey = so2.name;
          // Get size of standing order before delete
          int originalLength = Jabp.sos.calculateStandingOrderLength(so2);
          // Delete from index and standing order class
          Jabp.sos.deleteStandingOrder(so2);
          // Update reclaim space
          Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + originalLength;
          // Check if transfer
          if (so2.category.name.equals("Transfer")) {
              // Check other standing order
              String soName = so2.name;
              if (so2.name.endsWith(" >")) {
                soName = so2.name.substring(0, so2.name.length() - 2) + " <";
              }
              if (so2.name.endsWith(" <")) {
                soName = so2.name.substring(0, so2.name.length() - 2) + " >";
              }
              // For a transfer, the counterpart is found by swapping the name's last two
              // characters; it is deleted too, and its length is added to reclaimSpace.
              StandingOrder soTransfer = Jabp.sos.getStandingOrder(soName);
              if (soTransfer != null) {
                  // Get length of transfer
                  int originalLengthTransfer = Jabp.sos.calculateStandingOrderLength(soTransfer);
                  Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + originalLengthTransfer;
                  Jabp.sos.deleteStandingOrder(soTransfer);
                  // The counterpart leaves the list, so numItems drops and the cursor is pulled
                  // back if it now points past the end: it steps up a row, or the list scrolls
                  // back when the cursor is already on the top row.
                  numItems--;
                  if (numItems > 0) {
                    if (startPos + currentPos > numItems - 1) {
                        if (currentPos > 0) {
                            currentY = currentY - fontHeight;
                            currentPos = currentPos - 1;
                        } else {
                            startPos = startPos - 1;
                        }
                    }
                  }
              }
              // Restore original transfer status
              if (so2.name.endsWith(" >") || so2.name.endsWith(" <")) {
                // The name loses its " >" or " <" ending before the deletion is written to sync
                // with -6.
                so2.name = so2.name.substring(0, (so2.name.length() - 2));
                Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(so2), - 6);
              }
          } else {
              Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(so2), - 6);
          }
          // Example: numItems 5 falls to 4 with startPos 0 and currentPos 4; 4 > 3, so the cursor
          // moves up to row 3.
          numItems--;
          if (numItems > 0) {
            if (startPos + currentPos > numItems - 1) {
                if (currentPos > 0) {
                    currentY = currentY - fontHeight;
                    currentPos = currentPos - 1;
                } else {
                    startPos = startPos - 1;
                }
            }
          }
          repaint();
        }
        // Sort standing orders
        if (command.equals("Sort")) {
            // The message is shown only while the index is sorted; afterwards the view returns to
            // the top of the list.
            um = new UntimedMessage("Sorting...");
            Jabp.sos.sortStandingOrderIndex();
            um.removeMessage();
            startPos = 0;
            currentPos = 0;
            currentY = fontHeight;
            repaint();
        }
        // Process standing orders
        if (command.equals("Process")) {
            // Asks for a date, which is stored in date1 and passed to processStandingOrders;
            // cancelling the dialog ends the command.
            if (!getUserDate(null)) {
                return;
            }
            // Discard account view
            if (Jabp.fm.av != null) {
                // The account view reference in Jabp.fm is cleared before processing; afterwards
                // it is repainted only if it is non-null again.
                Jabp.fm.av = null;
            }
            Jabp.sos.processStandingOrders(date1, false);
            currentY = fontHeight;
            currentPos = 0;
            startPos = 0;
            // numItems is reread from the list after processing, and the view returns to the top.
            numItems = Jabp.sos.size();
            if (Jabp.fm.av != null) {
                Jabp.fm.av.repaint();
            }
            repaint();
        }
    }

    // Handle key up
    public void keyReleased(KeyEvent ke) {
    }
    
    // Handle key down and key pressed
    public void keyPressed(KeyEvent ke) {
        // Left cursor - page up key or scroll up
        if (ke.getKeyCode() == KeyEvent.VK_LEFT  ||
            ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
            // Move up a page and reset current position
            if (startPos == 0) {
                currentPos = 0;
                currentY = fontHeight;
            } else {
                // Same paging as a header press: one page back, clamped at the top, with the
                // cursor moved to row 0 when already on the first page.
                startPos = startPos - numItemsPage;
                if (startPos < 0) {
                    startPos = 0;
                }
            }
            repaint();
            return;
        }      
        // Right cursor - page down key or scroll down
        if (ke.getKeyCode() == KeyEvent.VK_RIGHT ||
                ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
            // Same paging as a footer press, including the clamp that shows the last full page.
            startPos = startPos + numItemsPage;
            // Start posiiton should not be larger than number of items
            // minus page size
            if (startPos + currentPos > numItems - 1) {
                currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
                startPos = Math.max(numItems - 1 - currentPos, 0);
                currentY = currentPos * fontHeight + fontHeight;
            }
            repaint();
            return;
        }      
        // Home key - move to top of list
        if (ke.getKeyCode() == KeyEvent.VK_HOME) {
            startPos = 0;
            currentPos = 0;
            currentY = fontHeight;
            repaint();
            return;
        }
        // End key - move to end of list
        if (ke.getKeyCode() == KeyEvent.VK_END) {
            // End shows the last full page with the cursor on its last row. Example: 25 orders and
            // 18 rows give currentPos 17 and startPos 7; with fewer orders than a page, startPos
            // stays 0.
            currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
            startPos = Math.max(numItems - 1 - currentPos, 0);
            currentY = currentPos * fontHeight + fontHeight;
            repaint();
            return;
        }
        // Enter key or UIQ3 confirm key, show menu
        if (ke.getKeyCode() == KeyEvent.VK_ENTER  ||
                (ke.getKeyCode() == 63562 && Jabp.jp.machineType.equals("UIQ3"))) {
          // With an empty list Enter does nothing, while the n key still reaches New.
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
        // Check for up and down cursors
        if (ke.getKeyCode() == KeyEvent.VK_UP) {
            drawUp();
            return;
        }      
        if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
            drawDown();
            return;
        }      
        // Check for command keys
        if (ke.getKeyChar() == 'n') {
            // Letter keys map to commands by getKeyChar, so uppercase letters do not match, and no
            // key here triggers Sort.
            processEvent("New");
            return;
        }        
        if (ke.getKeyChar() == 'e') {
            processEvent("Edit");
            return;
        }        
        if (ke.getKeyChar() == 'd') {
            processEvent("Delete");
            return;
        }        
        if (ke.getKeyChar() == 's') {
            processEvent("Show");
            return;
        }        
        if (ke.getKeyChar() == 'p') {
            processEvent("Process");
            return;
        }        
    }
    
    // Handle key typed
    public void keyTyped(KeyEvent ke) {
    }
    
}
