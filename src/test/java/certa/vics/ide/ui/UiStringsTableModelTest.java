/*
 * Builds a text menu item for a new int variable in a fresh program's UI editor. It selects the
 * item in the tree so the editor's strings table model follows it, then checks the table's rows, a
 * text edited through the table, and that the table empties once the item stops being a text item.
 * UI changes run on the event thread through edt, and assertions run on the test thread
 * afterwards.
 */
package certa.vics.ide.ui;

import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.find;
import static certa.vics.ide.IdeDriver.newProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** The texts table of a text menu item: one row per value, the text column edits the item */
public class UiStringsTableModelTest {
	@Test
	void editsTheTextsOfTheSelectedTextItem() throws Exception {
		MainFrame f = newProgram("mentor30.devprops", "MENU");
		UiEditor ui = f.getUiEditor();
		VariableDef vd = new VariableDef(f.getVarsEditor(), f.program.RamVars, "mode", 2, false, false, 0);
		// A one-element array lets the lambda hand the new item back to the test.
		MenuItemVariableView[] item = new MenuItemVariableView[1];
		edt(() -> {
			f.getVarsEditor().addVariable(vd);
			f.setEditor(MainFrame.UI_EDITOR);
			item[0] = new MenuItemVariableView(ui, ui.mainMenu, null, 0, "Mode", new VariableRef(vd, 0));
			item[0].setIsText(true);
			item[0].setStringsCount(2);
			// Tells the tree about the new child before its path is selected.
			ui.treeModel.fireStructureChanged(ui.mainMenu);
			find(ui, JTree.class).setSelectionPath(new TreePath(item[0].getPath()));
		});
		UiStringsTableModel m = ui.stringsModel;
		assertEquals(2, m.getRowCount());
		// Column 0 holds the value index of the row, so row 1 shows 1.
		assertEquals(1, m.getValueAt(1, 0));
		edt(() -> {
			f.setCurrentFile(null);
			m.setValueAt("Auto", 1, 1);
		});
		assertEquals("Auto", item[0].textStrings.get(1));
		assertTrue(item[0].toString().contains("0|Auto"), item[0].toString());
		assertTrue(ui.isModified());
		edt(() -> item[0].setIsText(false));
		// Rows are recounted only when the table is told; with the item no longer a text item,
		// none remain.
		m.fireTableChanged();
		assertEquals(0, m.getRowCount());
	}
}
