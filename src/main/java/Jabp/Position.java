package Jabp;

//  Position class - a record's display slot and its byte offset in the store's data file

class Position
{
    int index;
    int position;

    Position(int index, int position)
    {
	this.index = index;
	this.position = position;
    }
}
