/*
 * A Swing panel that edits one table of Modbus registers, held as a list of RegView rows that each
 * pair a register offset with a variable and a digit-count index. A toolbar combo sets the row
 * count, and the inner table model reads and writes those rows, showing addresses counted from
 * startAddress. Each edit goes through markModified and refreshes the editor's variable references
 * and action states. Rows come from a slave profile through loadRegs or are adopted by setRegList,
 * go back to the profile through compileRegs, and can be printed as an HTML table. The inUpdate
 * flag stops the size combo's listener from reacting while code sets the combo itself.
 */
package certa.vics.ide.modbus;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.ModbusReg;
import certa.vics.compiler.ModbusSlaveProfile;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ModbusTableView extends JPanel {

	private static final long serialVersionUID = 1L;
	
	final String regName;
	/**
	 * When true, only boolean variables are offered, and the digits column is hidden and not
	 * editable.
	 */
	boolean isBool;
	/**
	 * When true, only writable variables are offered; for master tables the FBD writability check
	 * is used instead.
	 */
	boolean isWritable;
	final boolean isMaster;
	
	/**
	 * Prefix for the stored column-width keys; an empty key skips both loading and saving.
	 */
	final String propsKey;

	/**
	 * Model column indices; the view can drop COL_DIGITS, so view and model indices may differ.
	 */
	public static final int 
	COL_ADDRESS   = 0,
	COL_VAR       = 1,
	COL_DIGITS    = 2,
	COL_COMMENT   = 3;
	
	public static final String[] COLUMNS = {
		I18n.str(404),
		I18n.str(405),
		I18n.str(406),
		I18n.str(407),
	};

	/**
	 * Default preferred widths indexed by model column, used when no width is stored.
	 */
	static final int 
	DEF_COLUMNS_W[] = { 50,   200,   80, 500};
	
	/**
	 * A row's digits field is an index into this array, e.g. digits 2 shows "0.01".
	 */
	static final String[]
	DIGITS = {"1", "0.1", "0.01", "0.001"};
	
	
	/**
	 * Row i is the register at offset i from startAddress; the table model reads this list
	 * directly.
	 */
	public ArrayList<RegView> list = new ArrayList<>();
	
	final IdeEditor editor;
	
	JToolBar pnlParams;
	
	JComboBox<String> cmbxTableSize; // количество элементов таблицы (для resize)
	JTable table;
	public ModbusTableModel model;
	JComboBox<VariableRef> cmbxVarlist;  // для редактирования "variable"; у каждого окна свой!
	JComboBox<String> cmbxDigits; // для редактирования "digits"
	
	IdeTableCellRenderer commentRender = new IdeTableCellRenderer(SwingConstants.LEFT, 8);
	boolean isModified;
	
	private int startAddress;

	/**
	 * Order matters: updateVarList cancels any open edit and rebuilds the combo filter before the
	 * model refires, and the digits column and row heights are fixed last.
	 */
	public void setStartAddress(int addr, boolean isBool, boolean isWritable, VariablesEditor ved) {
		startAddress = addr;
		this.isBool = isBool;
		this.isWritable = isWritable;
		updateVarList(ved);
		model.fireTableDataChanged();
		updateDigitsColumn();
		updateTableView();
	}

	private MouseListener focuser = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			table.requestFocusInWindow();
		}
	};
	/**
	 * True while code itself selects a value in cmbxTableSize, so updateTableSize ignores the
	 * action event that this produces.
	 */
	boolean inUpdate;  
	
	public ModbusTableView(IdeEditor editor, String regName, boolean isBool, boolean isWritable, String propsKey, boolean isMaster) {
		this.editor = editor;
		this.regName = regName;
		this.isBool = isBool;
		this.isWritable = isWritable;
		this.isMaster = isMaster;
		this.propsKey = propsKey;
		
		model = new ModbusTableModel();
		table = new JTable(model);
		
		pnlParams = IdeUtils.newToolBar();
		pnlParams.addMouseListener(focuser);
		cmbxVarlist = new JComboBox<>();
		cmbxTableSize = new JComboBox<>();
		// Entries "0" to "250", so the selected index equals the row count.
		String[] sizes = new String[251];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = Integer.toString(i);
		}
		cmbxTableSize.setModel(new DefaultComboBoxModel<String>(sizes));
		cmbxTableSize.setMaximumRowCount(20);
		cmbxTableSize.addActionListener(updateTableSize);
		
		cmbxDigits = new JComboBox<String>();
		cmbxDigits.setModel(new DefaultComboBoxModel<String>(DIGITS));

		// The table must be set up first, because loadProps sets widths on its columns and may
		// remove the digits column.
		setupTable();
		loadProps();
		
		pnlParams.add(new JLabel(I18n.str(408)),  "");
		pnlParams.add(cmbxTableSize, "");
		
		if (editor instanceof ModbusSlaveEditor) {
			pnlParams.addSeparator();
			pnlParams.add(((ModbusSlaveEditor)editor).actions.delete).setFocusable(false);
		}
		
		setLayout(new BorderLayout());
		add(pnlParams, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);
		
		scroll.addMouseListener(focuser);
		table.getTableHeader().addMouseListener(focuser);
		pnlParams.addMouseListener(focuser);	
		
    	// Removes the table's own Enter binding, so Enter does not move the selection to the next
    	// row.
    	table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "none");

    	IdeUtils.bindActions(table, editor.actions); 
	}

	/**
	 * Sets the local flag and tells the owning editor, which tracks modification for the whole
	 * document.
	 */
	protected void markModified() {
		isModified = true;
		editor.markModified();
	}
		
	/** Проверяет, что в части списка начиная с fromIndex хоть одна переменная назначена. */
	boolean hasVars(int fromIndex) {
		for (int i = fromIndex; i < list.size(); i++) {
			if (list.get(i).var != null)
				return true;
		}
		return false;
	}
	
	/**
	 * Shrinking asks for confirmation only when a dropped row has a variable. Example: old 10, new
	 * 7 gives count 3, and the message names rows 7 to 9 (old-count, old-1). Growing adds
	 * RegView(null, 1) rows without asking.
	 */
	ActionListener updateTableSize = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			if (inUpdate)
				return; // ничего не делаем
			int size = cmbxTableSize.getSelectedIndex();
			if (size >= 0 && size != list.size()) {
				int old = list.size();
				int count = old - size;
				if (count < 1 || !hasVars(size) || IdeUtils.confirmDialog(count == 1 ? I18n.str(411) + " " + (old - 1) + "?" : I18n.str(409) + " " + (old - count) + " " + I18n.str(410) + " " + (old-1) + "?")) {
					while (list.size() > size)
						list.remove(list.size() - 1);
					while (list.size() < size)
						list.add(new RegView(null, 1));
					markModified();
					model.fireTableDataChanged();
					editor.updateVarRefs();
					updateTableView();
					IdeAction.updateAll();
				} else {
					// отмена - восстанавливаем размер списка
					inUpdate = true;
					cmbxTableSize.setSelectedIndex(old);
					inUpdate = false;
				}
			}
		} 
	};

	static final String 
	PROP_COL_WIDTH      = ".colwidth"; 
	
    /**
     * Holds the removed digits column while it is hidden, and is null while it is shown.
     */
    TableColumn digitsColumn;
	
	private void setupTable() {
		// Commits a cell edit when the table loses focus.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setAutoCreateRowSorter(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false); 
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumnModel cm = table.getColumnModel();
		cm.getColumn(COL_ADDRESS).setCellRenderer(new IdeTableCellRenderer(SwingConstants.RIGHT, 8)); 

		cm.getColumn(COL_VAR).setCellEditor(new DefaultCellEditor(cmbxVarlist)); 
		cm.getColumn(COL_DIGITS).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		cm.getColumn(COL_DIGITS).setCellEditor(new DefaultCellEditor(cmbxDigits)); 

		cm.getColumn(COL_COMMENT).setCellRenderer(commentRender);
		
		// Gives a default left-aligned renderer to any column still without one, such as COL_VAR.
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn c = cm.getColumn(i);
			if (c.getCellRenderer() == null)
				c.setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		}
		
		int height = table.getRowHeight();
		// Base height for all rows; updateTableView later sets each row's height from its comment.
		table.setRowHeight(height + 6);
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// обновляем состояние действий редактора
				editor.actions.update(); 
			}
		});
		
	}

	/**
	 * Calling this twice in a row does nothing the second time, because it checks digitsColumn.
	 * The column is re-added at the end of the view and then moved back to view position
	 * COL_DIGITS.
	 */
	private void updateDigitsColumn() {
		TableColumnModel cm = table.getColumnModel();
		if (isBool) {
			if (digitsColumn == null) {
				TableColumn c = cm.getColumn(COL_DIGITS);
				if (c != null)
					digitsColumn = c;
				table.removeColumn(c);
			}
		} else {
			if (digitsColumn != null)  {
				table.addColumn(digitsColumn);
				table.moveColumn(table.getColumnCount() - 1, COL_DIGITS);
				digitsColumn = null;
			}
		}
	}
	
	private void loadProps() {
		if (Utils.strEmpty(propsKey))
			return;
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			// Called from the constructor before updateDigitsColumn, so all four columns are still
			// in the view and i equals the model index.
			cm.getColumn(i).setPreferredWidth(Main.props.getInt(propsKey + PROP_COL_WIDTH + i, DEF_COLUMNS_W[i]));
		}
		updateDigitsColumn();
	}
	
	public void saveProps() {
		if (Utils.strEmpty(propsKey))
			return;
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			// Keys use the model index, so a hidden digits column does not shift the keys of later
			// columns.
			Main.props.saveInt(propsKey + PROP_COL_WIDTH + cm.getColumn(i).getModelIndex(), cm.getColumn(i).getPreferredWidth());
		}
	}
	
	
	/** Обновить список переменных. */
	@SuppressWarnings("unchecked")
	public void updateVarList(VariablesEditor ved) {
		// An open editor is cancelled because the combo it uses is about to get a new model.
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		if (ved == null) 
			return;

		ArrayList<VariableRef> varList = ved.getAllVariables(true, 0);
		
		// var list; для boolean-таблицы оставляем только переменные типа 1
		Iterator<VariableRef> it = varList.iterator();
		if (isBool) {
			while (it.hasNext()) {
				if (it.next().type() != Variable.TYPE_BOOL)
					it.remove();
			}
		}
		// для записываемой таблицы удаляем незаписываемые переменные
		it = varList.iterator();
		if (isWritable) 
			while (it.hasNext()) {
				// Only one branch of the conditional runs, so next() is called once per pass.
				if (isMaster ? !it.next().isWritableInFbd() : !it.next().isWritable())
					it.remove();
			}
		
		// A leading null entry lets the user clear a row's variable.
		varList.add(0, null);
		cmbxVarlist.setModel(new DefaultComboBoxModel<VariableRef>(new Vector<VariableRef>(varList)));
	}

	
	/** Загрузить список регистров. */
	public void loadRegs(ModbusSlaveProfile block, ArrayList<ModbusReg> regs, VariablesEditor ved) {
		// Registers that the profile reports as empty become placeholder rows. With no block the
		// list stays empty and the combo index becomes 0, e.g. 5 registers give index 5.
		list.clear();
		int i = 0;
		if (block != null) {  
			inUpdate = true;
			for (ModbusReg r : regs) {
				if (block.isEmpty(r))
					list.add(new RegView(null, 1));
				else {
					list.add(new RegView(ved.makeRef(r.var), r.digits));
				}
			}
			i = regs.size();
		}
		
		try {
			cmbxTableSize.setSelectedIndex(i); // это не позволит при выключенном updateTableSize изменить размер списка!
		} finally {
			inUpdate = false;
		}
		updateVarList(ved);
		model.fireTableDataChanged();
		updateTableView(); // для комментариев
	}

	/** Загружает список из существующего списка. */
	public void setRegList(int startAddress, ArrayList<RegView> regs, boolean isBool, boolean isWritable, VariablesEditor ved) {
		// The caller's list object is used directly, so later edits here change the caller's list.
		list = regs;
		inUpdate = true;
		try {
			cmbxTableSize.setSelectedIndex(regs.size());
		} finally {
			inUpdate = false;
		}
		setStartAddress(startAddress, isBool, isWritable, ved);
	}
	
	
	
	/** Завершает редактирование ячейки. */
	public void stopEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}
	
	/** Компиляция списка регистров в байт-код.
	 * @throws SyntaxError */
	
	public void compileRegs(ModbusSlaveProfile block, int regType) throws SyntaxError {
		// Ends the edit first so a value still in the combo is stored. Row i allocates register i;
		// empty rows are allocated with a null variable and 0 digits.
		stopEditing();
		for (int i = 0; i < list.size(); i++) {
			RegView r = list.get(i);
			if (r.var != null)
				block.alloc(regType, i, r.var.getCompiledVar(), r.digits);
			else 
				block.alloc(regType, i, null, 0); 
		}
	}

	/**
	 * Each comment is measured through its renderer. The comment column gets at least 100 pixels,
	 * or the widest comment plus 30. The index is converted to a view index because a hidden
	 * digits column shifts it, e.g. model 3 becomes view 2.
	 */
	protected void updateTableView() {
		// подгоняет ширину колонки комментариев и высоту строк
		TableColumn col = table.getTableHeader().getColumnModel().getColumn(table.convertColumnIndexToView(COL_COMMENT)); // модель!!
		int w = 100;
		for (int r = 0; r < list.size(); r++) {
			JLabel c = ((JLabel)commentRender.getTableCellRendererComponent(table, model.getValueAt(r, COL_COMMENT), false, false, r, COL_COMMENT));
			Dimension ps = c.getPreferredSize();
			table.setRowHeight(r, ps.height + 4);
			w = Math.max(w, ps.width + 30); // + возможный скролл
		}
		col.setMinWidth(w);
		col.setPreferredWidth(w);
	}
	
	
	
	/** Print data as an HTML table. */
	public void printData(PrintWriter pw, boolean scale, boolean init) {
		if (list.isEmpty()) {
			pw.println("--");
		} else {
			// The variable column narrows by 6em for each optional column, e.g. 18em when both are
			// shown.
			int w = 30;
			if (scale) w -= 6;
			if (init) w -= 6;
			pw.println("<table>");
			pw.println("<tr><th  style='width:4em'>" + I18n.str(412)
					+ "</th><th style='width:" + w + "em'>" + I18n.str(413) + "</th>"
					+ (scale ? "<th style='width:4em'>" + I18n.str(414) +"</th>" : "")
					+ (init ? "<th style='width:4em'>" + I18n.str(415) + "</th>" : "")
					+ "<th style='width:30em'>" + I18n.str(416) + "</th></tr>");
			for (int i = 0; i < list.size(); i++) {
				pw.print("<tr><td style='text-align: right;'>");
				pw.print(i);
				pw.print("</td>");
				RegView rv = list.get(i);
				if (rv.var != null) {
					pw.print("<td>");
					pw.print(rv.var.shortName());
					if (scale) {
						pw.print("</td><td>");
						// маштабный коэффициент в Modbus
						if (rv.var.type() == Variable.TYPE_FLOAT) {
							// The factor is "x1" followed by one zero per digit, e.g. digits 2
							// prints x100. The cell is empty for non-float variables.
							pw.print("x1");
							for (int j = 0; j < rv.digits; j++)
								pw.print("0");
						}
					}
					if (init) {
						pw.print("</td><td style='text-align: right;'>");
						double v = rv.var.getInitValue();
						// An initial value that is not finite is printed as 0.
						if (!Double.isFinite(v))
							v = 0;
						// начальное значение
						if (rv.var.type() == Variable.TYPE_FLOAT)
							pw.print(Utils.FormatDouble(v, rv.digits));
						else
							pw.print(Utils.numToString(v));
					}
					pw.print("</td><td>");
					pw.print(rv.var.varDef.getCommentHtml());
				} else {
					// Empty rows still print the same number of cells so the columns stay aligned.
					pw.print("<td>--");
					if (scale)
						pw.print("</td><td>");
					if (init)
						pw.print("</td><td>");
					pw.print("</td><td>");
				}
				pw.println("</td></tr>");
			}
			pw.println("</table>");
		}
	}
	
	// =============================================================================================
	
	
	/** Модель данных таблицы. */
	public class ModbusTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 1L;

		
		@Override
		public int getRowCount() {
			return list.size();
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
			if (columnIndex == COL_VAR)
				return VariableRef.class;
			else 
				return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The variable column is always editable. Digits can be edited only in non-boolean
			// tables, and only for rows bound to a float variable.
			RegView reg = list.get(rowIndex);
			// у boolean-таблицы выбора количества цифр нет.
			return columnIndex == COL_VAR || (!isBool && columnIndex == COL_DIGITS && reg.var != null && reg.var.type() == Variable.TYPE_FLOAT);
		}
		
		// список digits как список строк
		List<String> DIGITS_LIST = Arrays.asList(ModbusTableView.DIGITS);

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_VAR) {
				VariableRef v = null;
				// Any value that is not a VariableRef, such as the leading null entry, clears the
				// row.
				if (aValue instanceof VariableRef) 
					v = (VariableRef)aValue;
				RegView reg = list.get(rowIndex);
				// Choosing the same variable again changes nothing and does not mark the document
				// modified.
				if (!VariableRef.sameVar(reg.var, v)) {
					reg.var = v;
					markModified();
					editor.updateVarRefs();
					fireTableRowsUpdated(rowIndex, rowIndex);
					updateTableView();
					IdeAction.updateAll();
				}
			} else if (columnIndex == COL_DIGITS) {
				RegView reg = list.get(rowIndex);
				// indexOf gives -1 for a string not in DIGITS, and such values are ignored.
				int d = DIGITS_LIST.indexOf(aValue);
				if (d >= 0 && d != reg.digits) {
					reg.digits = d;
					markModified();
					fireTableRowsUpdated(rowIndex, rowIndex);
					updateTableView();
					IdeAction.updateAll();
				}
				
			}
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows out of range give null instead of throwing.
			if (rowIndex < 0 || rowIndex >= list.size()) 
				return null;
			RegView rv = list.get(rowIndex);
			if (columnIndex == COL_ADDRESS) 
				return Integer.toString(startAddress + rowIndex);
			else if (columnIndex == COL_VAR) {
				if (rv.var != null)
					return rv.var;
				else 
					return null;
				
			} else if (columnIndex == COL_DIGITS) {
				if (rv.var != null) {
					if (rv.var.type() == Variable.TYPE_FLOAT) 
						return DIGITS[rv.digits];
					else 
						return "-";
				} else
					return null;
			}
			else if (columnIndex == COL_COMMENT) {
				if (rv.var != null) {
					double v = rv.var.getInitValue();
					// v == v is false only for NaN, so the initial value is shown in italics only
					// when it is defined; empty rows return a single space.
					return "<html>" + (v == v ? "<i>(" + Utils.numToString(v) + ")</i>&emsp;" : "") + rv.var.varDef.getCommentHtml() + "</html>";
				}
				else 
					return " ";
			} else 
				return null;
		}
	
	} // ModbusTableModel
	
	
	
}
