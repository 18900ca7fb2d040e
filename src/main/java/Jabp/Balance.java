package Jabp;

//  Balance class - the four balances shared by accounts and categories

class Balance
{
    double open, current, today, reconciled;
}
