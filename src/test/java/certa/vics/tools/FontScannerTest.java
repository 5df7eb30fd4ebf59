/*
 * Draws a font sheet image with two dark squares, runs FontScanner on it and checks the text it
 * writes: ten lines per code for all 256 codes, each glyph as eight rows of five booleans.
 * FontScanner opens a frame, which the test closes on the event thread.
 */
package certa.vics.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FontScannerTest {

	/** Draws dot (cx, cy) of the character with the given code where the scanner samples it. */
	private static void dot(Graphics g, int code, int cx, int cy) {
		// Codes are laid out from 0x10 on, 16 per column. For 0x41 at dot (1, 2): col 3, row 1, px
		// = (int)(10 + 16.2 + 16*13) = 234, py = (int)(10 + 8.2 + 10*11) = 128.
		int col = (code - 0x10) / 16, row = (code - 0x10) % 16;
		int px = (int)(10 + col*5.4 + (col*5 + cx)*13);
		int py = (int)(10 + row*8.2 + (row*8 + cy)*11);
		// A 7 by 7 square centred on the sample point.
		g.fillRect(px - 3, py - 3, 7, 7);
	}

	@Test
	void scansSheetIntoArrayBody(@TempDir Path dir) throws Exception {
		BufferedImage img = new BufferedImage(1060, 1540, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		dot(g, 0x41, 1, 2);
		g.setColor(Color.GRAY); // any colour but pure white is a dot
		dot(g, 0xFF, 4, 7);
		Path png = dir.resolve("font.png"), out = dir.resolve("font.txt");
		ImageIO.write(img, "png", png.toFile());

		FontScanner.main(new String[] {png.toString(), out.toString()});
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames())
				if ("FontScanner".equals(f.getTitle())) f.dispose();
		});

		List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
		// Each code gets a header line, eight dot rows and a closing brace.
		assertEquals(256 * 10, lines.size());
		assertEquals("{ // 0x00", lines.get(0));
		assertEquals("{ // 0x41", lines.get(0x41 * 10));
		assertEquals("{false,  true, false, false, false},", lines.get(0x41 * 10 + 3));
		// The last dot row of the last code has no trailing comma.
		assertEquals("{false, false, false, false,  true}", lines.get(0xFF * 10 + 8));
		assertEquals("}", lines.get(lines.size() - 1));
		// Only the two drawn dots come out true.
		assertEquals(2, lines.stream().filter(l -> l.contains("true")).count());
	}
}
