/*
 * Runs the command-line tools MakeSysBin, FlashSysBin and MemoryTool through their main methods
 * against one controller started for the whole class, and checks their captured standard output
 * and the files they write. makeVicsBin writes an Intel HEX file and returns the image the tool
 * should produce, so the tests can compare files byte for byte. The controller's memories and
 * application state carry over from test to test, and JUnit fixes no test order. So each test sets
 * up or checks only what it needs itself. The serial bridge for MemoryTool is started on the first
 * tty() call and stopped in stop().
 */
package certa.vics.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.modbus.client.ModbusClient;
import certa.modbus.client.StandIn;
import certa.modbus.client.TcpTransport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs MakeSysBin, FlashSysBin and MemoryTool against the controller stand-in. */
class SysImageToolsTest {

	@TempDir
	static Path dir;
	static int[] ports;
	static Process socat;
	static String tty;

	@BeforeAll
	static void start() throws Exception {
		// Every tool call below passes unit 3 and model 49 to match these options, or model 48 or
		// 50 where a refusal is expected.
		ports = StandIn.start("--id", "3", "--model", "49", "--firmware", "601");
	}

	@AfterAll
	static void stop() throws Exception {
		// socat is only set if some test called tty().
		if (socat != null) {
			socat.destroy();
			socat.waitFor();
		}
	}

	/** MemoryTool speaks RTU over a serial port only: a socat pty bridged to the stand-in. */
	static String tty() throws Exception {
		// The bridge is created once and then shared by every MemoryTool call in the class.
		if (tty == null) {
			socat = StandIn.bridge(dir.resolve("ttyVICS"), ports[1]);
			tty = dir.resolve("ttyVICS").toString();
		}
		return tty;
	}

	static String run(Consumer<String[]> main, String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is global, so tests using run must not run in parallel; the finally block
		// restores it even when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			main.accept(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	static String hexRecord(int type, int addr, byte[] data) {
		// Intel HEX record: ':' then length, address, type, data and a checksum byte. For example,
		// hexRecord(4, 0, {8, 0}) gives ":020000040800F2", because 2+0+0+4+8+0 = 14 and -14 & 0xFF
		// = 0xF2.
		StringBuilder sb = new StringBuilder(String.format(":%02X%04X%02X", data.length, addr, type));
		int sum = data.length + (addr >> 8) + addr + type;
		for (byte b : data) {
			sb.append(String.format("%02X", b));
			// Signed bytes and the unmasked address still give the right low 8 bits, since only
			// the sum modulo 256 is kept.
			sum += b;
		}
		return sb.append(String.format("%02X\n", -sum & 0xFF)).toString();
	}

	/** Intel HEX at 0x08004000 (ext. linear address record), 2 data records with a gap; returns the image. */
	static byte[] makeVicsBin(Path hex, int model) throws Exception {
		byte[] a = new byte[16], b = new byte[5];
		for (int i = 0; i < a.length; i++)
			a[i] = (byte) (i * 37);
		Arrays.fill(b, (byte) 0x5A);
		// Type 4 sets the upper address to 0x0800. The data records sit at 0x4000 (16 bytes) and
		// 0x4020 (5 bytes), leaving 0x4010..0x401F empty. Type 5 gives the start address
		// 0x08004000, and type 1 ends the file.
		Files.writeString(hex, hexRecord(4, 0, new byte[] {8, 0}) + hexRecord(0, 0x4000, a)
				+ hexRecord(0, 0x4020, b) + hexRecord(5, 0, new byte[] {8, 0, 0x40, 0}) + hexRecord(1, 0, new byte[0]));
		String out = run(MakeSysBin::main, hex.toString(), "" + model, "0x08004000", "1000");
		assertTrue(out.contains("Writing"), out);
		// The image runs from 0x08004000 to the end of the last record: 0x20 + 5 = 37 bytes, with
		// the gap filled with 0xFF.
		byte[] image = new byte[0x25];
		Arrays.fill(image, (byte) 0xFF);
		System.arraycopy(a, 0, image, 0, 16);
		System.arraycopy(b, 0, image, 0x20, 5);
		return image;
	}

	@Test
	void makeSysBin() throws Exception {
		byte[] image = makeVicsBin(dir.resolve("app.hex"), 49);
		byte[] bin = Files.readAllBytes(dir.resolve("app.vics-bin"));
		CRC32 crc = new CRC32();
		crc.update(image);
		// ByteBuffer is big-endian by default: 'V', 'I', the model as 2 bytes, then the image
		// length and the CRC32 of the image as 4 bytes each.
		ByteBuffer head = ByteBuffer.allocate(12).put((byte) 'V').put((byte) 'I').putShort((short) 49)
				.putInt(image.length).putInt((int) crc.getValue());
		assertArrayEquals(head.array(), Arrays.copyOf(bin, 12));
		assertArrayEquals(image, Arrays.copyOfRange(bin, 12, bin.length));

		// The data byte 01 needs checksum -(1+1) & 0xFF = 0xFE, so FF is rejected.
		Files.writeString(dir.resolve("bad.hex"), ":0100000001FF\n"); // checksum
		assertTrue(run(MakeSysBin::main, dir.resolve("bad.hex").toString(), "49", "0x0", "100").contains("Invalid checksum"));
		// No output file is left after a failed conversion.
		assertFalse(Files.exists(dir.resolve("bad.vics-bin")));
	}

	@Test
	void flashSysBinAndReadSysImage() throws Exception {
		makeVicsBin(dir.resolve("sys.hex"), 49);
		byte[] bin = Files.readAllBytes(dir.resolve("sys.vics-bin"));
		// ports[0] is used for Modbus TCP and ports[1] for RTU over TCP.
		String out = run(FlashSysBin::main, "TCP", "127.0.0.1:" + ports[0], "3", dir.resolve("sys.vics-bin").toString());
		assertTrue(out.contains("\nOK\n"), out);

		makeVicsBin(dir.resolve("other.hex"), 50); // another model is refused
		out = run(FlashSysBin::main, "RTUoverTCP", "127.0.0.1:" + ports[1], "3", dir.resolve("other.vics-bin").toString());
		assertTrue(out.contains("ERROR") && out.contains("Modbus exception"), out);

		Path file = Path.of("vics_sys_image.bin");
		try {
			// The whole .vics-bin file, header included, is expected back from system image
			// address 0.
			out = run(MemoryTool::main, tty(), "9600", "3", "49", "6", "-ReadSysImage", "0", "" + bin.length);
			assertTrue(out.endsWith("DONE!\n"), out);
			assertArrayEquals(bin, Files.readAllBytes(file));
		} finally {
			Files.deleteIfExists(file);
		}
	}

	@Test
	void memoryToolWriteReadClear() throws Exception {
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7 + 1);
		Files.write(dir.resolve("data.bin"), data);
		// MemoryTool writes these files into the working directory, named after memory, address
		// and length; finally removes them.
		Path nvram = Path.of("_nvram_100_300.bin"), eeprom = Path.of("_eeprom_100_300.bin"), flash = Path.of("_flash_0_40.bin");
		try {
			String out = run(MemoryTool::main, tty(), "9600", "3", "49", "6", "-WriteNVRAM", "100", "300", dir.resolve("data.bin").toString());
			assertTrue(out.endsWith("DONE!\n"), out);
			run(MemoryTool::main, tty(), "9600", "3", "49", "6", "-ReadNVRAM", "100", "300");
			assertArrayEquals(data, Files.readAllBytes(nvram));
			run(MemoryTool::main, tty(), "9600", "3", "49", "6", "-ReadEEPROM", "100", "300");
			// Zeros are expected because no test writes EEPROM.
			assertArrayEquals(new byte[300], Files.readAllBytes(eeprom));

			run(MemoryTool::main, tty(), "9600", "3", "49", "6", "-WriteFlash", "0", "40", dir.resolve("data.bin").toString());
			// Writing flash sets state 0x20.
			assertEquals(0x20, state());
			out = run(MemoryTool::main, tty(), "9600", "3", "49", "6", "-ClearApp", "0", "0");
			assertTrue(out.endsWith("DONE!\n"), out);
			assertEquals(0, state());
			run(MemoryTool::main, tty(), "9600", "3", "49", "6", "-ReadFlash", "0", "40");
			byte[] erased = new byte[40];
			Arrays.fill(erased, (byte) 0xFF);
			assertArrayEquals(erased, Files.readAllBytes(flash));

			out = run(MemoryTool::main, tty(), "9600", "3", "48", "6", "-ReadNVRAM", "100", "300"); // wrong model
			assertTrue(out.contains("ERROR") && out.contains("Modbus exception 3"), out);
		} finally {
			for (Path p : new Path[] {nvram, eeprom, flash})
				Files.deleteIfExists(p);
		}
	}

	/** IR 6017: state, 0x20 = application present */
	static int state() throws Exception {
		ModbusClient mc = new ModbusClient();
		// A new TCP connection is opened on each call and closed in finally.
		mc.setTransport(new TcpTransport("127.0.0.1", ports[0], null, 0, 2000, 2000, 0, true));
		try {
			mc.InitReadAInputsRequest(3, 6017, 1);
			assertTrue(mc.execRequest());
			return mc.getResponseRegister(6017, true);
		} finally {
			mc.close();
		}
	}

}
