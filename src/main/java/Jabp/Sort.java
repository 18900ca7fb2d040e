package Jabp;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

//  Sort class - stable in-place sorts of vector ranges [lo, hi]

class Sort {

	static void sortString(Vector v, int lo, int hi, boolean descending) {
		sort(v, null, lo, hi, descending, (a, b) -> compareNames((String) a, (String) b));
	}

	static void sortCategoryByName(Vector v, int lo, int hi, boolean descending) {
		sort(v, null, lo, hi, descending, (a, b) -> compareNames(((Category) a).name, ((Category) b).name));
	}

	static void sortCategoryBySize(Vector v, int lo, int hi, boolean descending) {
		sort(v, null, lo, hi, descending, (a, b) -> Double.compare(((Balance) a).current, ((Balance) b).current));
	}

	static void sortCurrency(Vector v, int lo, int hi, boolean descending) {
		sort(v, null, lo, hi, descending, (a, b) -> compareNames(((Currency) a).code, ((Currency) b).code));
	}

	static void sortDatePos(Vector dates, Vector positions, int lo, int hi, boolean ascending) {
		sort(dates, positions, lo, hi, !ascending, (a, b) -> ((Date) a).compareTo((Date) b));
	}

	static void sortDateAmount(Vector dates, Vector amounts, int lo, int hi, boolean ascending) {
		sort(dates, amounts, lo, hi, !ascending, (a, b) -> ((Date) a).compareTo((Date) b));
	}

	// case is ignored first, so "bank" sorts beside "Bank"
	static int compareNames(String a, String b) {
		int i = a.compareToIgnoreCase(b);
		return i != 0 ? i : a.compareTo(b);
	}

	// Sorts v over [lo, hi]; w, when not null, gets the same order. Arrays.sort keeps ties in order.
	static void sort(Vector v, Vector w, int lo, int hi, boolean descending, Comparator c) {
		Object[] a = v.subList(lo, hi + 1).toArray();
		Object[] b = w == null ? null : w.subList(lo, hi + 1).toArray();
		Integer[] order = new Integer[a.length];
		for (int i = 0; i < a.length; i++)
			order[i] = i;
		Arrays.sort(order, (i, j) -> descending ? c.compare(a[j], a[i]) : c.compare(a[i], a[j]));
		for (int i = 0; i < a.length; i++) {
			v.setElementAt(a[order[i]], lo + i);
			if (w != null)
				w.setElementAt(b[order[i]], lo + i);
		}
	}
}
