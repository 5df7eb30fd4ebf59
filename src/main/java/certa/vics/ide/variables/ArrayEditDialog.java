/*
 * Lets the user edit a list of doubles in a two-column table of row index and value, with a
 * checkbox that marks the whole list as empty. One dialog instance is kept in a static field and
 * reused. showDialog loads a working copy through setControls and shows the dialog. Only if OK was
 * pressed does it write the result back into the caller's list through updateArray. A NaN first
 * element means empty; while the box is checked the table is disabled, shows zeros and accepts no
 * edits.
 */
package certa.vics.ide.variables;

import certa.vics.I18n;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class ArrayEditDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Created on the first showDialog call and reused afterwards, so the listeners built in the
	 * constructor act on this field rather than on the instance.
	 */
	private static ArrayEditDialog dialog;

	public static boolean showDialog(ArrayList<Double> array) {
		if (dialog == null)
			dialog = new ArrayEditDialog(MainFrame.instance);

		dialog.table.requestFocusInWindow();
		// Reset before showing, because okPressed is read once setVisible(true) returns and would
		// otherwise keep the previous call's answer.
		dialog.okPressed = false;

		// Настраиваем значения контролов
		dialog.setControls(array);

		// Новое расположение формы
		dialog.setLocationRelativeTo(dialog.getParent());
		
		// Показываем форму
		dialog.setVisible(true);
		
		// Cancel and Escape only hide the dialog, so the caller's list stays untouched and false
		// is returned.
		if (dialog.okPressed) {
			dialog.updateArray(array);
			return true;
		}
		
		return false;
	}	
	
	//---------------------------------------------------------------------------------------
	// Переменные класса
	//---------------------------------------------------------------------------------------
	public static final int COL_INDEX = 0;
	public static final int COL_VALUE = 1;
	public static final String[] COLUMNS = new String[] {I18n.str(206), I18n.str(207) };

	boolean okPressed;
	JButton btnOk;
	JPanel pnlParams;
	JCheckBox chkEmpty;	
	JTable table;
	ArrayTableModel model;
	/**
	 * Mirrors the checkbox: it is set from the first element in setControls and from chkEmpty in
	 * update, and read by the table model and updateArray.
	 */
	boolean isEmpty;
	
	/**
	 * Working copy shown and edited by the table; the caller's list changes only in updateArray.
	 */
	ArrayList<Double> array = new ArrayList<>();
	
	/**
	 * Runs on checkbox clicks and is also called with a null event from setControls, so the
	 * table's enabled state matches the loaded data.
	 */
	ActionListener update = new ActionListener() {		
		@Override
		public void actionPerformed(ActionEvent e) {
			isEmpty = chkEmpty.isSelected();
			table.setEnabled(!isEmpty);					
		}
	};
	
	public ArrayEditDialog(JFrame parent) {
		super(parent, I18n.str(201));
		
		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};

		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.okPressed = true;
				dialog.setVisible(false);
			}
		};

		//---------------------------------------------------------------------------------------
		// Панель контролов
		//---------------------------------------------------------------------------------------
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		//---------------------------------------------------------------------------------------
		// Панель контролов
		//---------------------------------------------------------------------------------------
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		//---------------------------------------------------------------------------------------
		// Таблица
		//---------------------------------------------------------------------------------------		
		model = new ArrayTableModel();
		table = new JTable(model);
		chkEmpty = new JCheckBox(I18n.str(208));
		chkEmpty.addActionListener(update);
		setupTable();
		
		pnlContents.add(chkEmpty, "alignx center, wrap");
		pnlContents.add(new JScrollPane(table), "");

		JButton btn = new JButton(I18n.str(128));
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");

		//---------------------------------------------------------------------------------------
		// Параметры формы
		//---------------------------------------------------------------------------------------
		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
				
		pack();
		setResizable(false);		
	}
	
	private void setupTable() {
		// Commits an edit in progress when focus leaves the table, for example when OK is clicked,
		// so the typed value reaches setValueAt.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setAutoCreateRowSorter(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumnModel cm = table.getColumnModel();
		cm.getColumn(COL_INDEX).setPreferredWidth(50);
		cm.getColumn(COL_INDEX).setCellRenderer(new IdeTableCellRenderer(SwingConstants.CENTER, 8));
		cm.getColumn(COL_VALUE).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));

		int height = table.getRowHeight();
		table.setRowHeight(height + 6);
		table.setPreferredScrollableViewportSize(new Dimension(200, 300));
	}
	
	void setControls(ArrayList<Double> array) {
		this.array = new ArrayList<>(array);
		// Requires a non-empty list, since get(0) throws on an empty one; only the first element
		// decides the empty state.
		isEmpty = array.get(0).isNaN();
		
		// NaN elements are shown as 0.0, so [3.0, NaN] is loaded as [3.0, 0.0] and returned that
		// way if OK is pressed with the box unchecked.
		for (int i = 0; i < this.array.size(); i++) {
			if (this.array.get(i).isNaN())
				this.array.set(i, 0.0);
		}
		
		chkEmpty.setSelected(isEmpty);
		model.fireTableDataChanged();
		
		update.actionPerformed(null);
	}
	
	void updateArray(ArrayList<Double> array) {
		// Keeps the caller's list length and turns every element into NaN, which setControls later
		// reads back as empty.
		if (isEmpty) {
			for (int i = 0; i < array.size(); i++)
				array.set(i, Double.NaN);
		} else {
			// Replaces the contents in place so the caller's reference stays valid.
			array.clear();
			array.addAll(this.array);
		}
	}

	class ArrayTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return array.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
	    public String getColumnName(int column) {
	        return COLUMNS[column];
	    }

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == COL_INDEX)
				return String.class;
			else if (columnIndex == COL_VALUE)
				return Double.class;
			
			return Object.class;
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The index column is never editable, and nothing is editable while the list is marked
			// empty.
			return columnIndex == COL_VALUE && !isEmpty;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_VALUE && aValue != null) // очищенная ячейка сохраняет значение
				array.set(rowIndex, (Double)aValue);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The index column shows the zero-based row number; the value column shows 0.0 while
			// the list is marked empty.
			if (columnIndex == COL_INDEX)
				return rowIndex;
			else if (columnIndex == COL_VALUE)
				return isEmpty ? Double.valueOf(0.0) : array.get(rowIndex);
					
			return null;
		}		
	}
}
