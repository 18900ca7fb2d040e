package Jabp;

import java.awt.Choice;
import java.awt.Font;
import java.awt.MenuItem;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/*
 * This is the main Jabp class
 * It opens the properties file and decides whether to open an
 * existing file or start a new one
 * It handles the processing of command line arguments
 */

public class Jabp {

  static FrameManager           fm;
  static AccountStore           as;
  static CategoryStore          cs;
  static StandingOrderStore     sos;
  static TransactionStore       ts;
  static CurrencyStore          ccys;
  static InvestmentStore        is;
  static RegularStore           rs;
  static File                   jabpFile;
  static File                   icFile;
  static JabpProperties         jp;
  static Currency               homeCurrency;
  static boolean                balancedSplitFlag;
  static String                 password;
  static PasswordCheck          pc;
  static boolean                firstPasswordCheck;
  static String                 version;
  static Font                   font;
  static String                 accountName;
  static int                    storeMatchedPosition = 0;
  static String                 matchedString        = "";
  static String                 clickedFile          = "";

/*
 * The order of operations in main is as follows:
 * - process command line arguments
 * - create a new FrameManager and a new JabpProperties
 * - open the file given on the command line, or create a new one
 * - open the stores and display the AccountView or TransactionView as appropriate
 * - open the sync file and, if needed, sync with JabpLite
*/
  public static void main( String [] args) {

    if( args.length > 0)
      clickedFile = args [0];

    // Arguments after the first are joined back with single spaces, so a path like "My
    // Jabp_AccountFile.jabp" split across two args is rebuilt as one name.
    if( args.length > 1) {     // filenames containing spaces arrive split over several args

      for( int i = 1; i < args.length; i++)
        clickedFile = clickedFile + " " + args [i];
    }

    // The base name is everything before the file name's first underscore, e.g. "MyJabp_AccountFile.jabp"
    // gives "MyJabp". A name without an underscore or not ending ".jabp" leaves jabpFile null and
    // starts the welcome dialog.
    int fileEnd = clickedFile.indexOf( "_", clickedFile.lastIndexOf( File.separator) + 1);    // Jabp files end "_xxxxxx.jabp", where xxxxxx
                                                // is AccountFile, CategoryFile, etc.
    if( fileEnd > -1 && clickedFile.endsWith( ".jabp"))
      jabpFile = new File( clickedFile.substring( 0, fileEnd));

    firstPasswordCheck = true;     // set firstPasswordCheck to true
    password           = "";       // set initial password to empty string
    balancedSplitFlag  = true;     // set flag to true until a balanced split fails
    version            = "2.44";   // version number

    fm = new FrameManager( "Jabp version " + version);    // create a new FrameManager to hold display
    jp = new JabpProperties();                            // load the properties

    if( jp.screenWidth > 0)                               // use the stored screen size if there is one
      fm.setSize( jp.screenWidth, jp.screenHeight);

    if( jp.machineType.equals( "UIQ3")) {                 // check whether this is a UIQ3 device

      // add extra UIQ3 "Open" button
      fm.miOpenUIQ3 = new MenuItem( "Open(UIQ3)");
      fm.miOpenUIQ3.addActionListener( fm);
      fm.file.insert( fm.miOpenUIQ3, 2);
    }

    // set Font
    font = new Font( jp.fontName, jp.fontWeight, jp.fontSize);
    fm.setFont( font);

    if( jabpFile != null) {      // check whether there is already a file to be opened

      // Loops until either the account file or the integrity marker exists for the current
      // jabpFile. "New file" leaves a marker behind through createIntegrityCheckFile, so the next
      // pass breaks.
      while( true) {

        String absolutePath = jabpFile.getAbsolutePath();
        File   accountFile        = new File( absolutePath + "_AccountFile.jabp");
        File   integrityCheckFile = new File( absolutePath + "_IntegrityCheck.jabp");

        if( accountFile.exists() || integrityCheckFile.exists())
          break;

        DialogManager dm = new DialogManager( "File error");
        dm.addCenteredText( jabpFile.toString());
        dm.addCenteredText( "does not exist");
        dm.addButton( "Open file");
        dm.addButton( "New file");
        dm.addButton( "Exit");
        dm.centerShow();

        if( dm.checkButtonText().equals( "Exit"))
          System.exit( 0);

        if( dm.checkButtonText().equals( "New file"))
          welcomeToJabp();
        else {    // so check whether this is a UIQ3 machine
          if( jp.machineType.equals( "UIQ3"))
            fm.getUIQFile( true);
          else
            fm.openFiles( true);
        }
        dm.dispose();
      }
    } else {
      welcomeToJabp();
    }

    // jabpFile is set here, because welcomeToJabp only returns after assigning it and otherwise
    // exits.
    openExistingFile( jabpFile);
    // From now on setJabpFiles asks fm.checkPassword instead of starting a new PasswordCheck, and
    // openExistingFile no longer waits on pc.
    firstPasswordCheck = false;
    fm.openSyncFile();
    if( fm.checkJabpLite())
      fm.syncJabpLite();
  }

 /*
  * Creates the filename
  */
  static void welcomeToJabp() {

    DialogManager dm = new DialogManager( "Welcome");
    if( fm.screenSize.width < 600) {                                  // create a short dialog box version
      dm.addCenteredText( "Jabp needs some");                                // for small screens
      dm.addCenteredText( "information to get");
      dm.addCenteredText( "started.");
      dm.addCenteredText( "1. enter a filename");
      dm.addCenteredText( "2. enter a currency");
      dm.addCenteredText( "You can then edit");
      dm.addCenteredText( "the default accounts");
      dm.addCenteredText( "by clicking on them");
    } else {
      dm.addCenteredText( "Jabp needs some information to get started");
      dm.addCenteredText( "1. enter a filename");
      dm.addCenteredText( "2. enter a currency");
      dm.addCenteredText( "You can then edit the default accounts by clicking on them");
    }
    dm.addButton( "OK");
    dm.centerShow();
    dm.dispose();

    while( true) {

      File newFile = fm.getNewFileName( "New Jabp file", "Enter a filename", "eg. MyJabp");  // get file name

      if( newFile != null) {

        jabpFile = newFile;
        String  filepath = jabpFile.getAbsolutePath();
        // Both cuts index into the original filepath, so an underscore cut replaces the dot cut.
        // For example, "C:\x\MyJabp_AccountFile.jabp" becomes "C:\x\MyJabp_AccountFile" and then
        // "C:\x\MyJabp".
        int     nameStart = filepath.lastIndexOf( File.separator) + 1;  // cut within the file name only
        int     dotPoint = filepath.indexOf( ".", nameStart);         // remove any file extension

        if( dotPoint > -1)
          jabpFile = new File( filepath.substring( 0, dotPoint));

        int fileEnd  = filepath.indexOf( "_", nameStart);    // remove any "_xxxxxx" suffix

        if( fileEnd > -1)
          jabpFile   = new File( filepath.substring( 0, fileEnd));

        createIntegrityCheckFile( jabpFile);       // create an integrity check file
        return;
      }

      DialogManager dm3 = new DialogManager( "No filename specified");
      dm3.addCenteredText( "Select OK to continue");
      dm3.addCenteredText( "or Cancel to quit");
      dm3.addOKCancelButtons();
      dm3.centerShow();

      if( DialogManager.cb == false)
        System.exit( 0);

      dm3.dispose();
    }
  }

 /*
  * Opens an existing Jabp file
  */
  static void openExistingFile( File theFile) {

    String filepath = theFile.getAbsolutePath();
    icFile = new File( filepath + "_IntegrityCheck.jabp");   // create a File pointer from a String

    // Stores must be loaded before the integrity check, because reIndex and the balance and
    // standing order updates below work on them.
    setJabpFiles( theFile, true, true);    // collect details from all Store files

    if( ! integrityCheck())
      fm.reIndex();

    // The marker is removed while the file is open; if it is absent at the next open, the indexes
    // are rebuilt.
    deleteIntegrityCheckFile();

    as.updateTodayBalances();                                // update today's account balances
    sos.processStandingOrders( new Date(), true);            // process standing orders

    if( jp.quickEntry == 0)
      fm.prepareAccountView();

// check that password check has been done before calling quickEntry method
    if( firstPasswordCheck) {
      try {
        // Blocks until the PasswordCheck thread finishes, so no view or quick entry dialog is
        // usable before the password is checked. An interrupt is ignored and the code carries on.
        pc.join();
      } catch( InterruptedException e) {}
    }

    if( jp.quickEntry == 0) {
      fm.av.setVisible( true);
      fm.show();
      fm.av.requestFocus();
    } else {
      if( quickEntry())
        fm.setTransactionView( accountName);
      else
        fm.setAccountView();
    }
  }

 /*
  * Uses the filenames to set the necessary store classes,
  * checks password and sets up default accounts and
  * categories if there are none
  */
  static void setJabpFiles( File fn, boolean check, boolean checkFirstTime) {

    UntimedMessage um = new UntimedMessage( "Opening files...");

    if( checkFirstTime)
      homeCurrency = new Currency();

    // Currencies are opened before the password check and before the other stores. homeCurrency is
    // replaced only on the first call.
    ccys = new CurrencyStore( fn);
    ccys.openCurrencyFiles( fn, checkFirstTime);

    if( check) {
      if( firstPasswordCheck)
        pc = new PasswordCheck();
      else {
        if( ! fm.checkPassword())
          System.exit( 0);
      }
    }

    as = new AccountStore( fn);
    // Empty stores get default accounts and categories, so a new file starts with something to
    // edit.
    if( as.ht.size() == 0)
      as.setUpAccounts();

    cs = new CategoryStore( fn);
    if( cs.ht.size() == 0)
      cs.setUpCategories();

    sos = new StandingOrderStore( fn);
    ts  = new TransactionStore( fn);
    is  = new InvestmentStore( fn);
    rs  = new RegularStore( fn);
    um.removeMessage();
  }

 /*
  * Allows user to go straight to an account for data entry
  * with just the list of Accounts and buttons No and Yes
  */
  static boolean quickEntry() {

    if( as.size() < 1)        // cannot do quickEntry as file has no accounts
      return false;           // therefore display AccountView

    accountName = "";
    DialogManager dm = new DialogManager( "Quick Entry");
    Choice c = dm.addChoice( "Go to");               // select TransactionView
    Vector allAccounts = new Vector();
    Enumeration accEnum = as.ht.keys();

    while( accEnum.hasMoreElements())
      allAccounts.addElement( accEnum.nextElement());

    // The keys are sorted by name before filling the choice. The choice preselects the last used
    // account if it is still present.
    Sort.sortString( allAccounts, 0, as.size() - 1, false);

    for( int i = 0; i < as.size(); i++) {
      String name = (String) allAccounts.elementAt( i);
      dm.addChoiceItem( c, name);
      if( name.equals( jp.lastUsedAccount))
        dm.setSelectedChoice( c, name);
    }

    dm.addButton( "No");
    dm.addButton( "Yes");
    dm.centerShow();
    dm.dispose();

    // Only "Yes" selects an account; any other button means the caller shows the AccountView.
    if( DialogManager.cbtext.equals( "Yes")) {
      accountName = dm.getSelectedChoiceString( c);
      return true;
    }
    return false;
  }

 /*
  * Checks whether the "IntegrityCheck.jabp" file exists.
  * If it is missing, Jabp did not close properly last time
  */
  static boolean integrityCheck() {

    if( icFile.exists())
      return true;

    DialogManager dm = new DialogManager( "Jabp message");
    dm.addCenteredText( "Jabp did not properly");
    dm.addCenteredText( "close last time");
    dm.addCenteredText( "Click OK to");
    dm.addCenteredText( "recreate index files");
    dm.addButton( "OK");
    dm.centerShow();

    return false;
  }

 /*
  * Creates the "IntegrityCheck.jabp" file
  */
  static void createIntegrityCheckFile( File theFile) {

    String filepath = theFile.getAbsolutePath();
    File   file     = new File( filepath + "_IntegrityCheck.jabp");  // create a File pointer from a String

    try {
      // Opening a FileWriter creates an empty file, or truncates an existing one. A failure is
      // only reported and does not stop startup.
      new FileWriter( file).close();                                  // create a File
    } catch( IOException e) {
      new TimedMessage( "Could not create Integrity Check File");
      System.out.println( e);
    }
  }

 /*
  * Deletes the "IntegrityCheck.jabp" file
  */
  static void deleteIntegrityCheckFile() {

    String filepath = jabpFile.getAbsolutePath();
    File   file     = new File( filepath + "_IntegrityCheck.jabp");  // create a File pointer from a String

    // The file name is built from jabpFile, so it matches icFile when openExistingFile was called
    // with jabpFile. delete returns false without error if the file is already gone.
    file.delete();
  }
}
