package Jabp;

//  DateIndexPosition class - a standing order's processing date, display slot and byte offset

class DateIndexPosition
{
    java.util.Date date;
    int index;
    int position;

    DateIndexPosition(java.util.Date date, int index, int position)
    {
	this.date = date;
	this.index = index;
	this.position = position;
    }
}
