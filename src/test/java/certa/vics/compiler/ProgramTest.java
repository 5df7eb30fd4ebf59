/*
 * Checks the compiler from source text to compiled blocks. A program is read through Program.load
 * or loadFromFile, with or without compiling, and assembler blocks are read through loadCode.
 * Errors must arrive as ErrorInFile, carrying the one-based line and the original cause. The tests
 * also cover the ExportSource print-and-reload round trip, menu strings encoded to CP866 and the
 * bundled device files.
 */
package certa.vics.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import certa.vics.util.ExportSource;

class ProgramTest {

	static final String HEAD = "FileVersion 600\nID T\nTarget mentor30.devprops\n"
			+ "Const\n  f.K = 2\nEndConst\nRam\n  b.x\n  b.y = 1\n  i.n\n  i.arr{3}\n  f.t\nEndRam\nExt\n  i.nv\nEndExt\n";

	/**
	 * Passes compile through to Program.load and names the source "t.vics".
	 */
	static Program load(String text, boolean compile) throws Exception {
		Program p = new Program();
		p.load(new BufferedReader(new StringReader(text)), compile, "t.vics");
		return p;
	}

	static String sample() throws Exception {
		return new String(ProgramTest.class.getResourceAsStream("sample.vics").readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Job: util.ExportSource prints a program; its output loads again and prints the same */
	@Test
	void exportSourcePrintsAndItsOutputLoadsAgain(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("sample.vics");
		Files.writeString(f, sample());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures what ExportSource prints to System.out; the finally block puts the real stream
		// back even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ExportSource.main(new String[] {f.toString()});
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed.contains("ID Boiler_room\n") && printed.contains("  A b.Overheat # boiler overheated\n")
				&& printed.contains("  f.Curve{4} = 1.5 2 NaN 4\n") && printed.contains("  REQUEST 3 7 100 Ram.b.Cmd Ram.b.Done Ram.i.Errors\n")
				&& printed.contains("  day1 800:21.5;1700:18.0\n") && printed.contains("      VarText 2 \\e Ram.b.Pump w Off On\n")
				&& printed.contains(":loop\n"), printed);
		// The printed text must load and compile again, and printing it a second time must give
		// the same text once system line ends are turned into \n.
		Program p = load(printed, true);
		StringWriter again = new StringWriter();
		ExportSource.printSource(p, new PrintWriter(again), false);
		assertEquals(printed, again.toString().replace(System.lineSeparator(), "\n"));
	}

	/** Job: a program with an unknown command, variable or label is refused with its line number */
	@Test
	void unknownNamesAreRefusedWithTheirLine() throws Exception {
		String s = sample();
		// Each row holds the sample text to replace, its misspelt form, the expected cause message
		// and the line in sample.vics where the error is reported.
		String[][] cases = {{"Impulse Ram", "Impuls Ram", "Unknown command: \"Impuls\"", "86"},
				{"JumpIfZ Ram.b.Pump LOOP", "JumpIfZ Ram.b.Pump LOOP2", "Unknown label: \"LOOP2\"", "90"},
				{"Call Heat", "Call Cool", "Unknown subprogram: \"Cool\"", "85"},
				{"coil1 Ram.b.Cmd", "coil1 Ram.b.Cmdd", "Unknown variable: \"Ram.b.Cmdd\"", "43"},
				{"VarNum 0 Temperature Ram.f.Temp", "VarNum 0 Temperature Ram.f.Tmp", "Unknown variable: \"Ram.f.Tmp\"", "75"}};
		for (String[] c : cases) {
			ErrorInFile e = assertThrows(ErrorInFile.class, () -> load(s.replace(c[0], c[1]), true));
			assertEquals(Integer.parseInt(c[3]), e.line, c[2]);
			assertEquals(c[2], e.getCause().getMessage());
		}
	}

	@Test
	void fbdFileIsZipWithEntryProgramAndKeepsExtraData(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("p.vics-fbd");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(f))) {
			zip.putNextEntry(new ZipEntry("program"));
			// The zip entry "program" holds the source, and the JSON after End is kept whole in
			// extraData.
			zip.write("FileVersion 302\nID My_prog\nTarget atom21.devprops\nRootMenu\nEndRootMenu\nEnd\n{\n  \"comment\": \"c\"\n}\n".getBytes(StandardCharsets.UTF_8));
		}
		Program p = new Program();
		p.loadFromFile(f.toString(), false);
		assertEquals("{\n  \"comment\": \"c\"\n}", p.extraData);
		assertEquals(302, p.fileVersion);
		// The underscore in the file's ID reads as a space through getProgId and stays an
		// underscore in getEncodedId.
		assertEquals("My prog", p.getProgId());
		assertEquals("My_prog", p.getEncodedId());
		assertEquals("Atom 21", p.device.Name);
		assertEquals(0, p.codeSource.size());
	}

	@Test
	void loaderErrorsKeepTheirCauseAndLine() throws Exception {
		ErrorInFile e = assertThrows(ErrorInFile.class, () -> load("# x\nFileVersion 601\nEnd\n", false));
		assertTrue(e.getCause() instanceof Program.OldEditorError);
		assertEquals(2, e.line);
		e = assertThrows(ErrorInFile.class, () -> load("FileVersion 600\nTarget none.devprops\n", false));
		assertTrue(e.getCause() instanceof DevpropsError);
		e = assertThrows(ErrorInFile.class, () -> load(HEAD + "Ram\n  b.x\nEndRam\nEnd\n", false));
		assertEquals(18, e.line);
		assertTrue(e.getMessage().contains("Duplicate variable"));
		e = assertThrows(ErrorInFile.class, () -> load(HEAD + "RootMenu\n  Menu 0 A\nEndRootMenu\nEnd\n", false));
		assertEquals(19, e.line);
		e = assertThrows(ErrorInFile.class, () -> load(HEAD + "Port RS485 3\nEndPort\nEnd\n", false));
		assertEquals(17, e.line);
		// without compiling, names stay unresolved (the IDE resolves them later)
		Program p = load(HEAD + "ModbusSlave 1\n  hr1 Ram.f.nothing $ 1\nEndModbusSlave\nEnd\n", false);
		// Without compiling, the unknown variable is only reported when resolveLinks runs.
		assertThrows(SyntaxError.class, p::resolveLinks);
	}

	@Test
	void assemblerArgumentsAndBlocks() throws Exception {
		Program p = load(HEAD + "End\n", true);
		p.loadCode(new String[] {"Main", "  AddI 2 Ram.i.n Ram.i.arr[2] Ram.i.n # sum", ":L1", "  ArrayGetI Ram.i.arr Ram.i.n Ram.i.n",
				"  ScheduleSize Ram.i.n Ram.i.n NULL Ram.i.n Ram.i.n Ram.i.n", "  jump l1", "EndMain", "Sub s", "  MovB Ram.b.x Ram.b.y", "EndSub"});
		ArrayList<Command> m = p.MainCode.Items;
		// Four commands plus an End appended at the close of Main; the label line adds no command.
		assertEquals(5, m.size());
		assertEquals("End", m.get(4).cmdDef.Name);
		// The sub name "s" is stored as "S", and the sub gets a Ret after its one MovB.
		assertEquals("Ret", p.Subs.get("S").Items.get(1).cmdDef.Name);
		// One unit for the literal count 2 and two units for each of the three int operands, which
		// sums to 7.
		assertEquals(1 + 2 + 2 + 2, m.get(0).Args.stream().mapToInt(a -> a.Size).sum());
		Argument size = m.get(1).Args.get(1);
		// A bare array name used as an argument becomes its size, 3, taken from i.arr{3} in HEAD.
		assertEquals(Argument.TYPE_ARRSIZE, size.Type);
		assertEquals(3, size.Value);
		assertNull(m.get(2).Args.get(2).Value);
		// A label records the offset of the command that follows it, and "jump l1" still finds it
		// despite the different case.
		assertEquals(m.get(1).offset, p.MainCode.Labels.get("L1"));
		p.MainCode.startAddress = 0xC100;
		p.MainCode.resolveLabels();
		// After resolveLabels the jump argument holds startAddress plus the label's offset.
		assertEquals(0xC100 + m.get(1).offset, m.get(3).Args.get(0).address);
		// Every line given to loadCode is kept as source.
		assertEquals(10, p.codeSource.size());

		String[][] bad = {{"MovI Const.f.K Ram.i.n", "must be of type i"}, {"MovF Ram.f.t Const.f.K", "is read-only"},
				{"MovB NULL Ram.b.x", "Unknown variable"}, {"AddI 3 Ram.i.n Ram.i.n", "Too few arguments"},
				{"MovB Ram.b.x Ram.b.y Ram.b.y", "Too many arguments"}, {"ScheduleB 256 Ram.b.x Ram.b.y Ram.i.n", "out of 0..255"},
				{"Rotate2 Ram.b.x Ram.b.x Ram.i.n Ram.b.x Ram.b.x Ram.i.n Ram.b.x Ram.b.x Ram.i.n Ram.i.n", "must be in NVRAM"}};
		for (String[] b : bad) {
			ErrorInFile e = assertThrows(ErrorInFile.class, () -> p.loadCode(new String[] {"Main", "", b[0], "EndMain"}));
			assertEquals(3, e.line, b[0]);
			assertTrue(e.getMessage().contains(b[1]), e.getMessage());
		}
		// The same Rotate2 is accepted once its ninth argument is the Ext variable.
		p.loadCode(new String[] {"Main", "Rotate2 Ram.b.x Ram.b.x Ram.i.n Ram.b.x Ram.b.x Ram.i.n Ram.b.x Ram.b.x Ext.i.nv Ram.i.n", "EndMain"});
		assertEquals(3, assertThrows(ErrorInFile.class, () -> p.loadCode(new String[] {"Sub a", "EndSub", "Sub A", "EndSub"})).line);
		assertEquals(3, assertThrows(ErrorInFile.class, () -> p.loadCode(new String[] {"Main", ":x", ":X", "EndMain"})).line);
		assertEquals(2, assertThrows(ErrorInFile.class, () -> p.loadCode(new String[] {"Main", "End"})).line);
	}

	@Test
	void menuStringsRoundTripAndCompileToCp866() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		for (String s : new String[] {"", "a b", "a_b", "x\\y", "Вимк."})
			list.add(s);
		ArrayList<String> back = new ArrayList<>();
		MenuString.parseStrings(MenuString.saveStrings(list), back);
		assertEquals(list, back);
		byte[] buf = new byte[8];
		// "Ок" written at offset 1 gives CP866 bytes at 1 and 2 and a terminating zero at 3; the
		// returned 4 is the index just past that zero.
		assertEquals(4, MenuString.compileToCP866("Ок", buf, 1));
		assertEquals((byte) 0x8E, buf[1]);
		assertEquals((byte) 0xAA, buf[2]);
		assertEquals(0, buf[3]);
		assertThrows(CompilerError.class, () -> MenuString.compileToCP866("€", buf, 0));
		// Eight characters plus the terminating zero need nine bytes, one more than the buffer
		// holds.
		assertThrows(CompilerError.class, () -> MenuString.compileToCP866("too long", buf, 0));
	}

	@Test
	void deviceFilesOfTheNewMenuLoad() throws Exception {
		for (String name : new String[] {"atom21", "bms-hub", "climatic", "mentor30", "netgate", "simplex101", "simplex201", "simplex301"}) {
			Device d = new Device(name + ".devprops");
			HashSet<Integer> codes = new HashSet<>();
			for (CommandDef c : d.CommandList)
				codes.add(c.Code);
			// Each device file must define 122 distinct command codes.
			assertEquals(122, codes.size(), name);
			assertTrue(d.CodeStart > d.FlashStart && d.SysInVars.map.size() > 0 && d.SysStoreVars.map.size() > 0, name);
			Program p = new Program(d);
			// A Program made for a device gets one RS485 port per RS485count, and a USB port only
			// when HasUSB is set.
			assertEquals(d.RS485count, p.rs485Ports.length);
			assertEquals(d.HasUSB, p.usbPort != null);
		}
	}
}
