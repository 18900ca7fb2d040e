package Jabp;

import java.util.Date;
import java.util.Vector;

//  Sort class - stable in-place sorts of vector ranges [lo, hi]

class Sort {

	static void sortString(Vector v, int lo, int hi, boolean descending) {
		sort(v, null, lo, hi, descending, 0);
	}

	static void sortCategoryByName(Vector v, int lo, int hi, boolean descending) {
		sort(v, null, lo, hi, descending, 1);
	}

	static void sortCategoryBySize(Vector v, int lo, int hi, boolean descending) {
		sort(v, null, lo, hi, descending, 2);
	}

	static void sortCurrency(Vector v, int lo, int hi, boolean descending) {
		sort(v, null, lo, hi, descending, 3);
	}

	static void sortDatePos(Vector dates, Vector positions, int lo, int hi, boolean ascending) {
		sort(dates, positions, lo, hi, !ascending, 4);
	}

	static void sortDateAmount(Vector dates, Vector amounts, int lo, int hi, boolean ascending) {
		sort(dates, amounts, lo, hi, !ascending, 4);
	}

	// case is ignored first, so "bank" sorts beside "Bank"
	static int compareNames(String a, String b) {
		int i = a.compareToIgnoreCase(b);
		return i != 0 ? i : a.compareTo(b);
	}

	// kind: 0 String, 1 Category name, 2 Balance, 3 Currency code, 4 Date
	static int compare(Object a, Object b, int kind) {
		if (kind == 0) return compareNames((String)a, (String)b);
		if (kind == 1) return compareNames(((Category)a).name, ((Category)b).name);
		if (kind == 2) return Double.compare(((Balance)a).current, ((Balance)b).current);
		if (kind == 3) return compareNames(((Currency)a).code, ((Currency)b).code);
		return ((Date)a).compareTo((Date)b);
	}

	// Insertion sort of v over [lo, hi]; w, when not null, follows v.
	static void sort(Vector v, Vector w, int lo, int hi, boolean descending, int kind) {
		for (int i = lo + 1; i <= hi; i++)
			for (int j = i; j > lo; j--) {
				int c = compare(v.elementAt(j - 1), v.elementAt(j), kind);
				if (descending ? c >= 0 : c <= 0)
					break;
				swap(v, j);
				if (w != null)
					swap(w, j);
			}
	}

	static void swap(Vector v, int j) {
		Object o = v.elementAt(j);
		v.setElementAt(v.elementAt(j - 1), j);
		v.setElementAt(o, j - 1);
	}
}
