package certa.vics;

import java.util.Comparator;

/**
 * Natural order on toString(): runs of digits compare by their numeric value ("x2" < "x10").
 * Different strings never compare equal (TreeSets of variables rely on it).
 */
public class AlphanumComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		String s1 = o1.toString(), s2 = o2.toString();
		int i1 = 0, i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			char c1 = s1.charAt(i1), c2 = s2.charAt(i2);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = i1, e2 = i2;
				while (e1 < s1.length() && Character.isDigit(s1.charAt(e1))) e1++;
				while (e2 < s2.length() && Character.isDigit(s2.charAt(e2))) e2++;
				// Leading zeros are dropped, but one digit is kept: "007" becomes "7" and "000"
				// becomes "0".
				String n1 = s1.substring(i1, e1).replaceFirst("^0+(?=.)", "");
				String n2 = s2.substring(i2, e2).replaceFirst("^0+(?=.)", "");
				// A shorter run of digits is the smaller number; runs of equal length compare
				// digit by digit. Long runs cannot overflow.
				int r = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (r != 0) return r;
				i1 = e1;
				i2 = e2;
			} else {
				// Non-digits compare without case.
				int r = Character.compare(Character.toUpperCase(c1), Character.toUpperCase(c2));
				if (r != 0) return r;
				i1++;
				i2++;
			}
		}
		// When one string is a prefix of the other, the one with fewer characters left comes
		// first.
		int r = (s1.length() - i1) - (s2.length() - i2);
		// Ties such as "x07" and "x7", or "A" and "a", are broken by plain String order, so
		// distinct strings never compare equal.
		return r != 0 ? r : s1.compareTo(s2);
	}
}
