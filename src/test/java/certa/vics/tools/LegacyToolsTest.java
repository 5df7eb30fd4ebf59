/*
 * Exercises the command-line tools on a file-version-4 program read from the older.vics resource.
 * The tests print it back with ExportSource, convert it with ExportSourceV6 and load the result,
 * and check the older tables' loading and flash filling. They also check the ExportAsm listing,
 * writing and reading a device through Flash, and the load errors for unknown names. Most tests
 * change the fixture text with replace before loading, so each replaced line must appear in the
 * resource as written.
 */
package certa.vics.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.modbus.client.StandIn;
import certa.vics.compiler.ErrorInFile;
import certa.vics.compiler.ModbusMasterBlock;
import certa.vics.compiler.ModbusSlaveBlock;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The older command-line tools on a program of file version 4 (LCD windows, strings, archive, Modbus table). */
class LegacyToolsTest {

	@TempDir
	Path dir;

	/**
	 * Read fresh on each call, so one test's replacements do not reach another.
	 */
	static String fixture() throws Exception {
		return new String(LegacyToolsTest.class.getResourceAsStream("older.vics").readAllBytes(), StandardCharsets.UTF_8);
	}

	static Program load(String text) throws Exception {
		Program p = new Program();
		// Load errors refer to the name given here.
		p.load(new BufferedReader(new StringReader(text)), true, "older.vics");
		return p;
	}

	static String print(Program p) throws Exception {
		StringWriter sw = new StringWriter();
		ExportSource.printSource(p, new PrintWriter(sw), false);
		return sw.toString();
	}

	/** Job: tools.ExportSource prints the older format; the printed text loads and prints the same again */
	@Test
	void exportSourcePrintsTheOlderFormatAgain() throws Exception {
		String out = print(load(fixture()));
		// The tool puts a memory usage header before the program text.
		assertTrue(out.startsWith("# Memory usage (bytes)\n"));
		// From FileVersion on, the output equals the fixture text exactly, and a second round
		// gives the same output.
		assertEquals(fixture(), out.substring(out.indexOf("FileVersion")));
		assertEquals(out, print(load(out)));
	}

	/** Job: tools.ExportSourceV6 converts the program; util.ExportSource loads and prints the result */
	@Test
	void exportSourceV6OutputLoadsWithTheCurrentLoader() throws Exception {
		StringWriter sw = new StringWriter();
		ExportSourceV6.printSource(load(fixture()), new PrintWriter(sw), false);
		Program p = load(sw.toString());
		// Converted programs carry file version 600.
		assertEquals(600, p.fileVersion);
		// After loading, the first RS485 port and the first slave profile are the same object.
		assertSame(p.slaveProfiles[0], p.rs485Ports[0].slaveProfile);
		assertEquals("Store.f.SetPoint", p.slaveProfiles[0].HRs.get(0).var.fullName());
		assertEquals("Store.f.SetPoint", p.Schedules.items[11].var.fullName());
		StringWriter out = new StringWriter();
		certa.vics.util.ExportSource.printSource(p, new PrintWriter(out), false);
		assertTrue(out.toString().contains("\nModbusSlave 1\n  input0 Ram.b.Pump\n  input1 0\n  input2 Ram.b.DryRun\n"));
	}

	/** Job: tools.ExportSourceV6 keeps the current names of the analog outputs (not AO1_V_V) */
	@Test
	void exportSourceV6KeepsCurrentOutputNames() throws Exception {
		// Switches the device, gives the analog output an initial value and adds holding register
		// 2 mapped to it.
		String s = fixture().replace("simplex101", "simplex201").replace("  b.AlarmLed = 0", "  b.AlarmLed = 0\n  f.AO1_V = 0.5")
				.replace("  hr1 Ram.i.Mode", "  hr1 Ram.i.Mode\n  hr2 SysOut.f.AO1_V $ 1");
		StringWriter sw = new StringWriter();
		ExportSourceV6.printSource(load(s), new PrintWriter(sw), false);
		Program p = load(sw.toString());
		assertEquals("SysOut.f.AO1_V", p.slaveProfiles[0].HRs.get(2).var.fullName());
		assertEquals(0.5, p.locateVar("SysOut.f.AO1_V").initValue);
	}

	/** The older tables: a display window titled by a scalar variable; the Modbus tables' counts in their flash layout */
	@Test
	void olderTablesLoadAndFill() throws Exception {
		// Adds a title variable to the Level window and holding register 300 after hr1.
		Program p = load(fixture().replace("  var Ram.f.Level\n", "  var Ram.f.Level\n  titleVar Store.f.SetPoint\n")
				.replace("  hr1 Ram.i.Mode", "  hr1 Ram.i.Mode\n  hr300 Ram.f.Level $ 1"));
		assertEquals("Store.f.SetPoint", p.Windows.get("Level").titleVar.fullName());
		// The Curve window's title comes from the fixture as the first element of an array.
		assertEquals("Store.f.CurveX[0]", p.Windows.get("Curve").titleVar.fullName());

		// one count byte per table: 301 holding registers do not fit
		ModbusSlaveBlock sb = p.Modbus1.slave();
		SyntaxError e = assertThrows(SyntaxError.class, () -> sb.fillFlash(new byte[sb.getFlashSize()], 0));
		assertEquals("Too many Modbus registers: 301 (max: 255)", e.getMessage());

		// a request of an unsupported function writes nothing and is not counted
		ModbusMasterBlock mb = new ModbusMasterBlock();
		// Function 7 is not supported and writes nothing; function 3 is kept, so the count byte at
		// the start is 1.
		mb.allocRequest(7, 1, 0, (Variable) null, null);
		mb.allocRequest(3, 1, 0, (Variable) null, null);
		mb.allocVar(p.locateVar("Ram.f.Level"), 2);
		byte[] buf = new byte[mb.getFlashSize()];
		// fillFlash returns the offset after what it wrote, here the whole buffer.
		assertEquals(buf.length, mb.fillFlash(buf, 0));
		assertEquals(1, buf[0]);
	}

	/** Job: tools.ExportAsm prints the listing of the compiled program */
	@Test
	void exportAsmPrintsTheListing() throws Exception {
		Path f = dir.resolve("older.vics");
		Files.writeString(f, fixture());
		// The tool prints to System.out; the stream is swapped and put back in finally so later
		// output is not lost.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ExportAsm.main(new String[] {f.toString()});
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		assertFalse(out.contains("ERROR"), out);
		assertTrue(out.startsWith("; Source: " + f));
		// An instruction line shows a four-digit hex address, then the operation and its operands.
		assertTrue(out.matches("(?s).*\n; \\$[0-9a-f]{4}:  NOT Ram\\.b\\.DryRun Ram\\.b\\.Pump\n.*"), out);
		assertTrue(out.contains(":  Window tableEdit.Curve\n"), out);
	}

	/** Job: tools.Flash writes the program with the older functions and reads back what it wrote; a wrong password is refused */
	@Test
	void flashWritesAndReadsBackOverTheOlderFunctions() throws Exception {
		// Of the returned ports, the second serves RTU frames over TCP and is bridged to a pseudo
		// terminal in the temp folder.
		int[] ports = StandIn.start("--id", "1", "--model", "101", "--firmware", "600", "--password", "1234");
		Path tty = dir.resolve("ttyVICS");
		Process socat = StandIn.bridge(tty, ports[1]);
		try {
			Path f = dir.resolve("older.vics");
			Files.writeString(f, fixture());
			Flash w = new Flash(new Program());
			w.program.loadFromFile(f.toString(), true);
			w.writeProgram(tty.toString(), 1, 1234);
			Flash r = new Flash(new Program());
			r.program.loadFromFile(f.toString(), true);
			// The reader loads the same program first; a read with a wrong password fails with
			// this message.
			Exception e = assertThrows(Exception.class, () -> r.readProgram(tty.toString(), 1, 4321));
			assertEquals("Wrong password (error 16)", e.getMessage());
			r.readProgram(tty.toString(), 1, 1234);
			// The read buffers may be longer than the images, so only their leading part is
			// compared.
			assertArrayEquals(w.program.flash, Arrays.copyOf(r.readFlash, w.program.flash.length));
			assertArrayEquals(w.program.eeprom, Arrays.copyOf(r.readStore, w.program.eeprom.length));
			assertArrayEquals(w.program.nvram, Arrays.copyOf(r.readExt, w.program.nvram.length));
		} finally {
			// Stopping and waiting for the bridge process in finally frees the pseudo terminal
			// even when an assertion fails.
			socat.destroy();
			socat.waitFor();
		}
	}

	/** The names in the older sections are resolved: unknown windows, strings and keys are refused */
	@Test
	void olderSectionsRefuseUnknownNames() throws Exception {
		String s = fixture();
		// Each case holds the text to replace, its replacement and the message expected from the
		// load.
		String[][] cases = {{"  down Level", "  down Levl", "Unknown window: \"Levl\" (static.Main -> down)"},
				{"  strings Modes", "  strings Mode", "Unknown strings: \"Mode\""},
				{"  UP_DOWN Pwd", "  UP_DOWN Pw", "Unknown window: \"Pw\" (UP_DOWN)"},
				{"  UP_RIGHT Main", "  RIGHT Main", "Unknown key: \"RIGHT\""},
				{"Window password.Pwd", "Window static.Level", "Duplicate window: \"Level\""},
				{"  Ram.b.DryRun Dry_run", "  Ram.i.Mode Dry_run", "Archive variable #1 (Ram.i.Mode) must be boolean"},
				{"  ir0 Ram.f.Level $ 2", "  ai0 Ram.f.Level $ 2", "Invalid register: \"ai0 Ram.f.Level $ 2\""}};
		for (String[] c : cases) {
			ErrorInFile e = assertThrows(ErrorInFile.class, () -> load(s.replace(c[0], c[1])), c[2]);
			// The loader wraps the error in ErrorInFile, and the message is on its cause.
			assertEquals(c[2], e.getCause().getMessage());
		}
	}
}
