/*
 * Draws a ranking of expense categories on a canvas, sorted by amount, with a heading band, one
 * row per category and a footer showing the total. It can also write the complete ranking to a CSV
 * or TAB file. Amounts come from Jabp.cs; when filterFlag is set, each amount is first replaced by
 * the filterVector entry at the same index. paint calls setPositions before drawing, so each
 * repaint follows the frame's current size. A mouse press or Enter opens either an options dialog
 * or a popup menu, and both route "Close" and "Export" through processEvent.
 */
package Jabp;

import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Vector;

class TopExpensesView extends Canvas implements ActionListener, MouseListener, KeyListener {
  TimedMessage tm;
  UntimedMessage um;
  NumberFormat nf;
  Point point;
  PopupMenu popupMenu;
  Font font;
  FontMetrics fm;
  /**
   * Stays true until the first paint, which records the size difference between the frame and this
   * canvas.
   */
  boolean start=true;
  boolean filterFlag;
  /**
   * Holds one Double per category index; it is read only when filterFlag is set and needs at least
   * Jabp.cs.size() entries.
   */
  Vector filterVector;
  int width, height;
  int currentX, currentY, oldX, oldY, numItems, numItemsPage;
  int fontHeight, fontAdjust, fontWidth, currentPos, startPos;
  int numberWidth, nameWidth, amountPosition, exportFileType;
  double totalExpenses;
  /**
   * Holds the export line being built: writeStartLine resets it and addString appends to it.
   */
  String textLine;

  TopExpensesView(boolean filterFlag, Vector filterVector) {
    font = new Font(Jabp.jp.fontName,Jabp.jp.fontWeight,Jabp.jp.fontSize);
    this.setFont(font);
    fm = this.getFontMetrics(font);
    // fontHeight is the pixel height of every row, including the header and footer bands;
    // fontAdjust is the baseline offset within a row.
    fontHeight = fm.getHeight()+Jabp.jp.fontSpace;
    fontAdjust = Jabp.jp.fontSize+Jabp.jp.fontSpace/2+Jabp.jp.fontAdjustment;
    currentX = 0;
    currentY = fontHeight;
    currentPos = 0;
    startPos = 0;
    this.filterFlag = filterFlag;
    if(filterFlag) this.filterVector = filterVector;
    nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    if(Jabp.jp.isGroupingUsed == 0) 
      nf.setGroupingUsed(false);
    else
      nf.setGroupingUsed(true);
    this.addMouseListener(this);
    this.addKeyListener(this);
  }

  public void paint(Graphics g) {
    g.setFont(font);
    if(start) {
      start = false;
      // Later sizes are found by subtracting these differences from the frame size in
      // setPositions, so the canvas tracks frame resizes.
      Jabp.fm.adjWidth = Jabp.fm.getSize().width-this.getSize().width;
      Jabp.fm.adjHeight = Jabp.fm.getSize().height-this.getSize().height;
    }  
    setPositions();
    showHeader(g);      
    showPage(g);
    showFooter(g);
  }

  void showPage(Graphics g) {
    g.setColor(new Color(Jabp.jp.colorBackground));
    // Clears only the body, between the header and footer bands, which are each fontHeight tall.
    g.fillRect(0, fontHeight, width, height-fontHeight*2);
    g.setColor(new Color(Jabp.jp.colorFont));
    currentY = fontHeight;
    Vector vector = new Vector();
    int totalCategories = Jabp.cs.size();
    totalExpenses = 0.000;
	for(int c=0; c<totalCategories; c++) {
      Balance b = Jabp.cs.getCategory(c);
      if(filterFlag) b.current = ((Double)filterVector.elementAt(c)).doubleValue();
      vector.addElement(b);
      // Only positive amounts add to the on-screen total, whereas the export total at the end of
      // the file sums every amount.
      if(b.current > 0.000) totalExpenses += b.current;
    }
	Sort.sortCategoryBySize(vector, 0, totalCategories-1, true);
	// The row count is capped by the page size, and the check inside the loop also stops before a
	// row would overlap the footer.
	int allowedItems = Math.min(totalCategories, numItemsPage);
	for(int i=0; i<allowedItems; i++) {
	  Category category = (Category)vector.elementAt(i);
      // Negative amounts are skipped but still use up one of allowedItems, so fewer rows than
      // allowed may be drawn.
      if(category.current >= 0.000) {
	    if(currentY+fontHeight > height-fontHeight) break;
	    buildLine(g, category.name, category.current); 
	  }
	}
    vector = null;
  }
  
  void showHeader(Graphics g) {
    g.setColor(new Color(Jabp.jp.colorHeading));
    g.fillRect(0,0,width,fontHeight);
    g.setColor(new Color(Jabp.jp.colorFont));
    String title = "Top Expenses";
    if(filterFlag) title += "[*]";
    g.drawString(title, Jabp.jp.widthAdjustment, fontAdjust);
    // Both headings and amounts are right-aligned so that they end at amountPosition+numberWidth.
    g.drawString("Amount", amountPosition+numberWidth-fm.stringWidth("Amount"), fontAdjust);
  }

  void showFooter(Graphics g) {
    g.setColor(new Color(Jabp.jp.colorHeading));
    g.fillRect(0,height-fontHeight,width,fontHeight);
    g.setColor(new Color(Jabp.jp.colorFont));
    g.drawString("Total Expenses",Jabp.jp.widthAdjustment,height-fontHeight+fontAdjust);
    g.drawString(nf.format(totalExpenses),amountPosition+numberWidth-fm.stringWidth(nf.format(totalExpenses)),height-fontHeight+fontAdjust);
  }

  void buildLine(Graphics g, String description, double amount) {
    g.drawString(description, Jabp.jp.widthAdjustment, currentY+fontAdjust);
    g.drawString(nf.format(amount), amountPosition+numberWidth-fm.stringWidth(nf.format(amount)), currentY+fontAdjust);
    currentY += fontHeight;
  }
  
  void setPositions() {
    width = Jabp.fm.getSize().width - Jabp.fm.adjWidth;
    height = Jabp.fm.getSize().height - Jabp.jp.heightAdjustment - Jabp.fm.adjHeight;
    setSize(width, height);
    // Leaves two rows for the header and footer; for example, a height of 400 with fontHeight 20
    // gives 18 rows.
    numItemsPage = (height/fontHeight)-2;
	int padding = 10;
	if(width > 500) padding = 20;
	// A setting of 0 means the width is measured from a sample number that matches the grouping
	// setting.
	if(Jabp.jp.numberWidthInPixels == 0) {
      if(Jabp.jp.isGroupingUsed == 0)
	    numberWidth = fm.stringWidth("999999.99");
	  else
	    numberWidth = fm.stringWidth("999,999.99");
	} else
	  numberWidth = Jabp.jp.numberWidthInPixels;
    // Example: with width 600, numberWidth 80 and widthAdjustment 5, padding is 20 and nameWidth
    // is 600-80-10-20=490, capped to 400. amountPosition is then 425, so amounts end at x=505.
    nameWidth = width-numberWidth-Jabp.jp.widthAdjustment*2-padding;
    nameWidth = Math.min(nameWidth, width*2/3);
    amountPosition = nameWidth + Jabp.jp.widthAdjustment + padding;
  }

  void exportCategories() {
    File file = Jabp.fm.getNewFileName("Export filename","Enter export filename","eg. MyExport");
    if(file == null) {
      tm = new TimedMessage("Cancelled");
      return;
    }
	DialogManager dm = new DialogManager("Export options");
    Choice c1 = dm.addChoice("File type");
    dm.addChoiceItem(c1, "CSV");
    dm.addChoiceItem(c1, "TAB");
	Choice c2 = dm.addChoice("Encoding");
    dm.addChoiceItem(c2, "ANSI");
    dm.addChoiceItem(c2, "UTF8");
	// useUTF8 doubles as the choice index (0 for ANSI, 1 for UTF8), and the chosen value is stored
	// back globally.
	dm.setSelectedChoice(c2, Jabp.jp.useUTF8);
	dm.addOKCancelButtons();
    dm.centerShow();
	if(dm.checkButtons()) {
      int exportType = dm.getSelectedChoiceIndex(c1);
	  Jabp.jp.useUTF8 = dm.getSelectedChoiceIndex(c2);
      String filename = file.getAbsolutePath();
	  // The extension is added unless the name already ends with it in all lower or all upper
	  // case, so "x.Csv" becomes "x.Csv.csv".
	  if((exportType==0) && !(filename.endsWith(".csv") || filename.endsWith(".CSV")))
	    filename = filename+".csv";
	  if((exportType==1) && !(filename.endsWith(".tab") || filename.endsWith(".TAB")))
	    filename = filename+".tab";
      file = new File(filename);
      processExport(file, exportType);	  
	}
	dm.dispose();
  }

  void processExport(File file, int exportType) {
    // Kept in a field because addString and writeStartLine read it to choose the quoting and
    // separators.
    exportFileType = exportType;
    double total = 0.000;
	// This local formatter has grouping off, so exported amounts contain no thousands separators;
	// it hides the display formatter field.
	NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    nf.setGroupingUsed(false);
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    BufferedWriter bw = null;
	try {
      fos = new FileOutputStream(file);
      try {
        if(Jabp.jp.useUTF8 == 1) {
          // UTF-8 byte order mark
          fos.write(239);
          // The three BOM bytes go straight to the raw stream, before any writer wraps it.
          fos.write(187);
          fos.write(191);
          osw = new OutputStreamWriter(fos, "UTF8");
        } else
          osw = new OutputStreamWriter(fos);
      } catch (UnsupportedEncodingException uee) {
        tm = new TimedMessage("Unicode not supported");
        // Falls back to the platform default encoding and continues the export.
        osw = new OutputStreamWriter(fos);
      }
      bw = new BufferedWriter(osw, 8192);
	  um = new UntimedMessage("Exporting...");
      writeStartLine();
	  addString("Category", true);
	  addString("Amount", false);
      bw.write(textLine);
	  bw.newLine();
	  Vector vector = new Vector();
      int totalCategories = Jabp.cs.size();
      for(int c=0; c<totalCategories; c++) {
        Balance b = Jabp.cs.getCategory(c);
        // Applies the same per-index filter as showPage, so the file ranks the same amounts that
        // are shown.
        if(filterFlag) b.current = ((Double)filterVector.elementAt(c)).doubleValue();
        vector.addElement(b);
        total += b.current;
      }
	  Sort.sortCategoryBySize(vector, 0, totalCategories-1, true);			   
      for(int c=0; c<totalCategories; c++) {
	    Category category = (Category)vector.elementAt(c);
        writeStartLine();
	    addString(category.name, true);
	    addString(nf.format(category.current), false);
        bw.write(textLine);
	    bw.newLine();
	  }
	  // A blank line separates the category rows from the total row.
	  bw.newLine();
      writeStartLine();
      addString("Total", true);
      addString(nf.format(total), false);
      bw.write(textLine);
      bw.newLine();
      vector = null;
      bw.close();
	  fos.close();
      um.removeMessage();
    } catch (IOException ioex) {
      // On failure, the progress message is removed and the raw stream is closed before the error
      // is reported.
      if(um != null) um.removeMessage();
      try {
        if(fos != null) fos.close();
      } catch (IOException e) {}
      tm = new TimedMessage(ioex+" in processExport");
      System.out.println(ioex+" in processExport");
    }
  }
  
  /**
   * In CSV mode writeStartLine opens a quote, a field with comma set adds "," between quotes, and
   * the last field closes the quote, giving "Food","12.50". In TAB mode fields are separated by
   * tabs with no quotes.
   */
  void addString(String str, boolean comma) {
    textLine += str;
    if(exportFileType==0) {
      if(comma)
        textLine += "\",\"";
      else
        textLine += "\"";
    } else {
      if(comma) textLine += "\t";
    }
  }

  void writeStartLine() {
    textLine = "";
    if(exportFileType==0) textLine += "\"";
  }

  public void actionPerformed(ActionEvent e) {
    // The check relies on the source's toString having "menu" right after its first '[', which is
    // how AWT MenuItem's toString begins. Other sources are ignored.
    String s = e.getSource().toString();
    int p = s.indexOf("[");
    // only events coming from menu items are handled
    if(s.substring(p+1, p+5).equals("menu")) {
      processEvent(((MenuItem)e.getSource()).getLabel());
    }
  }

  public void mouseClicked(MouseEvent me) {
    point = me.getPoint();
  }

  public void mouseEntered(MouseEvent me) {
    point = me.getPoint();
  }

  public void mouseExited(MouseEvent me) {
    point = me.getPoint();
  }

  public void mousePressed(MouseEvent me) {
    point = me.getPoint();
	// optionsDisplay 1 selects the modal dialog; any other value selects the popup menu.
	if(Jabp.jp.optionsDisplay == 1) {
      processEvent("");
    } else
	  displayPopupMenu();
  }

  public void mouseReleased(MouseEvent me) {
    point = me.getPoint();
  }

  void displayPopupMenu() {
	// The previous popup is removed so repeated presses don't pile up menus on the canvas.
	if(popupMenu != null) remove(popupMenu);
	popupMenu = new PopupMenu();
    MenuItem mi1 = new MenuItem("Close");
    mi1.addActionListener(this);
    popupMenu.add(mi1);
    MenuItem mi2 = new MenuItem("Export");
    mi2.addActionListener(this);
    popupMenu.add(mi2);
    this.add(popupMenu);
    int x = 0;
    int y = 0;
    // point is null when no mouse event has arrived yet, for example when Enter is pressed first,
    // so the menu opens at the top-left corner.
    if(point == null) {
      popupMenu.show(this,x,y);
    } else {
      popupMenu.show(this,x+point.x,y+point.y);
    }
  }

  void processEvent(String buttonText) {
    // An empty label means the choice has not been made yet, so it is taken from the button the
    // user picks in the dialog.
    if(buttonText.equals("")) { 
      DialogManager dm = new DialogManager("Options");
	  dm.addButton("Close");
	  dm.addButton("Export");
      dm.centerShow();
      buttonText = dm.checkButtonText();
	  dm.dispose();
	}
	// "Close" leaves this view for the category view; any other label matches neither branch and
	// does nothing.
	if(buttonText.equals("Close")) Jabp.fm.setCategoryView();
	if(buttonText.equals("Export")) exportCategories();
  }

  public void keyPressed(KeyEvent ke) {
	// Only Enter opens the options; keyReleased and keyTyped are empty.
	if(ke.getKeyCode() == KeyEvent.VK_ENTER) {
      if(Jabp.jp.optionsDisplay == 1) {
        processEvent("");
      } else
        displayPopupMenu();
    }
  }
  
  public void keyReleased(KeyEvent ke) {}
  public void keyTyped(KeyEvent ke) {}
  
}
