package certa.vics.lcd;

import certa.vics.lcd.fonts.Cyrillic5x8;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/** Эмулятор знакосинтезирующего ЖКИ экрана с задаваемым количеством символов */
public class LcdDisplay extends JComponent
{
	private static final long serialVersionUID = 1L;

	public static class LcdParams
	{
		/** Цвета по умолчанию - внешние */
		public static final Color DEF_BG = new Color(0xAD, 0xFF, 0x2F);
		/** Цвета по умолчанию - для пикселей заданных */
		public static final Color DEF_ON = new Color(0x00, 0x00, 0x00);
		/** Цвета по умолчанию - для пикселей не заданных */
		public static final Color DEF_OFF = new Color(DEF_BG.getRed()-7, DEF_BG.getGreen()-7, DEF_BG.getBlue()-7);
		
		/** Начало отрисовки по X */
		public int x0 = 0;
		/** Начало отрисовки по Y */
		public int y0 = 0;
		/** Ширина отображения одного пикселя */
		public int pixelWidth = 4;
		/** Высота отображения одного пикселя */
		public int pixelHeight = 5;
		/** Отступ между пикселями */
		public int pixelGap = 1;
		/** Отступ между символами */
		public int charGap = 4;
		/** Цвет фона (если null - прозрачный) */
		public Color backgroundColor = DEF_BG;
		/** Цвет отображения заданного пикселя (если null - прозрачный) */
		public Color pixelOnColor = DEF_ON;
		/** Цвет отображения незаданного пикселя (если null - прозрачный) */
		public Color pixelOffColor = DEF_OFF;
		/** Шрифт символов для данного ЖКИ */
		public LcdFont font;
		/** Количество символов в строке */
		public int columnsCount;
		/** Количество строк */
		public int rowsCount;	
	}
	
	/** Параметры для отображения ЖКИ */
	public final LcdParams params = new LcdParams();
	
	/** Таблица символов ЖКИ */
	protected byte[][] chars;
	
	/** Буфер символов */
	public byte[][] getCharsBuffer() {return chars; }

	/** Конструктор */
	public LcdDisplay(LcdFont font, int columns, int rows) {
		params.font = font;
		setLcdSize(columns, rows);
	}
	
	/** Установить размер */
	public void setLcdSize(int columns, int rows) {
		params.columnsCount = columns;
		params.rowsCount = rows;
		byte[][] old = chars;
		// A fresh buffer is cleared to spaces and then gets the top-left overlap of the old text.
		// Rows or columns that grow come out blank, and ones that shrink are cut off.
		chars = new byte[rows][columns];
		// Uses params counts, not the buffer, so the size is already correct here.
		updateSize();
		clearAll();
		if (old != null) {
			for (int i = 0; i < Math.min(old.length, chars.length); i++) {
				for (int j = 0; j < Math.min(old[i].length, chars[i].length); j++) {
					chars[i][j] = old[i][j];
				}
			}
		}
	}

	/** Получить шрифт ЖКИ */
	public LcdFont getLcdFont() {
		return params.font;
	}
	
	/** Установить шрифт ЖКИ */
	public void setLcdFont(LcdFont font) {
		params.font = font;
		updateSize();
	}
	
	/** Пересчитывает размер при изменении параметров */
	public void updateSize()
	{
		Border b = this.getBorder();
		Insets i = b != null ? b.getBorderInsets(this) : null;
		int dx = 0, dy = 0;
		// Reset first so that removing a border also removes the offset.
		params.x0 = 0;
		params.y0 = 0;
		if (i != null) {
			dx += i.right;
			dy += i.bottom;
			params.x0 = i.left;
			params.y0 = i.top;
		}
		// Задаём размеры компоненты
		Dimension d = new Dimension(
			getCharX0(params, params.columnsCount) + dx,
			getCharY0(params, params.rowsCount) + dy);
		this.setPreferredSize(d);
		this.setMaximumSize(d);
		this.setMinimumSize(d);
		// Preferred, minimum, maximum and actual size are all equal, so layouts cannot stretch the
		// display.
		this.setSize(d);
	}
	
	/** Очистить строку */
	public void clearLine(int rowIndex)
	{
		// Fills with the raw byte of ' ', not the font's code for a space as encodeString uses.
		Arrays.fill(chars[rowIndex], (byte)' ');
	}

	/** Очистить всё */
	public void clearAll()
	{
		for (int i = 0; i < chars.length; i++) clearLine(i);
	}
	
	/** Задать текст строки */
	public void setText(int rowIndex, String text)
	{
		// Calls without a font or with an out-of-range row are silently ignored.
		if (params.font == null || rowIndex < 0 || rowIndex >= chars.length) return;
		params.font.encodeString(text, chars[rowIndex]);
		repaint();
	}
	
	/** Получить текст строки */
	public String getText(int rowIndex)
	{
		if (params.font == null || rowIndex < 0 || rowIndex >= chars.length) return null;
		return params.font.decodeString(chars[rowIndex]);
	}
	
	/** Задать код символа */
	public void setCode(int columnIndex, int rowIndex, byte code) {
		if (rowIndex < 0 || rowIndex >= chars.length) return;
		// Columns are checked against row 0. All rows have the same length because they are
		// allocated together.
		if (columnIndex < 0 || columnIndex >= chars[0].length) return;

		chars[rowIndex][columnIndex] = code;
		repaint();
	}

	/** Получить код символа */
	public byte getCode(int columnIndex, int rowIndex) {
		// Out of range gives the font's space code, or 0 without a font, whereas getCharAt returns
		// 0.
		if (rowIndex < 0 || rowIndex >= chars.length) return params.font != null ? params.font.utf8CharToByte(' ') : 0;
		if (columnIndex < 0 || columnIndex >= chars[0].length) return params.font != null ? params.font.utf8CharToByte(' ') : 0;
		return chars[rowIndex][columnIndex];
	}
	
	/** Получить количество столбцов */
	public int getColumnsCount() { return chars[0].length; }
	
	/** Получить количество строк */
	public int getRowsCount() { return chars.length; }

	/** Получить символ из заданной позиции */
	public byte getCharAt(int column, int row)
	{
		if (row < 0 || row >= chars.length) return 0;
		if (column < 0 || column >= chars[0].length) return 0;
		return chars[row][column];
	}
	
	/** Возвращает X символа */
	public static int getCharX0(LcdParams params, int column) {
		// Left gap plus column cells of width+gap, shifted by the border origin, e.g. column 1
		// with defaults is 1*28+4 = 32.
		return column * (getCharWidth(params) + params.charGap) + params.charGap + params.x0;
	}
	
	/** Возвращает Y строки */
	public static int getCharY0(LcdParams params, int row) {
		return row * (getCharHeight(params) + params.charGap) + params.charGap + params.y0;
	}

	/** Возвращает ширину отображения символа в пикселях */
	public static int getCharWidth(LcdParams params) {
		// Without a font, a 5x8 cell is assumed so that size can still be computed.
		int w = params.font != null ? params.font.charWidth() : 5;
		return params.pixelWidth*w +   // Ширина пикселей символа, сколько пикселей (по-умолчанию шрифт 5x8)
			   params.pixelGap * (w-1); // Ширина отступов между пикселями 
	}
	
	/** Возвращает высоту отображения символа в пикселях */
	public static int getCharHeight(LcdParams params) {
		int h = params.font != null ? params.font.charHeight() : 8;
		return params.pixelHeight*h +  // Высота пикселей символа, сколько пикселей (по-умолчанию шрифт 5x8)
			   params.pixelGap * (h-1);// Высота отступов между пикселями  
	}
	
	/** Рисует заданный символ */
	public static void drawChar(LcdParams params, int x0, int y0, int column, int row, byte code, Graphics g)
	{
		if (params.font == null) return;
		x0 += getCharX0(params, column);
		y0 += getCharY0(params, row);
		for (int y = 0; y < params.font.charHeight(); y++) {
			for (int x = 0; x < params.font.charWidth(); x++) {
				boolean on = params.font.getCharPoint(code, x, y);
				if (on) {
					if (params.pixelOnColor == null) continue;
					g.setColor(params.pixelOnColor);
				} else {
					// Reference comparison, not equals. Only the same Color object as the
					// background is skipped, because that colour was already filled.
					if (params.pixelOffColor == null || (params.pixelOffColor == params.backgroundColor)) continue;
					g.setColor(params.pixelOffColor);
				}
				g.fillRect(
						x0+(params.pixelWidth+params.pixelGap)*x, 
						y0+(params.pixelHeight+params.pixelGap)*y, 
						params.pixelWidth, params.pixelHeight);
			}
		}
	}
	
	/** Рисует знакоместа по их кодам */
	public static void paintChars(LcdParams params, byte[][] chars, int x0, int y0, int canvasWidth, int canvasHeight, Graphics g)
	{
		if (params.backgroundColor != null) {
			g.setColor(params.backgroundColor);
			// Fills the whole canvas, including the border area.
			g.fillRect(x0, y0, canvasWidth, canvasHeight);
		}
		// Наносим пиксели
		for (int row = 0; row < chars.length; row++) {
			for (int col = 0; col < chars[row].length; col++) {
				drawChar(params, x0, y0, col, row, chars[row][col], g);
			}
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawn from 0,0 because params.x0/y0 already hold the border offset.
		paintChars(params, chars, 0, 0, this.getWidth(), this.getHeight(), g);
	}
	
	/** Точка входа для тестирования */
	public static void main(String[] args)
	{
		// Создаём главное окно
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JFrame frame = new JFrame("LCD display 8x2 demo");
				// Создаём дочерний компонент
				LcdDisplay lcd = new LcdDisplay(new Cyrillic5x8(), 8, 2);
				lcd.setText(0, "Hello#2! #fd");
				lcd.setText(1, "Привет_#ED");
				// Создаём интерфейс контрола
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(lcd);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
