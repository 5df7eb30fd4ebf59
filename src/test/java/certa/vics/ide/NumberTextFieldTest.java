/*
 * Builds a NumberTextField for a type code, sets its text and asks validData whether the text fits
 * that type's range. The test covers bool, 16-bit int and float bounds, and checks that an int
 * field drops a fraction when it stores the value.
 */
package certa.vics.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Numbers typed for a variable stay in the range of its type: bool 0..1, int 16 bits, float */
public class NumberTextFieldTest {
	/**
	 * Width 8 and the two null arguments are the same in every case, so only the type code and the
	 * text vary.
	 */
	static boolean valid(int type, String text) {
		NumberTextField f = new NumberTextField(8, type, null, null);
		f.setText(text);
		return f.validData();
	}

	@Test
	void valuesAreCheckedAgainstTheRangeOfTheType() {
		assertFalse(valid(1, "2"));
		assertTrue(valid(2, "-32768"));
		assertFalse(valid(2, "40000"));
		assertTrue(valid(3, "40000"));
		assertFalse(valid(3, "1e7"));
		// An int field accepts a fractional text; "12.7" is valid and is stored as 12.0.
		NumberTextField f = new NumberTextField(8, 2, null, null);
		f.setText("12.7");
		assertTrue(f.validData());
		assertEquals(12.0, f.value);
	}
}
