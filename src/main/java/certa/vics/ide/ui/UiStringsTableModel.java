/*
 * Serves the value texts of the text menu variable that has focus in the UI editor. The model
 * keeps no state of its own: each call reads editor.focusedVarItem again, and a missing or
 * non-text item makes the table empty. After the focused item changes, fireTableChanged must be
 * called so the table reloads. Edits in column 1 are written back to the item, and the tree is
 * told that the item's line changed.
 */
package certa.vics.ide.ui;

import certa.vics.I18n;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Texts shown for the values of a text menu variable (the focused variable item of the UI editor):
 * column 0 = value, column 1 = its text (editable).
 */
public class UiStringsTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private final UiEditor editor;

	public UiStringsTableModel(UiEditor editor) {
		this.editor = editor;
	}

	/**
	 * Returns null unless the focused item exists and is a text item, and every caller treats null
	 * as "no rows".
	 */
	private MenuItemVariableView item() {
		MenuItemVariableView item = editor.focusedVarItem;
		return item != null && item.isText() ? item : null;
	}

	public void fireTableChanged() {
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		MenuItemVariableView item = item();
		return item != null ? item.textStrings.size() : 0;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		// The column titles are strings 239 and 240.
		return I18n.str(239 + column);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Declaring Integer for column 0 lets JTable use its number renderer for the value column.
		return columnIndex == 0 ? Integer.class : String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		MenuItemVariableView item = item();
		// A row past the end of the list returns null instead of throwing, for the case where the
		// table asks for a row before a refresh has caught up.
		if (item == null || rowIndex >= item.textStrings.size())
			return null;
		// The value shown for a text is its row index, so row 3 shows 3.
		return columnIndex == 0 ? Integer.valueOf(rowIndex) : item.textStrings.get(rowIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		MenuItemVariableView item = item();
		// Writes are ignored when there is no text item, when the column is not 1, or when the
		// value is null.
		if (item == null || columnIndex != 1 || aValue == null)
			return;
		item.setString(rowIndex, aValue.toString());
		// the tree shows the texts in the item's line
		editor.treeModel.fireItemChanged(new TreePath(item.getPath()));
	}
}
