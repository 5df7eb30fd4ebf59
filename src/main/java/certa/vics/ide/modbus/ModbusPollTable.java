/*
 * Shows one kind of Modbus register (coils or holding registers) as a four-column Swing table of
 * address, bound variable, live value and comment, and lets the user write new values when the
 * table is writable. setRegList must be called before the table is shown or refreshed; it sizes
 * the parallel arrays values, bad and writing to the register list that PollTableModel reads by
 * row index. Edits typed into the value column go through setValueAt to the matching register of
 * the dialog's connection, while the connection is locked.
 */
package certa.vics.ide.modbus;

import certa.vics.Utils;
import certa.vics.compiler.Variable;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.variables.VariableRef;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ModbusPollTable extends JPanel
{
	private static final long serialVersionUID = 1L;
	final String regName;//coils or hreg
	boolean isBool;
	boolean isWritable;

	//	column ids
	public final static int COL_ADDRESS = 0;
	public final static int COL_VAR = 1;
	public final static int COL_VALUE = 2;
	public final static int COL_COMMENT = 3;

	public final static String[] COLUMNS = {"Адрес", "Переменная", "Значение", "Комментарий"};
	final static int[] DEF_COLUMNS_W = {50, 200, 80, 500};

	//	poll data
	ArrayList<RegView> list;
	/**
	 * values, unsigned, bad and writing are parallel to list: index i in each describes the
	 * register at row i.
	 */
	int[] values;
	boolean[] unsigned;
	boolean[] bad;
	boolean[] writing;

	final PollDialog dialog;
	JTable table;
	PollTableModel model;
	IdeTableCellRenderer commentRender = new IdeTableCellRenderer(SwingConstants.LEFT, 8);
	JTextField tfValueEdit;

	public ModbusPollTable(PollDialog dialog, String regName, boolean isBool, boolean isWritable)
	{
		this.dialog = dialog;
		this.regName = regName;
		this.isBool = isBool;
		this.isWritable = isWritable;

		model = new PollTableModel();
		table = new JTable(model);
		tfValueEdit = new JTextField();
		setupTable();
		setLayout(new BorderLayout());

		JScrollPane scroll = new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Selects the whole text when the editor gains focus, so typing replaces the old value instead
	 * of appending to it.
	 */
	private class SelectAllCellEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 1L;
		public SelectAllCellEditor(final JTextField textField)
		{
			super(textField);
			textField.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					textField.selectAll();
				}
			});
		}
	}

	private void setupTable()
	{
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
//---- setup common
		table.setAutoCreateRowSorter(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);//OFF/LAST_COLUMN/ALL_COLUMNS

		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

//---- set cell renderers and editors

		TableColumnModel tcm = table.getColumnModel();


		tcm.getColumn(COL_ADDRESS).setCellRenderer(new IdeTableCellRenderer(SwingConstants.RIGHT, 8));
		tcm.getColumn(COL_VALUE).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));

		// Only writable tables get a value editor, and isCellEditable also requires a bound
		// variable before it is used.
		if(isWritable)
		{
			//	enable stopping edit on focus lost
			table.putClientProperty("terminateEditOnFocusLost", true);
			tcm.getColumn(COL_VALUE).setCellEditor(new SelectAllCellEditor(tfValueEdit));
		}

		tcm.getColumn(COL_COMMENT).setCellRenderer(commentRender);

		for(int i = 0; i < tcm.getColumnCount(); i++)
		{
			TableColumn c = tcm.getColumn(i);
			if(c.getCellRenderer() == null)
				c.setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		}

//---- setup rows and columns sizes

		int height = table.getRowHeight();
		// This uniform height is later overridden per row by updateTableView.
		table.setRowHeight(height + 6);

		// DEF_COLUMNS_W must have at least as many entries as COLUMNS, or this loop goes out of
		// bounds.
		for(int i = 0; i < tcm.getColumnCount(); i++)
		{
			tcm.getColumn(i).setPreferredWidth(DEF_COLUMNS_W[i]);
		}
	}

	/**
	 * The arrays are reallocated on every call, so any previous poll state is dropped.
	 */
	public void setRegList(ArrayList<RegView> regs)
	{
		this.list = regs;
		values = new int[list.size()];
		unsigned = new boolean[list.size()];
		for(int i = 0; i < list.size(); i++)
		{
			RegView rv = list.get(i);
			unsigned[i] = (rv.var != null && rv.var.type() == Variable.TYPE_INT && rv.var.shortName().contains("(+)"));
		}
		bad = new boolean[list.size()];
		// Every row starts marked bad, so the value column shows "-" for it.
		Arrays.fill(bad, true);
		writing = new boolean[list.size()];
		model.fireTableDataChanged();
		updateTableView();
	}

	/**
	 * Cancels rather than commits, so a half-typed value is discarded and never written.
	 */
	public void stopEditing()
	{
		if(table.isEditing())
			table.getCellEditor().cancelCellEditing();
	}

	/**
	 * Uses list, so it must run after setRegList. Each row gets the comment renderer's preferred
	 * height plus 4, and the comment column width becomes the widest label plus 30, never below
	 * 100.
	 */
	protected void updateTableView()
	{
		TableColumn col = table.getTableHeader().getColumnModel().getColumn(table.convertColumnIndexToView(COL_COMMENT));
		int w = 100;
		for(int r = 0; r < list.size(); r++)
		{
			JLabel c = (JLabel) commentRender.getTableCellRendererComponent(table, model.getValueAt(r, COL_COMMENT), false, false, r, COL_COMMENT);
			Dimension ps = c.getPreferredSize();
			table.setRowHeight(r, ps.height + 4);
			w = Math.max(w, ps.width + 30);
		}
		col.setMinWidth(w);
		col.setPreferredWidth(w);
	}

	class PollTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount()
		{
			return list != null ? list.size() : 0;
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			if(columnIndex == COL_VAR)
				return VariableRef.class;
			else
				return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			RegView reg = list.get(rowIndex);
			return columnIndex == COL_VALUE && isWritable && reg.var != null;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// Locking the connection keeps this write from overlapping other code that
			// synchronizes on the same object.
			if(columnIndex == COL_VALUE && dialog.connection != null)
			{
				synchronized(dialog.connection)
				{
					if(aValue instanceof String)
					{
						String s = (String) aValue;
						double t = Utils.StringToDouble(s);
						// Text that does not parse gives NaN and the edit is silently dropped.
						if(Double.isNaN(t))
							return;
						RegView src = list.get(rowIndex);
						if(src.var == null)
							return;
						// Float variables are stored as scaled integers, e.g. "1.25" with digits 2
						// becomes 125.
						int v = src.var.type() == Variable.TYPE_FLOAT ?
										Utils.Round(t * Math.pow(10, src.digits)) : Utils.Round(t);

						// The register is picked by row index, so row i must map to register
						// address i, matching the address column.
						Register dst = (isBool ? dialog.connection.coils : dialog.connection.hregs)[rowIndex];

						// Accepts -32768 through 65535, covering both signed and unsigned 16-bit
						// input; anything outside is ignored without feedback.
						if(v >= Short.MIN_VALUE && v <= ((1 << 16) - 1))
						{
							dst.writeValue(v);
							fireTableCellUpdated(rowIndex, columnIndex);
						}
					}
				}
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			RegView rv = list.get(rowIndex);
			if(columnIndex == COL_ADDRESS)
			{
				return Integer.toString(rowIndex);
			}
			else if(columnIndex == COL_VAR)
			{
				if(rv.var != null)
					return rv.var;
				return null;
			}
			else if(columnIndex == COL_VALUE)
			{
				if(rv.var != null)
				{
					// The "<-" suffix marks a row whose writing flag is set.
					String wm = writing[rowIndex] ? "<-" : "";
					if(bad[rowIndex])
						return "-";
					else if(rv.var.type() == Variable.TYPE_FLOAT)
					{
						// Reverses the write scaling, e.g. raw 125 with digits 2 displays as 1.25.
						return Utils.FormatDouble(
							values[rowIndex] / Math.pow(10, rv.digits), rv.digits) + wm;
					}
					else if(rv.var.varDef.isUnsigned())
						return (values[rowIndex] & 0xFFFF) + wm;
					else
						return values[rowIndex] + wm;
				}
			}
			else if(columnIndex == COL_COMMENT)
			{
				if(rv.var != null)
				{
					double v = rv.var.getInitValue();
					// v == v is false only for NaN, so the initial value is shown in italics only
					// when the variable has one.
					return "<html>" + (v == v ? "<i>(" + Utils.numToString(v) + ")</i>&emsp;" : "") + rv.var.varDef.getCommentHtml() + "</html>";
				}
				else
					return " ";
			}
			return null;
		}

	}
}
