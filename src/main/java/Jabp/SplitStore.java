package Jabp;

//  SplitStore class - the splits of one transaction

import java.util.Vector;

class SplitStore extends Vector {

	void addSplit(Split s) {
		addElement(s);
	}

	Split getSplit(int i) {
		return (Split)elementAt(i);
	}

	void setSplit(Split s, int i) {
		setElementAt(s, i);
	}

	void deleteSplit(int i) {
		removeElementAt(i);
	}
}
