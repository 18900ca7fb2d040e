/*
 * Shows help topics as plain text in a read-only, vertically scrolling TextArea above a two-button
 * footer, all in one Panel. Control enters through actionPerformed: an 'Index' command calls
 * chooseHelpTopic, which lists 27 topic labels in a dialog, clears the text area and calls one
 * help method chosen by position. A 'Cancel' command, or a dialog result that checkButtons
 * rejects, calls setAccountView on Jabp.fm. The help methods share the text area and write to it
 * only through showText and newLine, which append, so the clear must come first. Jabp.jp and
 * Jabp.fm must be set before this panel is built and laid out.
 */
package Jabp;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The panel is the ActionListener for its own footer buttons, so actionPerformed is the single
 * entry point for user actions. Within this class the text area is changed only by chooseHelpTopic
 * (clear and caret reset) and by showText and newLine (appends).
 */
class HelpView extends Panel implements ActionListener {

    /**
     * The one text area that every topic is written into. It is filled only by appending, so it
     * holds a single topic only when chooseHelpTopic has cleared it just before the help method
     * runs.
     */
    TextArea ta;
    FontMetrics fontMetrics;
    
    /**
     * Class constructor
     */
    HelpView() {  
        // The constructor reads Jabp.jp, so that must already be set when this panel is built.
        // The font is set on the panel before the text area is added. An AWT component with no
        // font of its own uses its parent's font, so the help text picks up this font as well.
        Font font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
        setFont(font);
        // The metrics are taken for the same Font object just set on the panel, so they describe
        // the font the help text inherits.
        fontMetrics = getFontMetrics(font);
        
        // Zero rows and columns ask for no particular size, leaving the size to BorderLayout. With
        // only a vertical scrollbar, the AWT text area wraps long lines, so the help paragraphs
        // can each be appended as one long line without horizontal scrolling.
        ta = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
        // The layout is set before any add call. The Panel default is FlowLayout, which would
        // ignore the CENTER and SOUTH constraints used below.
        setLayout(new BorderLayout());
        // CENTER gives the text area all the space the SOUTH footer leaves, so the text region
        // follows the size that getPreferredSize reports for the panel.
        add(ta, BorderLayout.CENTER);
        // Read-only for the user, who can scroll and select but not type. The append and setText
        // calls used by the help methods still change the text of a non-editable TextArea.
        ta.setEditable(false);
       
        // actionPerformed matches the action commands 'Index' and 'Cancel'. This footer's two
        // buttons are the only sources this panel registers with, so they must send those commands
        // for either branch to run.
        FooterPanel fp = new FooterPanel("Index");
        add(fp, BorderLayout.SOUTH);
        // Both buttons report to the same method, which tells them apart by action command rather
        // than by event source. Registering on only one would leave the other button with no
        // effect here.
        fp.button.addActionListener(this);
        fp.cancelButton.addActionListener(this);
    }
    
    /*
     * Choose help topic 
     */
    void chooseHelpTopic() {
        // A new dialog is built on every call, so the topic list is rebuilt each time the chooser
        // opens.
        DialogManager d = new DialogManager("Help topics");
        Choice type = d.addChoice("Topic");
        // The order of these items is the contract with the switch below, since dispatch goes by
        // position, not by label. For example, 'View>Accounts' is the ninth item, index 8, which
        // reaches case 8 and helpViewAccounts. Inserting a topic before the end shifts every later
        // index by one, so each later case number must move with it.
        d.addChoiceItem(type, "General navigation");
        d.addChoiceItem(type, "File>New");
        d.addChoiceItem(type, "File>Open");
        d.addChoiceItem(type, "File>Import QIF/OFX");
        d.addChoiceItem(type, "File>Export QIF/CSV");
        d.addChoiceItem(type, "File>Split/Merge Files");
        d.addChoiceItem(type, "File>Sync JabpLite");
        d.addChoiceItem(type, "File>Import/Export JabpLite");
        d.addChoiceItem(type, "View>Accounts");
        d.addChoiceItem(type, "View>Categories");
        d.addChoiceItem(type, "View>Standing Orders");
        d.addChoiceItem(type, "View>Investments");
        d.addChoiceItem(type, "View>Transactions");
        d.addChoiceItem(type, "View>Currencies");
        d.addChoiceItem(type, "View>Graphs");
        d.addChoiceItem(type, "View>Find");
        d.addChoiceItem(type, "View>Go To");
        d.addChoiceItem(type, "Tools>Preferences");
        d.addChoiceItem(type, "Tools>Compress");
        d.addChoiceItem(type, "Tools>Regenerate");
        d.addChoiceItem(type, "Tools>Password");
        d.addChoiceItem(type, "Tools>Future Balance");
        d.addChoiceItem(type, "Tools>Net Worth");
        d.addChoiceItem(type, "Tools>Information");
        d.addChoiceItem(type, "Tools>About");
        d.addChoiceItem(type, "Transferring Data");
        // 'Troubleshooting' is the 27th item, index 26, matching the highest case. An item added
        // after it needs its own case, or choosing it would leave the freshly cleared text area
        // empty.
        d.addChoiceItem(type, "Troubleshooting");
        d.addOKCancelButtons();
        d.centerShow();
        // The dialog is disposed before its result is used. The button result and the selected
        // index are read afterwards from the same DialogManager object.
        d.dispose();
        // Only a true result writes a topic. Any other result leaves the previous text in place
        // and takes the else branch instead.
        if (d.checkButtons()) {
            // Clearing first is needed because every help method only appends. Without it,
            // choosing 'File>New' after 'File>Open' would show the new topic below the old one.
            ta.setText("");
            // Each case calls exactly one help method and then breaks. There is no default, so an
            // index outside 0 to 26 writes nothing but still reaches the caret reset.
            switch(d.getSelectedChoiceIndex(type)) {
            case 0:
                helpGeneralNavigation();
                break;
            case 1:
                helpFileNew();
                break;
            case 2:
                helpFileOpen();
                break;
            case 3:
                helpFileImportQIF();
                break;
            case 4:
                helpFileExportQIF();
                break;
            case 5:
                helpFileSplitMerge();
                break;
           case 6:
                helpFileSyncJabpLite();
                break;
           case 7:
                helpFileImportExportJabpLite();
                break;
            case 8:
                helpViewAccounts();
                break;
            case 9:
                helpViewCategories();
                break;
            case 10:
                helpViewStandingOrders();
                break;
            case 11:
                helpViewInvestments();
                break;
            case 12:
                helpViewTransactions();
                break;
            case 13:
                helpViewCurrencies();
                break;
            case 14:
                helpViewGraphs();
                break;
            case 15:
                helpViewFind();
                break;
            case 16:
                helpViewGoTo();
                break;
            case 17:
                helpToolsPreferences();
                break;
            case 18:
                helpToolsCompress();
                break;
            case 19:
                helpToolsRegenerate();
                break;
            case 20:
                helpToolsPassword();
                break;
            case 21:
                helpToolsFutureBalance();
                break;
            case 22:
                helpToolsNetWorth();
                break;
            case 23:
                helpToolsInformation();
                break;
            case 24:
                helpToolsAbout();
                break;
            case 25:
                helpTransferringData();
                break;
            case 26:
                helpTroubleshooting();
                break;
            }
            // Appending leaves the caret after the last text written. Resetting it to 0 makes the
            // view open at the topic title rather than at the end of a long topic.
            ta.setCaretPosition(0);
        }
        else {
            // This is the same call the footer's 'Cancel' command makes in actionPerformed, so
            // declining the chooser and cancelling from the footer leave help the same way.
            Jabp.fm.setAccountView(); // back to account view
        }
    }
        
    /**
     * General navigation
     */
    void helpGeneralNavigation() {
        // Every topic begins the same way: its title as one line, then a blank line from newLine.
        // For example, these first two calls write 'General navigation', a line break and a second
        // line break, so the title stands apart from the body.
        showText("General navigation");
        newLine();
        // A paragraph is one showText call whose literal is joined from several pieces with +. The
        // pieces carry their own spaces at the joins, and the whole paragraph is appended as a
        // single line that the text area wraps.
        showText("Jabp is designed to be used primarily with a pen or with a" +
                " mouse. Menu options are available, as described in this Help" +
                " file. Also, you can tap on any entry within a View to bring" +
                " up a series of options. "+
                " Keyboard options are available so that, for example, pressing 'n'" +
                " in any view will initiate the 'New' option.");
        newLine();
        // The second paragraph follows a single newLine, so paragraphs are separated by exactly
        // one blank line.
        showText("Tapping on the header panel will go up a page, tapping on" +
                " the footer panel will go down a page.");
    }
    
    /**
     * File>New
     */
    void helpFileNew() {
        showText("File>New");
        newLine();
        // The opening paragraph ends with a colon and leads into the list below, which is
        // separated from it by one newLine.
        showText("Use this option to start a new Jabp data file. Your current" +
                " data will be saved first. You will be presented with a File" +
                " Save dialog - this is simply inviting you to give a filename." +
                " You will find that Jabp creates a directory called Jabp" +
                " (except on Pocket PC) - you may wish to use this directory to store your data files." +
                " When you set up a new file, for example 'Mydata', the following files will be created:");
        newLine();
        // Each listed name is its own showText call with no newLine between them. The eleven names
        // therefore appear on consecutive lines, and the newLine after the last one separates them
        // from the next paragraph.
        showText("* Mydata_AccountFile.jabp");
        showText("* Mydata_AccountIndex.jabp");
        showText("* Mydata_CategoryFile.jabp");
        showText("* Mydata_CategoryIndex.jabp");
        showText("* Mydata_TransactionFile.jabp");
        showText("* Mydata_TransactionIndex.jabp");
        showText("* Mydata_StandingOrderFile.jabp");
        showText("* Mydata_StandingOrderIndex.jabp");
        showText("* Mydata_InvestmentFile.jabp");
        showText("* Mydata_InvestmentIndex.jabp");
        showText("* Mydata_CurrencyFile.jabp");
        newLine();
        showText("The files ending in 'File.jabp' contain your data. The" +
                " files ending in 'Index.jabp' contain an index to your data." +
                " You may also see another file called:");
        newLine();
        // A one-item list still uses the same pattern: a blank line before it, one showText line,
        // then a blank line after.
        showText("* Mydata_IntegrityCheck.jabp");
        newLine();
        showText("The IntegrityCheck file simply shows whether Jabp" +
                " successfully closed last time. If it is missing, then Jabp" +
                " did not close properly and when you next run the program," +
                " there will be a small delay while the index files are" +
                " rebuilt.");
    }
    

    
    /**
     * File>Open
     */
    void helpFileOpen() {
        showText("File>Open");
        newLine();
        // A short topic made of a title, a blank line and one paragraph. It is the pattern the
        // longer methods repeat with more paragraphs.
        showText("This option will bring up a standard file selector. You" +
                " can navigate to your data files and select one." +
                " Note that you can select any of the Jabp files shown.");
    }
    
    /**
     * File>Import QIF
     */
    void helpFileImportQIF() {
        showText("File>Import QIF/OFX");
        newLine();
        // After the title come five paragraphs, each preceded by exactly one newLine call, so
        // consecutive paragraphs are separated by single blank lines.
        showText("You can import any standard QIF, OFX or OFC file which" +
                " has been produced by another banking program." +
                " Select Import from the Files menu" +
                " or use CTRL+I. You will be presented with a standard file selector dialog, from which you can select your QIF/OFX/OFC file." +
                " Once you have selected the file, you can choose the account, the start and end dates" +
                " and whether an opening balance is used. Jabp will then import the entries." +
                " Depending on the size of the file, this may take some time.");
        newLine();
        showText("If the QIF file contains an opening balance, Jabp" +
                " will set the Open Balance accordingly - providing you have selected this option." +
                " If the QIF file contains an account transfer," +
                " Jabp will import only one side - it will not create the" +
                " entry in the other account. This is to avoid the potential" +
                " duplication of entries if you subsequently import the other" +
                " account.");
        newLine();
        showText("QIF or OFX files downloaded from internet banking sites will create transactions with a category of 'None'.");
        newLine();
        showText("\u00ef\u00bf\u00bd Tip: Jabp expects a QIF file which contains only account transactions. QIF files containing investments or a list of categories will not work.");
        newLine();
        // This paragraph is built from three pieces. Like every other paragraph it ends with the
        // line break that showText adds, with no newLine after it because it is the last block of
        // the topic.
        showText("\u00ef\u00bf\u00bd Tip: check the date format which appears in your QIF file. The dates will either be European" +
                " format (dd/mm/yy), American format (mm/dd/yy) or Universal format (yyyy-mm-dd)." +
                " Ensure that you choose the correct date option when importing into Jabp.  The date format field is irrelevant when importing OFX files and is ignored.");
    }
    
    /**
     * File>Export QIF
     */
    void helpFileExportQIF() {
        showText("File>Export QIF/CSV");
        newLine();
        // The first paragraph here joins ten pieces. The text area shows the joined string as one
        // line, so the break points in the source have no effect on the display.
        showText("This option produces a QIF file which can be read by other" +
                " banking programs. Alternatively, you can export either transactions" +
                " or an income & expense report to a comma separated value (CSV) file" +
                " or a tab-delimited (TAB) file - these formats can be read by" +
                " most spreadsheet programs.\u00c2\u00a0 Select Export" +
                " from the Files menu or use CTRL+X." +
                " You will be presented with a" +
                " standard 'file save' dialog - specify the name for your" +
                " export file. You do not need to add '.qif', '.csv' or '.tab' since the" +
                " program does that automatically.");
        newLine();
        // The second paragraph follows one newLine, the same separation as every other paragraph
        // in this topic.
        showText("You can choose the account and dates for the export." +
                " Entries between these dates will be written to the QIF/CSV/TAB file." +
                " Depending on the size of the file, this may take some time.");
        newLine();
        showText("\u00ef\u00bf\u00bd Tip: if you intend to use the QIF file in another financial program then check which date format the other program uses." +
                " The dates will either be European format (dd/mm/yy)," +
                " American format (mm/dd/yy) or Universal format (yyyy-mm-dd)." +
                " Ensure that you choose the correct date option when exporting from Jabp.");
    }

    
    /**
     * File>Split/Merge
     */
    void helpFileSplitMerge() {
        // The title written here is chosen independently of the label in the chooser list, so the
        // two texts can differ. Only the position in the list decides that this method runs.
        showText("File>Split/Merge");
        newLine();
        showText("At some point you will want to archive the older entries" +
                " in your data files. Select Split Files from the Files" +
                " menu or CTRL+Z. You will be asked to specify a new filename to store the" +
                " older entries. You will then be asked for a date - any" +
                " entry before this date will be moved to the file that you have just created." +
                " Any entries on or after this date will remain in the" +
                " current file.");
        newLine();
        showText("Once you have split the files, you will find that your" +
                " opening balances have changed, but your current, today and reconciled" +
                " balances should be the same.");
        newLine();
        showText("Note that the Split Files option can take several minutes" +
                " to complete on low-powered machines.");
        newLine();
        // The continuation lines of this literal are indented differently in the source. Only the
        // text inside the quotes reaches the display, so the indentation does not affect the help
        // text.
        showText("You can also merge older transactions into your current Jabp file.  "+
        		"Select Merge and specify the Jabp filename containing your older transactions.  "+
        		"The old transactions will be merged into your current file.  "+
        		"Note that old Investments, Standing Orders and Currencies are not merged.");
        newLine();
        // The last block is a single line, preceded by one newLine and followed by nothing. The
        // topic ends with the line break that showText adds.
        showText("\u00ef\u00bf\u00bd Tip: make sure that you backup your data before using this option.");
    }
    
    /**
     * File>Sync JabpLite
     */
    void helpFileSyncJabpLite() {
        showText("File>Sync JabpLite");
        newLine();
        // This topic has a single paragraph after the title, joined from thirteen pieces into one
        // appended line.
        showText("This option synchronises data with JabpLite.  JabpLite is a personal finance program " +
        		"designed for mobile phones written in Java MIDP and available from FreEPOC.  "+
        		"When using this option, changes that have been made in JabpLite are imported into Jabp from "+
        		"the file JabpLite.sync.  "+
        		"Normally JabpLite.sync will be "+
        		"stored on the memory card of your mobile phone and can be accessed by Jabp "+
        		"when connected via a USB lead.  "+
        		"You will be asked for a directory "+
        		"which will typically be something like "+
        		"J:/document/ where J: is the drive for your phone's memory card (mounted on your PC) "+
        		"and /document/ is the first writeable directory.  "+
        		"You will also need to use Extra Options>Sync within JabpLite on your mobile phone.  " +
        		"For full instructions, see the extra documentation in the distribution zip file.");
    }
    
    /**
     * File>Import/Export JabpLite
     */
    void helpFileImportExportJabpLite() {
        showText("File>Import/Export JabpLite");
        newLine();
        // The doubled backslashes in this literal are Java escapes. Each pair displays as a single
        // backslash in the path the user reads.
        showText("This option does a full data import from, or export to, JabpLite.  JabpLite is " +
        		"a personal finance program written in Java MIDP and available from FreEPOC.  " +
        		"When using this option, your current Jabp data will be exported to c:\\JabpLite\\JabpLite.dat"+
        		" (you can change the directory)");
        newLine();
        // The second paragraph starts after one newLine, like the paragraphs of every other topic.
        showText("JabpLite comes with a sister program called JabpFile which allows data to be exchanged with a "+
        			"Windows PC via a memory card.  "+
        			"Use the Export option to create JabpLite.dat and then copy to your phone's memory card.  "+
        			"Use the Import Data feature in JabpFile to load the file on your phone "+
        			"(see the documentation which is provided with JabpLite).  "+
        			"This backup file can also be read by the Import JabpLite option in Jabp.  "+
        			"For this reason, the Import JabpLite option is only relevant when you are running Jabp on a PC.");
        newLine();
        // The third and last paragraph ends the topic with the line break from showText and no
        // trailing blank line.
        showText("When using this option all Accounts, Categories, Currencies, Investments, "+
        		"Standing Orders and Transactions from Jabp will be imported from or exported into JabpLite.  "+
        		"In the unlikely event that your imported data in Jabp shows different transaction dates "+
        		"from JabpLite, this is probably because of different default timezones.  "+
        		"Use the Time Offset option to adjust by the appropriate number of hours so that the dates agree.");
    }

    
    
    /**
     * View>Accounts
     */
    void helpViewAccounts() {
        showText("View>Accounts");
        newLine();
        // The topic alternates paragraphs and lists. The paragraph ending in a colon is followed
        // by a blank line, then four definition lines with no blank lines between them.
        showText("This is the main screen where your accounts are shown. There" +
                " should always be at least one account showing in this screen. Each account" +
                " shows on a single line and the information shown will vary" +
                " depending on the size of the screen on your computer. For" +
                " wider screens, the Opening, Current, Today and Reconciled balances are shown." +
                " For narrower screens, just the Current, Today and Reconciled balances" +
                " are shown. The definitions are as follows:");
        newLine();
        // The four definitions are consecutive showText calls. The newLine after the last one
        // separates them from the tip that follows.
        showText("* Opening Balance: the balance you entered when the account was set up");
        showText("* Current Balance: the most recent balance containing all the entries in the account, including possible future-dated entries");
        showText("* Today Balance: this balance excludes future-dated entries");
        showText("* Reconciled Balance: the balance that you have reconciled to some external source - normally a bank statement");
        newLine();
        showText("\u00ef\u00bf\u00bd Tip: you can vary the spacing on the screen using the Preferences option in the Tools menu or CTRL+Q.");
        newLine();
        // The lead-in line for the option list gets its own blank line before the list, the same
        // pattern used in the standing-order, investment and transaction topics.
        showText("If you click or tap on an entry, the following options will pop up:");
        newLine();
        // Seven option lines follow with no separation between them, then one newLine before the
        // closing paragraph.
        showText("* Entries: go to the entries for this account");
        showText("* New: creates a new account");
        showText("* Edit: edits an existing account");
        showText("* Show: shows details of the current account");
        showText("* Delete: deletes an account (which must have no entries)");
        showText("* Sort: sorts the accounts into alpha order");
        showText("* Cancel: cancels the dialog");
        newLine();
        showText("If you change the name of an account using the Edit option," +
                " then there will be a small delay while Jabp updates the" +
                " relevant transactions with the new name.");
    }
    
    /**
     * View>Categories
     */
    void helpViewCategories() {
        showText("View>Categories");
        newLine();
        // The paragraph is followed by a list of nine option lines, then two further paragraphs,
        // each preceded by a single newLine.
        showText("This is the main screen where your categories are shown. There" +
                " should always be at least three categories showing in this screen:" +
                " namely the special categories None, Split and Transfer. See Transaction View" +
                " for more details about these 3 categories. Clicking on one of these categories" +
                " will bring up a dialog with the following details:");
        newLine();
        // Each option is one showText call, so adding or removing an option changes only this run
        // of lines and not the blank-line structure around it.
        showText("* New: creates a new category");
        showText("* Edit: edits an existing category");
        showText("* Delete: deletes a category (which must have a zero balance)");
        showText("* Show: shows details of the current category");
        showText("* Filter: allows a date range to be specified");
        showText("* Sort: sorts the categories into alpha order");
        showText("* Find: shows the entries for the highlighted category");
        showText("* Top Expenses: shows the categories with the highest expenses");
        showText("* Cancel: cancels the dialog");
        newLine();
        showText("If you change the name of a category using the Edit option," +
                " then there will be a small delay while Jabp updates the" +
                " relevant transactions with the new name.  When using the Filter option," +
                " there will be a small delay while the Jabp calculates totals for the date period you have specified.");
        newLine();
        // This is the last paragraph of the topic. It is preceded by one newLine and ends with
        // showText's own line break.
        showText("If you create a large number of categories, then you may" +
                " notice a small delay on slow machines when you first open" +
                " the Category View while Jabp builds the category list. If" +
                " you subsequently return to this view then the display should" +
                " refresh immediately.");
    }
    
    /**
     * View>Standing Orders
     */
    void helpViewStandingOrders() {
        showText("View>Standing Orders");
        newLine();
        // This topic holds two separate lists: seven option lines, then a blank line, a lead-in,
        // another blank line and eleven detail lines.
        showText("The first time you use this view, it will show that no standing" +
                " orders have been set up. Clicking on this message will" +
                " bring up the following options:");
        newLine();
        showText("* New: creates a new standing order");
        showText("* Edit: edits an existing standing order");
        showText("* Delete: deletes a standing order");
        showText("* Show: shows details of the current currency");
        showText("* Sort: sorts the standing orders into date order");
        showText("* Process: processes standing orders up to some date in the future which you specify");
        showText("* Cancel: cancels the dialog");
        newLine();
        showText("Entering a new standing order requires you to fill in the following details:");
        newLine();
        // The detail lines run from Name to Interval with no newLine between them, so they appear
        // as one block.
        showText("* Name: the name of the standing order");
        showText("* Amount: the amount");
        showText("* DR/CR: either debit or credit");
        showText("* Reference: a reference for the standing order");
        showText("* Account: the account in which the entry will be created");
        showText("* Category: the category to be used");
        showText("* Processing Date: the next date this standing order is to be actioned");
        showText("* End Date: the last date for this standing order - after this date the standing order will be deleted");
        showText("* Currency: the currency");
        showText("* Period: either Yearly, Monthly, Weekly or Daily");
        showText("* Interval: the interval - for example '3' means once every 3 periods, say once every 3 months");
        newLine();
        // Three closing paragraphs follow the detail list, each preceded by exactly one newLine.
        showText("If you create a new standing order which is a Transfer, then " +
                "Jabp will prompt you for the transfer account.  "+
                "It will then set up two separate standing orders, one for each account.");
        newLine();
        showText("Standing orders are checked each time Jabp runs. If a standing" +
                " order is due, you will be given the option to either Defer or" +
                " Process.");
        newLine();
        showText("You can also create a new standing order from an existing transaction.  "+
                "In the Transaction View, highlight a transaction and select Show.  "+
                "Then select the Create S.O. option.");
    }
    
    /**
     * View>Investments
     */
    void helpViewInvestments() {
        showText("View>Investments");
        newLine();
        // The paragraph is followed by two lists: seven option lines, then a lead-in line and
        // eight detail lines, each group separated by single newLine calls.
        showText("Jabp allows you to track the current value of your investments.  "+
                "These will be shown, along with your bank, credit card and other "+
                "accounts in the Net Worth option.  "+
                "The first time you use the Investment View, it will show that no " +
                "investments have been set up. Clicking on this message will bring up the following options:");
        newLine();
        showText("* Price: updates a price for an investment");
        showText("* New: creates a new investment");
        showText("* Edit: edits an existing investment");
        showText("* Delete: deletes an investment");
        showText("* Show: shows details of the current investment");
        showText("* Sort: sorts the investments into alpha order");
        showText("* Cancel: cancels the dialog");
        newLine();
        showText("Entering a new investment requires you to fill in the following details:");
        newLine();
        // These eight detail lines close the topic. The last line ends with showText's line break
        // and no blank line after it.
        showText("* Name: the name of the investment");
        showText("* Description: a description of the investment");
        showText("* Type: the type of the investment (for example Share)");
        showText("* Symbol: a code by which the investment is known");
        showText("* Holding: the quantity of this investment that you own");
        showText("* Price: the current price of this investment");
        showText("* Date: the date of the price for this investment");
        showText("* Currency: the currency");
    }
    
    /**
     * View>Transactions
     */
    void helpViewTransactions() {
        showText("View>Transactions");
        newLine();
        // This is the longest topic. Within a section, paragraphs are separated by one newLine;
        // before each of its three subheadings, two newLine calls leave two blank lines.
        showText("This view shows transactions for the currently-selected account. " +
                "The balances in this account are shown at the bottom of the screen. The " +
                "current balance is shown as C:, today's balance is shown as T: and the " +
                "reconciled balance is shown as R:. If this account is based " +
                "in a currency which is not your home currency, then the foreign currency balances will be shown with an asterisk.");
        newLine();
        showText("When you select this view for a new account, there will initially be no" +
                " transactions shown. Click on the message to bring up a dialog with the following options:");
        newLine();
        // Eleven option lines, each from its own showText call, appear as one block after the
        // lead-in.
        showText("* New: creates a new transaction");
        showText("* Edit: edits an existing transaction");
        showText("* Regular: create or use a regular transaction (see below)");
        showText("* Delete: deletes a transaction");
        showText("* Reconcile: marks or unmarks a transaction as reconciled");
        showText("* Move: moves the transaction to a different account");
        showText("* Sort: sorts the transactions into date order");
        showText("* Go To Date: go to the specified date in this account");
        showText("* Show: show details of the current transaction (also allows a standing order to be created from the transaction)");
        showText("* View Split: view splits for a transaction (the category must be 'Split')");
        showText("* Cancel: cancels the dialog");
        newLine();
        showText("When you enter a new transaction, one of the fields will be" +
                " Category. You can select any valid category from the list, but note" +
                " the three special categories None, Split and Transfer." +
                " The purpose of these categories is as follows:");
        newLine();
        // Three lines describe the special categories. They come after a lead-in paragraph and one
        // blank line.
        showText("* None: the default category. If you do not want to supply any category then just select None.");
        showText("* Split: indicates that a transaction has split (multiple) entries. The balance of the Split category should always be zero.");
        showText("* Transfer: indicates that the transaction represents a transfer between two accounts.");
        newLine();
        showText("If you selected Split, then after tapping OK to create the" +
                " transaction you will be shown a new screen for the split (multiple) entries." +
                " These multiple entries must sum to the original amount" +
                " of your transaction. When you have finished entering splits," +
                " tap on the list and select Close.");
        newLine();
        showText("\u00ef\u00bf\u00bd Tip: ensure that your splits agree to the total of the original" +
                " transaction. If you go to another view without balancing the splits," +
                " then Jabp will show a warning message. Return to the original transaction and" +
                " edit it, so that the total of the splits agree to the original transaction.");
        newLine();
        showText("If you selected Transfer, then after tapping OK to create the transaction" +
                " you will be shown an extra dialog where you can enter the offsetting account.");
        // The doubled newLine here and at the next two subheadings gives two blank lines. This
        // sets the subheading apart from the paragraph above more than the single blank line
        // between ordinary paragraphs.
        newLine();
        newLine();
        // The subheading is written like a topic title: one showText line followed by one newLine.
        showText("Regular transactions");
        newLine();
        showText("When you enter a new transaction, you will see an extra button called 'Regular' or 'Reg'." +
                " This button is used to record regularly-used transaction details." +
                " For example: if you have certain transactions that occur frequently," +
                " you can store the details and bring them up again with a couple" +
                " of pen taps/mouse clicks." +
                " It works as follows.");
        newLine();
        // The three numbered steps are consecutive showText lines. The numbers are part of the
        // text, not generated, so reordering the calls needs the digits changed too.
        showText("1) Complete the relevant fields in the New Transaction dialog, then press the Regular button.");
        showText("2) Store the details as a new 'regular transaction'.");
        showText("3) Next time you press the Regular button, you can select this transaction and bring the details forward without needing to re-enter them.");
        newLine();
        showText("You also can edit, sort and delete Regular transactions using the displayed options.");
        newLine();
        newLine();
        showText("Category");
        newLine();
        showText("When you are entering a new transaction, you may wish to" +
                " create a new category. To do this, press on the 'Category' or 'Cat' button." +
                " This is more convenient and quicker than creating the category in the Category View.");
        newLine();
        newLine();
        // The last subheading follows the same two-blank-line, heading, one-blank-line pattern.
        // Its single paragraph ends the topic.
        showText("Match");
        newLine();
        showText("When you are entering a new transaction, you can type a few characters and press Match.  "+
                "Jabp will try to match to a recent transaction in this account.");
    }

    /**
     * View>Currencies
     */
    void helpViewCurrencies() {
        showText("View>Currencies");
        newLine();
        // The paragraph is followed by six option lines and two paragraphs, each block separated
        // by one newLine.
        showText("This simple view will allow you to enter additional" +
                " currencies. When you first select the Currency View, only your" +
                " home currency will be shown. Click on the list to bring up the following options:");
        newLine();
        showText("* New: create a new currency");
        showText("* Edit: edit an existing currency");
        showText("* Delete: delete a currency which must not be in use by any account");
        showText("* Show: shows details of the current currency");
        showText("* Sort: sort the currencies into alpha order");
        showText("* Cancel: cancel the dialog");
        newLine();
        showText("When entering a new (foreign) currency you will be asked to specify" +
                " an amount of the foreign currency and an amount of your home currency." +
                " These two amounts are used to calculate the exchange" +
                " rate for the foreign currency. If you then enter a transaction" +
                " using the foreign currency, the amount will automatically be converted and stored in your home currency.");
        newLine();
        showText("If you change the name of a currency using the Edit" +
                " option, then there will be a small delay" +
                " while Jabp updates the relevant transactions with the new name." +
                " Also, if you change the rate for a currency then the" +
                " program will check if there is any account based in that currency." +
                " If so, the program will create an FX adjustment entry so that" +
                " the correct total in the foreign currency is maintained.");
    }
    
    /**
     * View>Graphs
     */
    void helpViewGraphs() {
        showText("View>Graphs");
        newLine();
        // This topic has two paragraphs, each built from several joined pieces and separated by
        // one newLine.
        showText("There are 3 possible graphs to choose from.  You can select a bar chart which shows your top expense categories, " +
        		"a line graph which projects the future balance for an account, or a line graph which shows historical balances in an account.  "+
        		"The 'historical balance' option can take a long time to complete for large files on low-powered machines.");
        newLine();
        showText("In the category expense graph, tapping on the legends will bring up a dialog with the top expense categories.  "+
        		"In the future balance and account graphs, tapping to the left of the Y axis or below the X axis will show the maximum and minimum values and the dates on which they occurred.");
    }

    /**
     * View>Find
     */
    void helpViewFind() {
        showText("View>Find");
        newLine();
        // The paragraph ending in a colon introduces six search-criterion lines. One newLine comes
        // before them and one after.
        showText("This option allows you to find all entries which match your specified criteria." +
                " This can be for a single account or for all accounts and for a range of dates." +
                " You can search by:");
        newLine();
        showText("* Category (whole or partial match)");
        showText("* Description");
        showText("* Reference");
        showText("* Unreconciled");
        showText("* Amount (exact)");
        showText("* Amount (range)");
        newLine();
        // The closing paragraph is appended after the criterion list's trailing newLine.
        showText("On low-powered machines there may be a small delay while Jabp" +
                " searches your data file. When the results are shown, you can" +
                " click on an entry and press Show to display the entry or Close to end the Find View." +
                " You cannot edit any entries shown in this view.");
    }

    /**
     * View>Go To
     */
    void helpViewGoTo() {
        showText("View>Go To");
        newLine();
        // A title, a paragraph and a tip, each separated by single newLine calls.
        showText("When selecting this option you will be asked to choose an account." +
                " You will then be taken to the Transactions View for the account you have chosen.");
        newLine();
        showText("\u00ef\u00bf\u00bd Tip: using Go To (CTRL+G) is often the quickest way to move between the" +
                " Transaction Views for different accounts.");
    }
    
    /**
     * Tools>Preferences
     */
    void helpToolsPreferences() {
        showText("Tools>Preferences");
        newLine();
        // An introductory paragraph is followed by a one-line lead-in, then the option lines. Each
        // option is one showText call, even when its literal is joined from several pieces.
        showText("This option will allow you to change the screen layout for Jabp." +
                " The program is designed to run on a range of different machines," +
                " from Windows PCs to smartphones. When you first run Jabp, it will self-configure" +
                " to the size of the machine that it is running on." +
                " Using Preferences, you can further customise the display." +
                " There are general options and machine-specific options (the latter are generally to" +
                " code around bugs in the Java implementations on those machines).");
        newLine();
        showText("The general options are:");
        newLine();
        // The option lines from here to the end of the method follow one another with no newLine
        // between them, so they display as one continuous block.
        showText("* Machine Type: this option allows Jabp to customise itself for the device that you are using.");
        showText("* Font Name: you can select the font to use.");
        // Joining pieces with + keeps this entry a single showText call, so it occupies one
        // wrapped line in the list rather than starting a new line.
        showText("* Font Size: you can increase or decrease the number shown."
                + " Depending on the device, you may need to close and then re-open" +
                " Jabp to see the changes.");
        showText("* Font Weight: by default this is Normal. You can change it to Bold.");
        showText("* Date Type: choose between dd/mm, mm/dd, dd/mm/yy or mm/dd/yy." +
                " For wide screens, you may wish to include the year." +
                " For narrow screens, it is best to exclude it.");
        showText("* Reference Width: the number of pixels allowed for the references for transactions." +
                " Longer references will be truncated. Setting this number to zero will suppress the reference.");
        showText("* Number Width: the number of pixels allowed for all numbers in the display." +
                " Leaving this set to zero will use a default size.");
        showText("* Category Width: the number of pixels allowed for categories in the Transaction View." +
                " Longer categories will be truncated. Setting this number to zero will suppress the category.");
        showText("* Width Adjust: the number of blank pixels that are allowed on each side of the main display.");
        showText("* Height Adjust: use if the height of the display is mis-aligned.  "+
                "Normally set to zero.");
        showText("* Font Space: use to increase space between lines.  "+
                "Normally set to zero, but try setting to 4 if lines appear too close on the display.");
        showText("* Font Adjust: use if the font of the display is mis-aligned.  "+
                "Normally set to zero.");
        showText("* Category Width: the number of pixels allowed for categories in the Transaction View." +
                " Longer categories will be truncated. Setting this number to zero will suppress the category.");
        showText("* Account Name Width: the number of pixels allowed for account names in the Account View." +
                " Longer names will be truncated.");
        showText("* Group Thousands: determines whether large numbers will be shown with a thousands separator." +
                " Typically set this to Yes for wide screens and No for narrow screens.");
        showText("* Options Display: you can choose whether to display options as buttons or as a popup menu.");
        showText("* Quick Entry: setting this option to Yes goes straight to the " +
                "transaction entry screen for the last used account when starting Jabp.");
        showText("* One Click: setting this option to Yes immediately shows available options "+
                "when you click on an entry in any view.");
        showText("* Show Running Total: setting this option to Yes displays a running total "+
                "in the header pane of the Transaction View.");
        showText("* Sync Mode: use this mode to synchronise with JabpLite (see documentation).");
        showText("* Preferred Balance: on small screens give preference to either Current or Today balance.");
        showText("* Preferred Column in Transaction View: on small screens give preference "+
                "to either Reference or Category.");
        // This is the final option line and the end of the topic. No newLine follows, so the text
        // ends with showText's own line break.
        showText("* Colours: set colours for display.  Select Custom Colours button to select colours by RGB.");
    }
    
    /**
     * Tools>Compress
     */
    void helpToolsCompress() {
        showText("Tools>Compress");
        newLine();
        // The short topics from here through helpToolsAbout each hold a title, one blank line and
        // a single paragraph.
        showText("When Jabp deletes or updates an entry, that entry is marked as" +
                " deleted but is not immediately purged from the data file." +
                " You can periodically reclaim this space by using the Compress option." +
                " You can see how much space is reclaimable in the Information option.");
    }
    
    /**
     * Tools>Regenerate
     */
    void helpToolsRegenerate() {
        showText("Tools>Regenerate");
        newLine();
        // A single paragraph joined from three pieces follows the title.
        showText("In the unlikely event that your balances appear to be incorrect," +
                " you can use this option to recalculate all your account and category balances." +
                " The option may take a considerable time to run for large files on low powered machines.");
    }
    
    /**
     * Tools>Password
     */
    void helpToolsPassword() {
        showText("Tools>Password");
        newLine();
        // A single paragraph joined from two pieces follows the title.
        showText("Use this option to set a password to protect your data." +
                " The password will be requested each time you open the data file.");
    }
    
    /**
     * Tools>Future Balance
     */
    void helpToolsFutureBalance() {
        showText("Tools>Future Balance");
        newLine();
        // A single paragraph joined from six pieces follows the title.
        showText("This option will calculate the future balance in your account(s)" +
                " at some date that you specify. All future-dated transactions and" +
                " future-dated standing orders will be included." +
                " Typically you would use this option to calculate your future" +
                " balance out a couple of months. If you specify a date that is very" +
                " far in the future, then the program will take a long time to complete the calculation.");
    }
    
    /**
     * Tools>Net Worth
     */
    void helpToolsNetWorth() {
        showText("Tools>Net Worth");
        newLine();
        // A single paragraph joined from two pieces follows the title.
        showText("This option shows the total balances in each different type of account " +
                "(banks, credit cards etc) and the current value of any investments plus a total net worth number.");
    }

    /**
     * Tools>Information
     */
    void helpToolsInformation() {
        showText("Tools>Information");
        newLine();
        // A single paragraph joined from four pieces follows the title.
        showText("This option shows the name of your data file and the number" +
                " of accounts, categories, transactions, standing orders and currencies." +
                " It will also show you how much space can be reclaimed by" +
                " using the Compress option.");
    }

    /**
     * Tools>About
     */
    void helpToolsAbout() {
        showText("Tools>About");
        newLine();
        // This is the shortest topic body: one literal with no concatenation.
        showText("This gives brief details of the program and author.");
    }
    
    /**
     * Transferring data between machines
     */
    void helpTransferringData() {
        showText("Transferring data between machines");
        newLine();
        // The long paragraph is followed by one newLine and a closing tip of two joined pieces.
        showText("Your data files can be directly transferred between" +
                " different machines. All the Jabp data files should be moved" +
                " together. They should all reside in the same directory." +
                " On the new machine, run Jabp (you may need to go through the new file set-up" +
                " process the first time) then use the File>Open (CTRL+O) option" +
                " to navigate to the files that you have just transferred." +
                " Jabp always remembers your last-used file, so you can move data files between (say) a PC and a smartphone" +
            	" and, providing you keep the same filename, Jabp will open the file automatically.");
        newLine();
        showText("\u00ef\u00bf\u00bd Tip: options which take a long time on a PDA or smartphone - such as using Regenerate or Split File -" +
                " can generally be completed in a few seconds on a Java-enabled PC.");
    }

    /**
     * Troubleshooting
     */
    void helpTroubleshooting() {
        showText("Troubleshooting");
        newLine();
        // The opening paragraph is followed by a blank line, a lead-in line, another blank line,
        // then three step lines with no separation between them.
        showText("On PDA's or smartphones with limited memory, it is possible for Jabp to run out of memory." +
                " You could get an error message, or the program might not respond to your request." +
                " Try closing down other running applications to free up memory." +
                " If you can close Jabp using the Close option (CTRL+E), then do so." +
                " Check available memory and re-launch Jabp. Jabp can require around 700K of memory" +
                " plus the Java runtime. For example, it is best to have around 3 megabytes of free memory to run Jabp on Symbian machines.");
        newLine();
        showText("In the unlikely event that a program error occurs, your data should be safe. Here are the recommended steps:");
        newLine();
        // The three steps are consecutive showText calls. The last of them ends the topic.
        showText("* Close Jabp using CTRL+E. In the event that the program doesn't respond, then terminate the program from the Task Manager or, worst case, a soft reset.");
        showText("* Re-launch Jabp. If the program did not close normally then you will see" +
                " a message that the index files need to be re-built. This will be done automatically." +
                " In most cases, normal operation is now restored.");
        showText("* In the very unlikely event that your account balances or category" +
                " balances are incorrect, then use the Regenerate option (CTRL+R). Note: this option can take a long time to complete.");
    }

    /**
     * Output text to TextArea
     */
    void showText(String s) {
        // Appends the string, then a line break, so each call ends its own line and the next
        // append starts on a fresh one. For example, showText("A") then showText("B") gives
        // "A\nB\n". Nothing is added between the strings, so a blank line needs newLine.
        ta.append(s);
        ta.append("\n");
    }

    /**
     * Output new line to TextArea
     */
    void newLine() {
        // Appends a single line break. After a showText this produces one empty line:
        // showText("A"); newLine(); showText("B") yields "A\n\nB\n". Two calls in a row, as in
        // helpViewTransactions, produce two empty lines.
        ta.append("\n");
    }

    /**
     * Preferred and minimum size both return the screenSize held by Jabp.fm. A layout manager
     * therefore cannot size this panel smaller than that.
     */
    public Dimension getPreferredSize() {
        // Both size methods return the same Jabp.fm.screenSize, so a layout manager sees this
        // panel's preferred and minimum sizes as equal. The value is read on each call, so a later
        // change to that field affects the next layout.
        return Jabp.fm.screenSize;
    }

    public Dimension getMinimumSize() {
        return Jabp.fm.screenSize;
    }

    /**
     * The two tests are separate ifs, but a command cannot equal both strings, so at most one
     * branch runs. Any other command is ignored. If getActionCommand returns null, the first
     * equals call throws a NullPointerException.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getActionCommand().equals("Cancel"))
            Jabp.fm.setAccountView();
        if (evt.getActionCommand().equals("Index")) {
            // Focus is requested for this panel before the chooser opens. chooseHelpTopic then
            // handles the whole dialog and decides between writing a topic and calling
            // setAccountView.
            requestFocus();
            chooseHelpTopic();
        }
    }
}
