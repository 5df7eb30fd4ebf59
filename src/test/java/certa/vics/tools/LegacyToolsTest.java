package certa.vics.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import certa.vics.compiler.ErrorInFile;
import certa.vics.compiler.Program;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The older command-line tools on a program of file version 4 (LCD windows, strings, archive, Modbus table). */
class LegacyToolsTest {

	static String fixture() throws Exception {
		return new String(LegacyToolsTest.class.getResourceAsStream("older.vics").readAllBytes(), StandardCharsets.UTF_8);
	}

	static Program load(String text) throws Exception {
		Program p = new Program();
		p.load(new BufferedReader(new StringReader(text)), true, "older.vics");
		return p;
	}

	/** The names in the older sections are resolved: unknown windows, strings and keys are refused */
	@Test
	void olderSectionsRefuseUnknownNames() throws Exception {
		String s = fixture();
		String[][] cases = {{"  down Level", "  down Levl", "Unknown window: \"Levl\" (static.Main -> down)"},
				{"  strings Modes", "  strings Mode", "Unknown strings: \"Mode\""},
				{"  UP_DOWN Pwd", "  UP_DOWN Pw", "Unknown window: \"Pw\" (UP_DOWN)"},
				{"  UP_RIGHT Main", "  RIGHT Main", "Unknown key: \"RIGHT\""},
				{"Window password.Pwd", "Window static.Level", "Duplicate window: \"Level\""},
				{"  Ram.b.DryRun Dry_run", "  Ram.i.Mode Dry_run", "Archive variable #1 (Ram.i.Mode) must be boolean"},
				{"  ir0 Ram.f.Level $ 2", "  ai0 Ram.f.Level $ 2", "Invalid register: \"ai0 Ram.f.Level $ 2\""}};
		for (String[] c : cases) {
			ErrorInFile e = assertThrows(ErrorInFile.class, () -> load(s.replace(c[0], c[1])), c[2]);
			assertEquals(c[2], e.getCause().getMessage());
		}
	}
}
