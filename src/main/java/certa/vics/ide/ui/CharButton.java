/*
 * Builds a non-focusable button whose icon is one character of the display's LCD font drawn at
 * double scale, and whose tooltip is that character's hex code; clicking it gives focus back to
 * the display and passes the code to it.
 */
package certa.vics.ide.ui;

import certa.vics.lcd.LcdFont;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

class CharButton extends JButton {
	
	private static final long serialVersionUID = 1L;

	static final Insets margins = new Insets(2,2,2,2);
	
	final int code;
	final LcdEditDisplay display;
	
	public CharButton(LcdEditDisplay display, int code) {
		// Masking keeps the code in 0..255, so a byte value such as -1 becomes 255.
		this.code = code & 0xFF;
		this.display = display;

		LcdFont font = display.getLcdFont();
		BufferedImage img = new BufferedImage(font.charWidth()*2, font.charHeight()*2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setColor(Color.BLACK);
		for (int y=0; y<font.charHeight(); y++) {
			for (int x=0; x<font.charWidth(); x++) {
				if (font.getCharPoint((byte)code, x, y)) {
					// Each set font pixel becomes a 2x2 black square; unset pixels stay
					// transparent in the ARGB image.
					g2.fillRect(x*2, y*2, 2, 2);
				}
			}
		}
		setIcon(new ImageIcon(img));
		setFocusable(false);
		setMargin(margins);
		// Pads to two hex digits, e.g. code 10 gives "#0a" and 200 gives "#c8".
		setToolTipText("#"+(this.code<16 ? "0" : "")+Integer.toHexString(this.code));
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		super.fireActionPerformed(event);
		display.requestFocusInWindow();
		display.setCode((byte)code);
	}
	
}
