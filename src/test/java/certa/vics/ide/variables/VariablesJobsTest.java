/*
 * Runs the variables editor's actions in a live IDE: add, edit properties, duplicate, delete, copy
 * and paste, the user/system filter and a system variable's dialog, each driven through its
 * dialog. Every modal dialog is opened through later, found with window, filled on the event
 * thread with edt and awaited after OK. Results are checked through locateVar, and again on the
 * loaded program after a save and reload through MainFrame into a temporary file.
 */
package certa.vics.ide.variables;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.find;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.newProgram;
import static certa.vics.ide.IdeDriver.text;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.I18n;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.MainFrame;
import certa.vics.ide.ui.VariableCreateDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The variables editor's jobs in the running IDE: add, edit, duplicate, delete, copy/paste, system values */
public class VariablesJobsTest {
	/**
	 * JUnit gives each test a new empty folder for the saved program files.
	 */
	@TempDir
	File dir;

	/**
	 * Initial values by type index: bool, int, float.
	 */
	static final String[] VALUES = { "1", "-7", "2.5" };

	/** Add (Insert) through VariablePropsDialog: block index, type index (bool, int, float) */
	static VariableDef add(VariablesEditor ved, String name, int block, int type, String value) throws Exception {
		// The action is started in the background since it blocks until the dialog closes.
		var done = later(() -> ved.actions.add.actionPerformed(null));
		VariablePropsDialog d = window(VariablePropsDialog.class);
		edt(() -> {
			d.tfName.setText(name);
			d.cbxBlock.setSelectedIndex(block);
			d.cbxType.setSelectedIndex(type);
			d.tfValue.setText(value);
			d.taComment.setText("comment of " + name);
			d.btnOk.doClick();
		});
		await(done);
		// The variable is looked up in the block the dialog listed at the chosen index.
		return ved.locateVar(name, d.blocks.get(block));
	}

	/** Answers the message box the action opens, returns its text */
	static String refused(Runnable action) throws Exception {
		var done = later(action);
		// The first dialog to appear is taken as the action's message box.
		JDialog box = window(JDialog.class);
		String s = text(box);
		// Hiding the box ends its modal loop so the action can return.
		edt(() -> box.setVisible(false));
		await(done);
		return s;
	}

	@Test
	void variablesOfEachMemoryAndTypeAreAddedEditedDeletedAndComeBack() throws Exception {
		// Twelve variables are added, named v followed by block and type index; v21, for one, is
		// the NVRAM int holding -7.
		MainFrame f = newProgram("mentor30.devprops", "VARS");
		VariablesEditor ved = f.getVarsEditor();
		// RAM, EEPROM, NVRAM, constants x bool, int, float
		for (int b = 0; b < 4; b++)
			for (int t = 0; t < 3; t++)
				assertNotNull(add(ved, "v" + b + t, b, t, VALUES[t]), "v" + b + t);
		// an array with its values
		var done = later(() -> ved.actions.add.actionPerformed(null));
		// The array curve is an EEPROM float (block 1, type 2) of three values.
		VariablePropsDialog d = window(VariablePropsDialog.class);
		edt(() -> {
			d.tfName.setText("curve");
			d.cbxBlock.setSelectedIndex(1);
			d.cbxType.setSelectedIndex(2);
			d.chkArray.doClick();
			d.tfArraySize.setText("3");
		});
		var arr = later(() -> d.btnArray.doClick());
		ArrayEditDialog a = window(ArrayEditDialog.class);
		edt(() -> {
			// The box is left unticked and the update action runs before the values are typed; the
			// values 1.5 * i give 0, 1.5 and 3.0.
			a.chkEmpty.setSelected(false);
			a.update.actionPerformed(null);
			for (int i = 0; i < 3; i++)
				a.model.setValueAt(1.5 * i, i, ArrayEditDialog.COL_VALUE);
			a.btnOk.doClick();
		});
		await(arr);
		edt(() -> d.btnOk.doClick());
		await(done);

		// Properties: another value and an alarm for the RAM bool
		VariableDef v00 = ved.locateVar("v00", f.program.RamVars);
		// Properties acts on the selected variable.
		edt(() -> ved.selectVariable(v00));
		done = later(() -> ved.actions.editProps.actionPerformed(null));
		VariablePropsDialog p = window(VariablePropsDialog.class);
		edt(() -> {
			// v00 gets 0 here, which is why the reload expects 0 for it alone.
			p.tfValue.setText("0");
			p.chkAlarm.doClick();
			p.chkArchived.doClick();
			p.btnOk.doClick();
		});
		await(done);
		assertTrue(v00.isAlarm() && v00.isArchived());

		// Duplicate: the same name in the same memory is refused, another name is taken
		VariableDef v21 = ved.locateVar("v21", f.program.NvramVars);
		edt(() -> ved.selectVariable(v21));
		// The copy keeps v21's name in the same NVRAM block, so OK starts disabled.
		done = later(() -> ved.actions.duplicate.actionPerformed(null));
		VariablePropsDialog c = window(VariablePropsDialog.class);
		assertFalse(c.btnOk.isEnabled());
		assertEquals(I18n.str(197), c.lblError.getText());
		edt(() -> {
			c.tfName.setText("spare");
			c.btnOk.doClick();
		});
		await(done);
		VariableDef spare = ved.locateVar("spare", f.program.NvramVars);
		// The renamed copy keeps the source's value, -7.
		assertEquals(-7.0, spare.getInitValue());

		// Delete: an unused variable goes, a variable in the menu stays
		edt(() -> ved.selectVariable(spare));
		edt(() -> ved.actions.delete.actionPerformed(null));
		// A null block searches every block, and the deleted variable is found in none.
		assertNull(ved.locateVar("spare", null));
		VariableDef v12 = ved.locateVar("v12", f.program.EepromVars);
		// Placing v12 in the menu makes it used, so its delete is refused with a message.
		done = later(() -> f.getUiEditor().createItemVar());
		VariableCreateDialog vc = window(VariableCreateDialog.class);
		edt(() -> {
			find(vc, JComboBox.class).setSelectedItem(new VariableRef(v12, 0));
			vc.getRootPane().getDefaultButton().doClick();
		});
		await(done);
		edt(() -> ved.selectVariable(v12));
		assertEquals(I18n.str(149), refused(() -> ved.actions.delete.actionPerformed(null)));
		assertTrue(ved.getAllDefines().contains(v12));

		// the filter shows the user or the system variables
		long user = ved.getAllDefines().stream().filter(v -> !v.isSystem()).count();
		edt(() -> ved.cbxFilter.setSelectedIndex(1));
		assertEquals(user, ved.table.getRowCount());
		edt(() -> ved.cbxFilter.setSelectedIndex(2));
		assertEquals(ved.getAllDefines().size() - user, ved.table.getRowCount());
		edt(() -> ved.cbxFilter.setSelectedIndex(0));

		File file = new File(dir, "vars.vics-fbd");
		// Each save and load runs in the background and is awaited like a dialog action.
		await(later(() -> f.saveVics(file, false)));
		await(later(() -> f.loadVics(file)));
		// The editor is fetched again after loading.
		VariablesEditor loaded = f.getVarsEditor();
		List<VariablesBlock> blocks = List.of(f.program.RamVars, f.program.EepromVars, f.program.NvramVars, f.program.Constants);
		for (int b = 0; b < 4; b++)
			for (int t = 0; t < 3; t++) {
				VariableDef v = loaded.locateVar("v" + b + t, blocks.get(b));
				// Type codes are the dialog's type index plus one.
				assertEquals(t + 1, v.getValueType(), v.getFullName());
				// Every variable but v00 keeps its value from VALUES.
				assertEquals(b == 0 && t == 0 ? 0 : Double.parseDouble(VALUES[t]), v.getInitValue(), v.getFullName());
				assertEquals("comment of v" + b + t, v.getCommentStr());
			}
		VariableDef a00 = loaded.locateVar("v00", f.program.RamVars);
		assertTrue(a00.isAlarm() && a00.isArchived());
		assertEquals(Arrays.asList(0.0, 1.5, 3.0), loaded.locateVar("curve", f.program.EepromVars).getInitValuesArray());
		assertNotNull(loaded.locateVar("v12", f.program.EepromVars));
		assertNull(loaded.locateVar("spare", null));
	}

	@Test
	void copiedVariablesArePastedIntoThisAndAnotherProgram() throws Exception {
		MainFrame f = newProgram("mentor30.devprops", "COPY");
		VariablesEditor ved = f.getVarsEditor();
		// level is an NVRAM int holding 12.
		VariableDef src = add(ved, "level", 2, 1, "12");
		edt(() -> ved.selectVariable(src));
		edt(() -> ved.actions.copy.actionPerformed(null));
		// Pasting into the block where level already exists names the copy level_new.
		edt(() -> ved.actions.paste.actionPerformed(null));
		VariableDef again = ved.locateVar("level_new", f.program.NvramVars);
		assertEquals(12.0, again.getInitValue());
		assertTrue(again != src);

		// A new program for another device receives the same copied variable under its own name,
		// with its type, value and comment.
		MainFrame g = newProgram("simplex201.devprops", "PASTE");
		VariablesEditor ved2 = g.getVarsEditor();
		edt(() -> ved2.actions.paste.actionPerformed(null));
		VariableDef v = ved2.locateVar("level", g.program.NvramVars);
		assertEquals(Variable.TYPE_INT, v.getValueType());
		assertEquals(12.0, v.getInitValue());
		assertEquals("comment of level", v.getCommentStr());
	}

	@Test
	void systemVariableValuesStayInTheirTypesRangeAndAreSaved() throws Exception {
		MainFrame f = newProgram("mentor30.devprops", "SYSTEM");
		VariablesEditor ved = f.getVarsEditor();
		// RS485_1_ID is looked up among the device's system store variables and edited in
		// SysVariableDialog.
		VariableDef id = ved.locateVar("RS485_1_ID", f.program.device.SysStoreVars);
		edt(() -> ved.selectVariable(id));
		var done = later(() -> ved.actions.editProps.actionPerformed(null));
		SysVariableDialog d = window(SysVariableDialog.class);
		edt(() -> d.tfValue.setText("40000"));
		// 40000 exceeds the int range, so OK is disabled and the error names the upper bound
		// 32767.
		assertFalse(d.btnOk.isEnabled());
		assertTrue(d.lblValueError.getText().contains("32767"));
		edt(() -> {
			d.tfValue.setText("7");
			d.btnOk.doClick();
		});
		await(done);
		assertEquals(7.0, id.getInitValue());
		File file = new File(dir, "sys.vics-fbd");
		await(later(() -> f.saveVics(file, false)));
		await(later(() -> f.loadVics(file)));
		// The value is read back from the reloaded program.
		assertEquals(7.0, f.getVarsEditor().locateVar("RS485_1_ID", f.program.device.SysStoreVars).getInitValue());
	}

	@Test
	void onlyAlarmsKeepTheArchivedMark() {
		// No editor is needed: an int variable built with both flags set reports neither.
		VariableDef v = new VariableDef(null, new VariablesBlock("Ram", "RAM", false), "x", Variable.TYPE_INT, true, true, 0);
		assertFalse(v.isAlarm() || v.isArchived());
	}
}
