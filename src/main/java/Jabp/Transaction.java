/*
 * Holds one ledger entry and the AWT dialogs, built with DialogManager, that create, edit, show,
 * transfer and move entries. The amount is signed: negative is shown and entered as DR, positive
 * as CR. New entries go through getUserInput into getUserInput2, which reopens itself with a
 * prefilled entry when Regular, Category, Match or the date button ">" is pressed. Match progress
 * lives in the static Jabp.storeMatchedPosition and Jabp.matchedString, so it survives those
 * reopenings; it is reset on cancel or OK. Amounts entered in another currency are divided by that
 * currency's rate and stored in the home currency.
 */
package Jabp;

import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Implementing Cloneable lets cloneTransaction use Object.clone. That makes a shallow copy, so ss,
 * account, category and the Date object are shared with the original.
 */
class Transaction implements Cloneable {
SplitStore ss; Split s;
boolean b,flag;

/**
 * amount is negative for DR and positive for CR, as set from the DR/CR radio group in both
 * dialogs.
 */
Account account=null; String description=""; double amount=0; String textAmount,debitOrCredit; String reference=""; Category category=null;
/**
 * The default code is read from Jabp.homeCurrency when the instance is built. Both dialogs set it
 * back to the home code anyway.
 */
String currency=Jabp.homeCurrency.code; double currencyRate=1.0;
Date transactionDate=new Date(); String textDate;
boolean reconciled=false; Account transferAccount=null;
/**
 * Set to System.currentTimeMillis() when an entry is created. showTransaction displays it as the
 * creation time only when it is above zero.
 */
long uniqueID=0;
/**
 * tm keeps the last TimedMessage shown. usedDateChooser stops getUserInput2 dividing an amount by
 * the currency rate a second time after the date chooser reopened the dialog.
 */
TimedMessage tm; boolean usedDateChooser;

Transaction() {ss=new SplitStore();}

/**
 * Starts a new entry. With no Regular it opens a blank dialog. Otherwise it first builds a prefill
 * entry from the Regular: the date is a copy of lastUsedDate, the amount is parsed in the default
 * locale (unparsable text gives 0), and an empty category name becomes "None".
 */
Transaction getUserInput(Account account,Regular r) {
NumberFormat nf=NumberFormat.getInstance(); nf.setMinimumFractionDigits(2); nf.setMaximumFractionDigits(2);
// Reset on every fresh entry so the currency conversion in getUserInput2 runs again.
usedDateChooser=false;
if (r==null) {
	return getUserInput2(account,null);
}
else {
	Transaction t=new Transaction(); t.transactionDate.setTime(Jabp.jp.lastUsedDate.getTime());
	t.description=r.description;
	try {t.amount=nf.parse(r.amount).doubleValue();}
	catch (ParseException re) {t.amount=0;}
	if (r.category.equals("")) t.category=Jabp.cs.getCategory("None");
	else t.category=Jabp.cs.getCategory(r.category);
	t.reference=r.reference;
	return getUserInput2(account,t);
}
}

/**
 * Shows the entry dialog, prefilled from transaction when it is not null. It returns a new
 * Transaction on OK, and null on cancel or an empty description. The other buttons recurse and
 * return whatever the reopened dialog returns.
 */
Transaction getUserInput2(Account account,Transaction transaction) {
NumberFormat nf=NumberFormat.getInstance(); nf.setMinimumFractionDigits(2); nf.setMaximumFractionDigits(2);

String descriptionInitial="",amountInitial="",referenceInitial="",categoryInitialName="None";
if (transaction!=null) {
	descriptionInitial=transaction.description;
	// Magnitudes below 0.001 show an empty field. The minus sign is dropped because the DR/CR
	// radio carries the sign: -12.5 becomes "12.50" with DR selected, while 12.5 selects CR.
	if (Math.abs(transaction.amount)<0.001) amountInitial="";
	else amountInitial=nf.format(transaction.amount);
	if (amountInitial.startsWith("-")) amountInitial=amountInitial.substring(1);
	referenceInitial=transaction.reference;
	categoryInitialName=transaction.category.name;
}
// The prefill transaction is only read; all user input goes into this new object.
Transaction t=new Transaction();

DialogManager dm=new DialogManager("New transaction");
TextField tfDescription=dm.addTextField("Description",descriptionInitial);
TextField tfAmount=dm.addTextField("Amount",amountInitial);
boolean crSelected=false; if (transaction!=null&&transaction.amount>0) crSelected=true;
CheckboxGroup cg=dm.addCheckboxGroup(); dm.addCheckboxItem("DR/CR","DR",!crSelected,"CR",crSelected,cg);
TextField tfReference=dm.addTextField("Reference",referenceInitial);
Choice c=dm.addChoice("Category");
// Category names come from the keys of Jabp.cs.ht, sorted. The loop below reads cs.size() entries
// from this vector.
Vector v=new Vector(); for (Enumeration e=Jabp.cs.ht.keys(); e.hasMoreElements(); ) v.addElement(e.nextElement()); Sort.sortString(v,0,Jabp.cs.size()-1,false);
for (int i=0; i<Jabp.cs.size(); i++) {String s=(String)v.elementAt(i); dm.addChoiceItem(c,s); if (s.equals(categoryInitialName)) dm.setSelectedChoice(c,s);}

java.util.Date dateInitial=new java.util.Date(); dateInitial.setTime(Jabp.jp.lastUsedDate.getTime());
if (transaction!=null) dateInitial=transaction.transactionDate;
DateFormat df=new SimpleDateFormat("dd/MM/yyyy"); DateFormat dfjp=new SimpleDateFormat("dd/MM/yyyy HH"); // the entered date is parsed at 02:00
TextField tfDate=dm.addTextFieldWithButton("Date",df.format(dateInitial));
boolean initialReconciled=false; if (transaction!=null&&transaction.reconciled) initialReconciled=true;
// Cash accounts always start with Reconciled set to Yes, whatever the prefill says.
if (account.type.equals("Cash")) initialReconciled=true;
CheckboxGroup cgReconciled=dm.addCheckboxGroup(); dm.addCheckboxItem("Reconciled","No",!initialReconciled,"Yes",initialReconciled,cgReconciled);

Choice cCurrency=dm.addChoice("Currency");
Vector vCurrency=new Vector(); for (int i=0; i<Jabp.ccys.size(); i++) vCurrency.addElement(Jabp.ccys.getCurrency(i).code);
Sort.sortString(vCurrency,0,Jabp.ccys.size()-1,false);
// Preselects the account's own currency by its index in the sorted list.
for (int i=0; i<Jabp.ccys.size(); i++) {String currency=(String)vCurrency.elementAt(i); dm.addChoiceItem(cCurrency,currency); if (currency.equals(account.currency)) dm.setSelectedChoice(cCurrency,i);}

// Button labels shrink with screen width: full names above 320, three letters from 240 to 320, two
// letters below 240. The checks below compare all three forms.
if (Jabp.fm.screenSize.width>320) {dm.addButton("Regular"); dm.addButton("Category"); dm.addButton("Match"); dm.addOKCancelButtons();}
else if (Jabp.fm.screenSize.width<240) {dm.addButton("Rg"); dm.addButton("Ct"); dm.addButton("Mt"); dm.addButton("X"); dm.addButton("OK");}
else {dm.addButton("Reg"); dm.addButton("Cat"); dm.addButton("Mat"); dm.addButton("X"); dm.addButton("OK");}

dm.centerShow();
// Cancelling clears the Match state, so the next Match search starts again from the first
// position.
if (!dm.checkButtons()) {Jabp.storeMatchedPosition=0; Jabp.matchedString=""; dm.dispose(); return null;}
t.description=dm.getUserText(tfDescription);
// DR stores the entered amount negated.
java.awt.Checkbox cb=dm.getSelectedCheckbox(cg); if (cb.getLabel().equals("DR")) t.amount=-dm.getUserDouble(tfAmount); else t.amount=dm.getUserDouble(tfAmount);
t.reference=dm.getUserText(tfReference);
String s=dm.getSelectedChoiceString(c); t.category=Jabp.cs.getCategory(s);
// The Regular's result goes back through getUserInput as the prefill, so the dialog reopens.
if (dm.checkButtonText().equals("Regular")||dm.checkButtonText().equals("Reg")||dm.checkButtonText().equals("Rg")) {
	Regular r=new Regular();
	return getUserInput(account,r.processRegular(t));
}
if (dm.checkButtonText().equals("Category")||dm.checkButtonText().equals("Cat")||dm.checkButtonText().equals("Ct")) {
	Category newCategory=new Category(); newCategory=newCategory.getUserInput();
	// A name that already exists is reported and not added, but t.category is still set to the
	// returned object. In sync mode 1 a new category is also written as a sync record of type 2.
	if (newCategory!=null) {if (Jabp.cs.ht.containsKey(newCategory.name)) tm=new TimedMessage("Category "+newCategory.name+" already exists"); else {Jabp.cs.addCategory2(newCategory); if (Jabp.jp.syncMode==1) Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(newCategory),2); tm=new TimedMessage("Category "+newCategory.name+" added");} t.category=newCategory;}
	return getUserInput2(account,t);
}
// Placed after Regular and Category, so those buttons work with a blank description. Match and OK
// both need text.
if (t.description.equals("")) {tm=new TimedMessage("No description supplied"); dm.dispose(); return null;}
if (dm.checkButtonText().equals("Match")||dm.checkButtonText().equals("Mat")||dm.checkButtonText().equals("Mt")) {
	// The uppercased prefix is captured on the first press only. Later presses keep searching for
	// it even if the description field has been edited.
	if (Jabp.matchedString.equals("")) Jabp.matchedString=t.description.toUpperCase();
	// number of entries searched for each press of Match
	account.ti=new TransactionIndex(account); int entries=account.ti.size(); int lastIndexedPosition=100; if (Jabp.jp.machineType.equals("PC")) lastIndexedPosition=1000;
	int endMatchedPosition=Math.min(entries,Jabp.storeMatchedPosition+lastIndexedPosition);
	boolean filled=false; Transaction t2=new Transaction();
	// With normalSortOrder the index is read at entries-1-i, otherwise at i. So for 5 entries
	// starting at 0, the normal order reads 4,3,2,… and the other order reads 0,1,2,….
	if (Jabp.storeMatchedPosition<=entries) for (int i=Jabp.storeMatchedPosition; i<endMatchedPosition; i++) {int i2=i; if (!account.ti.normalSortOrder) i2=entries-1-i;
		t2=account.ti.getTransactionHeader(account,entries-1-i2);
		// The length check keeps substring from throwing, which makes the test a case-insensitive
		// prefix match.
		if (Jabp.matchedString.length()>t2.description.length()) continue;
		if (!t2.description.toUpperCase().substring(0,Jabp.matchedString.length()).equals(Jabp.matchedString)) continue;
		// The matched entry is offered with today's date and Reconciled set to No, or Yes for Cash
		// accounts.
		t2.transactionDate=new Date(); t2.reconciled=false; if (account.type.equals("Cash")) t2.reconciled=true;
		// The next press resumes just after this match.
		filled=true; Jabp.storeMatchedPosition=i+1; break;
	}
	if (!filled) {
		// When a chunk has no match the position moves on by one chunk. With 250 entries and a
		// chunk of 100 it goes 0, 100, 200, then 300, which is past the end, so it resets and
		// reports no match. The dialog then reopens with the typed description.
		Jabp.storeMatchedPosition+=lastIndexedPosition; if (Jabp.storeMatchedPosition>=entries) {Jabp.storeMatchedPosition=0; Jabp.matchedString=""; tm=new TimedMessage("Not matched in this account");}
		else tm=new TimedMessage("Not matched in "+Jabp.storeMatchedPosition+" entries");
		Regular r=new Regular(); r.description=t.description;
		return getUserInput(account,r);
	}
	// The match is handed over as a Regular. Its amount keeps its sign through nf.format, and
	// getUserInput2 later turns a minus into DR.
	Regular r=new Regular(); r.description=t2.description;
	if (Math.abs(t2.amount)<0.001) r.amount="";
	else r.amount=nf.format(t2.amount);
	r.reference=t2.reference; r.category=t2.category.name;
	return getUserInput(account,r);
}
String currencyCode=dm.getSelectedChoiceString(cCurrency);
Currency currency=Jabp.ccys.getCurrency(currencyCode);
// For a foreign currency the original amount is kept in the reference. An amount of 10 in code XYZ
// gives "XYZ10.00", or "XYZ10.00|old" when the reference was "old". This is skipped when the
// reference already starts with the code.
if (!currency.code.equals(Jabp.homeCurrency.code)) {
	if (t.reference.equals("")) t.reference=currency.code+nf.format(Math.abs(t.amount));
	else if (!t.reference.startsWith(currency.code)) t.reference=currency.code+nf.format(Math.abs(t.amount))+"|"+t.reference;
}
// Converts to the home currency: with a rate of 2, an entry of 10 is stored as 5. This is skipped
// after a date-chooser reopen, because the prefilled amount was already converted.
if (currency!=null&&!usedDateChooser) t.amount/=currency.rate;
t.currency=Jabp.homeCurrency.code; t.currencyRate=1;
// The " 02" suffix fits the "dd/MM/yyyy HH" pattern. Only a successful parse updates lastUsedDate;
// a failure keeps the initial date.
try {t.transactionDate=dfjp.parse(dm.getUserText(tfDate)+" 02"); Jabp.jp.lastUsedDate.setTime(t.transactionDate.getTime());} catch (ParseException pe) {t.transactionDate=dateInitial;}
t.reconciled=false; cb=dm.getSelectedCheckbox(cgReconciled); if (cb.getLabel().equals("Yes")) t.reconciled=true;
t.uniqueID=System.currentTimeMillis();
t.account=account;
// The returned entry shares this object's SplitStore.
t.ss=ss;
// The ">" button next to the date opens a DateChooser. A return code of 1 adopts the chosen date;
// any other code keeps the typed date. Either way the dialog reopens with t.
if (dm.checkButtonText().equals(">")) {usedDateChooser=true; GregorianCalendar gc=new GregorianCalendar(); gc.setTime(t.transactionDate);
	DateChooser dc=new DateChooser(Jabp.fm,gc); int retCode=dc.showDateChooser();
	if (retCode==1) gc=dc.getDate();
	t.transactionDate=gc.getTime(); Jabp.jp.lastUsedDate.setTime(t.transactionDate.getTime());
	return getUserInput2(account,t);
}
dm.dispose();

// A successful OK clears the Match state too.
Jabp.storeMatchedPosition=0; Jabp.matchedString="";
return t;
}

/**
 * Edits the given transaction in place and returns it, or returns null on cancel. Fields are
 * assigned only after the buttons are checked, so cancelling leaves the transaction unchanged.
 */
Transaction editTransaction(Transaction transaction) {
DialogManager dm=new DialogManager("Edit transaction");
TextField tfDescription=dm.addTextField("Description",transaction.description);
NumberFormat nf=NumberFormat.getInstance(); nf.setMinimumFractionDigits(2); nf.setMaximumFractionDigits(2);
TextField tfAmount=dm.addTextField("Amount",nf.format(Math.abs(transaction.amount)));
boolean crSelected=false; if (transaction.amount>0) crSelected=true;
CheckboxGroup cg=dm.addCheckboxGroup(); dm.addCheckboxItem("DR/CR","DR",!crSelected,"CR",crSelected,cg);
TextField tfReference=dm.addTextField("Reference",transaction.reference);
Choice c=dm.addChoice("Category");
Vector v=new Vector(); for (Enumeration e=Jabp.cs.ht.keys(); e.hasMoreElements(); ) v.addElement(e.nextElement()); Sort.sortString(v,0,Jabp.cs.size()-1,false);
for (int i=0; i<Jabp.cs.size(); i++) {String s=(String)v.elementAt(i); dm.addChoiceItem(c,s); if (s.equals(transaction.category.name)) dm.setSelectedChoice(c,s);}
java.util.Date date=transaction.transactionDate;
DateFormat df=new SimpleDateFormat("dd/MM/yyyy"); DateFormat dfjp=new SimpleDateFormat("dd/MM/yyyy HH"); // the entered date is parsed at 02:00
TextField tfDate=dm.addTextFieldWithButton("Date",df.format(date));
boolean initialReconciled=false; if (transaction.reconciled) initialReconciled=true;
CheckboxGroup cgReconciled=dm.addCheckboxGroup(); dm.addCheckboxItem("Reconciled","No",!initialReconciled,"Yes",initialReconciled,cgReconciled);

Choice cCurrency=dm.addChoice("Currency");
Vector vCurrency=new Vector(); for (int i=0; i<Jabp.ccys.size(); i++) vCurrency.addElement(Jabp.ccys.getCurrency(i).code);
Sort.sortString(vCurrency,0,Jabp.ccys.size()-1,false);
// Unlike new entries, the currency preselected here is the home currency, not the account's.
for (int i=0; i<Jabp.ccys.size(); i++) {String currency=(String)vCurrency.elementAt(i); dm.addChoiceItem(cCurrency,currency); if (currency.equals(Jabp.homeCurrency.code)) dm.setSelectedChoice(cCurrency,i);}

dm.addOKCancelButtons();

dm.centerShow(); if (!dm.checkButtons()) {dm.dispose(); return null;}
transaction.description=dm.getUserText(tfDescription); java.awt.Checkbox cb=dm.getSelectedCheckbox(cg); if (cb.getLabel().equals("DR")) transaction.amount=-dm.getUserDouble(tfAmount); else transaction.amount=dm.getUserDouble(tfAmount);
transaction.reference=dm.getUserText(tfReference);
String s=dm.getSelectedChoiceString(c); transaction.category=Jabp.cs.getCategory(s);

String currencyCode=dm.getSelectedChoiceString(cCurrency);
Currency currency=Jabp.ccys.getCurrency(currencyCode);
// The reference is filled only when it is empty. It uses the raw double, so 10 becomes "XYZ10.0".
if (transaction.reference.equals("")&&!currency.code.equals(Jabp.homeCurrency.code)) transaction.reference=currency.code+Math.abs(transaction.amount);
if (currency!=null) transaction.amount/=currency.rate;
transaction.currency=Jabp.homeCurrency.code;
// If the date does not parse, it becomes the current date, unlike a new entry, which keeps its
// initial date.
try {transaction.transactionDate=dfjp.parse(dm.getUserText(tfDate)+" 02");} catch (ParseException pe) {transaction.transactionDate=new Date();}
transaction.reconciled=false; cb=dm.getSelectedCheckbox(cgReconciled); if (cb.getLabel().equals("Yes")) transaction.reconciled=true;

// Reopens the edit dialog with the chosen date. The other fields are already written back at this
// point.
if (dm.checkButtonText().equals(">")) {GregorianCalendar gc=new GregorianCalendar(); gc.setTime(transaction.transactionDate);
	DateChooser dc=new DateChooser(Jabp.fm,gc); int retCode=dc.showDateChooser();
	if (retCode==1) gc=dc.getDate();
	transaction.transactionDate=gc.getTime();
	return editTransaction(transaction);
}
dm.dispose();

return transaction;
}

/**
 * A read-only view of the transaction. It returns true only when a button other than OK or Cancel
 * is pressed, meaning "Create S.O.", which is offered only when small is true.
 */
boolean showTransaction(Transaction transaction,boolean small) {
DialogManager dm=new DialogManager("Show transaction");
dm.addText("Account",transaction.account.name);
dm.addText("Description",transaction.description);
NumberFormat nf=NumberFormat.getInstance();
nf.setMinimumFractionDigits(2); nf.setMaximumFractionDigits(2);
if (transaction.amount<0) {String amount=nf.format(Math.abs(transaction.amount)); dm.addText("Amount",amount+" DR");}
else {String amount=nf.format(Math.abs(transaction.amount)); dm.addText("Amount",amount+" CR");}
dm.addText("Reference",transaction.reference);
dm.addText("Category",transaction.category.name);
// From/To is shown only for the Transfer category, and only when the transfer account differs by
// name from the entry's own account.
if (transaction.category.name.equals("Transfer")&&transaction.transferAccount!=null&&!transaction.transferAccount.name.equals(transaction.account.name)&&!transaction.transferAccount.equals("")) {
	dm.addText("From/To",transaction.transferAccount.name);
}
SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
dm.addText("Date",sdf.format(transaction.transactionDate));
if (transaction.reconciled) dm.addText("Reconciled","Yes"); else dm.addText("Reconciled","No");
dm.addText("Currency",transaction.currency);
if (transaction.uniqueID>0) {Date date=new Date(transaction.uniqueID); SimpleDateFormat sdf2=new SimpleDateFormat("dd/MM/yyyy HH.mm.ss"); dm.addText("Created",sdf2.format(date));}
dm.addButton("OK"); if (small) dm.addButton("Create S.O.");
dm.centerShow();
String s=dm.checkButtonText();
if (s.equals("OK")||s.equals("Cancel")) {dm.dispose(); return false;}
else {dm.dispose(); return true;}
}

/**
 * Object.clone cannot throw here because the class implements Cloneable.
 */
Transaction cloneTransaction(Transaction transaction) throws CloneNotSupportedException {
return (Transaction)transaction.clone();
}

/**
 * Builds the other side of a transfer: a clone placed in a chosen account, with the amount negated
 * and transferAccount pointing back to the original account. Returns null on cancel.
 */
Transaction getTransferTransaction(Transaction transaction) {
DateFormat df=new SimpleDateFormat("dd/MM/yyyy"); DateFormat dfjp=new SimpleDateFormat("dd/MM/yyyy HH"); // the entered date is parsed at 02:00

// The clone replaces this object. If cloning failed, t2 would carry only the description.
Transaction t2=new Transaction(); t2.description=transaction.description;
try {t2=transaction.cloneTransaction(transaction);} catch (CloneNotSupportedException cnse) {}

DialogManager dm=new DialogManager("Select transfer account");
Choice c=dm.addChoice("Account");
Vector v=new Vector(); for (Enumeration e=Jabp.as.ht.keys(); e.hasMoreElements(); ) v.addElement(e.nextElement()); Sort.sortString(v,0,Jabp.as.size()-1,false);
// Preselects the original entry's account.
for (int i=0; i<Jabp.as.size(); i++) {String s=(String)v.elementAt(i); dm.addChoiceItem(c,s); if (transaction.account!=null&&s.equals(transaction.account.name)) dm.setSelectedChoice(c,i);}
TextField tfDate=dm.addTextFieldWithButton("Date",df.format(t2.transactionDate));
boolean initialReconciled=false; if (t2.reconciled) initialReconciled=true;
CheckboxGroup cg=dm.addCheckboxGroup(); dm.addCheckboxItem("Reconciled","No",!initialReconciled,"Yes",initialReconciled,cg);
dm.addOKCancelButtons();
dm.centerShow();
if (!dm.checkButtons()) {dm.dispose(); return null;}
String s=dm.getSelectedChoiceString(c); t2.account=Jabp.as.getAccount(s);
t2.transferAccount=transaction.account;
// A source entry of -50 (DR) becomes 50 (CR) in the chosen account.
t2.amount=-transaction.amount;
try {t2.transactionDate=dfjp.parse(dm.getUserText(tfDate)+" 02");} catch (ParseException pe) {t2.transactionDate=transaction.transactionDate;}
t2.reconciled=false; java.awt.Checkbox cb=dm.getSelectedCheckbox(cg); if (cb.getLabel().equals("Yes")) t2.reconciled=true;
if (dm.checkButtonText().equals(">")) {GregorianCalendar gc=new GregorianCalendar(); gc.setTime(t2.transactionDate);
	DateChooser d=new DateChooser(Jabp.fm,gc); int retCode=d.showDateChooser();
	if (retCode==1) gc=d.getDate();
	t2.transactionDate=gc.getTime();
	// The recursive call treats t2 as the source, so it would negate t2's amount and point
	// transferAccount at t2's account. Both are set again from the original transaction once it
	// returns.
	t2=getTransferTransaction(t2); if (t2!=null) {t2.amount=-transaction.amount; t2.transferAccount=transaction.account;} return t2;
}
dm.dispose();

return t2;
}

/**
 * Lets the user pick an account by name. Returns the Account from Jabp.as, or null on cancel.
 */
Account getMoveAccount() {
DialogManager dm=new DialogManager("Select move account");
Choice c=dm.addChoice("Account");
Vector v=new Vector(); for (Enumeration e=Jabp.as.ht.keys(); e.hasMoreElements(); ) v.addElement(e.nextElement()); Sort.sortString(v,0,Jabp.as.size()-1,false);
for (int i=0; i<Jabp.as.size(); i++) {String s=(String)v.elementAt(i); dm.addChoiceItem(c,s);}
dm.addOKCancelButtons();
dm.centerShow();
if (!dm.checkButtons()) {dm.dispose(); return null;}
String s=dm.getSelectedChoiceString(c);
dm.dispose();

return Jabp.as.getAccount(s);
}

/**
 * Newline-separated fields with the date in DateFormat's default style. account and category must
 * be set, or this throws a NullPointerException.
 */
public String toString() {
DateFormat df=DateFormat.getInstance();
return account.name+"\n"+description+"\n"+amount+"\n"+category.name+"\n"+currency+"\n"+df.format(transactionDate)+"\n"+reconciled;
}

}
