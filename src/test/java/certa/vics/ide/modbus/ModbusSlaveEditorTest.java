/*
 * Drives the Modbus slave editor of a new program and checks what it produces. The first test maps
 * a RAM variable into the second profile's holding-register table, compiles on the event thread
 * through later and await, and checks the compiled profiles and that profile's HTML export. The
 * second builds a standalone register table and switches it between coil and register functions.
 */
package certa.vics.ide.modbus;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.newProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.compiler.ModbusSlaveProfile;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each slave profile has its own four tables; they compile into program.slaveProfiles and export as HTML */
public class ModbusSlaveEditorTest {
	@TempDir
	File dir;

	@Test
	void eachProfileCompilesItsOwnTables() throws Exception {
		MainFrame f = newProgram("atom21.devprops", "MODBUS");
		ModbusSlaveEditor me = f.getModbusEditor();
		assertEquals(f.program.slaveProfiles.length, ModbusSlaveEditor.PROFILES.length);
		VariableDef vd = new VariableDef(f.getVarsEditor(), f.program.RamVars, "setpoint", 3, false, false, 0);
		edt(() -> {
			f.getVarsEditor().addVariable(vd);
			f.setEditor(MainFrame.MB_PROFILES_EDITOR);
			// Profile tab 1 and its sub-tab 3 select the second profile's holding-register table,
			// which getCurrentTable must return as hregs[1].
			me.tabbedPane.setSelectedIndex(1);
			me.profilePanes[1].setSelectedIndex(3);
		});
		assertEquals(1, me.getCurrentProfileIndex());
		ModbusTableView hr = me.getCurrentTable();
		assertSame(me.hregs[1], hr);
		edt(() -> {
			// Size index 2 gives two registers, so row 1 is the second one; the compiled table
			// holds exactly two entries with the variable at index 1.
			hr.cmbxTableSize.setSelectedIndex(2);
			hr.model.setValueAt(new VariableRef(vd, 0), 1, ModbusTableView.COL_VAR);
		});
		assertTrue(vd.isUsed());
		// updateProgram declares checked exceptions, so they are rethrown unchecked inside the
		// Runnable passed to later.
		await(later(() -> {
			try {
				f.updateProgram(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
		ModbusSlaveProfile p = f.program.slaveProfiles[1];
		assertEquals(2, p.HRs.size());
		assertSame(new VariableRef(vd, 0).getCompiledVar(), p.HRs.get(1).var);
		// The first profile was never touched, so the mapping must not appear in it.
		assertTrue(f.program.slaveProfiles[0].HRs.isEmpty());

		File html = new File(dir, "map.html");
		edt(() -> me.exportText(html, 1));
		String s = Files.readString(html.toPath());
		assertTrue(s.contains("setpoint") && s.contains(ModbusSlaveEditor.PROFILES[1]), s);

	}

	/** A request's register table (RS485 master) switched between coils and registers shows the digits column only for registers */
	@Test
	void digitsColumnFollowsTheTableType() throws Exception {
		MainFrame f = newProgram("atom21.devprops", "MODBUS");
		edt(() -> {
			ModbusTableView t = new ModbusTableView(f.getModbusEditor(), "Registers", false, false, null, true);
			ArrayList<RegView> regs = new ArrayList<>(List.of(new RegView(null, 1)));
			t.setRegList(0, regs, true, true, f.getVarsEditor()); // read coils
			assertEquals(3, t.table.getColumnCount());
			t.setStartAddress(0, false, true, f.getVarsEditor()); // read holding registers
			assertEquals(ModbusTableView.COL_DIGITS, t.table.convertColumnIndexToView(ModbusTableView.COL_DIGITS));
			t.setRegList(0, regs, true, true, f.getVarsEditor());
			// Loading a coil list again removes the digits column from the view, so the comment
			// column moves to view index 2.
			assertEquals(-1, t.table.convertColumnIndexToView(ModbusTableView.COL_DIGITS));
			assertEquals(2, t.table.convertColumnIndexToView(ModbusTableView.COL_COMMENT));
		});
	}
}
