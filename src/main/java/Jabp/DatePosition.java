package Jabp;

//  DatePosition class - a transaction's date and its byte offset in the transaction file

class DatePosition
{
    java.util.Date date;
    int position;

    DatePosition(java.util.Date date, int position)
    {
	this.date = date;
	this.position = position;
    }
}
