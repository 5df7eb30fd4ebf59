/*
 * Shows the program's event archive as a fixed table of 50 rows, each an ArchiveItemView in list.
 * Its columns are the row code, a boolean variable picked from a combo box, the message drawn as
 * LCD text, and the variable's comment. load fills the rows from a Program, and compile writes
 * them back up to the last bound row. Edits made through the model or the message editor pass
 * through markModifiedRow. Column widths persist in Main.props.
 */
package certa.vics.ide.archive;

import certa.vics.compiler.Archive;
import certa.vics.compiler.Device;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.ui.StringsEditor;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ArchiveTableView extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Model column indices; since reordering is disabled they also index the column model
	 * directly.
	 */
	public static final int
			COL_CODE = 0,
			COL_VAR = 1,
			COL_TEXT = 2,
			COL_COMMENT = 3;

	public static final String[] COLUMNS = {
			"Код", "Переменная", "Сообщение", "Комментарий",
	};

	/**
	 * Preferred pixel widths per column, used when Main.props holds no saved width.
	 */
	static final int[]
			DEF_COLUMNS_W = { 50, 200, 200, 500};

	static final String PROP_COL_WIDTH = ".colwidth";

	/**
	 * Fixed capacity: a row's index is the code shown in the code column. Slots stay null until
	 * load runs with a program.
	 */
	final ArchiveItemView[] list = new ArchiveItemView[50];

	final ArchiveEditor editor;
	JTable table;
	ArchiveTableModel model;
	JComboBox<VariableRef> cmbxVarlist;
	IdeTableCellRenderer commentRender;
	LcdTextCellRenderer lcdRenderer;
	JPopupMenu popup;
	boolean isModified;

    /**
     * Clicks on the empty scroll area or on the header move keyboard focus to the table.
     */
    private MouseListener focuser = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent me) {
            table.requestFocusInWindow();
        }
    };


	public ArchiveTableView(ArchiveEditor editor) {
		super();
		this.editor = editor;

		commentRender = new IdeTableCellRenderer(SwingConstants.LEFT, 8);
		lcdRenderer = new LcdTextCellRenderer();
		model = new ArchiveTableModel();
		table = new JTable(model);
		cmbxVarlist = new JComboBox<VariableRef>();

		setupTable();
		loadProps();

		setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(table);
        add(scroll, BorderLayout.CENTER);

        scroll.addMouseListener(focuser);
        table.getTableHeader().addMouseListener(focuser);

		popup = new JPopupMenu();
		popup.add(new JMenuItem(editor.actions.editText));
	}

	protected void markModified() {
		isModified = true;
		editor.markModified();
	}

    /**
     * Converts the selected view row to a model row so it can index list; -1 for no selection is
     * passed through unchanged.
     */
    protected int getSelectedIndex()
    {
    	int sel = table.getSelectedRow();
    	if (sel >= 0) {
    		sel = table.convertRowIndexToModel(sel);
    	}
        return sel;
    }

  public ArchiveItemView getSelectedItem() {
    	int sel = getSelectedIndex();
		if (sel >= 0 && sel < list.length) {
			return list[sel];
		}
	return null;
	}

	/**
	 * Both mouse press and release call this, since platforms raise the popup trigger on either. A
	 * right-click on a row selects it first; a click outside the rows clears the selection and
	 * shows no popup. Returns true whenever the event was a popup trigger on the table.
	 */
	private boolean showPopup(MouseEvent e) {
    	if (e.isPopupTrigger() && e.getComponent() == table) {
    		table.requestFocusInWindow();
			int r = table.rowAtPoint(e.getPoint());
			int c = table.columnAtPoint(e.getPoint());

    		if (r >= 0 && c >= 0) {
    			table.changeSelection(r, c, false, false);
    		} else {
    			table.clearSelection();
    		}
    		if (table.getSelectedRow() >= 0) {
	    		popup.show(e.getComponent(), e.getX(), e.getY());
    		}
	    	return true;
		}
		return false;
    }

	private void setupTable()
	{
		// Mapping Enter to "none" stops it from moving the selection to the next row.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "none");
		// Commits an open combo edit when focus leaves the table.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setAutoCreateRowSorter(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumnModel cm = table.getColumnModel();

		cm.getColumn(COL_CODE).setCellRenderer(new IdeTableCellRenderer(SwingConstants.RIGHT, 8));
		cm.getColumn(COL_VAR).setCellEditor(new DefaultCellEditor(cmbxVarlist));
		cm.getColumn(COL_TEXT).setCellRenderer(lcdRenderer);
		cm.getColumn(COL_COMMENT).setCellRenderer(commentRender);

		// Of the four columns, only the variable column reaches here without a renderer and gets
		// the default left-aligned one.
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn c = cm.getColumn(i);
			if (c.getCellRenderer() == null) {
				c.setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
			}
		}

		int height = table.getRowHeight();
		table.setRowHeight(height + 6);

        // Every selection change re-evaluates the actions, so editText is enabled only for bound
        // rows.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                editor.actions.update();
            }
        });

        table.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mousePressed(MouseEvent me) {
        		if (me.getClickCount() == 2) {
        			// The edit action ignores its event, so passing null is enough.
        			editor.actions.editText.actionPerformed(null);
        		} else {
        			showPopup(me);
        		}
        	}
        	@Override
        	public void mouseReleased(MouseEvent e) {
        		showPopup(e);
        	}
        });
	}

	private void loadProps()
	{
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			// Keys look like "archive.colwidth2"; DEF_COLUMNS_W supplies the fallback for each of
			// the four columns.
			cm.getColumn(i).setPreferredWidth(Main.props.getInt(ArchiveEditor.PROP_KEY + PROP_COL_WIDTH + i, DEF_COLUMNS_W[i]));
		}
	}

	public void saveProps()
	{
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			Main.props.saveInt(ArchiveEditor.PROP_KEY + PROP_COL_WIDTH + i, cm.getColumn(i).getPreferredWidth());
		}
	}

	public void updateVarList(VariablesEditor ved) {
		// Cancels any open edit before the combo model is replaced under it.
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}

		if (ved == null) {
			return;
		}

		// Keeps only boolean variables as archive triggers.
		ArrayList<VariableRef> varList = ved.getAllVariables(true, 0);
		// исключим переменные
		Iterator<VariableRef> it = varList.iterator();
		while (it.hasNext()) {
			VariableRef var = it.next();
			if (var.type() != Variable.TYPE_BOOL) {
				it.remove();
			}
		}

		// The leading null entry lets the user unbind a row; setValueAt stores it as a null
		// variable.
		varList.add(0, null);

		cmbxVarlist.setModel(new DefaultComboBoxModel<VariableRef>(new Vector<VariableRef>(varList)));
	}

	/**
	 * Clears every slot first. With a program, rows below the archive size take the archive's
	 * variable and both strings, with underscores shown as spaces; the rest become empty unbound
	 * rows. For an archive of 3, rows 0–2 are filled and rows 3–49 are empty. ved must be non-null
	 * whenever prg is.
	 */
	public void load(Program prg, VariablesEditor ved) {
		Arrays.fill(list, null);
    	if (prg != null) {
    		lcdRenderer.initLcd(prg.device.FONT, 8, 2);
        	int size = prg.archive.size();
        	Archive arc = prg.archive;
        	inUpdate = true;
    		for (int i = 0; i < list.length; i ++) {
        		if (i < size) {
        			list[i] = new ArchiveItemView(ved.makeRef(arc.getVar(i)),
        					arc.getString1(i).Source.replace('_', ' '),
        					arc.getString2(i).Source.replace('_', ' ')
        					);
        		} else {
        			list[i] = new ArchiveItemView(null, "", "");
        		}
    		}
    	}
    	updateVarList(ved);
    	model.fireTableDataChanged();
    	updateTableView();
	}

	/**
	 * Commits a pending edit, then rewrites the archive up to the last bound row. If rows 2 and 5
	 * are bound, size becomes 6, and rows 0, 1, 3 and 4 are written with a null variable. Trailing
	 * unbound rows are dropped. The texts are passed exactly as stored.
	 */
	public void compile(Program prg) throws SyntaxError {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		Archive arc = prg.archive;
		arc.clear();
		int size = 0;
		for (int i = 0; i < list.length; i ++) {
			if (list[i].var != null) {
				size = i + 1;
			}
		}
		for (int i = 0; i < size; i ++) {
			ArchiveItemView ai = list[i];
			arc.addCompiled(
					ai.var != null ? ai.var.getCompiledVar() : null,
							prg.newArchiveString(ai.text.get(0)),
							prg.newArchiveString(ai.text.get(1))
						);
		}
	}

	/**
	 * Each row's height is the larger of the LCD height and its rendered comment height, plus 4.
	 * The comment column gets the widest comment plus 30, but never less than 100. For example, a
	 * widest comment of 250 pixels gives a column 280 wide.
	 */
	protected void updateTableView() {
		int lcdHeight = lcdRenderer.lcdHeight;
		TableColumn col = table.getTableHeader().getColumnModel().getColumn(
				table.convertColumnIndexToView(COL_COMMENT));

		int w = 100;

		for (int r = 0; r < list.length; r ++) {
			JLabel c = (JLabel) commentRender.getTableCellRendererComponent(
					table, model.getValueAt(r, COL_COMMENT), false, false,
					r, COL_COMMENT);
			Dimension ps = c.getPreferredSize();
			table.setRowHeight(table.convertRowIndexToView(r),
					Math.max(lcdHeight, ps.height) + 4);
			w = Math.max(w, ps.width + 30);
		}

	    col.setMinWidth(w);
	    col.setPreferredWidth(w);
	}

	boolean inUpdate;

	/**
	 * Every row slot is always reported, and only the variable column is editable.
	 */
	class ArchiveTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return list.length;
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
			if (columnIndex == COL_VAR) {
				return VariableRef.class;
			}
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == COL_VAR;
		}

    	@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    	{
    		if (columnIndex == COL_VAR) {
				VariableRef v = null;
				if (aValue instanceof VariableRef) {
					v = (VariableRef) aValue;
				}
    			ArchiveItemView ai = list[rowIndex];
				// sameVar stops the combo from marking a row modified when it commits the variable
				// that was already there.
				if (ai != null && !VariableRef.sameVar(ai.var, v)) {
					ai.var = v;
					markModifiedRow(rowIndex);
				}
			    }
    	}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ArchiveItemView rv = list[rowIndex];
			if (rv == null) {
				return null;
			}
			if (columnIndex == COL_CODE) {
				return Integer.toString(rowIndex);
			}
			if (columnIndex == COL_VAR) {
				if (rv.var != null) {
					return rv.var;
				} else {
					return null;
				}
			}
			if (columnIndex == COL_COMMENT) {
				if (rv.var != null) {
					// Wrapping the comment in html makes the label render getCommentHtml's markup.
					return "<html>" + rv.var.varDef.getCommentHtml() + "</html>";
				} else {
					return " ";
				}
			}
			if (columnIndex == COL_TEXT) {
				// Passes the whole row so the LCD renderer sees both lines and whether a variable
				// is bound.
				return rv;
			}
			return null;
		}
	}

	boolean editLcdText(ArchiveItemView ai)
	{
		if (ai.var != null) {
			Device dev = MainFrame.instance.program.device;
			return StringsEditor.editStrings(ai.text, false, false, 8,
					dev.FONT, ai.var.shortName(), editor);
		}
		return false;
	}

	/**
	 * Flags the tab, recounts variable references, then redraws the row and recomputes heights
	 * before re-evaluating all actions.
	 */
	void markModifiedRow(int rowIndex) {
		markModified();
		editor.updateVarRefs();
		model.fireTableRowsUpdated(rowIndex, rowIndex);
		updateTableView();
		IdeAction.updateAll();
	}


}
