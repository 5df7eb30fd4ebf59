/*
 * Shows every variable definition of the program in a sortable, filterable Swing table, and lets
 * the user add, duplicate, edit, delete, copy, cut and paste them. The single list of VariableDef
 * objects backs the table model. Table rows are converted through the row sorter back to list
 * indices before any lookup. Loading fills the list first with the device's system blocks and then
 * with user variables, taken from JSON or, for binary files, from the program's compiled blocks.
 * updateProgram compiles each definition and writes the non-system ones back under the "variables"
 * key, and the clipboard uses the same JSON form. Lookups by full name, by parsed name or by
 * compiled Variable let other editors resolve references to these definitions.
 */
package certa.vics.ide.variables;

import certa.vics.AlphanumComparator;
import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Device;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.ClipboardUtils;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.IdeTableHeaderRender;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.fbd.AFbdPin;
import certa.vics.ide.fbd.FbdEditor;
import certa.vics.ide.fbd.FbdVariable;
import certa.vics.ide.ui.MenuItemVariableView;
import certa.vics.ide.ui.UiEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor tab that owns the variable list, its table, the filter combo box and the popup menu, and
 * serves name lookups for the rest of the IDE.
 */
public class VariablesEditor extends IdeEditor
{
	private static final long serialVersionUID = 1L;

	/**
	 * Built in createActions with the same entries as the editor menu; showPopup opens it only
	 * when a row ends up selected.
	 */
	private JPopupMenu popupMenu;
	/**
	 * Created in createActions; setupTable reads actions.copy directly, so this bundle must
	 * already exist when the constructor reaches setupTable.
	 */
	public VariablesActions actions;

	protected final MainFrame mainFrame;

	// variables in the editor tab - either in the program or not included
	final ArrayList<VariableDef> list = new ArrayList<VariableDef>();

	protected JTable table;
	private VarTableModel model;
	protected JScrollPane scroll;
	/**
	 * Sorts by name only and carries the system/user filter; header clicks never re-sort because
	 * every column is marked non-sortable.
	 */
	TableRowSorter<VarTableModel> sorter;
	/**
	 * Shared with updateFilter, which flips its two flags before the table is refreshed.
	 */
	VarsFilter filter;
	
	/**
	 * Row filter that hides system or user variables according to its two flags; with both flags
	 * true every row passes.
	 */
	private class VarsFilter extends RowFilter<VarTableModel,Object>
	{
		boolean system = true;
		boolean user = true;
		
		@Override
		public boolean include(Entry<? extends VarTableModel, ? extends Object> entry)
		{
			// TableRowSorter passes the model row index as the entry identifier, so it can index
			// the list directly.
			int i = (Integer) entry.getIdentifier();
			VariableDef vd = list.get(i);
			if (!system && vd.isSystem())	return false;
			if (!user && !vd.isSystem())	return false;
			return true;
		}		
	}
	
	/**
	 * Kept as a field because updateTableView reuses it to measure each comment's preferred size.
	 */
	IdeTableCellRenderer commentRender = new IdeTableCellRenderer(SwingConstants.LEFT, 8);
	/**
	 * Its index drives updateFilter: 0 shows all rows, 1 hides system variables, 2 hides user
	 * variables.
	 */
	JComboBox<String> cbxFilter;
	
	public VariablesEditor(MainFrame mainFrame, JMenu menu)
	{
		super(menu, I18n.str(144), true);
		this.mainFrame = mainFrame;

		model = new VarTableModel();
		table = new JTable(model);
		setupTable();

		// Runs after setupTable so the column order is final and view indices can be mapped to
		// model indices.
		loadProps();
		
		scroll = new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);
		
		// Binding Enter to "none" stops JTable's default move to the next row, leaving Enter free
		// for other handling.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "none");

		IdeUtils.bindActions(table, actions);

		scroll.addMouseListener(focuser);
		table.getTableHeader().addMouseListener(focuser);
	}

	/**
	 * Handles a platform popup trigger on the table, which some platforms report on press and
	 * others on release, hence calls from both handlers. It returns true for any trigger, even
	 * when no menu is shown.
	 */
	private boolean showPopup(MouseEvent e)
	{
		if (e.isPopupTrigger() && e.getComponent() == table)
		{
			table.requestFocusInWindow();

			int r = table.rowAtPoint(e.getPoint());
			int c = table.columnAtPoint(e.getPoint());
			// A right-click on empty space clears the selection, and the check below then
			// suppresses the menu.
			if (r >= 0 && c >= 0)
				table.changeSelection(r, c, false, false);
			else
				table.clearSelection();

			if (table.getSelectedRow() >= 0)
				popupMenu.show(e.getComponent(), e.getX(), e.getY());

			return true;
		}
		else
			return false;
	}

	/**
	 * Configures renderers, hidden columns, column order, listeners, drag support and sorting.
	 * Renderers are installed by model index before the columns are reordered.
	 */
	private void setupTable()
	{
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// setting up renderers
		TableColumnModel cm = table.getColumnModel();
		cm.getColumn(COL_NAME).setCellRenderer(new VarNameRender());
		cm.getColumn(COL_BLOCK).setCellRenderer(new MemTypeRender());
		cm.getColumn(COL_TYPE).setCellRenderer(new VarTypeRender());
		cm.getColumn(COL_ARRAY).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_INIT).setCellRenderer(new InitValueRender(SwingConstants.RIGHT, 8));
		cm.getColumn(COL_USED).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_COMMENT).setCellRenderer(commentRender);
		cm.getColumn(COL_ALARM).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_ARCHIVE).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_SCHEDULE).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_MODBUS).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_UI).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		
		// Only COL_VALUE has no renderer assigned above, so it receives the plain left-aligned one
		// here.
		for (int i = 0; i < cm.getColumnCount(); i++)
		{
			TableColumn c = cm.getColumn(i);
			if (c.getCellRenderer() == null)
			{
				c.setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
			}
		}
		
		// Hidden columns keep their model index, so the COL_ constants and DEF_COLUMNS_W stay
		// valid.
		hideColumn(cm.getColumn(COL_VALUE));
		hideColumn(cm.getColumn(COL_ALARM));
		hideColumn(cm.getColumn(COL_ARRAY));

		// Rearranges the view using COLUMN_ORDER; from here on view and model column indices
		// differ and must be converted.
		IdeUtils.setColumnOrder(cm, COLUMN_ORDER);
		
		// Each selection change refreshes action enablement and repaints the active editor, which
		// may highlight uses of the selected variable.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				actions.update();
				mainFrame.repaintActiveEditor();
			}
		});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me)
			{
				// A double-click opens the property dialog; any other press only checks for a
				// popup trigger.
				if (me.getClickCount() == 2)
					actions.editProps.actionPerformed(null);
				else
					showPopup(me);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showPopup(e);
			}
		});
		
		table.setDragEnabled(true);
		// Dragging a row creates an item for whichever editor is active: an FBD variable block or
		// a UI menu variable view, each referring to element 0. For any other editor, or when
		// construction throws, it returns null and no drag starts.
		table.setTransferHandler(new TransferHandler()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public int getSourceActions(JComponent c)
			{
				return COPY_OR_MOVE;
			}

			@Override
			public Transferable createTransferable(JComponent c)
			{
				VariableDef vd = getSelectedVariable();
				if (vd == null)	return null;
				
				IdeEditor ed = MainFrame.instance.getActiveEditor();
				
				if (ed instanceof FbdEditor)
				{
					try
                    {
	                    return new FbdEditor.AddingItem(new FbdVariable(((FbdEditor)ed).currentPage(), new VariableRef(vd, 0)));
                    }
                    catch (Exception e)
                    {
                    	Utils.ProcessException(e, false);
	                    return null;
                    }
				}
				else if (ed instanceof UiEditor)
				{
					try
                    {
	                    return new UiEditor.AddingItem(new MenuItemVariableView((UiEditor)ed, null, null, 0, "", new VariableRef(vd, 0)));
                    }
                    catch (Exception e)
                    {
                    	Utils.ProcessException(e, false);
	                    return null;
                    }
				}
				
				return null;				
			}
		});
		
		// Overrides the table's built-in "copy" so the copy keystroke puts the variable's JSON on
		// the clipboard instead of cell text.
		table.getActionMap().put("copy", actions.copy);
		
		// setup sorting
		table.getTableHeader().setDefaultRenderer(new IdeTableHeaderRender());
		sorter = new TableRowSorter<VarTableModel>(model);
		// Alphanumeric ordering sorts embedded numbers by value, so "var2" comes before "var10".
		sorter.setComparator(COL_NAME, new AlphanumComparator());
		table.setRowSorter(sorter);
		// Re-sorts after row updates, so a renamed variable moves to its new place by name.
		sorter.setSortsOnUpdates(true);
		for (int i = 0; i < cm.getColumnCount(); i++)
			sorter.setSortable(i, false);
		List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		sortKeys.add(new RowSorter.SortKey(COL_NAME, SortOrder.ASCENDING));
		// The single fixed sort key is the name column, ascending.
		sorter.setSortKeys(sortKeys);
		
		// filtering
		filter = new VarsFilter();
		sorter.setRowFilter(filter);		
	}

	/**
	 * Collapses a column to zero width without removing it from the column model.
	 */
	void hideColumn(TableColumn c)
	{
		c.setMinWidth(0);
		c.setMaxWidth(0);
		c.setWidth(0);
	}

	/**
	 * Case-insensitive name match returning the first hit in list order. A null block matches any
	 * block, and a non-null block must be the same instance.
	 */
	public VariableDef locateVar(String name, VariablesBlock block)
	{
		for (VariableDef vd : list)
		{
			if (vd.getName().equalsIgnoreCase(name) && (block == null || vd.getBlock() == block))
				return vd;
		}
		return null;
	}

	/**
	 * Matches only user variables whose value type, name and block name all equal the parsed
	 * parts. Name and block compare case-insensitively.
	 */
	public VariableDef locateVar(Variable.NameParser vnp)
	{
		for (VariableDef vd : list)
		{
			if (!vd.isSystem() && vd.getValueType() == vnp.type && vd.getName().equalsIgnoreCase(vnp.name) &&
					vd.getBlock().name.equalsIgnoreCase(vnp.domain))
				return vd;
		}
		return null;
	}

	/**
	 * Returns the model column index of the selected cell, or -1 when nothing is selected.
	 */
	protected int getSelectedColumn()
	{
		int col = table.getSelectedColumn();
		if (col >= 0)
			col = table.convertColumnIndexToModel(col);
		
		return col;
	}
	
	/**
	 * These clear methods empty one reference list on every definition so that reference tracking
	 * can refill it.
	 */
	public void clearMenuRefs()
	{
		for (VariableDef vd : list)
			vd.refMenu.clear();
	}
	
	public void clearCodeRefs()
	{
		for (VariableDef vd : list)
			vd.refCodeLines.clear();
	}

	public void clearModbusRefs()
	{
		for (VariableDef vd : list)
			vd.refModbusRegs.clear();
	}

	public void clearFbdRefs()
	{
		for (VariableDef vd : list)
			vd.refFbdVars.clear();
	}

	public void clearScheduleRefs()
	{
		for (VariableDef vd : list)
			vd.refSchedTables.clear();
	}
	
	/**
	 * Labels of the filter combo box, in the index order that updateFilter interprets.
	 */
	static final String FILTER[] = {I18n.str(145),
		I18n.str(146),
		I18n.str(147)};
	
	public static final String JSON_VARS_KEY = "variables";
	/**
	 * Optional rename table applied by locateVar(String) before parsing, mapping a requested full
	 * name to the one to look up.
	 */
	Map<String, String> varMap;		// names for locate operations
	
	/**
	 * Key prefix to which the model column index is appended, e.g. "vars.colwidth6" for the
	 * comment column.
	 */
	static final String PROP_COL_WIDTH = "vars.colwidth";

	/**
	 * Example: index 1 sets system=false and user=true, so only user variables remain; index 0
	 * leaves both true.
	 */
	private void updateFilter()
	{
		int si = cbxFilter.getSelectedIndex();
		filter.system = si != 1;
		filter.user = si != 2;
		updateTable();
	}
	
	// columns
	static final int COL_BLOCK = 0;
	static final int COL_TYPE = 1;
	static final int COL_NAME = 2;

	static final int COL_ARRAY = 3;
	static final int COL_INIT = 4;
	static final int COL_USED = 5;
	static final int COL_COMMENT = 6;
	static final int COL_VALUE = 7;

	static final int COL_ALARM = 8;
	static final int COL_ARCHIVE = 9;
	static final int COL_SCHEDULE = 10;
	static final int COL_MODBUS = 11;
	static final int COL_UI = 12;

	/**
	 * Builds the actions bundle and fills the editor menu, the toolbar and the popup menu from the
	 * same action objects, so enablement stays in step across all three.
	 */
	@Override
	protected ActionsBundle createActions()
	{
		actions = new VariablesActions(this);

		menu.add(new JMenuItem(actions.add));
		menu.add(new JMenuItem(actions.duplicate));
		menu.addSeparator();
		menu.add(new JMenuItem(actions.copy));
		menu.add(new JMenuItem(actions.cut));
		menu.add(new JMenuItem(actions.paste));
		menu.addSeparator();
		menu.add(new JMenuItem(actions.delete));
		menu.addSeparator();
		menu.add(new JMenuItem(actions.editProps));

		cbxFilter = new JComboBox<String>(new DefaultComboBoxModel<String>(FILTER));
		cbxFilter.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Focus returns to the table so keyboard actions keep working after the combo box
				// changes.
				table.requestFocusInWindow();
				updateFilter();
			}
		});
		toolBar.add(IdeUtils.addMargins(new JLabel(I18n.str(148)), 0, 10, 0, 8));
		// Toolbar buttons are made non-focusable so clicking them leaves focus, and the selection
		// context, on the table.
		toolBar.add(cbxFilter).setFocusable(false);

		toolBar.addSeparator();
		
		toolBar.add(actions.add).setFocusable(false);
		toolBar.addSeparator();
		toolBar.add(actions.copy).setFocusable(false);
		toolBar.add(actions.cut).setFocusable(false);		
		toolBar.add(actions.paste).setFocusable(false);
		toolBar.addSeparator();
		toolBar.add(actions.delete).setFocusable(false);
		toolBar.addSeparator();
		toolBar.add(actions.editProps).setFocusable(false);
		
		toolBar.addSeparator();
		toolBar.add(MainFrame.instance.actions.varsHelp).setFocusable(false);

		popupMenu = new JPopupMenu();
		popupMenu.add(new JMenuItem(actions.add));
		popupMenu.add(new JMenuItem(actions.duplicate));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(actions.copy));
		popupMenu.add(new JMenuItem(actions.cut));
		popupMenu.add(new JMenuItem(actions.paste));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(actions.delete));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(actions.editProps));
		
		return actions;
	}

	// search width for comments that have width > column width - and make rows large enough for them
	protected void updateTableView()
	{
		TableColumn col = table.getTableHeader().getColumnModel().getColumn(table.convertColumnIndexToView(COL_COMMENT));
		// Width starts at 100, and each visible row gets height = preferred comment height + 2.
		// Example: a comment preferring 260x40 sets its row to 42 and widens the column to at
		// least 290.
		int w = 100;

		// used if comment column is too wide
		for (int r = 0; r < table.getRowCount(); r++)
		{
			// The loop walks view rows, so the row height is set by view index while the value is
			// read by model index.
			int i = table.convertRowIndexToModel(r);
			JLabel c = (JLabel) commentRender.getTableCellRendererComponent(table, model.getValueAt(i, COL_COMMENT), false,
			        false, i, COL_COMMENT);
			Dimension ps = c.getPreferredSize();
			table.setRowHeight(r, ps.height + 2);
			w = Math.max(w, ps.width + 30);
		}

		col.setMinWidth(w);
		col.setPreferredWidth(w);
	}
	
	/**
	 * Rebuilds all rows and then recomputes row heights, since filtering or sorting changes which
	 * view row holds which comment.
	 */
	public void updateTable()
	{
		model.fireTableDataChanged();
		updateTableView();
	}

	public boolean hasSelection()
	{
		return table.getSelectedRow() >= 0;
	}

	/**
	 * Converts the selected view row to a list index; -1 means no selection.
	 */
	protected int getSelectedIndex()
	{
		int sel = table.getSelectedRow();
		if (sel >= 0)
			sel = table.convertRowIndexToModel(sel);
		return sel;
	}

	public VariableDef getSelectedVariable()
	{
		int sel = getSelectedIndex();
		if (sel >= 0)
			return list.get(sel);
		else
			return null;
	}

	/**
	 * System variables open their own dialog only when writable and do not notify other editors.
	 * User variables open the full dialog with the selected model column passed in, and a
	 * confirmed edit is committed and announced.
	 */
	public void editProperties(VariableDef vd)
	{
		if (vd.isSystem())
		{
			if (vd.isWritable() && SysVariableDialog.showDialog(vd))	commitAction(true);
		}
		else
		{
			if (VariablePropsDialog.showDialog(vd, getSelectedColumn(), false))
			{
				commitAction(true);
				notifyChanged();
			}
		}
	}

	public void deleteSelected()
	{
		// The model index is captured before removal because fireTableRowsDeleted needs the row's
		// former index.
		int sel = getSelectedIndex();
		VariableDef vd = getSelectedVariable();
		if (vd != null && !vd.isSystem())
		{
			// A variable that is still referenced is refused with an error message and left
			// untouched.
			if (vd.isUsed())
			{
				JOptionPane.showMessageDialog(mainFrame, I18n.str(149), I18n.str(21), JOptionPane.ERROR_MESSAGE);
				return;
			}
			list.remove(vd);
			model.fireTableRowsDeleted(sel, sel);
			updateTableView();
			
			ArrayList<VariableDef> vars = new ArrayList<VariableDef>();
			vars.add(vd);
			// The FBD editor is then told about the removed definition.
			mainFrame.getFbdEditor().deleteVars(vars);

			notifyChanged();
		}
	}

	/**
	 * Selects the variable's row by converting its list index to a view index, focusing the name
	 * column. Null, or a variable not in the list, clears the selection.
	 */
	public void selectVariable(VariableDef v)
	{
		int i = v != null ? list.indexOf(v) : -1;
		if (i >= 0)
		{
			table.requestFocusInWindow();
			table.changeSelection(table.convertRowIndexToView(i), table.convertColumnIndexToView(COL_NAME), false, false);
		}
		else
			table.clearSelection();
	}

	/**
	 * Clones a user variable by a JSON round-trip and opens the property dialog in creation mode
	 * on the copy. The clone joins the list only if confirmed; on cancel the original selection is
	 * restored and null is returned. System variables and JSON or load errors also give null.
	 */
	public VariableDef duplicateVariable(VariableDef v)
	{
		if (v == null || v.isSystem())	return null;
		
		JSONObject jso = new JSONObject();
		v.saveToJson(jso);
		VariableDef newVar;
		try
        {
	        newVar = new VariableDef(this, jso, false);
        }
        catch (JSONException | FbdLoadError e1)
        {
        	Utils.ProcessException(e1, false);
	        return null;
        }
		
		selectVariable(null);
		if (VariablePropsDialog.showDialog(newVar, COL_NAME, true))
		{
			addVariable(newVar);
			commitAction(true);
			notifyChanged();
			return newVar;
		}
		else
			selectVariable(v);	// restore selection
		
		return null;
	}
	
	/**
	 * Builds an unsaved definition with an empty name, defaulting to a FLOAT in RAM. A source
	 * variable supplies its type, and a user source also supplies its block. The result is not
	 * added to the list.
	 */
	public VariableDef createVariable(VariableDef src)
	{
		VariablesBlock block = mainFrame.program.RamVars;
		int type = Variable.TYPE_FLOAT;
		if (src != null)
		{
			type = src.getValueType();
			if (!src.isSystem())
			{
				block = src.getBlock();
			}
		}
		
		return new VariableDef(this, block, "", type, false, false, 0);
	}

	/**
	 * Adds only if not already present, then refreshes and selects the row, so re-adding an
	 * existing definition just selects it.
	 */
	public void addVariable(VariableDef vd)
	{
		if (!list.contains(vd))
			list.add(vd);
		updateTable();
		selectVariable(vd);
	}

	public void notifyChanged()
	{
		mainFrame.notifyVarsChanged();
	}

	/**
	 * Repaints the selected row when asked, then marks the editor modified whether or not a row
	 * was selected.
	 */
	public void commitAction(boolean updateRow)
	{
		if (updateRow)
		{
			int sel = getSelectedIndex();
			if (sel >= 0)
			{
				model.fireTableRowsUpdated(sel, sel);
				updateTableView();
			}
		}
		markModified();
	}

	@Override
	public void titleClicked()
	{
		table.requestFocusInWindow();
	}
	
	@Override
	public void initFocus()
	{}

	@Override
	public void clear()
	{
		list.clear();
		updateTable();
	}

	// loading from program file - or converting from previous version
	private void processBlock(VariablesBlock block)
	{
		for (Variable v : block.map.values())
		{
			if (v.hidden)	continue;
			list.add(new VariableDef(this, block, v));
		}
	}
	
	/**
	 * Resets the list to the device's four system blocks; user variables are appended afterwards
	 * by loadVarList.
	 */
	private void initVarList()
	{
		Device dev = mainFrame.program.device;

		list.clear();
		processBlock(dev.SysInVars);
		processBlock(dev.SysOutVars);
		processBlock(dev.SysStoreVars);
		processBlock(dev.SysExtVars);

	}
	
	/**
	 * With JSON, user variables come from the "variables" array, and a missing key surfaces as
	 * FbdLoadError. Without JSON they are rebuilt from the program's four compiled user blocks.
	 */
	private void loadVarList(JSONObject json) throws FbdLoadError
	{
		Program prg = mainFrame.program;

		if (json != null)
		{	// new json-type file
			try
			{
				loadVarsFromJson(json.getJSONArray(JSON_VARS_KEY));
			}
			catch(JSONException e)
			{
				throw new FbdLoadError("JSON error: " + e.getMessage(),e);
			}
		}
		else
		{	// old binary file - convert ...
			processBlock(prg.Constants);
			processBlock(prg.RamVars);
			processBlock(prg.EepromVars);
			processBlock(prg.NvramVars);
		}
	}

	private void loadVarsFromJson(JSONArray src) throws JSONException, FbdLoadError
	{
		for (int i = 0; i < src.length(); i++)
		{
			list.add(new VariableDef(this, src.getJSONObject(i), true));
		}
	}

	/**
	 * A new program holds only system variables, and it is marked saved so it starts unmodified.
	 */
	@Override
	public void initNewProgram()
	{
		initVarList();
		updateTable();
		markSavedToDisk();
	}

	/**
	 * System variables are loaded first, so user variables always follow them in list order.
	 */
	@Override
    public void loadProgram(JSONObject json, int version) throws FbdLoadError
    {
		initVarList();
		loadVarList(json);
		updateTable();
		markSavedToDisk();
    }

	private void saveFbdVars(JSONObject json)
	{
		saveToJson(json, list);
	}

	/**
	 * Replaces the "variables" key with a fresh array of user definitions only. Because the array
	 * is attached before filling, a JSON error leaves it partly filled under the key.
	 */
	public static void saveToJson(JSONObject json, List<VariableDef> vars)
	{
		JSONArray jsonVars = new JSONArray();
		
		try
        {
			json.remove(JSON_VARS_KEY);
	        json.put(JSON_VARS_KEY, jsonVars);
	        
			for (VariableDef vd : vars)
			{
				if (vd.isSystem())	continue;
				
				JSONObject jso = new JSONObject();
				vd.saveToJson(jso);
				
				jsonVars.put(jso);
			}
        }
        catch (JSONException e)
        {
        	Utils.ProcessException(e, false);
        }
	}

	/**
	 * Every definition is compiled before anything is saved, so a SyntaxError aborts the update
	 * with no JSON written.
	 */
	@Override
	public void updateProgram(JSONObject json) throws SyntaxError
	{
		for (VariableDef vd : list)	vd.compileVar();
		if (json != null)
			saveFbdVars(json);
	}

	/**
	 * Puts only the selected definition on the clipboard, in the same JSON shape as a program
	 * file. Cut then deletes it, and a used variable stays in place while the clipboard data
	 * remains.
	 */
	public void copyToClipboard(boolean cut)
	{
		VariableDef vd = getSelectedVariable();
		if (vd != null)
		{
			JSONObject json = new JSONObject();
			ArrayList<VariableDef> list = new ArrayList<VariableDef>();
			list.add(vd);
			saveToJson(json, list);			
			
			ClipboardUtils.putData(json, ClipboardUtils.TYPE_VARS);

			if (cut)
				deleteSelected();
		}
	}

	/**
	 * Pastes with forceCreate, so every clipboard entry becomes a new variable and clashing names
	 * get a suffix. Any failure is logged and shown in an error dialog.
	 */
	public void pasteFromClipboard()
    {
		JSONObject json = ClipboardUtils.getData(ClipboardUtils.TYPE_VARS);
		
		if (json != null)
		{
			try
            {
	            loadFromClipboard(json, true, true, null);
            }
            catch (Throwable e)
            {
            	Utils.ProcessException(e, false);
            	JOptionPane.showMessageDialog(mainFrame,
            			e.getClass().getSimpleName() + ": " + e.getMessage(),
            			I18n.str(21), JOptionPane.ERROR_MESSAGE);
            }
		}
    }
	
	/**
	 * One clipboard variable with no matching definition in this program, listed for the mapping
	 * dialog; toString shows just the short name.
	 */
	public class NewVarInfo
	{
		public final String fullName;
		public final Variable.NameParser parsedName;
		public final String comment;
		public final int arraySize;
		public final boolean written;
		public final boolean writtenInFbd;
		
		public NewVarInfo(String fullName, Variable.NameParser parsedName,
							String comment, int arraySize, boolean written, boolean writtenInFbd)
		{
			this.fullName = fullName;
			this.parsedName = parsedName;
			this.comment = comment;
			this.arraySize = arraySize;
			this.written = written;
			this.writtenInFbd = writtenInFbd;
		}
		
		@Override
		public String toString()
		{
			return parsedName.name;
		}
	}
	
	/**
	 * Collects clipboard entries whose parsed name has no user-variable match. It returns null,
	 * not an empty list, when every entry already exists, and the caller then skips the dialog.
	 */
	private ArrayList<NewVarInfo> newVarsFromClipboard(JSONArray src) throws SyntaxError, JSONException, FbdLoadError
	{
		ArrayList<NewVarInfo> res = null;
		
		for (int i = 0; i < src.length(); i++)
		{
			JSONObject vs = src.getJSONObject(i);
			String fn = vs.getString(VariableDef.JSON_NAME);
			Variable.NameParser vn = new Variable.NameParser(fn);
			
			if (locateVar(vn) == null)
			{
				if (res == null) res = new ArrayList<NewVarInfo>();
				res.add(new NewVarInfo(fn, vn, vs.optString(VariableDef.JSON_COMMENT),
							vs.getInt(VariableDef.JSON_ARRAYSIZE), vs.getBoolean(VariableDef.JSON_WRITTEN),
							vs.getBoolean(VariableDef.JSON_WRITTENFBD)));
			}
		}
		
		return res;
	}
	
	// Some var domains in the program may be renamed when loaded into another program
	String mapVarDomain(String src)
	{
		Program prg = mainFrame.program;
		Device dev = prg.device;
		
		if (dev.SysInVars.name.equalsIgnoreCase(src))			return prg.RamVars.name;
		if (dev.SysOutVars.name.equalsIgnoreCase(src))			return prg.RamVars.name;
		if (dev.SysStoreVars.name.equalsIgnoreCase(src))		return prg.EepromVars.name;
		if (dev.SysExtVars.name.equalsIgnoreCase(src))			return prg.NvramVars.name;
		
		return src;
	}
	
	/**
	 * Without forceCreate, the dialog fills varMap and only entries mapped there are handled; a
	 * cancelled dialog returns false. When newVars is null, varMap stays empty and nothing is
	 * created. varSubst is cleared and then receives old-to-new names for each handled entry.
	 */
	public boolean loadFromClipboard(JSONObject json, boolean focus, boolean forceCreate, Map<String, String> varSubst)
			throws SyntaxError, JSONException, FbdLoadError
	{
		JSONArray src = json.getJSONArray(VariablesEditor.JSON_VARS_KEY);

		HashMap<String, String> varMap = forceCreate ? null : new HashMap<String, String>();
		ArrayList<NewVarInfo> newVars = forceCreate ? null : newVarsFromClipboard(src);
		if (newVars != null && !VarsMapDialog.showDialog(I18n.str(150), newVars, varMap))
			return false;

		if (varSubst != null)	varSubst.clear();
		
		for (int i = 0; i < src.length(); i++)
		{
			JSONObject vs = src.getJSONObject(i);
			String oldname = vs.getString(VariableDef.JSON_NAME);
			String newname = oldname;
			// The assignment inside the condition replaces newname with the mapped name; a null
			// result skips the entry.
			if (forceCreate || (newname = varMap.get(oldname)) != null)
			{
				// A mapped name that already exists is reused as is; only forced or unknown names
				// create a variable.
				if (forceCreate || locateVar(newname) == null)
				{
					// TODO: now bad artificial selection, perhaps user should decide too...
					Variable.NameParser vn = new Variable.NameParser(newname);
					
					// Appends "_new" until the short name is unused in any block. Example: if
					// "speed" and "speed_new" exist, the result is "speed_new_new".
					for (newname = vn.name; locateVar(newname, null) != null; newname += "_new");
					
					// Rebuilds the full name as domain.type.name, with the domain remapped for
					// this program's blocks.
					newname = mapVarDomain(vn.domain) + "." + Variable.typeToString(vn.type) + "." + newname;
					vs.put(VariableDef.JSON_NAME, newname);
					VariableDef vd = new VariableDef(this, vs, true);
					list.add(vd);
					updateTable();
					markModified();
					notifyChanged();
					if (focus)
						selectVariable(vd);
				}
				if (varSubst != null)
					varSubst.put(oldname, newname);
			}
		}
		
		return true;
	}
	
	/**
	 * Finds the definition whose compiled variable is this exact instance; equal names do not
	 * count.
	 */
	public VariableDef locateVarDef(Variable var)
	{
		for (VariableDef vd : list)
		{
			if (vd.compiledVar == var)	return vd;
		}
		return null;
	}

	/**
	 * An array element is resolved to its first element's definition, with indexInArray as the
	 * reference index. Null input, or an unlisted variable, gives null.
	 */
	public VariableRef makeRef(Variable var)
	{
		if (var == null)
			return null;
		
		int index = 0;
		if (var.arrayStart != null)
		{
			index = var.indexInArray;
			var = var.arrayStart;
		}
		VariableDef vd = locateVarDef(var);
		if (vd != null)
		{
			return new VariableRef(vd, index);
		}
		else
		{
			return null;
		}
	}

	public void setVarMap(Map<String, String> varMap)
	{
		this.varMap = varMap;
	}

	/**
	 * Examples: "a[3]" looks up "a" with index 3; "a.size" looks up "a" with the special index -1;
	 * a plain name gets index 0. A non-numeric index, an index past the array size, or a bracket
	 * or ".size" on a non-array gives null. A '[' at position 0 is not treated as an index.
	 */
	public VariableRef locateVar(String fullName)
	{		
		if (varMap != null)
		{
			String s = varMap.get(fullName);
			if (s != null)
				fullName = s;
		}
			
		int bracketStart = fullName.lastIndexOf('[');
		int bracketEnd = fullName.indexOf(']', bracketStart + 1);
		String defName = fullName;
		int index = -2;
		
		if (bracketStart > 0 && bracketEnd > bracketStart)
		{
			index = Utils.StringToIntDef(fullName.substring(bracketStart + 1, bracketEnd), -1);
			if (index < 0)
				return null;
			else
				defName = fullName.substring(0, bracketStart);
		}
		else
		{
			bracketStart = fullName.lastIndexOf(".size");
			if (bracketStart > 0)
			{
				defName = fullName.substring(0, bracketStart);
				index = -1;	// special value
			}
		}

		for (VariableDef vd : list)
		{
			if (vd.getFullName().equalsIgnoreCase(defName))
			{
				if (index >= -1)
				{
					if (index >= vd.getArraySize() || vd.getArraySize() <= 0)
						return null;
					else
						return new VariableRef(vd, index);
				}
				else
					return new VariableRef(vd, 0);
			}
		}
		
		return null;
	}

	/**
	 * Arrays expand to one reference per element, plus a -1 size reference when the requested type
	 * is INT or any type. Non-arrays give one reference at index 0, and type 0 disables the type
	 * filter.
	 */
	public ArrayList<VariableRef> getAllVariables(boolean sort, int type /*0 = any */)
	{
		ArrayList<VariableRef> res = new ArrayList<VariableRef>();
		for (VariableDef vd : list)
		{
			if (type != 0 && vd.getValueType() != type)
				continue;
			
			int size = vd.getArraySize();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
					res.add(new VariableRef(vd, i));
				if (type == Variable.TYPE_INT || type == 0)
					res.add(new VariableRef(vd, -1));
			}
			else
				res.add(new VariableRef(vd, 0));
		}

		if (sort)
			Collections.sort(res, new AlphanumComparator());
			
		return res;
	}

	/**
	 * Returns the live list itself, so callers see and affect later changes.
	 */
	public ArrayList<VariableDef> getAllDefines()
    {
	    return list;
    }

	/**
	 * Widths are read by model index and applied by view index. A stored or default width of 0
	 * falls back to the default.
	 */
	private void loadProps()
	{
		for (int i = 0; i < COLUMNS.length; i++)
		{
			int mi = table.convertColumnIndexToModel(i);
			int w = Main.props.getInt(PROP_COL_WIDTH + mi, DEF_COLUMNS_W[mi]);
			if (w == 0)
				w = DEF_COLUMNS_W[mi];
			table.getColumnModel().getColumn(i).setPreferredWidth(w);
		}
	}

	/**
	 * Only positive widths are stored, so columns collapsed to zero keep their previous saved
	 * value.
	 */
	@Override
	public void saveProps()
	{
		for (int i = 0; i < COLUMNS.length; i++)
		{
			int mi = table.convertColumnIndexToModel(i);
			int w = table.getColumnModel().getColumn(i).getPreferredWidth();
			if (w > 0)
				Main.props.saveInt(PROP_COL_WIDTH + mi, w);
		}
	}

	public void selectAndEditVar(VariableDef vd)
    {
	    selectVariable(vd);
	    editProperties(vd);
    }

	// Variable table model
	static final String COLUMNS[] = {
		I18n.str(151),
		I18n.str(152),
		I18n.str(153),
		I18n.str(154),
		I18n.str(155),
		I18n.str(156),
		I18n.str(157),		
		I18n.str(158),
		I18n.str(159),
		I18n.str(160),
		I18n.str(161),
		I18n.str(162),
		I18n.str(163)
	};

	/**
	 * Indexed by model column; for example, entry 6 is the comment column's default width of 500.
	 */
	static final int DEF_COLUMNS_W[] = { 130, 50, 200, 50, 150, 70, 500, 75, 50, 50, 50, 55, 50 };	// default column widths
	/**
	 * Position i in the view shows model column COLUMN_ORDER[i]; name comes first and comment
	 * last.
	 */
	static final int COLUMN_ORDER[] = {2, 1, 0, 3, 4, 7, 5, 12, 11, 10, 9, 8, 6};
	
	/**
	 * Joins values with ", ", and a NaN first value yields an empty string. The list must hold at
	 * least one element, otherwise get(0) throws.
	 */
	public static String arrayToString(ArrayList<Double> list)
	{
		String s = "";
		Double d = list.get(0);
		if (!d.isNaN())
		{
			s = Utils.numToString(d);
			for (int i = 1; i < list.size(); i++)
				s += ", " + Utils.numToString(list.get(i).doubleValue());
		}
		return s;
	}
	
	// TODO: cache implementation to avoid recreating parts of strings
	class VarTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount()
		{
			return list.size();
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int columnIndex)
		{
			return COLUMNS[columnIndex];
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		/**
		 * Merges two reference lists into one marker: empty if neither is used, the read label if
		 * used but never written, else the written label. A null second list counts as unused.
		 */
		private String accessKind(RefList<?> ref1, RefList<?> ref2)
		{
			if (!ref1.isUsed() && (ref2 == null || !ref2.isUsed()))
				return "";
			else if (!ref1.isWritten() && (ref2 == null || !ref2.isWritten()))
				return I18n.str(165);
			else
				return I18n.str(164);
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			VariableDef vd = list.get(rowIndex);
			if (columnIndex == COL_BLOCK)
				return vd.getMemTypeLong();
			else if (columnIndex == COL_TYPE)
			{
				// Arrays show the type followed by "[size]"; non-array alarms get " (A)", or "
				// (AH)" when also archived.
				int ars = vd.getArraySize();
				if (ars > 0)	return Variable.typeToUpperString(vd.getValueType()) + "[" + ars + "]";
				else if (vd.isAlarm())
				{
					if (vd.isArchived())
						return Variable.typeToUpperString(vd.getValueType()) + " (AH)";
					else
						return Variable.typeToUpperString(vd.getValueType()) + " (A)";
				}
				else
					return Variable.typeToUpperString(vd.getValueType());
			}
			else if (columnIndex == COL_NAME)
				return vd.toString();
			else if (columnIndex == COL_ARRAY)
				return vd.getArraySize();
			else if (columnIndex == COL_INIT)
				return vd.getInitValuesArray();	
			else if (columnIndex == COL_USED)
			{
				return accessKind(vd.refFbdVars, vd.refCodeLines);
			}
			else if (columnIndex == COL_MODBUS)
			{
				return accessKind(vd.refModbusRegs, null);
			}
			else if (columnIndex == COL_SCHEDULE)
			{
				return accessKind(vd.refSchedTables, null);
			}
			else if (columnIndex == COL_ARCHIVE)
			{
				return vd.isArchived() ? I18n.str(166) : "";
			}
			else if (columnIndex == COL_UI)
			{
				return accessKind(vd.refMenu, null);
			}
			else if (columnIndex == COL_COMMENT)
				return "<html>" + vd.getCommentHtml() + "</html>";
			return null;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
		}
	}

	@Override
    public void updateVarList()
    {}
	
	/**
	 * Shows system variable names in italics; the derived font is created once and reused.
	 */
	class VarNameRender extends IdeTableCellRenderer {

		private static final long serialVersionUID = 1L;

		public VarNameRender()
        {
	        super(SwingConstants.LEFT, 8);
        }

		private Font font = null;
		private boolean system;
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		        int row, int col)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			VariableDef vd = list.get(table.convertRowIndexToModel(row));
			
			system = vd.isSystem();
			if (system)
			{
				if (font == null)
					font = getFont().deriveFont(Font.ITALIC);
				setFont(font);
			}
			
			return this;
		}
	}

	/**
	 * Colours the block cell by memory type unless the row is selected or focused.
	 */
	class MemTypeRender extends IdeTableCellRenderer {

		private static final long serialVersionUID = 1L;

		public MemTypeRender()
        {
	        super(SwingConstants.CENTER, 1);
        }

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		        int row, int col)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			VariableDef vd = list.get(table.convertRowIndexToModel(row));
			if (!isSelected && !hasFocus)
				setBackground(vd.getMemColor());
			return this;
		}
	}
	
	/**
	 * Bold type text coloured like FBD pins of that type, on the alarm colour for alarm variables;
	 * selected or focused cells keep their normal colours.
	 */
	class VarTypeRender extends IdeTableCellRenderer	{
						
		private static final long serialVersionUID = 1L;

		public VarTypeRender()
        {
	        super(SwingConstants.CENTER, 1);
        }

		private Font font = null;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		        int row, int col)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			if (font == null)
				font = getFont().deriveFont(Font.BOLD);
			
			setFont(font);
			if (!isSelected && !hasFocus)
			{
				VariableDef vd = list.get(table.convertRowIndexToModel(row));
				setForeground(AFbdPin.typeColor(vd.getValueType()));
				if (vd.isAlarm())
				{
					setBackground(VariableDef.ALARM_COLOR);
				}
				else
				{
					setBackground(null);
				}
				
			}
			
			return this;
		}
	}
	
	/**
	 * Shows positive integers, blanks zero and negative ones, and prints other values as text. It
	 * also serves string columns such as the usage markers.
	 */
	class ArrayRender extends IdeTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public ArrayRender(int alignment, int padding)
        {
	        super(alignment, padding);
        }

		@Override
        protected void setValue(Object value)
        {
	        if (value instanceof Integer)
	        {
	        	Integer i = (Integer) value;
	        	if (i > 0)
	        		setText(i.toString());
	        	else
		        	setText("");
	        }
	        else
	        	setText(value == null ? "" : value.toString());
        }
	}

	/**
	 * Formats the initial-values list through arrayToString when it holds doubles; anything else
	 * shows as an empty cell.
	 */
	class InitValueRender extends IdeTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public InitValueRender(int alignment, int padding)
        {
	        super(alignment, padding);
        }

		@SuppressWarnings("unchecked")
		@Override
        protected void setValue(Object value)
        {
			String s = "";
	        if (value instanceof ArrayList<?>)
	        {
	        	ArrayList<?> list = (ArrayList<?>) value;
	        	if (list.get(0) instanceof Double)
	        		s = arrayToString((ArrayList<Double>) value);
	        }
	        setText(s);
        }
	}
}
