/*
 * Starts the string editor's own demo window, clicks its Edit button, types two lines into the
 * opened StringsEditor and confirms with the default button, then checks that the demo's LCD holds
 * the codes of those texts. It needs a real display and is skipped on a headless machine.
 */
package certa.vics.ide.ui;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.find;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import certa.vics.lcd.LcdDisplay;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** The LCD string editor demo: "Edit" opens the editor on the demo's two lines, OK writes them back */
public class StringsEditorDemoTest {
	@Test
	void editsItsTwoLines() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		StringsEditor.main(new String[0]);
		JFrame demo = null;
		// The demo window appears asynchronously, so the open windows are polled by title and
		// visibility for up to 100 rounds of 50 ms.
		for (int i = 0; i < 100 && demo == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && "LCD display editor demo".equals(((JFrame) w).getTitle()) && w.isVisible())
					demo = (JFrame) w;
			Thread.sleep(50);
		}
		JFrame frame = demo;
		LcdDisplay lcd = find(frame.getContentPane(), LcdDisplay.class);
		JButton edit = find(frame.getContentPane(), JButton.class);
		// The click opens a modal dialog, so it runs through later and is awaited once OK closes
		// it.
		var done = later(() -> edit.doClick());
		StringsEditor dlg = window(StringsEditor.class);
		assertEquals(2, dlg.lcd.display.getRowsCount());
		edt(() -> {
			dlg.lcd.setLcdText(0, "Line 1");
			dlg.lcd.setLcdText(1, "Рядок 2");
			dlg.getRootPane().getDefaultButton().doClick();
		});
		await(done);
		// the display holds the LCD codes of the new texts
		assertEquals(lcdCodes(lcd, "Line 1"), lcdCodes(lcd, lcd.getText(0)));
		assertEquals(lcdCodes(lcd, "Рядок 2"), lcdCodes(lcd, lcd.getText(1)));
		edt(() -> frame.dispose());
	}

	static String lcdCodes(LcdDisplay lcd, String text) {
		// Texts are compared as the bytes the LCD font writes into an 8-byte buffer, not as Java
		// strings.
		byte[] b = new byte[8];
		lcd.getLcdFont().encodeString(text, b);
		return java.util.Arrays.toString(b);
	}
}
