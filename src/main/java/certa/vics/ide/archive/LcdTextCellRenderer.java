/*
 * Draws an archive row's message as a small LCD image made of 2-pixel dots. initLcd must run
 * before rendering so that lcdChars and the image size exist. Each render call encodes the row's
 * strings into the shared lcdChars buffer and takes the cell's colors. paint then fills the
 * background and centres the image in the cell.
 */
package certa.vics.ide.archive;

import certa.vics.lcd.LcdDisplay;
import certa.vics.lcd.LcdFont;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class LcdTextCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

    final LcdDisplay.LcdParams LCD = new LcdDisplay.LcdParams();
	int lcdWidth, lcdHeight;

    byte[][] lcdChars;

	public LcdTextCellRenderer()
	{
	}

	public void initLcd(LcdFont font, int len, int rows) {
    	LCD.font = font;
    	LCD.rowsCount = rows;
    	LCD.columnsCount = len;
        LCD.pixelHeight = 2;
        LCD.pixelWidth = 2;
        LCD.pixelGap = 0;
        LCD.charGap = 2;
        LCD.pixelOffColor = null;
        LCD.backgroundColor = null;

        // The origin of the character at index columnsCount (or rowsCount) lies one past the last
        // one, so it serves as the image's total width or height.
        lcdWidth = LcdDisplay.getCharX0(LCD, LCD.columnsCount);
        lcdHeight = LcdDisplay.getCharY0(LCD, LCD.rowsCount);
        lcdChars = new byte[rows][len];
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (table == null) {
			return this;
		}

    	ArchiveItemView ai = (ArchiveItemView) value;

        if (lcdChars != null) {
        	// Unbound rows show a blank display: every byte of the buffer is cleared to zero.
        	if (ai != null && ai.var != null) {
            	// Encodes only as many lines as both the buffer and the text have.
            	for (int i = 0; i < Math.min(lcdChars.length, ai.text.size()); i++) {
            		LCD.font.encodeString(ai.text.get(i), lcdChars[i]);
            	}
        	} else {
				for (byte[] r : lcdChars) {
					Arrays.fill(r, (byte) 0);
				}
        	}
        }

        LCD.backgroundColor = getBackground();
        LCD.pixelOnColor = getForeground();

		return this;
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(LCD.backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Centres the image, clamping to 0 so that a cell smaller than the image is drawn from its
		// left or top edge.
		int x0 = Math.max((getWidth() - lcdWidth) / 2, 0);
		int y0 = Math.max((getHeight() - lcdHeight) / 2, 0);

		LcdDisplay.paintChars(LCD, lcdChars, x0, y0, lcdWidth, lcdHeight, g);
	} // paint
}
