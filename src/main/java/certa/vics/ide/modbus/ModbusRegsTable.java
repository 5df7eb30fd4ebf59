/*
 * Displays one Modbus register block (coils or holding registers, chosen by isBool) as a table of
 * address, bound variable, live value and comment, and lets values be typed in when the block is
 * writable. setRegList installs the RegView list and sizes the parallel values, unsigned, bad and
 * writing arrays that getValueAt reads by row. Edits in the value column are parsed, scaled for
 * float variables and written to the matching register on the dialog's connection while holding
 * that connection's lock. updateTableView sizes rows and the comment column to the rendered HTML
 * comments.
 */
package certa.vics.ide.modbus;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Variable;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.variables.VariableRef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;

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
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

class ModbusRegsTable extends JPanel {
	private static final long serialVersionUID= 1;
	
	/**
	 * JTable that selects the editor's text whenever editing starts, so typing into a cell
	 * replaces the old value instead of appending to it.
	 */
	private class EditableTable extends JTable {
		private static final long serialVersionUID=1;
		
		public EditableTable(TableModel dm) {
			super(dm);
		}
		@Override
		public boolean editCellAt(int row, int column, EventObject e) {
			boolean result=super.editCellAt(row, column, e);
			Component editor=getEditorComponent();
			if ((editor!=null)&&(editor instanceof JTextComponent)) {
				((JTextComponent)editor).selectAll();
			}
			return result;
		}
	}
	
	/**
	 * Gives the value editor the same select-all behaviour, triggered whenever its text field
	 * gains focus.
	 */
	private class SelectAllCellEditor extends DefaultCellEditor {		
		private static final long serialVersionUID = 1L;
		public SelectAllCellEditor(final JTextField textField) {
			super(textField);
			textField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					textField.selectAll();
				}
			});
		}		
	}
	
	final String regName;
	/**
	 * isBool picks the coils array over holding registers when writing; isWritable gates both the
	 * value editor and isCellEditable.
	 */
	boolean isBool;
	boolean isWritable;
	
	public final static int
		COL_ADDRESS=0,
		COL_VAR=1,
		COL_VALUE=2,
		COL_COMMENT=3;
	
	public final static String[] COLUMNS={
		I18n.str(390),
		I18n.str(391),
		I18n.str(392),
		I18n.str(393),
		};
	
	final static int[] DEF_COLUMNS_W={
		50, //address
		200, //var name
		80, //value
		500, //comment
		};
		
	/**
	 * Parallel to list: values holds raw register contents, unsigned marks rows shown as 0..65535,
	 * bad marks rows shown as "-", and writing marks rows shown with the "<-" suffix.
	 */
	ArrayList<RegView> list;
	int[] values;
	boolean[] unsigned;
	boolean[] bad;
	boolean[] writing;

	final PollDialog dialog;
	
	EditableTable table;
	PollTableModel model;
	/**
	 * A single shared comment renderer, so updateTableView measures the same component that paints
	 * the column.
	 */
	IdeTableCellRenderer commentRender=new IdeTableCellRenderer(SwingConstants.LEFT, 8);
	JTextField tfValueEdit;
			
	public ModbusRegsTable(PollDialog dialog, String regName, boolean isBool, boolean isWritable) {
		super();
		this.dialog=dialog;
		this.regName=regName;
		this.isBool=isBool;
		this.isWritable=isWritable;
		model=new PollTableModel();
		table=new EditableTable(model);
		tfValueEdit=new JTextField();
	
		setupTable();
		setLayout(new BorderLayout());
		JScrollPane scroll=new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);
	}
		
	private void setupTable() {
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setAutoCreateRowSorter(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);
		
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumnModel cm=table.getColumnModel();		
		cm.getColumn(COL_ADDRESS).setCellRenderer(new IdeTableCellRenderer(SwingConstants.RIGHT, 8));
		cm.getColumn(COL_VALUE).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		 		
		if (isWritable) { //writable table: the value editor selects all text on editing
			cm.getColumn(COL_VALUE).setCellEditor(new SelectAllCellEditor(tfValueEdit));
		} 
		
		cm.getColumn(COL_COMMENT).setCellRenderer(commentRender);
		
		for (int i=0; i<cm.getColumnCount(); i++) { 
			TableColumn c=cm.getColumn(i);
			// Only the variable column has no renderer at this point, so it also gets the
			// left-aligned renderer, which takes precedence over JTable's class-based default for
			// VariableRef.
			if (c.getCellRenderer()==null) {
				c.setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
			}						
		}
		
		int height=table.getRowHeight();
		// Uniform height for now; updateTableView later overrides it row by row.
		table.setRowHeight(height+6);										
		
		for (int i=0; i<cm.getColumnCount(); i++) { 
			cm.getColumn(i).setPreferredWidth(DEF_COLUMNS_W[i]);
		}
	}	
	
	public void setRegList(ArrayList<RegView> regs) {
		list=regs;
		values=new int[list.size()];
		unsigned=new boolean[list.size()];
		for (int i=0; i<list.size(); i++) {
			RegView rv=list.get(i);
			// variables of type 2 marked with "(+)" are shown unsigned
			unsigned[i]=(rv.var!=null) && (rv.var.type()==Variable.TYPE_INT) && (rv.var.shortName().contains("(+)"));
		}
		bad=new boolean[list.size()];
		// Every row starts as bad, so its value reads "-" until its flag is cleared.
		Arrays.fill(bad, true);
		writing=new boolean[list.size()];
		// Notifies the table of the new row count before updateTableView measures the rows.
		model.fireTableDataChanged();
		updateTableView();
	}
	
	public void stopEditing() {
		if (table.isEditing()) {
			// Cancels rather than commits, so text typed but not committed is discarded instead of
			// being written to a register.
			table.getCellEditor().cancelCellEditing();
		}
	}

	
	protected void updateTableView() {
		// Reordering is off, so the view index equals COL_COMMENT; the conversion keeps this
		// lookup correct regardless.
		TableColumn col=table.getTableHeader().getColumnModel().getColumn(table.convertColumnIndexToView(COL_COMMENT));
		int w=100;
		// Each row's height is its rendered comment height plus 4, and the column width is the
		// widest comment plus 30, at least 100; for example, comments 180 and 320 pixels wide give
		// a 350-pixel column.
		for (int r=0; r<list.size(); ++r) {
			JLabel c=(JLabel)commentRender.getTableCellRendererComponent(table, model.getValueAt(r,COL_COMMENT), false, false, r, COL_COMMENT);
			Dimension ps=c.getPreferredSize(); 
			table.setRowHeight(r,ps.height+4);
			w=Math.max(w, ps.width+30);
		}
		col.setMinWidth(w);
		col.setPreferredWidth(w);
	}
	
	class PollTableModel extends AbstractTableModel {
		private static final long serialVersionUID=1;
	
		@Override
		public int getRowCount() {
			// Zero rows until setRegList supplies a list.
			return (list!=null) ? list.size() : 0;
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
			if (columnIndex==COL_VAR) {
				return VariableRef.class;
			}
			return String.class;
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			RegView reg=list.get(rowIndex);
			// Editable only in the value column of a writable table, and only for rows bound to a
			// variable.
			return (columnIndex==COL_VALUE) && (isWritable) && (reg.var!=null);
		}
		
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) { //cell is edited.
			if ((columnIndex==COL_VALUE) && (dialog.connection!=null)) {
				// Holding the connection's monitor keeps this write from interleaving with other
				// code that synchronizes on the same connection.
				synchronized (dialog.connection) {
					int v;
					// Only text from the cell editor is handled; values of other types are
					// ignored.
					if (aValue instanceof String) { //user tries to set a variable
						String s=(String)aValue;
						double t=Utils.StringToDouble(s);
						// Unparsable input leaves the register unchanged.
						if (Double.isNaN(t)) return;
						RegView src=list.get(rowIndex);
						if (src.var==null) return;
						// Float variables are stored as fixed-point integers: with digits=2, input
						// 1.5 becomes Utils.Round(150.0), that is 150, while other types are just
						// rounded.
						v=(src.var.type()==Variable.TYPE_FLOAT) ?
								Utils.Round(t*Math.pow(10, src.digits)) : Utils.Round(t);
						Register dst=null;
						if (isBool) {
							// The row index doubles as the register index, matching the address
							// column.
							dst=dialog.connection.coils[rowIndex];
						} else {
							dst=dialog.connection.hregs[rowIndex];
						}
						// Accepts the signed and unsigned 16-bit ranges together, -32768 to 65535;
						// input such as 70000 or -40000 is dropped silently.
						if ((v<-0x8000) || (v>0xffff)) return; //out of bound
						dst.writeValue(v);
						fireTableCellUpdated(rowIndex, columnIndex);
					}
				}
			}
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			RegView rv=list.get(rowIndex);
			
			if (columnIndex==COL_ADDRESS) {
				// The address is the zero-based row index.
				return Integer.toString(rowIndex);				
			} else if (columnIndex==COL_VAR) {
				return (rv.var!=null) ? rv.var : null;
			} else if (columnIndex==COL_VALUE) {
				if (rv.var!=null) {
					String wm=writing[rowIndex] ?	"<-" : "";
					// A bad reading shows "-" without the write marker.
					if (bad[rowIndex]) return "-";
					if (rv.var.type()==Variable.TYPE_FLOAT) {
						// Reverses the fixed-point scaling, so a raw 150 with digits=2 is passed
						// to Utils.FormatDouble as 1.5 with 2 as its digits.
						return Utils.FormatDouble(values[rowIndex]/Math.pow(10, rv.digits), rv.digits)+wm;
					} else {
						// Masking to 16 bits shows a stored -1 as 65535 on unsigned rows.
						return (unsigned[rowIndex] ? values[rowIndex] & 0xFFFF : values[rowIndex])+wm;
					}
				} else {
					return null;
				}
			} else if (columnIndex==COL_COMMENT) {
				if (rv.var!=null) {
					double v=rv.var.getInitValue();
					// v==v is false only for NaN, so the italic initial value appears only when
					// getInitValue is not NaN.
					return "<html>"+
						((v==v) ? "<i>("+Utils.numToString(v)+")</i>&emsp;" : "")+
						rv.var.varDef.getCommentHtml()+
						"</html>";
				} else {
					// Unbound rows get a single space instead of comment HTML.
					return " ";
				}
			}
			return null;
		} 		
	}
}
