/*
 * Checks the LCD model with the 5x8 Cyrillic font. Text lines become font codes in the character
 * buffer, and a # followed by two hex digits becomes one code. Every code shown has a drawn glyph,
 * and paintChars lights the dots of a glyph in an image. A second test maps letters and printable
 * ASCII to codes that differ for each character.
 */
package certa.vics.lcd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LcdDisplayTest {

	private static final LcdFont FONT = LcdFont.CYRILLIC_5x8;

	/**
	 * True when at least one dot of the glyph for the code is set.
	 */
	private static boolean drawn(byte code) {
		for (int y = 0; y < FONT.charHeight(); y++)
			for (int x = 0; x < FONT.charWidth(); x++)
				if (FONT.getCharPoint(code, x, y)) return true;
		return false;
	}

	@Test
	void demoShowsLatinAndCyrillicLine() {
		// Eight columns by two rows.
		LcdDisplay lcd = new LcdDisplay(FONT, 8, 2);
		lcd.setText(0, "Hello#2! #fd");
		lcd.setText(1, "Привет_#ED");
		// CP866 codes; "#2!" is no code and stays text, "#ED" is the code 0xED
		assertArrayEquals(new byte[] {0x48, 0x65, 0x6C, 0x6C, 0x6F, 0x23, 0x32, 0x21}, lcd.getCharsBuffer()[0]);
		assertArrayEquals(new byte[] {(byte)0x8F, (byte)0xE0, (byte)0xA8, (byte)0xA2, (byte)0xA5, (byte)0xE2, 0x5F, (byte)0xED},
				lcd.getCharsBuffer()[1]);
		for (byte[] row : lcd.getCharsBuffer())
			for (byte code : row) assertTrue(drawn(code), "code " + (code & 0xFF));

		BufferedImage img = new BufferedImage(lcd.getWidth(), lcd.getHeight(), BufferedImage.TYPE_INT_RGB);
		LcdDisplay.paintChars(lcd.params, lcd.getCharsBuffer(), 0, 0, img.getWidth(), img.getHeight(), img.getGraphics());
		// x0 and y0 are the top-left pixel of column 0 in row 1; step is the distance from one dot
		// to the next across.
		int x0 = LcdDisplay.getCharX0(lcd.params, 0), y0 = LcdDisplay.getCharY0(lcd.params, 1), step = lcd.params.pixelWidth + lcd.params.pixelGap;
		// top row of "П" is lit, the dot under its bar is not
		assertEquals(LcdDisplay.LcdParams.DEF_ON.getRGB(), img.getRGB(x0 + 2*step, y0));
		assertEquals(LcdDisplay.LcdParams.DEF_OFF.getRGB(), img.getRGB(x0 + 2*step, y0 + 2*(lcd.params.pixelHeight + lcd.params.pixelGap)));
	}

	@Test
	void everyLetterHasItsOwnDrawnCode() {
		StringBuilder text = new StringBuilder("АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюяЄєЇїЎў°");
		// Adds every printable ASCII character from '!' to '~'.
		for (char c = 0x21; c < 0x7F; c++) text.append(c);
		Set<Byte> codes = new HashSet<>();
		for (char c : text.toString().toCharArray()) {
			byte code = FONT.utf8CharToByte(c);
			assertTrue(FONT.isCharPresent(code) && drawn(code), "char " + c);
			codes.add(code);
		}
		// As many distinct codes as characters means no two characters share a code.
		assertEquals(text.length(), codes.size());
		assertTrue(FONT.isCharPresent(FONT.utf8CharToByte(' ')));
		// Space counts as present without a drawn check; the two codes given report no glyph.
		assertTrue(!FONT.isCharPresent((byte)0x05) && !FONT.isCharPresent((byte)0xB0));
	}
}
