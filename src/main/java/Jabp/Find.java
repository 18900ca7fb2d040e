/*
 * Groups the arguments of one search into one object: the constructor copies each of its nine
 * arguments into the field of the same name. The account vector is stored by reference, so later
 * changes to that vector show through this object.
 */
package Jabp;

//  Find class - the criteria of one search of the transaction file

class Find
{
    int findType;
    boolean allAccountsSelected;
    java.util.Vector storeSelectedAccounts;
    String string;
    double minAmount, maxAmount;
    java.util.Date fromDate, toDate;
    boolean includeTransfers;

    Find(int findType, boolean allAccountsSelected, java.util.Vector storeSelectedAccounts, String string,
      double minAmount, double maxAmount, java.util.Date fromDate, java.util.Date toDate, boolean includeTransfers)
    {
	this.findType = findType;
	this.allAccountsSelected = allAccountsSelected;
	this.storeSelectedAccounts = storeSelectedAccounts;
	this.string = string;
	this.minAmount = minAmount;
	this.maxAmount = maxAmount;
	this.fromDate = fromDate;
	this.toDate = toDate;
	this.includeTransfers = includeTransfers;
    }
}
