/*
 * Fills the first schedule of a new program through the schedule editor and its cell dialog, saves
 * it into a zip-based file, loads it back and builds the binary image. The var helper registers a
 * variable and returns a reference for the combos. edit selects a range of day columns on one
 * event row and drives the modal ScheduleCellEditor opened from another thread via later. The same
 * events are traced through the saved program text, the reloaded cells and the schedule's EEPROM
 * bytes.
 */
package certa.vics.ide.schedule;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.newProgram;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A schedule filled in the schedule editor is saved, opened and written into the image */
public class ScheduleEditorJobsTest {
	@TempDir
	File dir;

	static VariableRef var(MainFrame f, VariablesBlock b, String name, int type) throws Exception {
		VariablesEditor ved = f.getVarsEditor();
		VariableDef v = new VariableDef(ved, b, name, type, false, false, 0);
		edt(() -> {
			ved.addVariable(v);
			ved.notifyChanged();
		});
		return new VariableRef(v, 0);
	}

	/** Selects days col0..col1 of event row, opens ScheduleCellEditor and enters time and value ("" = none) */
	static void edit(ScheduleTableView t, int row, int col0, int col1, int hour, String value) throws Exception {
		edt(() -> {
			t.table.changeSelection(row, col0, false, false);
			// The second call extends the selection, so columns col0..col1 of the row are all
			// selected.
			t.table.changeSelection(row, col1, false, true);
		});
		// The properties action blocks on the modal dialog, so it runs through later and is
		// awaited after OK.
		var done = later(() -> t.editor.actions.editProps.actionPerformed(null));
		ScheduleCellEditor d = window(ScheduleCellEditor.class);
		edt(() -> {
			d.cmbxHour.setSelectedIndex(hour);
			// Minute index 30 gives the :30 seen in the saved and reloaded times.
			d.cmbxMinute.setSelectedIndex(30);
			d.tfValue.setText("40");
		});
		assertFalse(d.btnOk.isEnabled()); // out of min..max
		edt(() -> {
			d.tfValue.setText(value);
			d.btnOk.doClick();
		});
		await(done);
	}

	@Test
	void filledScheduleIsSavedOpenedAndInTheImage() throws Exception {
		MainFrame f = newProgram("mentor30.devprops", "SCHED");
		VariableRef setp = var(f, f.program.EepromVars, "setp", Variable.TYPE_FLOAT);
		VariableRef en = var(f, f.program.RamVars, "en", Variable.TYPE_BOOL);
		ScheduleEditor se = f.getScheduleEditor();
		edt(() -> f.setEditor(MainFrame.SCHEDULE_EDITOR));
		ScheduleTableView t = se.tabs[0];
		edt(() -> {
			t.cmbxVar.setSelectedItem(setp);
			t.cmbxEnVar.setSelectedItem(en);
			// Strict type and float format index 1 read back as isStrict and one digit; min 5 and
			// max 30 make edit's trial value 40 invalid.
			t.rbTypeStrict.doClick();
			t.cmbxVarFloatFmt.setSelectedIndex(1);
			t.tfVarMin.setText("5");
			t.tfVarMax.setText("30");
		});
		assertEquals("1: setp", se.tabbedPane.getTitleAt(0));
		assertTrue(setp.varDef.isUsed());
		edit(t, 0, 0, 0, 8, "21.5"); // Monday, event 1
		edit(t, 1, 0, 4, 17, "18"); // Monday..Friday, event 2
		// The third event on Monday and Tuesday gets a time but no value, so those cells stay
		// empty.
		edit(t, 2, 0, 1, 20, ""); // no value: nothing is written
		assertTrue(t.cells[1][2].empty && t.cells[0][2].empty);
		edt(() -> t.table.changeSelection(1, 4, false, false));
		// Row 1, column 4 is Friday's second event; clearing it leaves Friday with no events.
		edt(() -> t.editor.actions.clearEvents.actionPerformed(null));
		assertTrue(t.cells[4][1].empty);

		File file = new File(dir, "sched.vics-fbd");
		await(later(() -> f.saveVics(file, false)));
		try (ZipFile zip = new ZipFile(file)) {
			String s = new String(zip.getInputStream(zip.getEntry("program")).readAllBytes(), "UTF-8");
			// Only Monday holds both events, each written as hour and minute run together, then
			// the value; one digit turns 18 into 18.0.
			assertTrue(s.contains("day1 830:21.5;1730:18.0"), s);
		}
		await(later(() -> f.loadVics(file)));
		ScheduleTableView l = f.getScheduleEditor().tabs[0];
		assertEquals("setp", l.getVarName());
		assertEquals("en", l.getEnableName());
		assertTrue(l.isStrict());
		assertEquals(1, l.getDigits());
		assertEquals(5.0, l.getMin());
		assertEquals(30.0, l.getMax());
		// the events of a day follow each other
		assertEquals("08:30", l.cells[0][0].getTimeString());
		// Thursday had only event 2, so after loading it sits in slot 0.
		assertEquals("17:30", l.cells[3][0].getTimeString());
		assertEquals(18.0, l.cells[3][0].getValue());
		assertTrue(l.cells[3][1].empty && l.cells[4][0].empty);

		edt(() -> {
			try {
				// makeBinaryData declares checked exceptions, so they are rethrown unchecked
				// inside the event-thread lambda.
				f.program.makeBinaryData();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// external EEPROM block of schedule 1: strict, then per day the count and (hour, minute, value x 10)
		byte[] e = f.program.Schedules.eeprom;
		assertEquals(1, e[0]);
		assertEquals(2, e[1]);
		assertEquals(8, e[2]);
		assertEquals(30, e[3]);
		// Values take two bytes, low byte first: 21.5 with one digit gives 215.
		assertEquals(215, (e[4] & 0xFF) | (e[5] << 8));
		assertEquals(17, e[6]);
		// The second event starts 4 bytes after the first, at e[6]; its value 18 is stored as 180.
		assertEquals(180, (e[8] & 0xFF) | (e[9] << 8));
		// Days are taken 49 bytes apart after the strict byte: day 3, Thursday, counts one event
		// and day 4, Friday, none.
		assertEquals(1, e[1 + 49 * 3]);
		assertEquals(0, e[1 + 49 * 4]);
	}
}
