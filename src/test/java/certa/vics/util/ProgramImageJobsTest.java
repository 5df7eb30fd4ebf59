/*
 * Loads the sample program once into a shared temporary file and builds its binary images, then
 * runs util tools as the command line would, through SysImageToolsTest.run. One test writes the
 * program with Flash over TCP to a started device. It reads the program name back through input
 * registers and every memory back through MemoryTool over a serial bridge, then checks that a
 * device of another model is refused. The other test checks the memory usage header of
 * ExportSource against the sizes stored in the flash image.
 */
package certa.vics.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.modbus.client.ModbusClient;
import certa.modbus.client.StandIn;
import certa.modbus.client.TcpTransport;
import certa.vics.compiler.Program;
import certa.vics.compiler.ScheduleBlock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs util.Flash (read back with MemoryTool) and the memory usage of util.ExportSource, on the loader's sample. */
class ProgramImageJobsTest {

	/**
	 * Static so the BeforeAll method can fill it; all tests share the one folder.
	 */
	@TempDir
	static Path dir;
	static Path file;
	static Program prg;

	@BeforeAll
	static void load() throws Exception {
		file = dir.resolve("boiler.vics");
		Files.write(file, ProgramImageJobsTest.class.getResourceAsStream("/certa/vics/compiler/sample.vics").readAllBytes());
		prg = new Program();
		prg.loadFromFile(file.toString(), true);
		// Fills flash, eeprom and nvram, which the tests compare with what the device returns.
		prg.makeBinaryData();
	}

	/**
	 * Started by the flash test and stopped after all tests.
	 */
	static Process socat;

	@AfterAll
	static void stop() throws Exception {
		if (socat != null) {
			socat.destroy();
			socat.waitFor();
		}
	}

	/** MemoryTool <memory> <address> <size> over a socat pty bridged to the stand-in's RTU over TCP port */
	static byte[] read(String mem, int addr, int size) throws Exception {
		// MemoryTool writes its result into the working folder under a name made from memory,
		// address and size; ExtEEPROM at 0 with size 64 becomes _ext_eeprom_0_64.bin.
		Path out = Path.of("_" + mem.toLowerCase().replace("ext", "ext_") + "_" + addr + "_" + size + ".bin");
		try {
			SysImageToolsTest.run(MemoryTool::main, dir.resolve("tty").toString(), "9600", "1", "49", "6", "-Read" + mem, "" + addr, "" + size);
			return Files.readAllBytes(out);
		} finally {
			// Deleted in finally so a repeated read with the same arguments starts clean.
			Files.deleteIfExists(out);
		}
	}

	static int[] inputs(int port, int addr, int count) throws Exception {
		ModbusClient mc = new ModbusClient();
		mc.setTransport(new TcpTransport("127.0.0.1", port, null, 0, 2000, 2000, 0, true));
		try {
			mc.InitReadAInputsRequest(1, addr, count);
			assertTrue(mc.execRequest());
			int[] r = new int[count];
			for (int i = 0; i < count; i++)
				r[i] = mc.getResponseRegister(addr + i, true);
			return r;
		} finally {
			mc.close();
		}
	}

	@Test
	void flashWritesTheImagesAndRefusesAnotherModel() throws Exception {
		int[] ports = StandIn.start("--id", "1", "--model", "49", "--firmware", "600");
		// Writes over plain TCP to the first port.
		String out = SysImageToolsTest.run(Flash::main, "TCP", "127.0.0.1:" + ports[0], "1", file.toString());
		assertTrue(out.contains("Mentor 30, program: Boiler room") && out.endsWith("\nOK\n"), out);
		int[] r = inputs(ports[0], 6004, 14);
		// The first eight of the 14 registers from 6004 hold the program name.
		assertEquals("Boiler room", Program.regsToProgName(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]));
		assertEquals(0x20, r[13]);

		// The bridge is opened after flashing, for the reads that follow.
		socat = StandIn.bridge(dir.resolve("tty"), ports[1]);
		assertArrayEquals(prg.flash, read("Flash", 0, prg.flash.length));
		byte[] eeprom = read("EEPROM", 0, 0x80 + prg.eeprom.length);
		// The EEPROM is read from address 0 so the system store bytes at the start come with it;
		// the program's part begins at its start address masked to the low 14 bits.
		assertArrayEquals(prg.eeprom, Arrays.copyOfRange(eeprom, prg.EepromVars.startAddress & 0x3FFF, eeprom.length));
		assertArrayEquals(new byte[] {3, 0, 96, 0}, Arrays.copyOf(eeprom, 4)); // SysStore init values
		assertArrayEquals(prg.nvram, read("NVRAM", prg.NvramVars.startAddress & 0x3FFF, prg.nvram.length));
		assertArrayEquals(Arrays.copyOf(prg.Schedules.eeprom, ScheduleBlock.SCHEDULE_BLOCK_SIZE),
				read("ExtEEPROM", prg.device.ExtEepromScheduleStart, ScheduleBlock.SCHEDULE_BLOCK_SIZE));

		// A second device of model 30, which Flash reaches over RTU over TCP and must refuse.
		int[] other = StandIn.start("--id", "1", "--model", "30", "--firmware", "600");
		out = SysImageToolsTest.run(Flash::main, "RTUoverTCP", "127.0.0.1:" + other[1], "1", file.toString());
		assertTrue(out.contains("ERROR") && out.contains("Incompatible device"), out);
		// Register 6017 still reads 0, so nothing was written.
		assertEquals(0, inputs(other[0], 6017, 1)[0]);
	}

	@Test
	void exportSourceShowsTheImageSizes() throws Exception {
		String out = SysImageToolsTest.run(ExportSource::main, file.toString());
		byte[] f = prg.flash;
		int[] s = new int[7];
		for (int i = 0; i < s.length; i++)
			s[i] = (f[33 + 4 * i] & 0xFF) | (f[34 + 4 * i] & 0xFF) << 8;
		String usage = "# Memory usage (bytes)\n#   RAM:     31,   (max: 4096)\n#   EEPROM:  4,   (max: 1024)\n"
				+ "#   NVRAM:   2,   (max: 256)\n#   FLASH:   " + f.length + ",   (max: 16384)\n#     Code:           " + s[0]
				+ "\n#     RAM init:       " + s[1] + "\n#     Constants:      " + s[2] + "\n#     HMI vars:       " + s[3]
				+ "\n#     Menu:           " + s[5] + "\n#     Comm. profiles: " + s[6] + "\n\n";
		assertTrue(out.startsWith(usage), out);
		// The flash length is the code's offset from the flash start plus the section sizes, with
		// 60 counted in place of entry 4, which the usage text also leaves out.
		assertEquals(prg.device.CodeStart - prg.device.FlashStart + s[0] + s[1] + s[2] + s[3] + 60 + s[5] + s[6], f.length);
	}

}
