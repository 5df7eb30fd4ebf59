/*
 * Exercises the LCD-menu editor through its actions and modal dialogs in the running IDE. Helpers
 * add variables, add a variable item by choosing it in VariableCreateDialog, dump the menu tree as
 * indented text, export the UI through the file chooser, and drag tree rows with real mouse
 * events. The tests build and rearrange a menu and compare its dump before and after save and
 * load. They check that a submenu cannot be dropped into its own child, that an item without a
 * variable fails when the image is built, and that pasted items get variables in another program
 * through VarsMapDialog.
 */
package certa.vics.ide.ui;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.find;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.pressAndMove;
import static certa.vics.ide.IdeDriver.newProgram;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.compiler.MenuItemVariable;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VarsMapDialog;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LCD-menu editor's jobs in the running IDE */
public class UiEditorJobsTest {
	@TempDir
	File dir;

	/**
	 * Adds a variable of the given type to the block through the variables editor on the event
	 * thread and returns its definition.
	 */
	static VariableDef var(MainFrame f, VariablesBlock b, String name, int type) throws Exception {
		VariablesEditor ved = f.getVarsEditor();
		VariableDef v = new VariableDef(ved, b, name, type, false, false, 0);
		edt(() -> {
			ved.addVariable(v);
			ved.notifyChanged();
		});
		return v;
	}

	/** Add variable item: the variable is chosen in VariableCreateDialog */
	static void addVarItem(UiEditor ui, VariableDef v) throws Exception {
		// addVar waits on the modal VariableCreateDialog, so it runs through later while the
		// dialog is filled and closed.
		var done = later(() -> ui.actions.addVar.actionPerformed(null));
		VariableCreateDialog d = window(VariableCreateDialog.class);
		edt(() -> {
			d.cmbxVar.setSelectedItem(new VariableRef(v, 0));
			d.btnOk.doClick();
		});
		await(done);
	}

	static void dump(AMenuItemView item, String tab, StringBuilder sb) {
		// Each line shows the item's text and its visibility variable, indented two spaces per
		// level; the tests compare this dump across save and load.
		sb.append(tab).append(item).append(" / ").append(item.getVisibleVar()).append('\n');
		if (item instanceof MenuItemMenuView)
			for (AMenuItemView i : ((MenuItemMenuView) item).getItems())
				dump(i, tab + "  ", sb);
	}

	static String tree(UiEditor ui) {
		StringBuilder sb = new StringBuilder();
		dump(ui.mainMenu, "", sb);
		return sb.toString();
	}

	/** Export UI: the file is chosen in the file chooser */
	static String exportUi(MainFrame f, File html) throws Exception {
		// Export blocks on the file chooser, so it runs through later; the chooser is found inside
		// the first JDialog that appears.
		var done = later(() -> f.actions.exportUi.actionPerformed(null));
		JDialog d = window(JDialog.class);
		edt(() -> {
			JFileChooser fc = find(d, JFileChooser.class);
			fc.setSelectedFile(html);
			fc.approveSelection();
		});
		await(done);
		return Files.readString(html.toPath());
	}

	@Test
	void menuWithSubmenusAndNumberAndTextItemsIsSavedOpenedAndExported() throws Exception {
		MainFrame f = newProgram("mentor30.devprops", "MENU");
		VariableDef temp = var(f, f.program.RamVars, "temp", Variable.TYPE_FLOAT);
		VariableDef mode = var(f, f.program.RamVars, "mode", Variable.TYPE_INT);
		VariableDef show = var(f, f.program.RamVars, "show", Variable.TYPE_BOOL);
		VariableDef setp = var(f, f.program.EepromVars, "setp", Variable.TYPE_FLOAT);
		UiEditor ui = f.getUiEditor();
		edt(() -> f.setEditor(MainFrame.UI_EDITOR));

		edt(() -> ui.actions.addMenu.actionPerformed(null));
		edt(() -> ui.tfName.setText("Boiler room"));
		// A new menu becomes the focused item, and the variable item added next goes into it.
		MenuItemMenuView boiler = (MenuItemMenuView) ui.focusedItem;
		addVarItem(ui, temp); // into the focused menu
		MenuItemVariableView tItem = ui.focusedVarItem;
		edt(() -> {
			ui.chkVarEditable.doClick();
			ui.cbxVarFloatFmt.setSelectedIndex(1);
			ui.tfVarMin.setText("5");
			ui.tfVarMax.setText("30");
			ui.cbxVisibleVar.setSelectedItem(new VariableRef(show, 0));
			ui.cbxAccess.setSelectedIndex(2);
		});
		// Max 30 with one digit gives 300.
		assertEquals(300, tItem.getNumMax());
		// min / max alone mark the program modified
		edt(() -> ui.markSavedToDisk());
		edt(() -> ui.tfVarMax.setText("31"));
		assertTrue(ui.isModified());

		// With the temp item focused, the new menu is added after it inside Boiler room, not at
		// top level.
		edt(() -> ui.actions.addMenu.actionPerformed(null)); // after the focused item
		edt(() -> ui.tfName.setText("Service"));
		MenuItemMenuView service = (MenuItemMenuView) ui.focusedItem;
		assertEquals(boiler, service.getParent());
		addVarItem(ui, mode);
		edt(() -> {
			ui.chkVarEditable.doClick();
			ui.cbxVarIntFmt.setSelectedIndex(1);
			// Strings count index 2 goes with the three strings filled in; the first column
			// numbers the rows, so row 2 holds 2.
			ui.cbxStringsCount.setSelectedIndex(2);
			String[] s = { "Off", "Auto", "On" };
			for (int i = 0; i < 3; i++)
				ui.tblStrings.getModel().setValueAt(s[i], i, 1);
		});
		assertEquals("Off|Auto|On", ui.focusedVarItem.getValueHint());
		assertEquals(2, ui.stringsModel.getValueAt(2, 0));

		// move: after "temp" in the menu, down, up, into the submenu and out again
		edt(() -> ui.focusItem(tItem));
		// setp goes right after temp, so Boiler room reads temp, setp, Service before the moves.
		addVarItem(ui, setp);
		AMenuItemView sItem = ui.focusedItem;
		// moveDown puts setp after Service at index 2; moveUp brings it back, and moveRight moves
		// it into Service, the next submenu, at its top.
		edt(() -> ui.actions.moveDown.actionPerformed(null));
		assertEquals(2, boiler.getItems().indexOf(sItem));
		edt(() -> ui.actions.moveUp.actionPerformed(null));
		edt(() -> ui.actions.moveRight.actionPerformed(null));
		assertEquals(service, sItem.getParent());
		assertEquals(0, service.getItems().indexOf(sItem));
		// moveLeft takes it out of Service to just before it, index 1 of Boiler room.
		edt(() -> ui.actions.moveLeft.actionPerformed(null));
		assertEquals(boiler, sItem.getParent());
		assertEquals(1, boiler.getItems().indexOf(sItem));
		// duplicate and delete
		edt(() -> ui.actions.duplicate.actionPerformed(null));
		assertEquals(4, boiler.getItems().size());
		assertTrue(ui.focusedItem != sItem && sItem.toString().equals(ui.focusedItem.toString()));
		edt(() -> ui.actions.delete.actionPerformed(null));
		assertEquals(3, boiler.getItems().size());
		// copy the submenu and paste it at the top
		edt(() -> {
			// The copy of Service is pasted while Boiler room is focused, so it lands among Boiler
			// room's items, making two submenus there.
			ui.focusItem(service);
			ui.actions.copy.actionPerformed(null);
			ui.focusItem(boiler);
			ui.actions.paste.actionPerformed(null);
		});
		assertEquals(2, boiler.getItems().stream().filter(i -> i instanceof MenuItemMenuView).count());

		String before = tree(ui);
		// (Off|Auto|On) comes from the mode item's text in the dump, and / show from temp's
		// visibility variable.
		assertTrue(before.contains("Service") && before.contains("(Off|Auto|On)") && before.contains("/ show"), before);
		File file = new File(dir, "menu.vics-fbd");
		await(later(() -> f.saveVics(file, false)));
		await(later(() -> f.loadVics(file)));
		assertEquals(before, tree(f.getUiEditor()));

		String s = exportUi(f, new File(dir, "menu_export.html"));
		// The export shows menu names in bold, temp marked *SERVICE* as set in the access combo,
		// the value strings, and the range with the max changed to 31.
		assertTrue(s.contains("<b>Boiler room</b>]") && s.contains("temp&nbsp;*SERVICE*") && s.contains("Off|Auto|On") && s.contains("5.0 ... 31.0"), s);
	}

	/** Drags one row of the menu tree onto another with the mouse */
	static void drag(JTree t, AMenuItemView from, AMenuItemView to) throws Exception {
		Point[] p = new Point[2];
		edt(() -> {
			// Screen points are computed on the event thread for the two items' rows, 10 pixels in
			// from each row's left edge and at mid-height.
			for (int r = 0; r < t.getRowCount(); r++) {
				Rectangle b = t.getRowBounds(r);
				Point s = new Point(b.x + 10, b.y + b.height / 2);
				SwingUtilities.convertPointToScreen(s, t);
				Object o = t.getPathForRow(r).getLastPathComponent();
				if (o == from)
					p[0] = s;
				if (o == to)
					p[1] = s;
			}
		});
		// pressAndMove presses at the first point and moves to the second; the release there ends
		// the drag.
		pressAndMove(p[0], p[1]).mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(1000); // not on the event thread: a drop that hangs it fails the checks below
	}

	@Test
	void itemsAreDraggedButNoSubmenuIntoItsOwnItems() throws Exception {
		MainFrame f = newProgram("mentor30.devprops", "DRAG");
		VariableDef temp = var(f, f.program.RamVars, "temp", Variable.TYPE_FLOAT);
		UiEditor ui = f.getUiEditor();
		edt(() -> {
			f.setEditor(MainFrame.UI_EDITOR);
			// toFront puts the IDE window on top so the real mouse events reach the tree.
			f.toFront();
			ui.actions.addMenu.actionPerformed(null);
			ui.tfName.setText("Child");
		});
		MenuItemMenuView child = (MenuItemMenuView) ui.focusedItem;
		edt(() -> {
			ui.actions.addMenu.actionPerformed(null);
			ui.tfName.setText("Sub");
			ui.focusItem(child);
			// Child and Sub are siblings in the main menu; moving Child right puts it inside Sub,
			// so Sub becomes its parent.
			ui.actions.moveRight.actionPerformed(null); // into the next submenu
		});
		MenuItemMenuView sub = child.getParent();
		// temp goes into Child, the focused menu, two levels below the main menu.
		addVarItem(ui, temp); // into Child
		AMenuItemView tItem = ui.focusedItem;
		JTree t = find(ui, JTree.class);
		drag(t, tItem, sub);
		assertEquals(sub, tItem.getParent());
		// Sub dropped onto its own Child: refused, the branch stays where it was
		drag(t, sub, child);
		// After the refused drop Sub is still a direct item of the main menu, and Child is still
		// inside it.
		assertTrue(ui.mainMenu.getItems().contains(sub), tree(ui));
		assertEquals(sub, child.getParent());
	}

	@Test
	void menuWithAnItemWithoutVariableCompilesToAnError() throws Exception {
		MainFrame f = newProgram("mentor30.devprops", "NOVAR");
		UiEditor ui = f.getUiEditor();
		// a variable item with no variable assigned yet
		edt(() -> new MenuItemVariableView(ui, ui.mainMenu, null, 0, "Pressure", (MenuItemVariableView) null));
		await(later(() -> {
			try {
				f.updateProgram(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
		// Compiling keeps the item with a null variable; the error comes only when the binary
		// image is built.
		assertNull(((MenuItemVariable) f.program.mainMenu.items.get(0)).getVariable());
		assertEquals("Cannot compile NULL variable", assertThrows(SyntaxError.class, () -> f.program.makeBinaryData()).getMessage());
	}

	@Test
	void pastedItemsBringTheirVariablesIntoAnotherProgram() throws Exception {
		MainFrame f = newProgram("mentor30.devprops", "FROM");
		VariableDef level = var(f, f.program.NvramVars, "level", Variable.TYPE_INT);
		UiEditor ui = f.getUiEditor();
		edt(() -> f.setEditor(MainFrame.UI_EDITOR));
		addVarItem(ui, level);
		edt(() -> ui.actions.copy.actionPerformed(null));

		MainFrame g = newProgram("simplex301.devprops", "TO");
		// The clipboard still holds the level item copied from the first program.
		VariableDef depth = var(g, g.program.NvramVars, "depth", Variable.TYPE_INT);
		// first paste: the item takes a variable of this program
		var done = later(() -> ui.actions.paste.actionPerformed(null));
		VarsMapDialog d = window(VarsMapDialog.class);
		edt(() -> {
			JTable t = find(d, JTable.class);
			// Starting an edit on row 0, column 1 creates the combo editor searched for next;
			// stopping the edit commits the choice before OK.
			t.editCellAt(0, 1);
			JComboBox<?> c = find(t, JComboBox.class);
			for (int i = 0; i < c.getItemCount(); i++)
				if (c.getItemAt(i).toString().endsWith("depth"))
					c.setSelectedIndex(i);
			if (t.isEditing())
				t.getCellEditor().stopCellEditing();
			d.getRootPane().getDefaultButton().doClick();
		});
		await(done);
		assertEquals(depth, ((MenuItemVariableView) ui.mainMenu.getItems().get(0)).getVar().varDef);
		// Mapping the item to depth creates no level variable in the target program.
		assertEquals(null, g.getVarsEditor().locateVar("level", null));
		// second paste: "create new variable"
		done = later(() -> ui.actions.paste.actionPerformed(null));
		VarsMapDialog d2 = window(VarsMapDialog.class);
		// Accepting the dialog unchanged takes its default choice, which creates level in the
		// target's Nvram block.
		edt(() -> d2.getRootPane().getDefaultButton().doClick());
		await(done);
		VariableDef v = g.getVarsEditor().locateVar("level", g.program.NvramVars);
		assertNotNull(v);
		assertEquals(v, ((MenuItemVariableView) ui.mainMenu.getItems().get(1)).getVar().varDef);
		// a program never saved is exported under its ID
		assertTrue(exportUi(g, new File(dir, "to.html")).contains("<h1>TO menu</h1>"));
	}
}
