/*
 * Opens VariablePropsDialog in a running IDE and checks how it judges input: names, initial values
 * against the type's range, which block allows the alarm flag, and array values set through
 * ArrayEditDialog. Each dialog is modal, so the action that shows it runs through later and window
 * waits for the dialog to appear. Edits happen on the event thread through edt, and await returns
 * once OK has closed the dialog and the action has finished.
 */
package certa.vics.ide.variables;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.newProgram;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.ide.MainFrame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Add / duplicate / edit variables through VariablePropsDialog and the rules it applies */
public class VariablePropsDialogTest {


	@Test
	void addRefusesEmptyOrDuplicateNamesAndKeepsAlarmsToRamBooleans() throws Exception {
		MainFrame f = newProgram("atom21.devprops", "VARS");
		VariablesEditor ved = f.getVarsEditor();
		// Started through later because the add action blocks until the modal dialog closes.
		var done = later(() -> ved.actions.add.actionPerformed(null));
		VariablePropsDialog d = window(VariablePropsDialog.class);
		// An empty name disables OK and shows the error label.
		edt(() -> d.tfName.setText(""));
		assertFalse(d.btnOk.isEnabled());
		assertTrue(d.lblError.isVisible());
		edt(() -> d.tfName.setText("two words"));
		assertFalse(d.btnOk.isEnabled());
		edt(() -> {
			d.tfName.setText("pump");
			d.cbxType.setSelectedIndex(0); // bool
			// Blocks are chosen by their index in the dialog's own block list.
			d.cbxBlock.setSelectedIndex(d.blocks.indexOf(f.program.RamVars));
		});
		assertTrue(d.chkAlarm.isEnabled());
		edt(() -> {
			d.chkAlarm.doClick();
			d.chkArchived.doClick();
			d.tfValue.setText("2"); // out of the bool range
		});
		// A bool accepts only 0 or 1, so 2 keeps OK disabled.
		assertFalse(d.btnOk.isEnabled());
		edt(() -> {
			d.tfValue.setText("1");
			d.btnOk.doClick();
		});
		await(done);
		VariableDef pump = ved.locateVar("pump", f.program.RamVars);
		assertTrue(pump.isAlarm() && pump.isArchived());
		assertEquals(1.0, pump.getInitValue());

		// a second "pump" in RAM is refused, in EEPROM it is another variable; EEPROM takes no alarm
		done = later(() -> ved.duplicateVariable(pump));
		VariablePropsDialog d2 = window(VariablePropsDialog.class);
		assertFalse(d2.btnOk.isEnabled());
		assertEquals(d2.lblError.getText(), certa.vics.I18n.str(197));
		// Moving the copy to EEPROM clears the clash and turns the alarm box off.
		edt(() -> d2.cbxBlock.setSelectedIndex(d2.blocks.indexOf(f.program.EepromVars)));
		assertTrue(d2.btnOk.isEnabled());
		assertFalse(d2.chkAlarm.isEnabled());
		edt(() -> d2.btnOk.doClick());
		await(done);
		VariableDef copy = ved.locateVar("pump", f.program.EepromVars);
		assertFalse(copy.isAlarm());
		assertTrue(pump != copy && ved.getAllDefines().contains(copy));
	}

	@Test
	void arrayValuesComeFromTheArrayDialog() throws Exception {
		MainFrame f = newProgram("atom21.devprops", "ARRAYS");
		VariablesEditor ved = f.getVarsEditor();
		VariableDef vd = new VariableDef(ved, f.program.RamVars, "table", 2, false, false, 0);
		edt(() -> ved.addVariable(vd));
		// showDialog returns true when closed with OK; the check runs inside the background task.
		var done = later(() -> assertTrue(VariablePropsDialog.showDialog(vd, VariablesEditor.COL_ARRAY, false)));
		VariablePropsDialog d = window(VariablePropsDialog.class);
		edt(() -> {
			d.chkArray.doClick();
			d.tfArraySize.setText("3");
		});
		// With the array box on, the single value field is hidden and values come from the array
		// dialog.
		assertFalse(d.tfValue.isVisible());
		var arr = later(() -> d.btnArray.doClick());
		ArrayEditDialog a = window(ArrayEditDialog.class);
		edt(() -> {
			a.chkEmpty.doClick();
			for (int i = 0; i < 3; i++)
				a.model.setValueAt(10.0 * i, i, ArrayEditDialog.COL_VALUE);
			// The values set are 10.0 * i, so 0, 10 and 20; emptying row 1 must leave its 10.0.
			a.table.editCellAt(1, ArrayEditDialog.COL_VALUE); // a cell emptied by the user keeps its value
			((javax.swing.JTextField) a.table.getEditorComponent()).setText("");
			a.table.getCellEditor().stopCellEditing();
			a.btnOk.doClick();
		});
		await(arr);
		edt(() -> d.btnOk.doClick());
		await(done);
		assertEquals(3, vd.getArraySize());
		assertEquals(Arrays.asList(0.0, 10.0, 20.0), vd.getInitValuesArray());
		// Index 2 of the int array in RAM gives this full name.
		assertEquals("Ram.i.table[2]", new VariableRef(vd, 2).fullName());

		// the size retyped passes through "" and keeps the values
		done = later(() -> VariablePropsDialog.showDialog(vd, VariablesEditor.COL_ARRAY, false));
		VariablePropsDialog d2 = window(VariablePropsDialog.class);
		edt(() -> {
			d2.tfArraySize.setText("");
			d2.tfArraySize.setText("3");
			d2.btnOk.doClick();
		});
		await(done);
		assertEquals(Arrays.asList(0.0, 10.0, 20.0), vd.getInitValuesArray());
	}
}
