/*
 * Draws one of three graphs on an AWT canvas: category totals as coloured bars, an account's
 * projected balance up to a future date, or an account's balance history over a date range. The
 * constructor asks for the graph type, then a prepare method runs dialogs and fills the shared
 * fields (items, total, itemCount, futureDates, futureAmounts, the balance and date extremes,
 * finishingBalance), which paint later reads to draw. The line graphs call setScales first, which
 * sets minScale and maxScale and draws the axes that the plotting depends on. Cancels, errors,
 * Escape and Close all set graphType to -1 after returning to the account view, so paint then
 * draws nothing. Mouse presses open a popup menu or an options dialog, and processEvent turns the
 * chosen label into a detail dialog or closes the view.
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
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

// GraphView
//
// Draws category block graphs, future balance graphs and account balance graphs.
//
class GraphView extends Canvas implements ActionListener, KeyListener, MouseListener {

    TimedMessage timedMessage;
    UntimedMessage untimedMessage;
    NumberFormat n;
    /**
     * items holds Category entries for the bar graph, but the two account prepare methods replace
     * it with sorted account names. futureDates and futureAmounts are parallel lists with one
     * amount per date.
     */
    Vector items, futureDates, futureAmounts;
    String letters;
    Account a;
    /**
     * maxBalance, minBalance and finishingBalance are filled by the prepare methods and read by
     * setScales and the balance dialogs; openingBalance is filled only while the account graph is
     * drawn.
     */
    double total, openingBalance, finishingBalance, maxBalance, minBalance;
    /**
     * minDate and maxDate record the day on which minBalance and maxBalance were reached, for the
     * balance dialogs.
     */
    Date fromDate, toDate, maxDate, minDate;
    Point p;
    PopupMenu pm;
    Font font;
    FontMetrics metrics;
    /**
     * graphType is 0 for categories, 1 for future balance and 2 for account, matching the order of
     * the first dialog's choices; -1 means the view is closed or failed. maxScale and minScale are
     * the value limits of the line-graph y axis.
     */
    int count, itemCount, dayCount, fontHeight, graphType,
    textStart, maxScale, minScale, workingBoundsHeight, workingBoundsWidth, width, height;
    /**
     * Makes paint call setPositions only on the first paint.
     */
    boolean start = true;

    GraphView() {
        font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
        setFont(font); // set control font
        metrics = getFontMetrics(font);
        // fontHeight is the font's line height plus the configured spacing; movePopup uses it to
        // estimate how tall the popup is.
        fontHeight = metrics.getHeight() + Jabp.jp.fontSpace;
        this.addMouseListener(this);
        this.addKeyListener(this);
        DialogManager dm = new DialogManager("Graph type");
        Choice c = dm.addChoice("Type");
        dm.addChoiceItem(c, "Income/Expense");
        dm.addChoiceItem(c, "Future balance");
        dm.addChoiceItem(c, "Account");
        dm.addOKCancelButtons();
        dm.centerShow();
        // Cancelling the type dialog returns to the account view and leaves graphType at -1, so
        // nothing is prepared or painted.
        if (!dm.checkButtons()) {
            dm.dispose();
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        graphType = dm.getSelectedChoiceIndex(c);
        dm.dispose();
        // Gives the date dialogs defaults that span the earliest to the latest transaction date
        // found across all accounts.
        setFromAndToDates();
        if (graphType == 0)
            prepareGetTopCategories(fromDate, toDate, true, true);
        if (graphType == 1)
            prepareFutureGraph(toDate, "");
        if (graphType == 2)
            prepareAccountGraph(fromDate, toDate, "");
    }

    /**
     * Shows the settings dialog for the bar graph and then fills items with categories of one
     * sign. When a date button is pressed, the dialog is shown again through a recursive call that
     * carries the updated dates.
     */
    void prepareGetTopCategories(Date f, Date t, boolean expense, boolean all) {
        DialogManager dm = new DialogManager("Choose settings");
        Choice c = dm.addChoice("Type");
        dm.addChoiceItem(c, "Expense");
        dm.addChoiceItem(c, "Income");
        Choice c2 = dm.addChoice("Dates");
        dm.addChoiceItem(c2, "Select");
        dm.addChoiceItem(c2, "All");
        fromDate = f;
        toDate = t;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH");
        TextField tf1 = dm.addTextFieldWithButton("From date", sdf.format(fromDate), "1>");
        TextField tf2 = dm.addTextFieldWithButton("To date", sdf.format(toDate), "2>");
        dm.addOKCancelButtons();
        dm.centerShow();
        if (!dm.checkButtons()) {
            dm.dispose();
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        // The incoming expense and all values do not preset the dialog; both are taken from the
        // choices made here.
        expense = true;
        all = true;
        if (dm.getSelectedChoiceString(c).equals("Income"))
            expense = false;
        if (dm.getSelectedChoiceString(c2).equals("Select"))
            all = false;
        try {
            // Each typed date gets hour 02 appended and is parsed with the hour pattern, so the
            // stored dates fall at 02:00. If either field fails to parse, both dates become the
            // current moment.
            fromDate = sdf2.parse(dm.getUserText(tf1) + " 02");
            toDate = sdf2.parse(dm.getUserText(tf2) + " 02");
        } catch (ParseException e) {
            fromDate = new Date();
            toDate = new Date();
        }
        // Both fields are parsed before the chooser opens, so a date typed into the other field is
        // kept when the dialog is shown again. If the chooser does not return 1, the parsed date
        // is reused unchanged.
        if (dm.checkButtonText().equals("1>")) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(fromDate);
            DateChooser dc = new DateChooser(Jabp.fm, gc);
            if (dc.showDateChooser() == 1)
                gc = dc.getDate();
            fromDate = gc.getTime();
            dm.dispose();
            prepareGetTopCategories(fromDate, toDate, expense, all);
            return;
        } else if (dm.checkButtonText().equals("2>")) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(toDate);
            DateChooser dc = new DateChooser(Jabp.fm, gc);
            if (dc.showDateChooser() == 1)
                gc = dc.getDate();
            toDate = gc.getTime();
            dm.dispose();
            prepareGetTopCategories(fromDate, toDate, expense, all);
            return;
        }
        dm.dispose();
        // All uses each category's stored current value; Select rebuilds the values from
        // transactions between the two dates.
        if (all) {
            getTopCategories(expense);
        } else {
            getTopCategoriesByDate(fromDate, toDate, expense);
        }
    }

    /**
     * Asks for an account and a date range, then walks the account's transactions from oldest to
     * newest to find the balance at the end of the range and the highest and lowest daily balance
     * within it. Parameter s preselects an account when the dialog is shown again after a date
     * button.
     */
    void prepareAccountGraph(Date f, Date t, String s) {
        DialogManager dm = new DialogManager("Choose account");
        Choice c = dm.addChoice("Account");
        items = new Vector();
        Enumeration en = Jabp.as.ht.keys();
        while (en.hasMoreElements()) {
            items.addElement(en.nextElement());
        }
        // The sorted names fill the choice in order; the loop bound is the account count, so it
        // relies on items holding one name per account.
        Sort.sortString(items, 0, Jabp.as.size() - 1, false);
        for (int i = 0; i < Jabp.as.size(); i++)
            dm.addChoiceItem(c, (String) items.elementAt(i));
        dm.setSelectedChoice(c, s);
        fromDate = f;
        toDate = t;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH");
        TextField tf1 = dm.addTextFieldWithButton("From date", sdf.format(fromDate), "1>");
        TextField tf2 = dm.addTextFieldWithButton("To date", sdf.format(toDate), "2>");
        dm.addOKCancelButtons();
        dm.centerShow();
        if (!dm.checkButtons()) {
            dm.dispose();
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        String st = dm.getSelectedChoiceString(c);
        a = Jabp.as.getAccount(st);
        try {
            fromDate = sdf2.parse(dm.getUserText(tf1) + " 02");
            toDate = sdf2.parse(dm.getUserText(tf2) + " 02");
        } catch (ParseException e) {
            fromDate = new Date();
            toDate = new Date();
        }
        if (dm.checkButtonText().equals("1>")) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(fromDate);
            DateChooser dc = new DateChooser(Jabp.fm, gc);
            if (dc.showDateChooser() == 1)
                gc = dc.getDate();
            fromDate = gc.getTime();
            dm.dispose();
            // Passing a.name keeps the chosen account selected when the dialog is shown again.
            prepareAccountGraph(fromDate, toDate, a.name);
            return;
        } else if (dm.checkButtonText().equals("2>")) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(toDate);
            DateChooser dc = new DateChooser(Jabp.fm, gc);
            if (dc.showDateChooser() == 1)
                gc = dc.getDate();
            toDate = gc.getTime();
            dm.dispose();
            prepareAccountGraph(fromDate, toDate, a.name);
            return;
        }
        dm.dispose();
        a.ti = new TransactionIndex(a);
        int c2 = a.ti.size();
        // An account with no transactions cannot be graphed, so the view closes with a message.
        if (c2 == 0) {
            timedMessage = new TimedMessage("No entries in account");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        a.ti.sortTransactions(a, a.ti.normalSortOrder);
        maxBalance = a.open;
        minBalance = a.open;
        double d = a.open;
        double total = 0.0;
        Date ld = new Date(0);
        int i = 0;
        // With the reverse sort order the oldest transaction is at the last index, so the start
        // index i and the index ic in the loop below both count backwards to visit transactions
        // oldest first.
        if (!a.ti.normalSortOrder)
            i = c2 - 1;
        // The extreme dates start at the oldest transaction's date and change only when a daily
        // balance goes past a.open.
        minDate = a.ti.getTransaction(a, i).transactionDate;
        maxDate = minDate;
        untimedMessage = new UntimedMessage("Getting transactions");
        // Transactions on the same day are summed in total; the balance d only changes, and is
        // compared with the extremes, when the date moves on. Example with a.open 100 and entries
        // +10 and -5 on one day, then +20 two days later: d stays 100 until the second day, then
        // becomes 105 (new max dated the first day), and after the loop 125, which is
        // finishingBalance.
        for (int k = 0; k < c2; k++) {
            int ic = k;
            if (!a.ti.normalSortOrder)
                ic = c2 - 1 - k;
            Transaction t2 = a.ti.getTransaction(a, ic);
            // Transactions before fromDate only add to total, so the balance carried into the
            // range is added to d at the first in-range date change.
            if (t2.transactionDate.before(fromDate)) {
                total += t2.amount;
                ld = t2.transactionDate; // dates the carried balance by its last day
                untimedMessage.removeMessage();
                continue;
            }
            if (t2.transactionDate.after(toDate)) {
                untimedMessage.removeMessage();
                continue;
            }
            // Two Dates that are neither before nor after each other are equal, so this tests for
            // the same timestamp as ld.
            if (!t2.transactionDate.before(ld) && !t2.transactionDate.after(ld))
                total += t2.amount;
            else {
                d = d + total;
                if (d > maxBalance) {
                    maxBalance = d;
                    maxDate = ld;
                }
                if (d < minBalance) {
                    minBalance = d;
                    minDate = ld;
                }
                total = t2.amount;
                ld = t2.transactionDate;
            }
            int c3 = k + 1;
            // Integer division makes this true only for multiples of 50: 100/50*50 is 100, while
            // 120/50*50 is 100. So the progress message is refreshed every 50 transactions.
            if (c3 / 50 * 50 == c3) {
                untimedMessage.removeMessage();
                untimedMessage = new UntimedMessage("" + c3 + " transactions");
            }
        }
        untimedMessage.removeMessage();
        // The last day's total is still pending when the loop ends, so it is added and checked
        // here.
        d = d + total;
        if (d > maxBalance) {
            maxBalance = d;
            maxDate = ld;
        }
        if (d < minBalance) {
            minBalance = d;
            minDate = ld;
        }
        finishingBalance = d;
    }

    /**
     * Builds a date-sorted list of balance changes from today up to the chosen date, made of
     * existing transactions plus standing-order payments projected forward, then finds the balance
     * at that date and the extremes on the way. The date must be between 1 and 365 days after
     * today.
     */
    void prepareFutureGraph(Date t, String s) {
        DialogManager dm = new DialogManager("Choose account");
        Choice c = dm.addChoice("Account");
        items = new Vector();
        Enumeration en = Jabp.as.ht.keys();
        while (en.hasMoreElements()) {
            items.addElement(en.nextElement());
        }
        Sort.sortString(items, 0, Jabp.as.size() - 1, false);
        for (int i = 0; i < Jabp.as.size(); i++)
            dm.addChoiceItem(c, (String) items.elementAt(i));
        dm.setSelectedChoice(c, s);
        toDate = t;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH");
        TextField tf1 = dm.addTextFieldWithButton("To date", sdf.format(toDate));
        dm.addOKCancelButtons();
        dm.centerShow();
        if (!dm.checkButtons()) {
            dm.dispose();
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        String st = dm.getSelectedChoiceString(c);
        a = Jabp.as.getAccount(st);
        try {
            toDate = sdf2.parse(dm.getUserText(tf1) + " 02");
        } catch (ParseException e) {
            toDate = new Date();
        }
        // A '>' button result opens the date chooser and shows the dialog again with the chosen
        // date and the same account.
        if (dm.checkButtonText().equals(">")) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(toDate);
            DateChooser dc = new DateChooser(Jabp.fm, gc);
            if (dc.showDateChooser() == 1)
                gc = dc.getDate();
            toDate = gc.getTime();
            dm.dispose();
            prepareFutureGraph(toDate, a.name);
            return;
        }
        dm.dispose();
        Date today = new Date();
        // Both checks use whole-day differences from today: more than 365 days is refused, and so
        // is a difference of 0 or less.
        if (calculateDayDifference(today, toDate) > 365) {
            timedMessage = new TimedMessage("Too far in the future");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        if (calculateDayDifference(today, toDate) < 1) {
            timedMessage = new TimedMessage("Please specify a future date");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        a.ti = new TransactionIndex(a);
        a.ti.sortTransactions(a, a.ti.normalSortOrder);
        futureDates = new Vector();
        futureAmounts = new Vector();
        // sorted into reverse order for the first part
        futureDates.addElement(today);
        // Zero amounts at today and at toDate fix both ends of the list, so the graph spans the
        // full range and the list already has two entries before any real ones are added.
        futureAmounts.addElement(new Double(0));
        futureDates.addElement(toDate);
        futureAmounts.addElement(new Double(0));
        untimedMessage = new UntimedMessage("Getting transactions");
        int c2 = a.ti.size();
        // Visits newest first, so the walk can stop at the first transaction dated before today;
        // all older ones are skipped.
        for (int k = 0; k < c2; k++) {
            int ic = c2 - k - 1;
            if (!a.ti.normalSortOrder)
                ic = k;
            Transaction t2 = a.ti.getTransaction(a, ic);
            if (!t2.transactionDate.before(today) &&
                    !t2.transactionDate.after(toDate)) {
                futureDates.addElement(t2.transactionDate);
                futureAmounts.addElement(new Double(t2.amount));
            }
            if (t2.transactionDate.before(today))
                break;
        }
        untimedMessage.removeMessage();
        Calendar gc1 = Calendar.getInstance();
        gc1.setTime(toDate);
        // Day key of 366 days per year from 1970 plus day of year. It is not an exact day count,
        // but it orders dates correctly because no year has more than 366 days: 2 Jan 1971 gives
        // 366 + 2 = 368, after any day of 1970.
        long td = 366 * (gc1.get(Calendar.YEAR) - 1970) +
                gc1.get(Calendar.DAY_OF_YEAR);
        untimedMessage = new UntimedMessage("Checking standing orders...");
        Jabp.sos.openDataInputStream();
        int j = 0;
        // Each standing order is read once and its payment dates are stepped forward from its
        // processing date. Dates up to toDate are collected when the order belongs to the chosen
        // account; stepping ends once past toDate or past the order's end date.
        while (j < Jabp.sos.size()) {
            StandingOrder so = Jabp.sos.readNextStandingOrder();
            // Running out of standing orders before size() is reached ends the reading here; the
            // entries collected so far are still sorted and summed below.
            if (so == null)
                break;
            while (true) {
                Calendar gc3 = Calendar.getInstance();
                gc3.setTime(so.processingDate);
                Calendar gc4 = Calendar.getInstance();
                gc4.setTime(so.startDate);
                long sd = 366 * (gc3.get(Calendar.YEAR) - 1970) + gc3.get(Calendar.DAY_OF_YEAR);
                // A processing date beyond toDate needs no more projection; j moves on only when
                // one order is finished.
                if (sd > td) {
                    j++;
                    break;
                }
                if (so.account.name.equals(a.name)) {
                    futureDates.addElement(so.processingDate);
                    futureAmounts.addElement(new Double(so.amount));
                }
                // period selects the step unit: 0 years, 1 months, 2 weeks, 3 days, each
                // multiplied by interval.
                if (so.period == 0)
                    gc3.add(Calendar.YEAR, so.interval);
                if (so.period == 1) {
                    gc3.add(Calendar.MONTH, so.interval);
                    // Adding months can shorten the day of month, as with 31 Jan plus one month.
                    // The start date's day d is then put back when the new month can hold it.
                    // Month indices here are zero-based: 0, 2, 4, 6, 7, 9 and 11 have 31 days; 3,
                    // 5, 8 and 10 have 30, so d is capped at 30. February is left as the calendar
                    // set it. Example: start 31 Jan, processing 30 Apr, plus one month gives 30
                    // May, so one day is added to reach 31 May.
                    int d = gc4.get(Calendar.DAY_OF_MONTH);
                    int e = gc3.get(Calendar.DAY_OF_MONTH);
                    int f = gc3.get(Calendar.MONTH);
                    if (f == 0 | f == 2 | f == 4 | f == 6 | f == 7 | f == 9 | f == 11) {
                        if (d > e)
                            gc3.add(Calendar.DATE, d - e);
                    }
                    if (f == 3 | f == 5 | f == 8 | f == 10) {
                        d = Math.min(d, 30);
                        if (d > e)
                            gc3.add(Calendar.DATE, d - e);
                    }
                }
                if (so.period == 2)
                    gc3.add(Calendar.WEEK_OF_YEAR, so.interval);
                if (so.period == 3)
                    gc3.add(Calendar.DATE, so.interval);
                long nd = 366 * (gc3.get(Calendar.YEAR) - 1970) + gc3.get(Calendar.DAY_OF_YEAR);
                Calendar gc5 = Calendar.getInstance();
                gc5.setTime(so.endDate);
                long stop = 366 * (gc5.get(Calendar.YEAR) - 1970) + gc5.get(Calendar.DAY_OF_YEAR);
                // The stepped date is written back into this standing order's processingDate, so
                // the next pass of the loop tests and records the new date.
                if (nd <= stop)
                    so.processingDate = gc3.getTime();
                else {
                    j++;
                    break;
                }
            }
        }
        Jabp.sos.closeDataInputStream();
        untimedMessage.removeMessage();
        if (futureDates.size() < 2) {
            timedMessage = new TimedMessage("Too few future entries");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        // Sorts the dates and keeps each amount paired with its date; the grouping below needs
        // equal dates next to each other.
        Sort.sortDateAmount(futureDates, futureAmounts, 0, futureDates.size() - 1, true);
        // The projection starts from the account's today balance, so the extremes are measured
        // against today.
        maxBalance = a.today;
        minBalance = a.today;
        maxDate = today;
        minDate = today;
        double d = a.today;
        double total = 0.0;
        Date ld = new Date(0);
        // Same-day grouping as in the account walk: amounts on one date add up in total, and d is
        // updated and compared with the extremes when the date changes. The final day is added
        // after the loop.
        for (int k = 0; k < futureDates.size(); k++) {
            Date td2 = (Date) futureDates.elementAt(k);
            double amount = ((Double) futureAmounts.elementAt(k)).doubleValue();
            if (!td2.before(ld) && !td2.after(ld)) {
                total += amount;
            } else {
                d = d + total;
                if (d > maxBalance) {
                    maxBalance = d;
                    maxDate = ld;
                }
                if (d < minBalance) {
                    minBalance = d;
                    minDate = ld;
                }
                total = amount;
                ld = td2;
            }
        }
        d = d + total;
        if (d > maxBalance) {
            maxBalance = d;
            maxDate = ld;
        }
        if (d < minBalance) {
            minBalance = d;
            minDate = ld;
        }
        finishingBalance = d;
    }

    /**
     * Collects categories whose stored current value has the chosen sign (positive for expense,
     * negative for income) and sums them into total. total is therefore negative for income, and
     * the bar graph's ratios stay positive because both sides are negative.
     */
    void getTopCategories(boolean expense) {
        untimedMessage = new UntimedMessage("Getting categories...");
        total = 0.0;
        itemCount = 0;
        items = new Vector();
        Enumeration en = Jabp.cs.ht.keys();
        while (en.hasMoreElements()) {
            String s = (String) en.nextElement();
            Balance b = Jabp.cs.getCategory(s);
            if (b.current > 0 && expense || b.current < 0 && !expense) {
                items.addElement(b);
                total += b.current;
                itemCount++;
            }
        }
        untimedMessage.removeMessage();
        // A total near zero would make the percentages meaningless, and the bar graph needs at
        // least two categories. Either case closes the view with a message.
        if (Math.abs(total) < 0.001) {
            timedMessage = new TimedMessage("Expense category total is zero");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        if (itemCount < 2) {
            timedMessage = new TimedMessage("Less than two expense categories");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        untimedMessage = new UntimedMessage("Sorting...");
        // Only the first itemCount entries are sorted, which is every collected entry; the bar
        // graph and details dialog depend on the largest category being first.
        Sort.sortCategoryBySize(items, 0, itemCount - 1, expense);
        untimedMessage.removeMessage();
    }

    /**
     * Like getTopCategories, but each category's current value is first replaced by its total
     * between the two dates. The returned vector is indexed through each category's Position entry
     * in the category table.
     */
    void getTopCategoriesByDate(Date f, Date t, boolean expense) {
        untimedMessage = new UntimedMessage("Getting categories...");
        Vector v = Jabp.ts.buildCategoriesFromDates(f, t, new Account(), true);
        total = 0.0;
        itemCount = 0;
        items = new Vector();
        int categoryCount = Jabp.cs.ht.size();
        for (int i = 0; i < categoryCount; i++) {
            Category c = Jabp.cs.getCategory(i);
            // This overwrites current on the shared Category objects, so the dated totals remain
            // in them after this method.
            c.current = ((Double) v.elementAt(((Position) Jabp.cs.ht.get(c.name)).index)).doubleValue();
            if (c.current > 0 && expense || c.current < 0 && !expense) {
                items.addElement(c);
                total += c.current;
                itemCount++;
            }
        }
        untimedMessage.removeMessage();
        if (Math.abs(total) < 0.001) {
            timedMessage = new TimedMessage("Expense category total is zero");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        if (itemCount < 2) {
            timedMessage = new TimedMessage("Less than two expense categories");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        untimedMessage = new UntimedMessage("Sorting...");
        Sort.sortCategoryBySize(items, 0, itemCount - 1, expense);
        untimedMessage.removeMessage();
    }

    /**
     * Draws the account balance as a step line: each day the balance changes, a horizontal line
     * runs at the old level to that day's x and then a vertical line runs to the new level. x is
     * days from d1 scaled to the plot width, and y maps a value between minScale and maxScale onto
     * the pixels between the bottom and top axes.
     */
    void drawAccountLineGraph(Graphics g) {
        Jabp.fm.setTitle("Jabp: Account Graph");
        Font titleFont = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
        g.getFontMetrics(titleFont);
        g.setFont(titleFont);

        int transactionCount = a.ti.size();
        int a1 = 0;
        int a2 = transactionCount - 1;
        if (!a.ti.normalSortOrder) {
            a1 = transactionCount - 1;
            a2 = 0;
        }
        // d1 and d2 are the oldest and newest transaction dates, clipped to the chosen range, so
        // the x axis covers only days that exist in both.
        Date d1 = a.ti.getTransaction(a, a1).transactionDate;
        Date d2 = a.ti.getTransaction(a, a2).transactionDate;
        if (fromDate.after(d1))
            d1 = fromDate;
        if (toDate.before(d2))
            d2 = toDate;
        // At least 1, because dayCount divides every x position.
        dayCount = Math.max(1, calculateDayDifference(d1, d2)); // based on oldest and newest
        setScales(g, d1, d2);
        if (graphType == -1)
            return; // check if error in setScales()
        g.setColor(Color.blue);
        int x1 = 35;
        // y = H-20 - (H-40)*(v-minScale)/(maxScale-minScale), with H the working height. A value
        // of minScale lands on the bottom axis at H-20 and maxScale on the top at 20. With H 240,
        // minScale 0 and maxScale 1600, a value of 800 gives y = 220 - 200*800/1600 = 120.
        int y1 = workingBoundsHeight - 20 -
                (workingBoundsHeight - 40) * ((int) a.open - minScale) / (maxScale - minScale);
        int x2 = 0;
        int y2 = 0;
        count = 0; // for counting the days
        double d = a.open;
        openingBalance = a.open;
        double total = 0.0;
        Date ld = new Date(0);
        for (int c = 0; c < transactionCount; c++) {
            int ic = c;
            if (!a.ti.normalSortOrder)
                ic = transactionCount - 1 - c;
            Transaction t = a.ti.getTransaction(a, ic);
            // Pre-range amounts go both into total, so the first step rises from a.open to the
            // carried balance, and into openingBalance for the Account Balances dialog.
            if (t.transactionDate.before(fromDate)) {
                total += t.amount;
                openingBalance += t.amount;
                continue;
            }
            if (t.transactionDate.after(toDate)) {
                continue;
            }
            if (!t.transactionDate.before(ld) && !t.transactionDate.after(ld))
                total += t.amount;
            else {
                d = d + total;
                // x2 still uses count for the previous date ld, so the jump to the balance after
                // ld is drawn at ld's position; only then does count move to the new date.
                x2 = 35 + count * (workingBoundsWidth - 40) / dayCount;
                y2 = workingBoundsHeight - 20 -
                        (workingBoundsHeight - 40) * ((int) d - minScale) / (maxScale - minScale);
                g.drawLine(x1, y1, x2, y1);
                g.drawLine(x2, y1, x2, y2);
                x1 = x2;
                y1 = y2;
                total = t.amount;
                // Days from the left edge d1, so a from date before the first in-range date leaves
                // a gap at the left.
                count = calculateDayDifference(d1, t.transactionDate);
                ld = t.transactionDate;
            }
        }
        // Draws the last pending step, then a flat line to the right end of the plot, because the
        // final balance holds after the last transaction.
        d = d + total;
        x2 = 35 + count * (workingBoundsWidth - 40) / dayCount;
        y2 = workingBoundsHeight - 20 -
                (workingBoundsHeight - 40) * ((int) d - minScale) / (maxScale - minScale);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x2, y1, x2, y2);
        x1 = x2;
        y1 = y2;
        g.drawLine(x1, y1, 35 + workingBoundsWidth - 40, y1);
    }

    /**
     * Draws the projected balance as a step line from today to toDate, using the sorted future
     * lists and the same x and y mapping as the account graph.
     */
    void drawFutureLineGraph(Graphics g) {
        Jabp.fm.setTitle("Jabp: Future Balance Graph");
        Font titleFont = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
        g.getFontMetrics(titleFont);
        g.setFont(titleFont);
        Date ld = new Date();
        fromDate = ld;
        // fromDate is reset to the current moment when painting, and dayCount spans from it to
        // toDate; setScales uses both for the date axis.
        dayCount = calculateDayDifference(fromDate, toDate);
        setScales(g, fromDate, toDate);
        if (graphType == -1)
            return; // check if error in setScales()
        g.setColor(Color.blue);
        int x1 = 35;
        int y1 = workingBoundsHeight - 20 -
                (workingBoundsHeight - 40) * ((int) a.today - minScale) / (maxScale - minScale);
        int x2 = 0;
        int y2 = 0;
        count = 0; // for counting the days
        double d = a.today;
        double total = 0;
        Date ld2 = new Date(0);
        for (int c = 0; c < futureDates.size(); c++) {
            Date td = (Date) futureDates.elementAt(c);
            double amount = ((Double) futureAmounts.elementAt(c)).doubleValue();
            if (!td.before(ld2) && !td.after(ld2))
                total += amount;
            else {
                d = d + total;
                x2 = 35 + count * (workingBoundsWidth - 40) / dayCount;
                y2 = workingBoundsHeight - 20 -
                        (workingBoundsHeight - 40) * ((int) d - minScale) / (maxScale - minScale);
                g.drawLine(x1, y1, x2, y1);
                g.drawLine(x2, y1, x2, y2);
                x1 = x2;
                y1 = y2;
                total = amount;
                // count adds up the day gaps between successive dates in the list, giving each
                // date's offset from the left edge.
                count = count + calculateDayDifference(ld2, td);
                ld2 = td;
            }
        }
        d = d + total;
        x2 = 35 + count * (workingBoundsWidth - 40) / dayCount;
        y2 = workingBoundsHeight - 20 -
                (workingBoundsHeight - 40) * ((int) d - minScale) / (maxScale - minScale);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x2, y1, x2, y2);
        x1 = x2;
        y1 = y2;
    }

    /**
     * Draws up to ten bars for the largest categories, each as a percentage of total, labelled A
     * to J beneath, with a value above and a legend of letters, names and amounts. It relies on
     * items being sorted largest first and holding at least two entries.
     */
    void drawCategoryBlockGraph(Graphics g) {

        Jabp.fm.setTitle("Jabp: Category Graph");

        textStart = 0;
        letters = "ABCDEFGHIJ";
        Color col = Color.black;
        int maxLen = 0;
        String s,
                s2 = new String();
        Font titleFont = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
        FontMetrics titleMetrics = g.getFontMetrics(titleFont);
        g.setFont(titleFont);

        // draw the squares, at the same time seeing where the text will go

        g.setColor(Color.blue);
        int barCount = Math.min(10, itemCount);
        // On screens wider than 320 and shorter than 320 pixels, the bars use the left half and
        // the legend moves to the right half.
        workingBoundsHeight = getBounds().height - 25;
        workingBoundsWidth = getBounds().width - 20;
        if (Jabp.fm.screenSize.width > 320 &&
                Jabp.fm.screenSize.height < 320)
            workingBoundsWidth = getBounds().width / 2 - 20;
        // This local maxScale is the top of the percentage axis: the largest share rounded up to
        // the next multiple of 20, capped at 100. A largest share of 37% gives (1+1)*20 = 40;
        // exactly 40% gives (2+1)*20 = 60.
        int maxScale = Math.min(((int)
                (((Category) items.elementAt(0)).current * 100
                        / total) / 20 + 1) * 20, 100);
        // Pixels per unit make a category worth maxScale percent of total fill the full working
        // height. With total 1000, maxScale 40 and height 200, a category of 400 gets 200 pixels.
        double pixelsPerUnit = workingBoundsHeight /
                (total * maxScale / 100);
        int barWidth = workingBoundsWidth / barCount;
        for (int c = 0; c < barCount; c++) {
            // The value is cut to a whole number before sizing, so bar heights ignore fractions.
            double d = (int) ((Category) items.elementAt(c)).current;
            int barHeight = (int) (d * pixelsPerUnit);
            switch (c) {
                case 0:
                    col = Color.red;
                    break; // Red
                case 1:
                    col = Color.green;
                    break; // Green
                case 2:
                    col = Color.blue;
                    break; // Blue
                case 3:
                    col = Color.cyan;
                    break; // Cyan
                case 4:
                    col = Color.magenta;
                    break; // Magenta
                case 5:
                    col = new Color(128, 128, 0);
                    break; // Dark Yellow
                case 6:
                    col = new Color(128, 0, 0);
                    break; // Dark Red
                case 7:
                    col = new Color(0, 128, 0);
                    break; // Dark Green
                case 8:
                    col = new Color(0, 0, 128);
                    break; // Dark Blue
                case 9:
                    col = new Color(0, 128, 128);
                    break; // Dark Cyan
            }
            g.setColor(col);
            // Bars are barWidth-5 wide, leaving a 5-pixel gap, and stand on a baseline 5 pixels
            // below workingBoundsHeight.
            g.fill3DRect(20 + barWidth * c, workingBoundsHeight -
                    barHeight + 5, barWidth - 5, barHeight, true);
            s = s2;
            // The percentage is rounded to the nearest whole number by adding 0.5 before
            // truncation: 37.6 gives 38.
            s2 = String.valueOf((int) (d * 100 / total + 0.5));
            g.drawString(s2, 20 + barWidth * c + (barWidth - 5) / 2 - 5,
                    workingBoundsHeight - barHeight - 2);
            g.drawString(letters.substring(c, c + 1), 20 +
                    barWidth * c + (barWidth - 5) / 2 - 3, getBounds().height - 5);
            // When a bar is tall enough to reach the legend lines, which take barCount lines of
            // fontSize+2, the legend start moves right of that bar.
            if (barHeight > workingBoundsHeight - barCount *
                    (Jabp.jp.fontSize + 2) - 25) {
                textStart = 30 + barWidth * c + barWidth;
            }
        }

        // draw the text

        g.setColor(Color.blue);
        n = NumberFormat.getInstance();
        n.setMinimumFractionDigits(2);
        n.setMaximumFractionDigits(2);
        // The first pass only measures the widest legend line, so the legend can be right-aligned
        // 20 pixels from the working width.
        for (int c = 0; c < barCount; c++) {
            s = letters.substring(c, c + 1) + ". " +
                    ((Category) items.elementAt(c)).name;
            if (Jabp.fm.screenSize.width > 320)
                s = s + "  " + n.format(((Category) items.elementAt(c)).current);
            maxLen = Math.max(maxLen, titleMetrics.stringWidth(s));
        }
        // Right alignment is used only when it places the legend further right than any tall bar
        // already forced it.
        if (workingBoundsWidth - maxLen - 20 > textStart) {
            textStart = workingBoundsWidth - maxLen - 20;
        }
        if (Jabp.fm.screenSize.width > 320 &&
                Jabp.fm.screenSize.height < 320)
            textStart = getBounds().width / 2 + 20;
        for (int c = 0; c < barCount; c++) {
            s = letters.substring(c, c + 1) + ". " +
                    ((Category) items.elementAt(c)).name;
            if (Jabp.fm.screenSize.width > 320)
                s = s + "  " + n.format(((Category) items.elementAt(c)).current);
            // Legend lines step down by fontSize+2 each, with the first at one step from the top.
            g.drawString(s, textStart, (c + 1) *
                    (Jabp.jp.fontSize + 2));
        }

        // draw the percentage scale on the left

        s = s2;
        // The axis labels show maxScale and its quarters, with % at the bottom at zero. They are
        // placed at equal fractions of the height from 20 down to workingBoundsHeight, the same
        // span the bar sizing fills.
        g.drawString(String.valueOf(maxScale), 0, 20);
        g.drawString(String.valueOf(maxScale * 3 / 4), 0, 20 +
                (workingBoundsHeight - 20) * 1 / 4);
        g.drawString(String.valueOf(maxScale * 2 / 4), 0, 20 +
                (workingBoundsHeight - 20) * 2 / 4);
        g.drawString(String.valueOf(maxScale * 1 / 4), 0, 20 +
                (workingBoundsHeight - 20) * 3 / 4);
        g.drawString("%", 0, 20 + (workingBoundsHeight - 20));
    }

    /**
     * Chooses the y-axis limits for the line graphs, draws the five value labels, the date ticks
     * and labels, the grid and the axes. A zero value range sets graphType to -1 so the caller
     * stops drawing. It needs maxBalance, minBalance and dayCount set beforehand.
     */
    void setScales(Graphics g, Date d1, Date d2) {
        workingBoundsHeight = getBounds().height - 25;
        workingBoundsWidth = getBounds().width - 20;
        maxScale = 0;
        minScale = 0;
        int step = 0;
        // Picks a round scale from the value range, then shifts it in quarter steps until maxScale
        // is the first step at or above maxBalance. If minBalance still falls below the bottom, the span
        // widens by two steps each way. Example: min 350, max 1130, range 780: maxScale 800, step
        // 200, slides to 1200, so minScale is 400. That is above 350, so the scale becomes 0 to
        // 1600 with step 400.
        int range = (int) (maxBalance - minBalance);
        if (range < 1) {
            timedMessage = new TimedMessage("Minimum & maximum values identical");
            Jabp.fm.setAccountView();
            graphType = -1;
            return;
        }
        if (range <= 100)
            maxScale = (range / 20 + 1) * 20;
        if (range > 100 & range <= 1000)
            maxScale = (range / 200 + 1) * 200;
        if (range > 1000 & range <= 10000)
            maxScale = (range / 2000 + 1) * 2000;
        if (range > 10000 & range <= 100000)
            maxScale = (range / 20000 + 1) * 20000;
        if (range > 100000 & range <= 1000000)
            maxScale = (range / 200000 + 1) * 200000;
        if (range > 1000000)
            maxScale = (range / 2000000 + 1) * 2000000;
        step = maxScale / 4;
        while (maxScale > (int) maxBalance)
            maxScale = maxScale - step;
        while (maxScale < (int) maxBalance)
            maxScale = maxScale + step;
        minScale = maxScale - step * 4;
        if (minScale > (int) minBalance) {
            minScale = minScale - step * 2;
            maxScale = maxScale + step * 2;
            step = (maxScale - minScale) / 4;
        }

        // Labels ending in three zeros are shown in thousands: 2000 becomes 2K and -1000 becomes
        // -1K, while 1600 stays as it is.
        String s = String.valueOf(maxScale);
        if (s.endsWith("000"))
            s = String.valueOf(maxScale / 1000) + "K";
        g.drawString(s, 0, 20);
        s = String.valueOf(maxScale - step);
        if (s.endsWith("000"))
            s = String.valueOf((maxScale - step) / 1000) + "K";
        // Label rows use the same 20 to H-20 span as the plotted line, so each label sits at the
        // height of its value.
        g.drawString(s, 0, 20 + (workingBoundsHeight - 40) * 1 / 4);
        s = String.valueOf(maxScale - step * 2);
        if (s.endsWith("000"))
            s = String.valueOf((maxScale - step * 2) / 1000) + "K";
        g.drawString(s, 0, 20 + (workingBoundsHeight - 40) * 2 / 4);
        s = String.valueOf(maxScale - step * 3);
        if (s.endsWith("000"))
            s = String.valueOf((maxScale - step * 3) / 1000) + "K";
        g.drawString(s, 0, 20 + (workingBoundsHeight - 40) * 3 / 4);
        s = String.valueOf(maxScale - step * 4);
        if (s.endsWith("000"))
            s = String.valueOf((maxScale - step * 4) / 1000) + "K";
        g.drawString(s, 0, 20 + (workingBoundsHeight - 40));

        Date td = d1;
        // With more than 5 pixels per day the axis steps a week at a time; otherwise it steps to
        // the first of each month.
        int pixelsPerDay = (workingBoundsWidth - 40) / dayCount;
        Calendar gc = Calendar.getInstance();
        gc.setTime(td);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd");
        int lastpos = -1;
        String s3,
                s2 = "";
        while (true) {
            // Each step gets a long tick at its day position, unless it falls past the plot's
            // right limit of workingBoundsWidth-5. The same limit guards every tick and label
            // below.
            int pos = 35 + calculateDayDifference(d1, td) *
                    (workingBoundsWidth - 40) / dayCount;
            if (pos <= workingBoundsWidth - 5)
                g.drawLine(pos, workingBoundsHeight - 20, pos, workingBoundsHeight - 14);
            // Labels are drawn only when more than 20 pixels separate them from the last label;
            // with gaps over 30, short ticks are added in between. Weekly steps get six, one per
            // day, and monthly steps get three, at quarters.
            if (pos - lastpos > 20) {
                if (lastpos > -1 && pos - lastpos > 30) {
                    if (pixelsPerDay > 5) {
                        int p = pos - (pos - lastpos) * 6 / 7;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                        p = pos - (pos - lastpos) * 5 / 7;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                        p = pos - (pos - lastpos) * 4 / 7;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                        p = pos - (pos - lastpos) * 3 / 7;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                        p = pos - (pos - lastpos) * 2 / 7;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                        p = pos - (pos - lastpos) * 1 / 7;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                    } else {
                        int p = pos - (pos - lastpos) * 3 / 4;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                        p = pos - (pos - lastpos) * 2 / 4;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                        p = pos - (pos - lastpos) * 1 / 4;
                        if (p <= workingBoundsWidth - 5)
                            g.drawLine(p, workingBoundsHeight - 20, p, workingBoundsHeight - 17);
                    }
                }
                s3 = sdf.format(td);
                s = sdf2.format(td);
                // Weekly mode shows the day of month, with the month name below it when the month
                // differs from the last labelled one. Monthly mode writes the first three letters
                // of the month name vertically, one per line.
                if (pixelsPerDay > 5) {
                    if (s3.length() > 1) {
                        if (pos - 6 <= workingBoundsWidth - 5)
                            g.drawString(s, pos - 6, workingBoundsHeight);
                    } else {
                        if (pos - 3 <= workingBoundsWidth - 5)
                            g.drawString(s, pos - 3, workingBoundsHeight);
                    }
                    if (!s3.equals(s2)) {
                        if (pos - 10 <= workingBoundsWidth - 5)
                            g.drawString(s3, pos - 10, workingBoundsHeight + Jabp.jp.fontSize);
                    }
                } else {
                    if (pos - 3 <= workingBoundsWidth - 5)
                        g.drawString(s3.substring(0, 1), pos - 3, workingBoundsHeight);
                    if (pos - 3 <= workingBoundsWidth - 5)
                        g.drawString(s3.substring(1, 2), pos - 3, workingBoundsHeight + Jabp.jp.fontSize);
                    if (pos - 3 <= workingBoundsWidth - 5)
                        g.drawString(s3.substring(2, 3), pos - 3, workingBoundsHeight + 2 * Jabp.jp.fontSize);
                }
                lastpos = pos;
                s2 = s3;
            }
            // The loop ends only after drawing the first step past d2, so the axis reaches the
            // right end. The grid, a red zero line when the scale spans zero, and the black axes
            // are drawn last, over the ticks.
            if (td.after(d2)) {
                pos = 0;

                g.setColor(Color.yellow);
                pos = 20;
                g.drawLine(35, pos, workingBoundsWidth - 5, pos);
                pos = 20 + (workingBoundsHeight - 40) * 1 / 4;
                g.drawLine(35, pos, workingBoundsWidth - 5, pos);
                pos = 20 + (workingBoundsHeight - 40) * 2 / 4;
                g.drawLine(35, pos, workingBoundsWidth - 5, pos);
                pos = 20 + (workingBoundsHeight - 40) * 3 / 4;
                g.drawLine(35, pos, workingBoundsWidth - 5, pos);
                if (minScale < 0 && maxScale > 0) {
                    g.setColor(Color.red);
                    pos = workingBoundsHeight - 20 -
                            (workingBoundsHeight - 40) * (0 - minScale) / (maxScale - minScale);
                    g.drawLine(35, pos, workingBoundsWidth - 5, pos);
                }
                g.setColor(Color.black);
                g.drawLine(35, 20, 35, workingBoundsHeight - 20);
                g.drawLine(35, workingBoundsHeight - 20, workingBoundsWidth - 5,
                        workingBoundsHeight - 20);
                return;
            }
            gc.setTime(td);
            if (pixelsPerDay > 5)
                gc.add(Calendar.DATE, 7);
            else {
                gc.set(Calendar.DATE, 1);
                gc.add(Calendar.MONTH, 1);
            }
            td = gc.getTime();
        }
    }

    /**
     * Finds the earliest and latest transaction dates across all accounts, to use as default
     * dialog dates. It starts from now and the epoch, so with no transactions fromDate stays now
     * and toDate stays at the epoch.
     */
    void setFromAndToDates() {
        fromDate = new Date();
        toDate = new Date(0);
        Enumeration en = Jabp.ts.ht.keys();
        while (en.hasMoreElements()) {
            String s = (String) en.nextElement();
            Hashtable ht2 = (Hashtable) Jabp.ts.ht.get(s);
            int size = ht2.size();
            if (size == 0)
                continue;
            // Only the entries at index 0 and size-1 are read, and both are compared with both
            // limits, so the result does not depend on which end is oldest.
            DatePosition f = (DatePosition) ht2.get(new Integer(0));
            DatePosition l = (DatePosition) ht2.get(new Integer(size - 1));
            if (fromDate.after(f.date))
                fromDate = f.date;
            if (fromDate.after(l.date))
                fromDate = l.date;
            if (toDate.before(f.date))
                toDate = f.date;
            if (toDate.before(l.date))
                toDate = l.date;
        }
    }

    /**
     * Returns the signed whole-day difference from d1 to d2, negative when d2 is earlier, and 0
     * whenever d1 converts to day 0.
     */
    int calculateDayDifference(Date d1, Date d2) {
        long r1 = Utilities.dateToDays(d1);
        if (r1 == 0)
            return 0;
        long r2 = Utilities.dateToDays(d2);
        return (int) (r2 - r1);
    }

    /**
     * Stores the canvas size, minus the configured height adjustment, for movePopup's bottom-edge
     * check.
     */
    void setPositions() {
        width = getSize().width;
        height = getSize().height - Jabp.jp.heightAdjustment;
    }

    /**
     * Redraws the whole graph from the prepared fields on every paint; graphType -1 matches no
     * branch, so nothing is drawn after closing or failure.
     */
    public void paint(Graphics g) {
        if (start) {
            start = false;
            setPositions();
        }
        if (graphType == 0)
            drawCategoryBlockGraph(g);
        if (graphType == 1)
            drawFutureLineGraph(g);
        if (graphType == 2)
            drawAccountLineGraph(g);
    }

    public void keyReleased(KeyEvent k) {
    }

    /**
     * Escape leaves the graph just as Close does.
     */
    public void keyPressed(KeyEvent k) {
        if (k.getKeyCode() == KeyEvent.VK_ESCAPE) {
            Jabp.fm.setAccountView();
            graphType = -1;
        }
    }

    public void keyTyped(KeyEvent k) {
    }

    /**
     * Rebuilds the popup on each press, removing the previous one, with a detail item for the
     * current graph type plus Close. The labels must match the strings processEvent tests. The
     * menu opens at the last mouse point, moved up if it would pass the bottom edge.
     */
    void displayPopupMenu() {
        if (graphType == 0) {
            if (pm != null)
                remove(pm);
            pm = new PopupMenu();
            MenuItem menuItem1 = new MenuItem("Details");
            MenuItem menuItem2 = new MenuItem("Close");
            menuItem1.addActionListener(this);
            menuItem2.addActionListener(this);
            pm.add(menuItem1);
            pm.add(menuItem2);
            add(pm);
            int x = 0;
            int y = 0;
            if (p == null)
                pm.show(this, x, y);
            else {
                y = movePopup(2, y);
                pm.show(this, x + p.x, y + p.y); // bring mouse position to top-left corner of popup
            }
        }
        if (graphType == 1) {
            if (pm != null)
                remove(pm);
            pm = new PopupMenu();
            MenuItem menuItem1 = new MenuItem("Future Balances");
            MenuItem menuItem2 = new MenuItem("Close");
            menuItem1.addActionListener(this);
            menuItem2.addActionListener(this);
            pm.add(menuItem1);
            pm.add(menuItem2);
            add(pm);
            int x = 0;
            int y = 0;
            if (p == null)
                pm.show(this, x, y);
            else {
                y = movePopup(2, y);
                pm.show(this, x + p.x, y + p.y); // bring mouse position to top-left corner of popup
            }
        }
        if (graphType == 2) {
            if (pm != null)
                remove(pm);
            pm = new PopupMenu();
            MenuItem menuItem1 = new MenuItem("Account Balances");
            MenuItem menuItem2 = new MenuItem("Close");
            menuItem1.addActionListener(this);
            menuItem2.addActionListener(this);
            pm.add(menuItem1);
            pm.add(menuItem2);
            add(pm);
            int x = 0;
            int y = 0;
            if (p == null)
                pm.show(this, x, y);
            else {
                y = movePopup(2, y);
                pm.show(this, x + p.x, y + p.y); // bring mouse position to top-left corner of popup
            }
        }
    }

    /**
     * Estimates the popup's height as 4/3 of a line per item and, if it would pass height, returns
     * an offset that puts its bottom on that edge. Example: height 300, fontHeight 15, two items
     * gives 40; with p.y 280 the bottom would be 320, so y becomes -20 and the menu opens at 260.
     */
    int movePopup(int i, int y) {
        int lines = i * fontHeight * 4 / 3;
        int scrollTo = y + p.y + lines;
        int howMuch = height - lines - p.y;
        if (scrollTo > height)
            y = howMuch;
        return y;
    }

    /**
     * Acts on a menu or button label. An empty label first shows an options dialog with the same
     * choices as the popup, and the pressed button's text then takes the same path.
     */
    void processEvent(String s) {
        if (s.equals("")) {
            if (graphType == 0) {
                DialogManager dm = new DialogManager("Options");
                dm.addButton("Details");
                dm.addButton("Close");
                dm.centerShow();
                s = dm.checkButtonText();
                dm.dispose();
            }
            if (graphType == 1) {
                DialogManager dm = new DialogManager("Options");
                dm.addButton("Future Balances");
                dm.addButton("Close");
                dm.centerShow();
                s = dm.checkButtonText();
                dm.dispose();
            }
            if (graphType == 2) {
                DialogManager dm = new DialogManager("Options");
                dm.addButton("Account Balances");
                dm.addButton("Close");
                dm.centerShow();
                s = dm.checkButtonText();
                dm.dispose();
            }
        }
        // The bar letters A-J match the rows only while the list is in size order. showMonthly switches
        // between totals and monthly averages.
        boolean sizeOrder = true;
        boolean showMonthly = false;
        // Loops on a details dialog listing every collected category with amount and share, until
        // OK or Dates is pressed. Alpha, Size, Total and Monthly change the view and show the
        // dialog again.
        if (s.equals("Details")) {
            // Alpha and Size sort a copy, so the bars keep the size order they are drawn in.
            Vector items = (Vector) this.items.clone();
            while (true) {
                s = "";
                n = NumberFormat.getInstance();
                n.setMinimumFractionDigits(0);
                n.setMaximumFractionDigits(0);
                String s2 = "Total ";
                if (showMonthly)
                    s2 = "Average Monthly ";
                if (total > 0)
                    s2 = s2 + "Expenses";
                else
                    s2 = s2 + "Income";
                // days counts both end dates, from the fromDate and toDate fields, which keep the
                // dialog dates even when All was chosen. Monthly figures scale to 30 days: a total
                // of 1200 over 60 days gives 600. Shares are computed from scaled values on both
                // sides, so they match the totals view.
                int days = calculateDayDifference(fromDate, toDate) + 1;
                double total2 = total;
                if (showMonthly)
                    total2 = total * 30 / days;
                DialogManager dm = new DialogManager(s2);
                dm.addText(s2 + ": " + n.format(total2) + " (Days: " +
                        days + ")");

                for (int i = 0; i < itemCount; i++) {
                    double d = (int) ((Category) items.elementAt(i)).current;
                    if (showMonthly)
                        d = d * 30 / days;
                    s2 = s;
                    s = String.valueOf((int) (d * 100 / total2 + 0.5));
                    String s3 = "";
                    // Bar letters are only added in size order and for the first ten rows, the
                    // ones drawn as bars.
                    if (sizeOrder && i < 10)
                        s3 = " (" + letters.substring(i, i + 1)
                                + ")";
                    dm.addText(((Category) items.elementAt(i)).name + "  " +
                            n.format(d) + "  " + s + "%" + s3);
                }
                dm.addButton("OK");
                if (sizeOrder)
                    dm.addButton("Alpha");
                else
                    dm.addButton("Size");
                if (showMonthly)
                    dm.addButton("Total");
                else
                    dm.addButton("Monthly");
                dm.addButton("Dates");
                dm.centerShow();
                s = dm.checkButtonText();
                dm.dispose();
                if (s.equals("OK"))
                    break;
                if (s.equals("Alpha")) {
                    Sort.sortCategoryByName(items, 0, itemCount - 1, false);
                    sizeOrder = false;
                }
                if (s.equals("Size")) {
                    Sort.sortCategoryBySize(items, 0, itemCount - 1, total > 0);
                    sizeOrder = true;
                }
                if (s.equals("Total"))
                    showMonthly = false;
                if (s.equals("Monthly"))
                    showMonthly = true;
                // Dates reopens the settings dialog, which rebuilds items and total, or closes the
                // view; the details loop ends and the canvas is repainted.
                if (s.equals("Dates")) {
                    prepareGetTopCategories(fromDate, toDate, true, true);
                    this.repaint();
                    break;
                }
            }
        }
        if (s.equals("Future Balances")) {
            DialogManager dm = new DialogManager("Future Balances");
            dm.setFont(new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize));
            NumberFormat n = NumberFormat.getInstance();
            n.setMinimumFractionDigits(2);
            n.setMaximumFractionDigits(2);
            if (Jabp.jp.isGroupingUsed == 0)
                n.setGroupingUsed(false);
            else
                n.setGroupingUsed(true);
            // The values are right-aligned by padding each one with spaces from a 12-space string
            // up to the longest formatted value. Example: max 8 for 1,234.56 pads 100.00 with two
            // spaces. The longest value must not exceed 12 characters.
            int max = Math.max(Math.max(Math.max(n.format(a.today).length(),
                    n.format(maxBalance).length()), n.format(minBalance).length()),
                    n.format(finishingBalance).length());
            String s2 = "            ";
            dm.addText("  Today's balance:      " + s2.substring(0,
                    max - n.format(a.today).length()) + n.format(a.today));
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            dm.addText("  Balance @ " + sdf.format(toDate) + ": " + s2.substring(0,
                    max - n.format(finishingBalance).length()) + n.format(finishingBalance));
            dm.addText("  Minimum @ " + sdf.format(minDate) + ": " + s2.substring(0,
                    max - n.format(minBalance).length()) + n.format(minBalance));
            dm.addText("  Maximum @ " + sdf.format(maxDate) + ": " + s2.substring(0,
                    max - n.format(maxBalance).length()) + n.format(maxBalance));
            dm.addButton("OK");
            dm.centerShow();
            dm.dispose();
        }
        if (s.equals("Account Balances")) {
            DialogManager dm = new DialogManager("Account Balances");
            dm.setFont(new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize));
            NumberFormat n = NumberFormat.getInstance();
            n.setMinimumFractionDigits(2);
            n.setMaximumFractionDigits(2);
            if (Jabp.jp.isGroupingUsed == 0)
                n.setGroupingUsed(false);
            else
                n.setGroupingUsed(true);
            // Same right alignment as Future Balances, but the first row is the balance at the
            // start of the range, built in openingBalance while the graph was drawn.
            int max = Math.max(Math.max(Math.max(n.format(openingBalance).length(),
                    n.format(maxBalance).length()), n.format(minBalance).length()),
                    n.format(finishingBalance).length());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String s2 = "            ";
            s = "  Opening balance:      ";
            // The label becomes a dated balance when the range starts after the oldest
            // transaction, which is at the last index when the order is reversed.
            if (fromDate.after(a.ti.getTransaction(a,
                    a.ti.normalSortOrder ? 0 : a.ti.size() - 1).transactionDate))
                s = "  Balance @ " + sdf.format(fromDate) + ": ";
            dm.addText(s + s2.substring(0,
                    max - n.format(openingBalance).length()) + n.format(openingBalance));
            dm.addText("  Balance @ " + sdf.format(toDate) + ": " + s2.substring(0,
                    max - n.format(finishingBalance).length()) + n.format(finishingBalance));
            dm.addText("  Minimum @ " + sdf.format(minDate) + ": " + s2.substring(0,
                    max - n.format(minBalance).length()) + n.format(minBalance));
            dm.addText("  Maximum @ " + sdf.format(maxDate) + ": " + s2.substring(0,
                    max - n.format(maxBalance).length()) + n.format(maxBalance));
            dm.addButton("OK");
            dm.centerShow();
            dm.dispose();
        }
        // Close returns to the account view; graphType -1 stops later paints from drawing.
        if (s.equals("Close")) {
            Jabp.fm.setAccountView();
            graphType = -1;
        }
    }

    public void actionPerformed(ActionEvent e) // necessary for popup menu
    {
        // Events are filtered on the source's text: the four characters after the first '[' must
        // read menu before the item's label is passed on.
        String ss = e.getSource().toString();
        int i = ss.indexOf("[");
        if (ss.substring(i + 1, i + 5).equals("menu")) {
            processEvent(((MenuItem) e.getSource()).getLabel());
        }
    }

    /**
     * Stores the press point for the popup position, then shows either the options dialog or the
     * popup according to the optionsDisplay setting.
     */
    public void mousePressed(MouseEvent m) {
        p = m.getPoint();
        if (Jabp.jp.optionsDisplay == 1)
            processEvent("");
        else
            displayPopupMenu();
    }

    /**
     * The other mouse events only keep p up to date with the latest pointer position.
     */
    public void mouseReleased(MouseEvent m) {
        p = m.getPoint();
    }

    public void mouseClicked(MouseEvent m) {
        p = m.getPoint();
    }

    public void mouseEntered(MouseEvent m) {
        p = m.getPoint();
    }

    public void mouseExited(MouseEvent m) {
        p = m.getPoint();
    }
}
