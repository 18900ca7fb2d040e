/*
 * Keeps one account's transactions as records appended to a shared random-access file, plus an
 * in-memory index. The index is a Hashtable whose Integer keys 0..size()-1 map to DatePosition
 * entries (date and file offset), kept in ascending or descending date order. Records are never
 * rewritten in place: an edit marks the old record deleted by overwriting its leading flag and
 * appends a new one, then the index is adjusted. readTransaction and writeTransaction share one
 * field layout. The table is registered in Jabp.ts.ht under the account name so later instances
 * reuse it.
 */
package Jabp;

import java.util.Date;

//  TransactionIndex class - handle transactions

class TransactionIndex extends Object
{    
    Account a;
    Transaction t;
    java.io.File af;
    java.io.RandomAccessFile raf;
    java.io.DataInputStream dis;
    java.io.ObjectInputStream ois;
    java.io.ObjectOutputStream oos;
    /**
     * Holds the latest error message; each I/O failure in this class creates a new TimedMessage
     * here.
     */
    TimedMessage tm;
    UntimedMessage um;
    java.util.Hashtable ht;
    java.util.Vector vdate, vpos;

    long longToday = Utilities.dateToDays(new java.util.Date());

    /**
     * True when key 0 holds the earliest date; addIndex chooses its insertion scan from this flag.
     */
    boolean normalSortOrder;

    TransactionIndex(Account account)
    {
	int i;

	// The file and its handle are shared with Jabp.ts, so every offset stored in ht refers to
	// this one file.
	af = Jabp.ts.af;
	raf = Jabp.ts.raf;
	
	// An existing index is used as the same Hashtable held in Jabp.ts.ht, so edits show there at
	// once; a new table is only registered by updateIndexFile or sortTransactions.
	if (Jabp.ts.ht.containsKey(account.name))
	  ht = (java.util.Hashtable)Jabp.ts.ht.get(account.name);
	else
	  ht = new java.util.Hashtable();

// keep track of whether the index is held in ascending or descending date order

	normalSortOrder = true;

	// Order is judged from the first and last entries only: with dates 15,12,10 the first is
	// later, so the index is treated as descending. With zero or one entry the ascending default
	// stays.
	if ((i = ht.size()) > 1 && ((DatePosition)ht.get(new Integer(0))).date.getTime() >
	  ((DatePosition)ht.get(new Integer(i-1))).date.getTime())
	  normalSortOrder = false;
    }

    /**
     * Appends the record at end of file, indexes it and returns its place counted back from the
     * last key. With 5 entries after insertion at j=1, the result is 5-1-1 = 3. Returns -1 if the
     * file length or seek fails.
     */
    int addTransaction(Transaction transaction)
    {
	int j, pos;

	try
	{
	  // The offset is taken before writing, so it points at the record's leading live flag.
	  pos = (int)raf.length();
	  raf.seek(raf.length());
	}
	catch (java.io.IOException ex)
	{
	  System.out.println(ex);
	  tm = new TimedMessage(ex + " in addTransaction2");
	  return -1;
	}

// write transaction record

	writeTransaction(raf, transaction);

// index transaction record

	j = addIndex(transaction, pos);
	
// increment size variable
	
	Jabp.ts.incrementSize();

	return size() - j - 1;
    }

    /**
     * Inserts a DatePosition for the record at pos and returns the key it took. Dates are compared
     * as whole days via Utilities.dateToDays, so times within one day do not affect order.
     */
    int addIndex(Transaction transaction, int pos)
    {
	int i, j, k;
	Date date;

	j = i = 0;
	i = ht.size();
	date = transaction.transactionDate;
	long day = Utilities.dateToDays(date), entryDay;

	if (normalSortOrder)
	{
	  // Scans from the end for the last entry on or before the new day and inserts after it. With
	  // days 10,12,15 and a new 12, j stops at 1 and becomes 2, giving 10,12,12(new),15.
	  for (j = i-1; j >= 0; j--)
	  {
	    entryDay = Utilities.dateToDays(((DatePosition)ht.get(new Integer(j))).date);
   	    if (day >= entryDay)
	    {
	  	j++;
	        break;
  	    }
          }

// no entry on or before this date, so the new entry goes first

	  if (j < 0)
	    j = 0;
	}
	else
	{
	  // Descending: inserts before the first entry on or before the new day, defaulting to the
	  // end. With 15,12,10 and a new 12, j becomes 1, so the new entry precedes the existing
	  // same-day one.
	  j = i;
	  for (k = 0; k < i; k++)
	  {
	    entryDay = Utilities.dateToDays(((DatePosition)ht.get(new Integer(k))).date);
   	    if (day >= entryDay)
	    {
	      j = k;
	      break;
  	    }	    
          }
	}

// we will need to create space for the new index item if there are entries after this one

	if (j < i)
	  for (k = i-1; k >= j; k--)
	  {
	    // Shifts from the top down so each entry is copied before its slot is overwritten, keeping
	    // the keys contiguous.
	    DatePosition dp = (DatePosition)ht.get(new Integer(k));
	    ht.put(new Integer(k+1), dp);
          }

// either there are no entries after this one, or space has been made for this entry

	DatePosition di = new DatePosition(transaction.transactionDate, pos);
	ht.put(new Integer(j), di);

	return j;
    }

    /**
     * Replaces entry i with a new record at the same key without moving it, even if the date
     * changed. setTransaction2 instead moves the entry to its date position.
     */
    void setTransaction(Transaction transaction, int i)
    {
	int oldPos, pos;

	oldPos = Math.abs(((DatePosition)ht.get(new Integer(i))).position);

// first of all delete old index item

	ht.remove(new Integer(i));

	try
	{
	  // The new offset is the current end of file, where writeTransaction appends once the old
	  // record's flag has been cleared.
	  pos = (int)raf.length();
	  ht.put(new Integer(i), new DatePosition(transaction.transactionDate, pos));
	  raf.seek(oldPos);
	  markDeletedTransaction(raf);
	  raf.seek(raf.length());
	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in setTransaction");
	  System.out.println(ex);
	  return;
	}

  	writeTransaction(raf, transaction);
    }

    /**
     * Removes entry i by shifting later entries down one key, marks the old record deleted,
     * appends the new one and reinserts it by date. Returns the same end-relative place as
     * addTransaction, or -1 on I/O failure.
     */
    int setTransaction2(Transaction transaction, int i, int uid)
    {
	int oldPos, k, l;

	oldPos = Math.abs(((DatePosition)ht.get(new Integer(i))).position);

// first of all delete old index entry

	if (i == size()-1)
	  ht.remove(new Integer(i));
	else
	{
	  Date date = new java.util.Date();

	  for (k = i; k < size()-1; k++)
	  {
            l = ((DatePosition)ht.get(new Integer(k+1))).position;

            date = ((DatePosition)ht.get(new Integer(k+1))).date;

	    ht.remove(new Integer(k));
	    ht.put(new Integer(k), new DatePosition(date, l));
	  }
	  // After the shift the top key duplicates the one below it, so it is dropped.
	  ht.remove(new Integer(size()-1));
        }
	
	int pos = -1;
	int ind = 0;

	try
	{
	  pos = (int)raf.length();
	  raf.seek(oldPos);
	  markDeletedTransaction(raf);
	  raf.seek(raf.length());
	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in setTransaction2");
	  System.out.println(ex);
	  return -1;
	}

  	writeTransaction(raf, transaction);

  	ind = addIndex(transaction, pos);

	return size() - ind - 1;
    }

    /**
     * Seeks to entry i's offset and reads the full record. Gives null on I/O failure or if the
     * record is marked deleted.
     */
    Transaction getTransaction(Account account, int i)
    {
        int pos;

	pos = Math.abs(((DatePosition)ht.get(new Integer(i))).position);

	try
	{
	  raf.seek(pos);
	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in getTransaction");
	  System.out.println(ex);
	  return null;
        }

  	return readTransaction(raf, account);
    }

    /**
     * Reads the record at a raw file offset; a fresh Account is passed, so the stored account name
     * is not looked up.
     */
    Transaction getTransaction(int p)
    {
        int pos;

	pos = Math.abs(p);

	try
	{
	  raf.seek(pos);
	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in getTransaction");
	  System.out.println(ex);
	  return null;
        }

  	return readTransaction(raf, new Account());
    }

    /**
     * Reads only the fields before uniqueID, leaving out the splits.
     */
    Transaction getTransactionHeader(Account account, int i)
    {
        int pos;

	pos = Math.abs(((DatePosition)ht.get(new Integer(i))).position);

	try
	{
	  raf.seek(pos);
	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in getTransaction2");
	  System.out.println(ex);
	  return null;
        }

  	return readTransactionHeader(raf, account);
    }

    /**
     * Marks the record deleted in the file, then closes the gap in the index and decrements the
     * shared size count. On I/O failure the index is left unchanged.
     */
    void deleteTransaction(int i)
    {
	int pos, k;

	pos = Math.abs(((DatePosition)ht.get(new Integer(i))).position);

	try
	{  
	  raf.seek(pos);

	  markDeletedTransaction(raf);
	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in deleteTransaction");
	  System.out.println(ex);
	  return;
        }

// remove index entry i

	if (i == (size()-1))
	{
	  ht.remove(new Integer(i));
  	  Jabp.ts.decrementSize();	
	  return;
	}
	else
	{
	  for (k = i; k < size()-1; k++)
          {
	    DatePosition di = (DatePosition)ht.get(new Integer(k+1));
	    
	    ht.remove(new Integer(k));
	    ht.put(new Integer(k), di);
          }
	  ht.remove(new Integer(size()-1));
	  Jabp.ts.decrementSize();	
        }
    }

    /**
     * Reads one record at the current file pointer, in the order writeTransaction writes it. A
     * false leading flag means a deleted record and gives null. A null account resolves the stored
     * account name through Jabp.as.
     */
    Transaction readTransaction(java.io.RandomAccessFile raf, Account account)
    {
	int i, splitCount;
	Transaction transaction = new Transaction();
	Split split;
    
	try
	{

	  if (raf.readBoolean() == false)
	    return null;
 
	  String s0 = raf.readUTF();

  	  if (account == null)
	    transaction.account = Jabp.as.getAccount(s0);
	  else
	    transaction.account = account;
	  transaction.description = raf.readUTF();
	  transaction.amount = raf.readDouble();
	  transaction.reference = raf.readUTF();
	  s0 = raf.readUTF();
	  transaction.category = Jabp.cs.getCategory(s0);
	  transaction.currency = raf.readUTF();
	  transaction.currencyRate = raf.readDouble();  	  
	  transaction.transactionDate = new java.util.Date(raf.readLong());  	  
	  transaction.reconciled = raf.readBoolean(); 
	  // The transfer account name is present only for the Transfer category, so this test must
	  // match the one in writeTransaction.
	  if (transaction.category.name.equals("Transfer"))
	  {
	    s0 = raf.readUTF();
	    transaction.transferAccount = Jabp.as.getAccount(s0);
	  }
	  transaction.uniqueID = raf.readLong();
	  // Each split follows as description, amount, category and, for transfers, account name.
	  splitCount = raf.readInt();
	  if (splitCount > 0)
	    for (i = 0; i < splitCount; i++)
	    { 
	      split = new Split();
 	      split.transaction = transaction;
	      split.description = raf.readUTF();
	      split.amount = raf.readDouble();
	      s0 = raf.readUTF();
	      split.category = Jabp.cs.getCategory(s0);
	      if (split.category.name.equals("Transfer"))
	      {
	        s0 = raf.readUTF();
	        split.transferAccount = Jabp.as.getAccount(s0);
	      }
	      transaction.ss.addSplit(split);
            }
	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in readTransaction");
	  System.out.println(ex);
          return null;
	}	

	return transaction;
    }
    
    /**
     * Builds Category and Account objects holding only the stored names instead of resolving them
     * through Jabp.cs and Jabp.as.
     */
    Transaction readTransactionHeader(java.io.RandomAccessFile raf, Account account)
    {
	Transaction transaction = new Transaction();
    
	try
	{
	  if (raf.readBoolean() == false)
	    return null;

	  String s0 = raf.readUTF();

  	  if (account == null)
	    transaction.account = Jabp.as.getAccount(s0);
	  else
	    transaction.account = account;
	  transaction.description = raf.readUTF();
	  transaction.amount = raf.readDouble();
	  transaction.reference = raf.readUTF();
	  transaction.category = new Category();
	  transaction.category.name = raf.readUTF();
	  transaction.currency = raf.readUTF();
	  transaction.currencyRate = raf.readDouble();  	  
	  transaction.transactionDate = new java.util.Date(raf.readLong());  	  
	  transaction.reconciled = raf.readBoolean(); 
	  if (transaction.category.name.equals("Transfer"))
	  {
	    transaction.transferAccount = new Account();
	    transaction.transferAccount.name = raf.readUTF();
	  }

	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in readTransaction2");
	  System.out.println(ex);
          return null;
	}	

	return transaction;
    }
    
    /**
     * Layout: live flag, account, description, amount, reference, category, currency, rate, date
     * millis, reconciled, optional transfer account, uniqueID, split count, splits. Any change
     * must be mirrored in both readers.
     */
    void writeTransaction(java.io.RandomAccessFile raf, Transaction transaction)
    {
	int i;
	Split split;

	try
	{
	  raf.writeBoolean(true);
	  raf.writeUTF(transaction.account.name);
	  raf.writeUTF(transaction.description);
	  raf.writeDouble(transaction.amount);
	  raf.writeUTF(transaction.reference);
	  raf.writeUTF(transaction.category.name);
	  raf.writeUTF(transaction.currency);
	  raf.writeDouble(transaction.currencyRate);
	  raf.writeLong(transaction.transactionDate.getTime());
	  raf.writeBoolean(transaction.reconciled);
	  if (transaction.category.name.equals("Transfer"))
	    raf.writeUTF(transaction.transferAccount.name);	  
	  raf.writeLong(transaction.uniqueID);
	  // A null split set is written as a count of zero, so readers need no special case.
	  if (transaction.ss == null)
	    raf.writeInt(0);
	  else
	  {
	    raf.writeInt(transaction.ss.size());
	    if (transaction.ss.size() > 0)
	      for (i = 0; i < transaction.ss.size(); i++)
	      {
	        split = transaction.ss.getSplit(i);
	        raf.writeUTF(split.description);
	        raf.writeDouble(split.amount);
	        raf.writeUTF(split.category.name);
	        if (split.category.name.equals("Transfer"))
	          raf.writeUTF(split.transferAccount.name);	  
              }
	  }
	}
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in writeTransaction");
	  System.out.println(ex);
	}
    }


    /**
     * Overwrites the one-byte flag at the current file pointer, so callers seek to the record
     * start first.
     */
    void markDeletedTransaction(java.io.RandomAccessFile raf)
    {
	try
	{
	  raf.writeBoolean(false);
        }
	catch (java.io.IOException ex)
	{
	  tm = new TimedMessage(ex + " in markDeletedTransaction");
	  System.out.println(ex);
        }
    }

    /**
     * Registers this index under the account name, replacing any earlier table.
     */
    void updateIndexFile(Account account)
    {
	if (Jabp.ts.ht.containsKey(account.name))
	  Jabp.ts.ht.remove(account.name);
	Jabp.ts.ht.put(account.name, ht);
    }

    void deleteIndexFile(Account account)
    {
	if (Jabp.ts.ht.containsKey(account.name))
	  Jabp.ts.ht.remove(account.name);	
    }

    /**
     * Copies dates and offsets into parallel vectors and sorts them together. It then rewrites
     * keys 0..size()-1 with the sorted pairs and registers the table under the account name.
     */
    void sortTransactions(Account account, boolean ascending)
    {
	int pi, pj;

	vdate = new java.util.Vector(size());
	vpos = new java.util.Vector(size());
	
	for (pi = 0; pi < size(); pi++)
	{
	  Integer i0 = new Integer(pi);
	  Date date0 = ((DatePosition)ht.get(i0)).date;
	  Integer i1 = new Integer(((DatePosition)ht.get(i0)).position);
	  vdate.addElement(date0);
	  vpos.addElement(i1);
	}

      	Sort.sortDatePos(vdate, vpos, 0, size()-1, ascending);

	for (pj = 0; pj < size(); pj++)
        {
	  ht.remove(new Integer(pj));
	  Date dl = (Date)vdate.elementAt(pj);
	  Integer in = (Integer)vpos.elementAt(pj);
	  ht.put(new Integer(pj), new DatePosition(dl, in));
        }

	if (Jabp.ts.ht.containsKey(account.name))
	  Jabp.ts.ht.remove(account.name);
	Jabp.ts.ht.put(account.name, ht);
    }

    int size()
    {
 	return ht.size();
    }
}
