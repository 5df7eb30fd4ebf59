/*
 * Drives whole IDE jobs through the single shared main window from IdeDriver. New programs are
 * created for each device, saved as FBD zip, plain source or binary and reopened, and the info and
 * exit dialogs are answered from the test thread. Actions that may open modal dialogs run through
 * later, and await waits for them to finish. Hex output comes from a separate JVM running Main
 * with -makeHex, and its records are checked against the program's flash image.
 */
package certa.vics.ide;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.compiler.Program;
import certa.vics.compiler.Variable;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IDE's jobs, driven in this JVM through the main window and its actions (window tests: xvfb-run) */
public class IdeJobsTest {
	/**
	 * JUnit gives every test its own empty directory.
	 */
	@TempDir
	File dir;

	/**
	 * Depth-first collection of every component of that class below c, added to res and returned.
	 */
	static <T> List<T> all(Container c, Class<T> cls, List<T> res) {
		for (Component x : c.getComponents()) {
			if (cls.isInstance(x))
				res.add(cls.cast(x));
			if (x instanceof Container)
				all((Container) x, cls, res);
		}
		return res;
	}

	@Test
	void ideStartsAndShowsAbout() throws Exception {
		MainFrame f = IdeDriver.frame();
		assertTrue(f.isShowing());
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
			JMenu m = f.getJMenuBar().getMenu(i);
			if (m.isVisible())
				menus.add(m.getText());
		}
		assertTrue(menus.contains(certa.vics.I18n.str(5)) && menus.contains(certa.vics.I18n.str(10)), menus.toString());
		var done = later(() -> f.actions.about.actionPerformed(null));
		AboutDialog about = window(AboutDialog.class);
		edt(() -> about.setVisible(false));
		await(done);
	}

	@Test
	void newProgramForEachDevice() throws Exception {
		// Each entry of deviceCreate is a NewProg action, and its deviceFile picks the device.
		for (Action a : IdeDriver.frame().actions.deviceCreate) {
			String dev = ((MainActions.NewProg) a).deviceFile;
			// The ID is "NEW " plus the first four characters of the device file, for example "NEW
			// atom" for atom21.devprops.
			MainFrame f = IdeDriver.newProgram(dev, "NEW " + dev.substring(0, 4));
			Program p = f.program;
			assertEquals(dev, p.device.PropsFile);
			assertEquals(("NEW " + dev.substring(0, 4)).trim(), p.getProgId());
			assertEquals(MainFrame.FBD_EDITOR, f.getActiveEditorIndex(), dev);
			assertFalse(f.getCodeEditor().isAvailable());
			// Only the menu of the active editor, the FBD one, is visible.
			assertTrue(f.getFbdEditor().menu.isVisible() && !f.getUiEditor().menu.isVisible(), dev); // the active editor's menu
			assertEquals(p.hasSchedule(), f.getScheduleEditor().isAvailable(), dev);
			assertTrue(f.isModified());
			// the RAM bar shows the device's RAM size
			boolean ramBar = false;
			// One visible progress bar must have the device's RAM size as its maximum.
			for (JProgressBar b : all(f.getContentPane(), JProgressBar.class, new ArrayList<JProgressBar>()))
				ramBar |= b.getParent().isVisible() && b.getMaximum() == p.device.RamSize;
			assertTrue(ramBar, dev);
		}
	}

	/** New program with one user variable of each memory kind that has a value */
	static MainFrame programWithVariables() throws Exception {
		// newProgram answers No to any "save changes?" prompt first, so this works whatever the
		// last test left open.
		MainFrame f = IdeDriver.newProgram("atom21.devprops", "ROUND TRIP");
		edt(() -> {
			VariablesEditor ved = f.getVarsEditor();
			// A RAM float "speed" with initial value 12.5 and an EEPROM int "count", so the reload
			// tests can check both the value and the block.
			VariableDef v = new VariableDef(ved, f.program.RamVars, "speed", Variable.TYPE_FLOAT, false, false, 0);
			v.setInitValue(12.5);
			ved.addVariable(v);
			ved.addVariable(new VariableDef(ved, f.program.EepromVars, "count", Variable.TYPE_INT, false, false, 0));
			f.program.comment = "comment line";
			f.markModified();
		});
		return f;
	}

	static VariableDef var(MainFrame f, String name) {
		return f.getVarsEditor().locateVar(name, null);
	}

	@Test
	void saveAsFbdAndOpenBringsTheProgramBack() throws Exception {
		MainFrame f = programWithVariables();
		File file = new File(dir, "prog.vics-fbd");
		// saveVics with false writes the FBD zip; it runs through later because saving may open
		// dialogs.
		await(later(() -> f.saveVics(file, false)));
		assertEquals(file, f.getCurrentFile());
		assertFalse(f.isModified());
		try (ZipFile zip = new ZipFile(file)) {
			assertNotNull(zip.getEntry("program"));
		}
		await(later(() -> f.loadVics(file)));
		assertTrue(f.isFbdMode());
		assertEquals("ROUND TRIP", f.program.getProgId());
		assertEquals("comment line", f.program.comment);
		assertEquals(12.5, var(f, "speed").getInitValue());
		assertEquals(f.program.EepromVars, var(f, "count").getBlock());
		assertFalse(f.isModified());
	}

	@Test
	void exportVicsAndOpenItInTheCodeEditor() throws Exception {
		MainFrame f = programWithVariables();
		File file = new File(dir, "prog.vics");
		// With true, saveVics writes plain source that the code editor reopens.
		await(later(() -> f.saveVics(file, true)));
		assertTrue(Files.readString(file.toPath()).contains("speed"));
		await(later(() -> f.loadVics(file)));
		assertEquals(MainFrame.CODE_EDITOR, f.getActiveEditorIndex());
		assertFalse(f.isFbdMode());
		assertEquals("ROUND TRIP", f.program.getProgId());
		assertNotNull(var(f, "speed"));
	}

	@Test
	void exportVicsBin() throws Exception {
		MainFrame f = programWithVariables();
		File file = new File(dir, "prog.vics-bin");
		await(later(() -> f.saveVicsBin(file)));
		byte[] b = Files.readAllBytes(file.toPath());
		assertEquals('V', b[0]);
		assertEquals('P', b[1]);
		// The header is "VP", then a big-endian size at bytes 2 to 5 and a CRC32 at bytes 6 to 9,
		// each covering everything after the 10-byte header.
		int size = ((b[2] & 0xFF) << 24) | ((b[3] & 0xFF) << 16) | ((b[4] & 0xFF) << 8) | (b[5] & 0xFF);
		assertEquals(b.length - 10, size);
		int crc = ((b[6] & 0xFF) << 24) | ((b[7] & 0xFF) << 16) | ((b[8] & 0xFF) << 8) | (b[9] & 0xFF);
		assertEquals(Program.calcFlashCRC32(b, 10, size), crc);
		// The image starts with the device model ID in two big-endian bytes, and the CP866 program
		// ID is padded to 16 bytes from offset 14.
		assertEquals(f.program.device.ModelId, ((b[10] & 0xFF) << 8) | (b[11] & 0xFF));
		assertEquals("ROUND TRIP", new String(b, 14, 16, "CP866").trim());
	}

	@Test
	void programInfoRefusesAnEmptyId() throws Exception {
		MainFrame f = IdeDriver.newProgram("simplex101.devprops", "OLD");
		var done = later(() -> f.actions.info.actionPerformed(null));
		ProgramInfoDialog d = window(ProgramInfoDialog.class);
		edt(() -> {
			d.tfProgId.setText("");
			d.txtComment.setText("new comment");
			d.btnOk.doClick();
		});
		// With an empty ID, OK leaves the dialog open and shows the name error, so done has not
		// completed yet.
		assertTrue(d.isVisible());
		assertTrue(d.lblNameError.isVisible());
		edt(() -> {
			d.tfProgId.setText("NEW ID");
			d.btnOk.doClick();
		});
		await(done);
		assertEquals("NEW ID", f.program.getProgId());
		assertEquals("new comment", f.program.comment);
		// The label shows the ID as HTML, with the space written as &nbsp;.
		assertTrue(f.lblProgId.getText().contains("NEW&nbsp;ID"));
	}

	@Test
	void exitAsksToSaveAChangedProgram() throws Exception {
		MainFrame f = IdeDriver.newProgram("simplex101.devprops", "EXIT");
		assertTrue(f.isModified());
		var done = later(() -> f.actions.exit.actionPerformed(null));
		JOptionPane p = IdeDriver.find(window(JDialog.class), JOptionPane.class);
		// Cancel on the save question stops the exit, so the frame must stay displayable.
		edt(() -> p.setValue(JOptionPane.CANCEL_OPTION));
		await(done);
		assertTrue(f.isDisplayable());
	}

	@Test
	void makeHexWritesTheFlashImage() throws Exception {
		MainFrame f = programWithVariables();
		File file = new File(dir, "prog.vics-fbd");
		await(later(() -> f.saveVics(file, false)));
		File hex = new File(dir, "prog.hex");
		// Runs Main in a new JVM with this classpath, writing the hex file with the image placed
		// at 0x8000.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "certa.vics.ide.Main",
				file.getPath(), "-makeHex", hex.getPath(), "0x8000")
			.directory(dir).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder log = new StringBuilder();
		// Reads the child's merged output on its own thread, so a full pipe cannot stall it, and
		// keeps the log for the failure message.
		Thread t = new Thread(() -> out.lines().forEach(l -> log.append(l).append('\n')));
		t.start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "Main did not exit");
		t.join();
		assertTrue(hex.exists(), log.toString());
		// Intel HEX: every record's checksum is right, the data records hold the flash image from 0x8000, EOF last
		List<String> lines = Files.readAllLines(hex.toPath());
		// The end-of-file record must come last.
		assertEquals(":00000001FF", lines.get(lines.size() - 1));
		byte[] flash = f.program.flash;
		int base = 0, n = 0;
		for (String l : lines) {
			// Each record after the colon is hex pairs; a line of 1 + 2k characters gives k bytes.
			byte[] r = new byte[(l.length() - 1) / 2];
			int sum = 0;
			for (int i = 0; i < r.length; i++) {
				r[i] = (byte) Integer.parseInt(l.substring(1 + 2 * i, 3 + 2 * i), 16);
				sum += r[i];
			}
			// The record bytes, checksum included, must sum to zero modulo 256.
			assertEquals(0, sum & 0xFF, l);
			int type = r[3], addr = ((r[1] & 0xFF) << 8) | (r[2] & 0xFF);
			// A type 4 record sets the upper 16 address bits, so data 00 01 gives base 0x10000; a
			// type 2 record is a segment shifted by 4.
			if (type == 4 || type == 2)
				base = (((r[4] & 0xFF) << 8) | (r[5] & 0xFF)) << (type == 4 ? 16 : 4);
			else if (type == 0)
				for (int i = 0; i < (r[0] & 0xFF); i++, n++)
					assertEquals(flash[base + addr + i - 0x8000], r[4 + i], l);
		}
		// The data records together must hold exactly as many bytes as the flash image.
		assertEquals(flash.length, n);
	}
}
