package certa.vics.ide.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.fife.ui.rsyntaxtextarea.Token;
import org.junit.jupiter.api.Test;

/** Words of the code are found whatever their case; the text is only read */
public class MyTokenMapTest {
	@Test
	void findsWordsInAnyCaseWithoutTouchingTheText() {
		MyTokenMap map = new MyTokenMap();
		map.put("EndMain", Token.RESERVED_WORD);
		char[] text = "  endmain ENDMAINX".toCharArray();
		// Start and end are both inclusive: 2..8 is the 7 letters of "endmain".
		assertEquals(Token.RESERVED_WORD, map.getTypeAndFixCase(text, 2, 8));
		// "ENDMAINX" has the word as its prefix, but it does not match.
		assertEquals(-1, map.getTypeAndFixCase(text, 10, 17));
		// The case is not changed in the array.
		assertEquals("  endmain ENDMAINX", new String(text));
		map.clear();
		assertEquals(-1, map.getTypeAndFixCase(text, 2, 8));
	}
}
