package certa.vics.lcd;

import certa.vics.lcd.fonts.Cyrillic5x8;

import java.util.Arrays;

/** Абстрактный шрифт для эмулируемых экранов */
public abstract class LcdFont
{
	/** Шрифт 5x8 с кириллицей */
	public static final LcdFont CYRILLIC_5x8 = new Cyrillic5x8();

	/** Кодирует один символ в код ЖКИ */
	public abstract byte utf8CharToByte(char ch);
	
	/** Ширина шрифта в пикселях, сколько пикселей будет в строке символа */
	public abstract int charWidth();
	
	/** Высота шрифта в пикселях, сколько пикселей будет в столбце символа */
	public abstract int charHeight();
	
	/** Позволяет получить признак нарисованности пикселя в заданной позиции для заданного символа */
	public abstract boolean getCharPoint(byte code, int x, int y);
	
	/** Возвращает признак, что заданный код присутствует в данном шрифте */
	public abstract boolean isCharPresent(byte code);

	/** Кодирует строку в ЖКИ символы. Специальные символы можно кодировать как #nn, где nn - это hex код символа */
	public void encodeString(String s, byte[] buffer)
	{
		// Prefilled with the font's space, so short or null text leaves the rest blank.
		Arrays.fill(buffer, utf8CharToByte(' '));
		int i = 0, bi = 0;
		if (s == null) return;
		// Text longer than the buffer is cut off. An escape takes one cell but three input chars.
		for (; i < s.length() && bi < buffer.length; i++, bi++) {
			// Проверяем, что не номер символа
			char c = s.charAt(i);
			// "#nn" needs two chars after '#'. A trailing '#' or non-hex digits is stored as a
			// literal '#', e.g. "#fd" gives 0xFD and "#zz" gives '#','z','z'.
			if (c == '#' && s.length() > i+2) {
				try {
					c = (char)Integer.parseInt(s.substring(i+1, i+1+2), 16);
					buffer[bi] = (byte)c;
					i += 2;
					continue;
				} catch (NumberFormatException e) {}
			}
			buffer[bi] = utf8CharToByte(c);
		}
	}
	
	/** Декодирует символы, записанные в ЖКИ, в строку */
	public String decodeString(byte[] chars)
	{
		// Every cell is written as #xx, printable ones included, e.g. 0x41 becomes "#41" and 0x05
		// becomes "#05". The output is three chars per cell and reads back through encodeString.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			int c = (int)(chars[i]) & 0xFF;
			sb.append('#');
			if (c < 0x10) sb.append('0');
			sb.append(Integer.toHexString(c));
		}
		return sb.toString();
	}
}
