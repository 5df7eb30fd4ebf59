/*
 * Swing panel that puts an editable LCD display beside a keypad with one button for each of the
 * 256 character codes the display's font can draw, arranged 16 per row. Text access and resizing
 * are passed on to the display.
 */
package certa.vics.ide.ui;

import certa.vics.lcd.LcdFont;

import javax.swing.JPanel;

class LcdDisplayEditor extends JPanel
{
    private static final long serialVersionUID = 1L;

    public final LcdEditDisplay display;
    private JPanel keysPanel;

    public LcdDisplayEditor(LcdFont font, int columns, int rows)
    {
        display = new LcdEditDisplay(font, columns, rows);
        add(display);

        keysPanel = new JPanel(new java.awt.GridLayout(0, 16));
        // Scans codes 0 to 255; codes the font lacks get no button, so the grid holds only
        // drawable characters.
        for (int i = 0; i < 16; i ++)
            for (int j = 0; j < 16; j ++)
            {
                int code = i*16 + j;
                if (display.getLcdFont().isCharPresent((byte)code))
                {
                    CharButton b = new CharButton(display, code);
                    keysPanel.add(b);
                }
            }
        add(keysPanel);

        initFocus();
    }
    public void initFocus()
    {
        // Puts the cursor in the top-left cell and asks for keyboard focus.
        display.cursorX = 0;
        display.cursorY = 0;
        display.requestFocusInWindow();
    }
    public void setLcdText(int rowIndex, String text)
    {
        display.setText(rowIndex, text);
    }
    public String getLcdText(int rowIndex)
    {
        return display.getText(rowIndex);
    }
    public void setLcdSize(int columns, int rows)
    {
        display.setLcdSize(columns, rows);
    }
    public void setLcdRows(int rows)
    {
        display.setLcdSize(display.getColumnsCount(), rows);
    }
}
