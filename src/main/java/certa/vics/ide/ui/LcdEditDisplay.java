/*
 * Turns an LcdDisplay into a text editor for LCD screen content: a character cursor is clamped to
 * the grid, blinked by a Swing timer and moved by mouse clicks and keys. keyPressed handles
 * navigation and editing keys and sets dropKeyTyped so that keyTyped ignores the character event
 * that follows; for any other key the flag is cleared, and keyTyped writes the font's byte for the
 * typed character and moves right. The cursor is drawn both in paintComponent and directly by each
 * timer tick.
 */
package certa.vics.ide.ui;

import certa.vics.lcd.LcdDisplay;
import certa.vics.lcd.LcdFont;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.accessibility.Accessible;

class LcdEditDisplay extends LcdDisplay implements ActionListener, KeyListener, MouseListener, FocusListener, Accessible
{
    private static final long serialVersionUID = 1L;

    protected int cursorX, cursorY;
    protected boolean focused;
    javax.swing.Timer timer;
    protected Color cursorColor;
    boolean cursorBlink;
    private boolean dropKeyTyped;

    public LcdEditDisplay(LcdFont font, int columns, int rows)
    {
        super(font, columns, rows);

        // Pixel-off colour equals the background, so unlit pixels are invisible.
        params.backgroundColor = java.awt.SystemColor.text;
        params.pixelOnColor = java.awt.SystemColor.textText;
        params.pixelOffColor = params.backgroundColor;
        params.pixelGap = 0;
        this.setBorder(javax.swing.UIManager.getBorder("TextField.border"));
        updateSize();

        cursorColor = params.pixelOnColor;

        // The cursor blinks every 530 ms, and the first toggle comes after the same delay.
        timer = new javax.swing.Timer(530, this);
        timer.setInitialDelay(530);
        timer.start();

        this.setFocusable(true);
        addMouseListener(this);
        addFocusListener(this);
        addKeyListener(this);
    }

    public void setCode(byte code)
    {
        // Codes the font lacks are ignored; at the last column the cursor stays put, so the next
        // character overwrites that cell.
        if (params.font.isCharPresent(code))
        {
            setCode(cursorX, cursorY, code);
            setCursorXY(cursorX + 1, cursorY);
        }
    }
    private void paintCursor(Graphics g)
    {
        int x = getCharX0(params, cursorX);
        int y = getCharY0(params, cursorY);
        int w = getCharWidth(params);
        int h = getCharHeight(params);

        // Two nested rectangles around the cell; when hidden they are drawn in the background
        // colour, which erases the cursor without a full repaint.
        if (cursorBlink && focused) {
            g.setColor(cursorColor);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
            g.drawRect(x - 2, y - 2, w + 3, h + 3);
        } else {
            g.setColor(params.backgroundColor);
            g.drawRect(x - 2, y - 2, w + 3, h + 3);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
    }
    private void updateCursor()
    {
        // Shows the cursor at once and restarts the timer so each action starts a fresh blink
        // phase.
        cursorBlink = true;
        timer.restart();
        repaint();
    }
    private void setCursorXY(int x, int y)
    {
        // Clamps into the grid, e.g. with 20 columns x=25 becomes 19 and x=-1 becomes 0.
        x = Math.max(x, 0);
        x = Math.min(x, getColumnsCount() - 1);
        y = Math.max(y, 0);
        y = Math.min(y, getRowsCount() - 1);
        cursorX = x;
        cursorY = y;
        updateCursor();
    }
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (!isShowing()) {
            // the editor is hidden: blinking starts again with updateCursor() when it gets the focus
            timer.stop();
            return;
        }
        cursorBlink = !cursorBlink;
        // Paints straight onto the component instead of calling repaint, and disposes the Graphics
        // it obtained.
        Graphics g = getGraphics();
        if (g != null) {
            paintCursor(g);
            g.dispose();
        }
    }
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        paintCursor(g);
    }
    @Override
    public void focusGained(FocusEvent e)
    {
        focused = true;
        updateCursor();
    }
    @Override
    public void focusLost(FocusEvent e)
    {
        focused = false;
        updateCursor();
    }
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }
    @Override
    public void mousePressed(MouseEvent e)
    {
        requestFocusInWindow();
        // Pixels become cells by dividing by character size plus gap, e.g. width 5, gap 1: x=13
        // gives column 2; setCursorXY clamps out-of-range cells.
        setCursorXY(e.getX() / (getCharWidth(params) + params.charGap),
            e.getY() / (getCharHeight(params) + params.charGap));
    }
    @Override
    public void mouseReleased(MouseEvent e)
    {
    }
    @Override
    public void mouseEntered(MouseEvent e)
    {
    }
    @Override
    public void mouseExited(MouseEvent e)
    {
    }
    @Override
    public void keyTyped(KeyEvent e)
    {
        if (e.getID() == KeyEvent.KEY_TYPED)
        {
            if (!dropKeyTyped) {
                setCode(params.font.utf8CharToByte(e.getKeyChar()));
                updateCursor();
            }
            // Cleared after every typed event, so only one event is ever dropped.
            dropKeyTyped = false;
        }
    }
    private void deleteToLeft()
    {
        int maxX = getColumnsCount() - 1;
        // Pulls the rest of the row one cell left from the cursor and puts a space in the last
        // column, e.g. "ABCD" with the cursor at 1 becomes "ACD ".
        for (int i = cursorX; i < maxX; i++)
            setCode(i, cursorY, getCode(i + 1, cursorY));
        setCode(maxX, cursorY, params.font.utf8CharToByte(' '));
        updateCursor();
    }
    private void insertToRight()
    {
        // Pushes the row right from the cursor, dropping its last character, and puts a space at
        // the cursor, e.g. "ABCD" at 1 becomes "A BC".
        for (int i = getColumnsCount() - 1; i > cursorX; i--)
            setCode(i, cursorY, getCode(i - 1, cursorY));
        setCode(cursorX, cursorY, params.font.utf8CharToByte(' '));
        updateCursor();
    }
    @Override
    public void keyPressed(KeyEvent e)
    {
        if (e.getID() == KeyEvent.KEY_PRESSED)
        {
            // editing keys suppress the following keyTyped event
            this.dropKeyTyped = true;
            int k = e.getKeyCode();
            if (k == KeyEvent.VK_LEFT)
                setCursorXY(cursorX - 1, cursorY);
            else if (k == KeyEvent.VK_RIGHT)
                setCursorXY(cursorX + 1, cursorY);
            else if (k == KeyEvent.VK_HOME)
                setCursorXY(0, cursorY);
            else if (k == KeyEvent.VK_END)
                setCursorXY(getColumnsCount() - 1, cursorY);
            else if (k == KeyEvent.VK_UP)
                setCursorXY(cursorX, cursorY - 1);
            else if (k == KeyEvent.VK_DOWN)
                setCursorXY(cursorX,cursorY + 1);
            else if ((k == KeyEvent.VK_ENTER) && !e.isControlDown() && (getRowsCount() > 1))
            {
                e.consume();
                setCursorXY(0, cursorY + 1);
            }
            else if (k == KeyEvent.VK_INSERT)
                insertToRight();
            else if (k == KeyEvent.VK_DELETE)
                deleteToLeft();
            else if (k == KeyEvent.VK_BACK_SPACE) {
                // At column 0 nothing is deleted, and the flag stays set so the typed event is
                // still dropped; otherwise the cursor moves left and the row closes up over that
                // cell.
                if (cursorX == 0) return;
                setCursorXY(cursorX - 1, cursorY);
                deleteToLeft();
            } else
                dropKeyTyped = false;
        }
    }
    @Override
    public void keyReleased(KeyEvent e)
    {
    }
}
