package certa.vics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class I18nTest {

	/** The IDE starts only if uk/main.lang holds every key 0..452 (init throws on the first missing one). */
	@Test
	void initLoadsEveryKey() throws Exception {
		// init must run before str and blockName.
		I18n.init();
		assertEquals("uk/", I18n.resRoot());
		for (int i = 0; i <= 452; i++)
			assertNotNull(I18n.str(i), "key " + i);
		// Block names dir0..dir15 must exist as well.
		for (int i = 0; i <= 15; i++)
			assertNotNull(I18n.blockName("dir" + i), "dir" + i);
	}
}
