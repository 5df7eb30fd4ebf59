package certa.vics.compiler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.util.MakeSysBin;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Layout rules of the memory images (the layout comment in Program) on the loader's sample program. */
class ImageTest {

	Program p;
	byte[] f;

	/** The sample with a second alarm declared after the other variables */
	Program make(String from, String to) throws Exception {
		// make fills the p and f fields used by the helpers below.
		p = new Program();
		p.load(new BufferedReader(new StringReader(ProgramTest.sample().replace(from, to))), true, "sample.vics");
		// A Cyrillic id checks the name encoding round trip through regsToProgName.
		p.setProgId("Котельня №1");
		p.makeBinaryData();
		f = p.flash;
		return p;
	}

	int word(int addr) {
		// Little-endian: bytes 0x34 0x12 give 0x1234.
		return (f[addr] & 0xFF) | (f[addr + 1] & 0xFF) << 8;
	}

	/** word at a 16-bit address of the Flash */
	int at(int addr) {
		// The image holds device addresses, so FlashStart is subtracted to index the array.
		return word(addr - p.device.FlashStart);
	}

	int addr(String var) throws SyntaxError {
		return p.locateVar(var).getAddress();
	}

	int section(int i) {
		// Each section entry takes 4 bytes, a start word followed by a size word.
		return word(Program.FLASH_SECTIONS + 4 * i);
	}

	@Test
	void headerSectionsVariablesAndCode() throws Exception {
		make("b.En = 1", "A b.En = 1");
		Device d = p.device;
		assertEquals(6, f[0]);
		assertEquals(49, word(1));
		assertEquals(f.length, word(3));
		assertEquals(p.getFlashSize(), f.length);
		assertEquals(2, word(11));
		int a = d.CodeStart;
		// The seven sections follow each other from CodeStart, and the last one ends at the image
		// end.
		for (int i = 0; i < 7; i++) {
			assertEquals(a, section(i), Program.FLASH_SECTION_NAMES[i]);
			a += word(Program.FLASH_SECTIONS + 4 * i + 2);
		}
		assertEquals(d.FlashStart + f.length, a);

		// program name as the controller shows it in IR 6004..6011
		int[] r = new int[8];
		for (int i = 0; i < 8; i++)
			r[i] = (f[15 + 2 * i] & 0xFF) << 8 | (f[16 + 2 * i] & 0xFF);
		assertEquals("Котельня №1", Program.regsToProgName(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]));
		// The name is padded with spaces to 16 bytes.
		assertEquals(' ', f[30]);

		// code CRC
		assertEquals(Program.calcFlashCRC32(f, d.CodeStart - d.FlashStart, p.getAllCodeSize()), p.codeCrc);
		// The 32-bit CRC is stored as two words, low word first.
		assertEquals(p.codeCrc, word(5) | word(7) << 16);

		// memories: alarms first in RAM (sorted), constants after the code and RAM init table
		assertEquals(d.RamStart, addr("Ram.b.En"));
		assertEquals(d.RamStart + 1, addr("Ram.b.Overheat"));
		assertEquals(d.RamStart + 2, addr("Ram.b.Pump"));
		assertEquals(section(2), p.Constants.startAddress);
		// A float is stored as two words, low half first.
		assertEquals(2.5f, Float.intBitsToFloat(at(addr("Const.f.Kp")) | at(addr("Const.f.Kp") + 2) << 16));
		assertEquals(20, at(addr("Const.i.Limits[1]")));
		assertEquals(d.EepromStart, addr("Store.f.SetPoint"));
		assertArrayEquals(new byte[] {0, 0, (byte) 0xAC, 0x41}, p.eeprom);
		assertArrayEquals(new byte[2], p.nvram);

		// code: every command's code at its offset; call, label, variable, array and number arguments
		CodeBlock heat = p.Subs.get("HEAT");
		assertEquals(d.CodeStart, p.MainCode.startAddress);
		assertEquals(d.CodeStart + p.MainCode.getSize(), heat.startAddress);
		for (CodeBlock cb : new CodeBlock[] {p.MainCode, heat})
			for (Command c : cb.Items)
				assertEquals(c.cmdDef.Code, at(cb.startAddress + c.offset), c.cmdDef.Name);
		int m = p.MainCode.startAddress;
		assertEquals(heat.startAddress, at(m + 2)); // Call Heat
		Command add = p.MainCode.Items.get(2), get = p.MainCode.Items.get(3), jump = p.MainCode.Items.get(4);
		// A list argument is a count byte followed by 2-byte addresses, at +3 and +5.
		assertEquals(3, f[m + add.offset + 2 - d.FlashStart]); // list count
		assertEquals(addr("Ram.i.Count"), at(m + add.offset + 3));
		assertEquals(addr("Const.i.Limits[1]"), at(m + add.offset + 5));
		assertEquals(addr("Const.i.Limits[0]"), at(m + get.offset + 2));
		// An array argument is the address followed by the size word.
		assertEquals(3, at(m + get.offset + 4)); // array size
		assertEquals(addr("Ram.b.Pump"), at(m + jump.offset + 2));
		// The jump target is the absolute address of the labelled command.
		assertEquals(m + add.offset, at(m + jump.offset + 4)); // :loop

		// RAM init: SysOut with an init value, Ram with a non-zero one (Curve[2] is NaN)
		int e = section(1), end = section(2);
		String init = "";
		while (e < end) {
			// Each entry is an address word, a size byte and then size bytes of value.
			int size = f[e + 2 - d.FlashStart];
			init += Integer.toHexString(at(e)) + ":" + size + ":" + (size == 4 ? Float.intBitsToFloat(at(e + 3) | at(e + 5) << 16)
					: size == 2 ? at(e + 3) : f[e + 3 - d.FlashStart]) + " ";
			e += 3 + size;
		}
		int c = addr("Ram.f.Curve[0]");
		assertEquals(Integer.toHexString(addr("SysOut.b.AlarmLed")) + ":1:0.0 " + Integer.toHexString(addr("Ram.i.Count")) + ":2:5.0 "
				+ Integer.toHexString(c) + ":4:1.5 " + Integer.toHexString(c + 4) + ":4:2.0 " + Integer.toHexString(c + 12) + ":4:4.0 "
				+ Integer.toHexString(addr("Ram.b.En")) + ":1:1.0 ", init);

		// HMI vars: bools (visibility first), ints, floats
		int h = section(3);
		int[] hmi = new int[8];
		// The first three words count each kind (3 bools, 0 ints, 2 floats), and the addresses
		// follow in that order.
		for (int i = 0; i < hmi.length; i++)
			hmi[i] = at(h + 2 * i);
		assertArrayEquals(new int[] {3, 0, 2, addr("Ram.b.En"), addr("Ram.b.Overheat"), addr("Ram.b.Pump"), addr("Ram.f.Temp"),
				addr("Store.f.SetPoint")}, hmi);

		// schedule 1: float with 1 digit, min and max ×10
		int s = section(4) - d.FlashStart;
		assertArrayEquals(new byte[] {3, 50, 0, 44, 1, 0}, Arrays.copyOfRange(f, s, s + 6));
		assertArrayEquals(new byte[] {1, 2, 8, 0, (byte) 215, 0, 17, 0, (byte) 180, 0}, Arrays.copyOfRange(p.Schedules.eeprom, 0, 10));
	}

	@Test
	void menuAndProfileEncodings() throws Exception {
		make("", "");
		int m = section(5), fs = p.device.FlashStart;
		// root menu, its only item "Boiler room", whose items are VarNum Temperature (r) and Set_point (w, visible by Ram.b.En)
		assertEquals(1, f[m - fs]);
		assertEquals(p.mainMenu.getSize(), at(m + 1));
		assertEquals(1, f[m + 6 - fs]);
		int name = at(m + 7 + 3);
		assertEquals(m + p.mainMenu.getSize(), name); // strings follow the items
		assertArrayEquals("Boiler room\0".getBytes(), Arrays.copyOfRange(f, name - fs, name - fs + 12));
		int t = m + 14, sp = t + 16;
		assertArrayEquals(new byte[] {2, 16, 0}, Arrays.copyOfRange(f, t - fs, t - fs + 3));
		assertEquals(0xFF, f[t + 5 - fs] & 0xFF);
		assertArrayEquals(new byte[] {6, 1, 0, 0, 0x20, 0x4E}, Arrays.copyOfRange(f, t + 6 - fs, t + 12 - fs));
		assertArrayEquals(new byte[] {0x42, 24, 0}, Arrays.copyOfRange(f, sp - fs, sp - fs + 3));
		assertEquals(0, f[sp + 5 - fs]);
		assertArrayEquals(new byte[] {7, 1, 0, 0, 0x22, 0x4E, 0, 0, 0, 0, 5, 0, 0, 0, 30, 0, 0, 0},
				Arrays.copyOfRange(f, sp + 6 - fs, sp + 24 - fs));

		// ports: RS485 1 master, RS485 2 slave of profile 2 with gateway to RS485 1, TCP 1, TCP 2, USB slaves of profile 1
		int c = section(6);
		// Five 3-byte entries, each an address word and one byte, so the profiles start at c + 1 +
		// 5 × 3 = c + 16.
		assertEquals(5, f[c - fs]);
		int master = at(c + 1), slave2 = at(c + 4), slave1 = at(c + 7);
		assertEquals(0xFF, f[c + 3 - fs] & 0xFF);
		assertEquals(0, f[c + 6 - fs]);
		assertEquals(c + 16, slave1);
		// TCP and USB point at the same profile, so it is stored once.
		assertEquals(slave1, at(c + 10));
		assertEquals(slave1, at(c + 13));
		// Profile 2 follows profile 1.
		assertEquals(slave1 + p.slaveProfiles[0].getFlashSize(), slave2);
		assertArrayEquals(new byte[] {0, 2, 0, 1, 0, 3, 0, 1, 0, 0, 0}, Arrays.copyOfRange(f, slave1 - fs, slave1 - fs + 11));
		assertArrayEquals(new int[] {addr("Ram.b.Cmd"), addr("Ram.b.Pump"), 0}, new int[] {at(slave1 + 11), at(slave1 + 13), at(slave1 + 15)});
		assertEquals(addr("Store.f.SetPoint"), at(slave1 + 21));
		assertEquals(4, f[slave1 + 23 - fs]);
		assertEquals(addr("Ram.f.Temp"), at(slave1 + 24));
		assertEquals(3, f[slave1 + 26 - fs]);
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(f, slave2 - fs, slave2 - fs + 9));
		// An empty profile takes 9 bytes, and profiles 2 and 3 come before the master.
		assertEquals(slave2 + 2 * 9, master); // profile 3 is empty too
		assertArrayEquals(new byte[] {1, 4, 1, 0, (byte) 0xF4, 1, 50, 0, 23, 0}, Arrays.copyOfRange(f, master - fs, master - fs + 10));
		assertArrayEquals(new int[] {addr("Ram.b.Cmd"), addr("Ram.b.Done"), addr("Ram.i.Errors")},
				new int[] {at(master + 10), at(master + 12), at(master + 14)});
		assertArrayEquals(new byte[] {3, 7, 100, 0, 3, 0}, Arrays.copyOfRange(f, master + 16 - fs, master + 22 - fs));
		// The master profile ends the image.
		assertEquals(f.length, master + p.rs485Ports[0].masterProfile.getFlashSize() - fs);
	}

	/** -makeHex: the Intel HEX that MakeSysBin reads gives the image back, across a 64 KiB boundary */
	@Test
	void flashHexReadsBackThroughMakeSysBin(@TempDir Path dir) throws Exception {
		make("", "");
		Path hex = dir.resolve("app.hex");
		try (PrintWriter pw = new PrintWriter(hex.toFile())) {
			// Starting at 0x0800FF08 makes the data cross 0x08010000.
			p.printFlashHex(pw, 0x0800FF08);
		}
		String text = Files.readString(hex);
		// The Intel HEX type-04 record sets the upper address to 0x0801, and the end-of-file
		// record closes the file.
		assertTrue(text.contains(":020000040801F1") && text.endsWith(":00000001FF\n"), text);
		MakeSysBin.main(new String[] {hex.toString(), "49", "0x0800FF08", "65536"});
		byte[] bin = Files.readAllBytes(dir.resolve("app.vics-bin"));
		// The binary holds a 12-byte header before the image.
		assertArrayEquals(f, Arrays.copyOfRange(bin, 12, bin.length));
	}

	/** A menu string out of CP866 stops the image; the Flash size still counts the menu items */
	@Test
	void menuErrorStopsTheImage() throws Exception {
		Program bad = new Program();
		bad.load(new BufferedReader(new StringReader(ProgramTest.sample().replace("Temperature", "Temperature_€"))), true, "sample.vics");
		SyntaxError e = assertThrows(SyntaxError.class, bad::makeBinaryData);
		assertTrue(e.getMessage().contains("out of CP866"), e.getMessage());
		// After the failure the menu size cannot be computed.
		assertThrows(CompilerError.class, bad::getMenuSize);
		int strings = make("", "").getMenuSize() - p.mainMenu.getSize();
		// The failed image counts the menu items but not their strings.
		assertEquals(f.length - strings, bad.getFlashSize());
	}

}
