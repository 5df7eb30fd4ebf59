package certa.vics.ide.code;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.text;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.ide.IdeDriver;
import certa.vics.ide.MainFrame;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;
import javax.swing.text.Element;

import org.fife.ui.rsyntaxtextarea.Token;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A .vics program in the code editor: Check (F9) with and without an error */
public class CodeEditorJobsTest {
	@TempDir
	File dir;

	/** Token type of the first token with that text in the line (0-based), -1 if none */
	static int tokenType(CodeEditor ce, int line, String word) throws Exception {
		// A one-element array lets the lambda run on the event thread hand back its result.
		int[] res = { -1 };
		edt(() -> {
			// The walk stops at the first token that is not paintable, which marks the end of the
			// line's list.
			for (Token t = ce.textArea.getTokenListForLine(line); t != null && t.isPaintable(); t = t.getNextToken())
				if (res[0] < 0 && t.getLexeme().equals(word))
					res[0] = t.getType();
		});
		return res[0];
	}

	@Test
	void checkSelectsTheLineOfAnErrorAndHighlightsLabelsAndSubs() throws Exception {
		MainFrame f = IdeDriver.frame();
		File file = new File(dir, "boiler.vics");
		try (InputStream in = getClass().getResourceAsStream("/certa/vics/compiler/sample.vics")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		await(later(() -> f.loadVics(file)));
		assertEquals(MainFrame.CODE_EDITOR, f.getActiveEditorIndex());
		CodeEditor ce = f.getCodeEditor();
		assertEquals("  Call Heat", ce.textArea.getText().split("\n")[2]);
		// before a check the sub and the label are unknown words, the words of the language are known
		assertEquals(Token.PREPROCESSOR, tokenType(ce, 2, "Heat"));
		assertEquals(Token.RESERVED_WORD, tokenType(ce, 1, "Main"));
		assertEquals(Token.FUNCTION, tokenType(ce, 2, "Call"));
		assertEquals(Token.VARIABLE, tokenType(ce, 3, "Ram.b.Cmd"));
		assertEquals(Token.COMMENT_EOL, tokenType(ce, 0, "# main code"));

		await(later(() -> ce.actions.check.actionPerformed(null)));
		// Only after a Check are the sub and the label known, and then they become identifiers.
		assertEquals(Token.IDENTIFIER, tokenType(ce, 2, "Heat"));
		assertEquals(Token.IDENTIFIER, tokenType(ce, 4, "loop"));

		// an unknown command in line 4 (1-based): the message names it, the line is selected
		edt(() -> {
			Element l = ce.textArea.getDocument().getDefaultRootElement().getElement(3);
			// The end offset minus one leaves the line's newline in place, so the line count and
			// the number 4 in the message stay the same.
			ce.textArea.replaceRange("  Bogus Ram.b.Cmd", l.getStartOffset(), l.getEndOffset() - 1);
		});
		// Check is started without waiting because its error box is modal; the box is closed on
		// the event thread before the job is awaited.
		var done = later(() -> ce.actions.check.actionPerformed(null));
		JDialog box = window(JDialog.class);
		assertTrue(text(box).contains("line 4") && text(box).contains("Bogus"), text(box));
		edt(() -> box.setVisible(false));
		await(done);
		// The selection is the whole text of the wrong line, without its newline.
		assertEquals("  Bogus Ram.b.Cmd", ce.textArea.getSelectedText());
	}
}
