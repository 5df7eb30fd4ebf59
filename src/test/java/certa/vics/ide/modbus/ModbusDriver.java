package certa.vics.ide.modbus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.compiler.Variable;
import certa.vics.ide.IdeDriver;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableRef;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;

/** Test helpers: a Modbus register table edited the way the user does it (size combo, variable and digits cells). */
public final class ModbusDriver {

	/** Waits (up to 20 s) until the condition, checked on the event thread, holds */
	public static void until(BooleanSupplier condition) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		boolean[] ok = new boolean[1];
		// 400 checks × 50 ms sleep gives the 20 s limit.
		for (int i = 0; i < 400 && !ok[0]; i++) {
			// invokeAndWait reads Swing state on the event thread and returns only after the
			// check.
			SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
			if (!ok[0])
				Thread.sleep(50);
		}
		assertTrue(ok[0], "condition not reached");
	}

	/** Opens the program file in the IDE */
	public static MainFrame open(Path file) throws Exception {
		MainFrame f = IdeDriver.frame();
		IdeDriver.edt(() -> {
			// Loading runs on the event thread, like the editor changes made after it.
			f.loadVics(file.toFile());
			f.getModbusEditor().tabbedPane.setSelectedIndex(0); // the first slave profile shown
		});
		return f;
	}

	public static void setSize(ModbusTableView t, int size) {
		// The selected index is the register count: index 2 gives two registers.
		t.cmbxTableSize.setSelectedIndex(size);
	}

	/** Chooses the variable of the given name from the cell's list, as the cell editor does. */
	public static void setVar(ModbusTableView t, int row, String name) {
		// Uses the exact entry offered by the variable combo, as the cell editor would.
		t.model.setValueAt(ref(t.cmbxVarlist.getModel(), name), row, ModbusTableView.COL_VAR);
	}

	public static void setDigits(ModbusTableView t, int row, String digits) {
		t.model.setValueAt(digits, row, ModbusTableView.COL_DIGITS);
	}

	public static VariableRef ref(ComboBoxModel<VariableRef> m, String name) {
		// Null entries are skipped; the first entry with a matching short name is used.
		for (int i = 0; i < m.getSize(); i++)
			if (m.getElementAt(i) != null && m.getElementAt(i).shortName().equals(name))
				return m.getElementAt(i);
		throw new AssertionError(name + " is not offered");
	}

	/** @return the variable names of the table, "-" for an empty register */
	public static String names(ModbusTableView t) {
		StringBuilder s = new StringBuilder();
		for (RegView r : t.list)
			s.append(r.var != null ? r.var.shortName() + (r.var.type() == Variable.TYPE_FLOAT ? "/" + r.digits : "") : "-").append(' ');
		return s.toString().trim();
	}

}
