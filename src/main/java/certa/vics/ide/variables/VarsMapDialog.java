/*
 * Asks the user where each incoming variable should go. One table row is shown per source
 * variable, and the second column uses a combo box to create it under its own name, ignore it, or
 * map it onto an existing variable of matching type. Before a cell is edited, the combo's choices
 * are rebuilt from the main frame's variables editor and filtered for that row. Choices go into
 * destVars, a list indexed in step with srcVars. When the user confirms, makeMap turns the two
 * lists into a map from each source full name to its target name.
 */
package certa.vics.ide.variables;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariablesEditor.NewVarInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

//==============================================================================================
//  Таблица карты переменных.
//==============================================================================================
public
class VarsMapDialog extends IdeUtils.IdeDialog
{
  private static final long serialVersionUID = 1L;
  
  /**
   * The one live dialog, shared with the OK and Cancel listeners, which read and change it. It is
   * set at the start of showDialog and cleared again before showDialog returns.
   */
  private static VarsMapDialog dialog;
  
  //============================================================================================
  //  Вызов диалога
  //============================================================================================
  public static boolean showDialog( String title
                                  ,ArrayList<NewVarInfo> varList
                                  ,Map<String, String> resultMap
                                  )
    {
    dialog = new VarsMapDialog(MainFrame.instance, title, varList);
      
    dialog.setLocationRelativeTo(dialog.getParent());
    dialog.btnOk.requestFocusInWindow();
    dialog.okPressed = false;
    // showDialog reads okPressed as soon as setVisible(true) returns, so resultMap is filled only
    // when OK was pressed and is left alone on cancel or Escape.
    dialog.setVisible(true);
    
    if(dialog.okPressed) { dialog.makeMap(resultMap); dialog = null; return true;}
    else { dialog = null; return false; }
    }
  
  
  //============================================================================================
  //  Особые варианты целевой переменной (в комбо)
  //============================================================================================
  final DestVarInfo DST_IGNORE = new DestVarInfo(I18n.str(139), null);
  /**
   * DST_CREATE and the DST_IGNORE entry above it are special choices whose varName is null;
   * makeMap tells them apart from real targets by object identity, not by title.
   */
  final DestVarInfo DST_CREATE = new DestVarInfo(I18n.str(140), null);
  /**
   * Placed before every existing variable's title so those entries stand apart from the two
   * special choices.
   */
  static final String STR_PREFIX = I18n.str(141) + "  ";
  
  boolean okPressed;
  JButton btnOk;
  
  //============================================================================================
  //  Таблица сопоставления переменных
  //============================================================================================
  VarsTableModel model;
  JTable table;
  JComboBox<DestVarInfo> cmbxVarlist;
  
  //------------------------------------------------------------------------------------------------------
  ArrayList<VariablesEditor.NewVarInfo> srcVars;
  /**
   * Holds one choice per srcVars entry, at the same index, and every entry starts as DST_CREATE.
   */
  ArrayList<DestVarInfo> destVars;
  //------------------------------------------------------------------------------------------------------
  class DestVarInfo
    {
    DestVarInfo(String title, String varName) { this.title = title; this.varName = varName; }
    final String title;
    final String varName;
    /**
     * The combo box and the table display this title.
     */
    public String toString() { return title; }
    }

  //--------------------------------------------------------
  HashMap<String, DestVarInfo> destVarCache = new HashMap<>();
  //--------------------------------------------------------
  private DestVarInfo allocDestVarInfo(String title, String varName)
    {
    // Entries are cached by their displayed title, so each rebuild of the combo reuses the same
    // DestVarInfo objects. Because DestVarInfo does not override equals, this keeps a choice
    // stored in destVars identical to an item in the new list, so the editor can select it again.
    DestVarInfo dvi = destVarCache.get(title);
    if(dvi == null)
      {
      dvi = new DestVarInfo(title, varName);
      destVarCache.put(title, dvi);
      }
    return dvi;
    }
 
  //--------------------------------------------------------
  public void updateVarList(int type, NewVarInfo var)
    {
    VariablesEditor ved = MainFrame.instance.getVarsEditor();
    ArrayList<VariableRef> varList = ved.getAllVariables(true, type);
    
    // Leaves room for the two special entries, which always come first.
    Vector<DestVarInfo> lst = new Vector<>(varList.size() + 2);
    lst.add(DST_CREATE);
    lst.add(DST_IGNORE);
    for(VariableRef vr : varList)
      {
      // Leaves out any target that can't take the source variable. A source written in the program
      // needs a writable target, one written in FBD needs a target writable in FBD, and a source
      // array of, say, 4 elements needs a target whose arraySize is 4.
      if( (var.written && !vr.isWritable())
       || (var.writtenInFbd && !vr.isWritableInFbd())
       || var.arraySize > 0 && vr.arraySize() != var.arraySize
        )
        continue;
      
      // Array sources match whole variables by their own name; other sources match single
      // references by their short and full names.
      if(var.arraySize > 0)
        lst.add(allocDestVarInfo(STR_PREFIX + vr.varDef.getName(), vr.varDef.getFullName()));
      else
        lst.add(allocDestVarInfo(STR_PREFIX + vr.shortName(), vr.fullName()));
      }
    varList.add(0, null);
    
    // Each call installs a fresh model, so the list always fits the row that is about to be
    // edited.
    cmbxVarlist.setModel(new DefaultComboBoxModel<>(lst));
    }


  
  //--------------------------------------------------------
  void makeMap(Map<String, String> map)
    {
    // Example: for sources a and b whose choices are DST_CREATE and an existing target with
    // varName X.y, the map becomes a→a and b→X.y. An ignored row adds no key.
    map.clear();
    for(int i = 0; i < srcVars.size(); i++)
      {
      NewVarInfo vi = srcVars.get(i);
      DestVarInfo dst = destVars.get(i);
      if(dst == DST_IGNORE) continue;
      if(dst == DST_CREATE) map.put(vi.fullName, vi.fullName);
      else map.put(vi.fullName, dst.varName);
      }
    }
  
  private VarsMapDialog( JFrame parent, String title, ArrayList<NewVarInfo> vars )
    {
    super(parent, title);
    
    ActionListener cancel = new ActionListener()  {
      @Override public void actionPerformed(ActionEvent e) { dialog.setVisible(false);}};
    ActionListener ok = new ActionListener()  {
      @Override public void actionPerformed(ActionEvent e) { dialog.okPressed = true;  dialog.setVisible(false);}};
    
    srcVars = vars;
    destVars = new ArrayList<>(srcVars.size());
    for(int i = 0; i < srcVars.size(); i++) destVars.add(DST_CREATE);
    model = new VarsTableModel();
    
    table = new JTable(model)
      {
      private static final long serialVersionUID = 1L;
      // Runs before the combo editor appears, so its list is filtered for this row's type, write
      // flags and array size.
      @Override public Component prepareEditor(TableCellEditor editor, int row, int column)
        {
        NewVarInfo vi = srcVars.get(convertRowIndexToModel(row));
        updateVarList(vi.parsedName.type, vi);
        return super.prepareEditor(editor, row, column);
        }
      };
    
    cmbxVarlist = new JComboBox<DestVarInfo>();
    
    Container pane = getContentPane();
    pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
    
    JPanel pnl = new JPanel(new BorderLayout());
    pane.add(pnl, "grow,wrap");
      JScrollPane scroll = new JScrollPane(table);
      pnl.add(scroll, BorderLayout.CENTER);
    
    JButton btn = new JButton(I18n.str(128));
    btn.addActionListener(cancel);
    pane.add(btn, "tag cancel");
    
    // The OK button also serves as the root pane's default button, so Enter presses it.
    btn = btnOk = new JButton("ОК");
    btn.addActionListener(ok);
    pane.add(btn, "tag ok");
    
    setupTable();
    
    getRootPane().setDefaultButton(btnOk);
    // Escape runs the same listener as Cancel and leaves okPressed false.
    getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    setMinimumSize(new Dimension(320, 200));
    pack();
    setResizable(true);
    }
  
  private void setupTable()
    {
    // без заголовков
    table.setTableHeader(null);
    
    //------------------------------------
    // общее оформление
    //------------------------------------
    
    // завершать редактирование при потере фокуса
    table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    
    // Without a sorter, view rows equal model rows, so the row indexes that prepareEditor and
    // setValueAt receive line up with srcVars and destVars.
    table.setAutoCreateRowSorter(false);
    table.setFillsViewportHeight(true);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The combo column is the table's only editable part, so whole-row selection is switched off.
    table.setRowSelectionAllowed(false);
    
    TableColumnModel cm = table.getColumnModel();
    
    cm.getColumn(0).setCellRenderer(new DefaultTableCellRenderer()
      {
      private static final long serialVersionUID = 1L;
      @Override public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected
                                                              , boolean hasFocus, int row, int column
                                                              )
        {
        // The label text comes from NewVarInfo's toString through the default renderer; the
        // comment is wrapped in HTML for the tooltip, and the tooltip is removed when
        // Utils.strEmpty reports the comment empty.
        JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String cm = ((NewVarInfo)value).comment;
        c.setToolTipText(Utils.strEmpty(cm)?null:"<html>"+cm+"</html>");
        return c;
        }
      });

    // The single combo box is shared by every row's editor, and prepareEditor swaps in its model
    // before each edit.
    cm.getColumn(1).setCellEditor(new DefaultCellEditor(cmbxVarlist));
    
    int height = table.getRowHeight();
    // Six extra pixels give the combo editor room inside a row.
    table.setRowHeight(height + 6);
    }
  
  class VarsTableModel extends AbstractTableModel
    {
    private static final long serialVersionUID = 1L;
    @Override
    public int getRowCount() { return srcVars.size(); }
    @Override
    public int getColumnCount() { return 2; }
    @Override
    public String getColumnName(int column) { return column == 0 ? I18n.str(142):I18n.str(143); }
    @Override
    public Class<?> getColumnClass(int columnIndex)
      { 
      if(columnIndex == 0) return NewVarInfo.class;
      return DestVarInfo.class;
      }
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) { return columnIndex == 1; }
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
      {
      // Ignores any value that is not a DestVarInfo, such as null from an empty combo, so destVars
      // keeps its earlier choice.
      if(columnIndex != 1 || !(aValue instanceof DestVarInfo)) return;
      
      destVars.set(rowIndex, (DestVarInfo)aValue);
      fireTableRowsUpdated(rowIndex, rowIndex);
      }
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
      {
      // Column 0 returns the source NewVarInfo itself, so the renderer can read its comment.
      if(columnIndex == 0) return srcVars.get(rowIndex);
      if(columnIndex == 1) return destVars.get(rowIndex);
      return null;
      }
    }
}
