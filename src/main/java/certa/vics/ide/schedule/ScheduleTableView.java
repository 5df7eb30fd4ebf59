/*
 * Edits one weekly schedule as a Swing panel: a grid of ScheduleCell objects, 7 days by
 * Schedule.EVENTS_COUNT events, plus controls for the scheduled variable, its decimal format, its
 * min/max range, the schedule type and an enable variable. loadData copies a Schedule into the
 * fields and cells and then syncs the controls. Each control listener funnels into updateData,
 * which reads the controls, validates them, commits the result to the fields, marks the editor
 * modified and refreshes the tab title and table. compileData writes the fields and the non-empty
 * cells back into a Schedule. The shared inUpdate flag stops listeners from reacting while code
 * sets controls itself, and table selection is mirrored in selList for the editor's actions and
 * popup menu.
 */
package certa.vics.ide.schedule;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class ScheduleTableView extends JPanel {
  private static final long serialVersionUID = 1L;

  final ScheduleEditor editor;
  public final int number;
  /**
   * Indexed [day][event], while the table shows days as columns and events as rows, so table
   * coordinates (row, column) map to cells[column][row].
   */
  final ScheduleCell[][] cells = new ScheduleCell[7][Schedule.EVENTS_COUNT];

  /**
   * The selected index of the format combo is used directly as the digit count, so entry i stands
   * for i decimal places and digits must stay within 0..3.
   */
  static final String[] FLOAT_FORMATS = new String[] { I18n.str(214),
      I18n.str(215), I18n.str(216), I18n.str(217) };

  JPanel pnlParams;
  JPanel pnlType;
  ButtonGroup rgSchedType;
  JRadioButton rbTypeEvent;
  JRadioButton rbTypeStrict;
  JPanel pnlEnable;
  JComboBox<VariableRef> cmbxEnVar;
  JLabel lblEnable;
  JPanel pnlVariable;
  JPanel pnlVarFormat;
  JComboBox<VariableRef> cmbxVar;
  JComboBox<String> cmbxVarFloatFmt;
  JLabel lblVarStep;
  JLabel lblVarMin;
  JLabel lblVarMax;
  JLabel lblVarMinMaxError;
  /**
   * tfVarMin0 and tfVarMax1 are disabled fields showing a fixed 0..1 range; for boolean variables
   * they are shown in place of tfVarMin and tfVarMax.
   */
  JTextField tfVarMin;
  JTextField tfVarMax;
  JTextField tfVarMin0;
  JTextField tfVarMax1;
  JTable table;
  ScheduleTableModel model;

  /**
   * Committed state: updateData compares new control values against these fields to decide whether
   * to mark the schedule modified, and the getters and compileData read them.
   */
  VariableRef var;
  VariableRef varEnable;
  int digits;
  double min;
  double max;
  boolean strict;

  boolean isModified;

  /**
   * Clicks on the scroll pane, the parameter panel or the header move focus to the table, so key
   * bindings installed on the table stay active.
   */
  private MouseListener focuser = new MouseAdapter() {
    @Override
    public void mousePressed(MouseEvent e) {
      table.requestFocusInWindow();
    }
  };

  public ScheduleTableView(final ScheduleEditor editor, int number) {
    this.editor = editor;
    this.number = number;

    // Every slot gets its own cell before the model exists, so getValueAt never returns null for a
    // valid coordinate.
    for (ScheduleCell[] cl : cells) {
      for (int i = 0; i < cl.length; i++) {
        cl[i] = new ScheduleCell(this, false);
      }
    }

    model = new ScheduleTableModel();
    table = new JTable(model);

    final ActionListener update = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateData();
      }
    };
    // A variable change also asks the editor to update variable references; it is skipped under
    // inUpdate so that replacing combo models in updateVarList does not trigger it.
    final ActionListener updateWithRefs = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (inUpdate)
          return;
        updateData();
        editor.updateVarRefs();
      }
    };
    // Fires on every keystroke in the min/max fields, so validation and the error label update
    // live while typing.
    final DocumentListener editNum = new DocumentListener() {
      public void doUpdate() {
        if (inUpdate)
          return;
        updateData();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        doUpdate();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        doUpdate();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        doUpdate();
      }
    };

    pnlParams = new JPanel(new MigLayout("insets 0 0 n 0", "", ""));

    pnlType = new JPanel(new MigLayout("", "", ""));
    pnlType.setBorder(BorderFactory.createTitledBorder(I18n.str(257)));
    rgSchedType = new ButtonGroup();
    rbTypeEvent = new JRadioButton(I18n.str(258));
    rbTypeStrict = new JRadioButton(I18n.str(259));
    rgSchedType.add(rbTypeEvent);
    rgSchedType.add(rbTypeStrict);
    rbTypeEvent.addActionListener(update);
    rbTypeStrict.addActionListener(update);
    pnlType.add(rbTypeEvent, "wrap");
    pnlType.add(rbTypeStrict, "");

    pnlEnable = new JPanel(new MigLayout("", "", ""));
    pnlEnable.setBorder(BorderFactory.createTitledBorder(I18n.str(260)));
    pnlEnable.setToolTipText(I18n.str(261));
    cmbxEnVar = new JComboBox<>();
    cmbxEnVar.setMaximumRowCount(20);
    cmbxEnVar.addActionListener(updateWithRefs);
    lblEnable = new JLabel(I18n.str(262));
    pnlEnable.add(cmbxEnVar, "wrap");
    pnlEnable.add(lblEnable, "");

    pnlVariable = new JPanel(new MigLayout("", "[grow]", "[][nogrid]"));
    pnlVariable.setBorder(BorderFactory.createTitledBorder(I18n.str(263)));
    cmbxVar = new JComboBox<>();
    cmbxVar.setMaximumRowCount(20);
    cmbxVar.addActionListener(updateWithRefs);

    pnlVarFormat = new JPanel(new MigLayout("insets 0", "[grow]", "[nogrid]"));
    cmbxVarFloatFmt = new JComboBox<>(new DefaultComboBoxModel(FLOAT_FORMATS));
    cmbxVarFloatFmt.addActionListener(update);
    lblVarStep = new JLabel(I18n.str(264));
    lblVarMin = new JLabel(I18n.str(265));
    tfVarMin = new JTextField(8);
    tfVarMin.getDocument().addDocumentListener(editNum);
    lblVarMax = new JLabel(I18n.str(266));
    tfVarMax = new JTextField(8);
    tfVarMax.getDocument().addDocumentListener(editNum);
    tfVarMin0 = new JTextField("0", 8);
    tfVarMin0.setEnabled(false);
    tfVarMin0.setVisible(false);
    tfVarMax1 = new JTextField("1", 8);
    tfVarMax1.setEnabled(false);
    tfVarMax1.setVisible(false);
    lblVarMinMaxError = new DialogErrorLabel("Error");

    pnlVariable.add(cmbxVar, "growx, wrap");
    pnlVarFormat.add(lblVarStep, "hidemode 3"); // take up no space if hidden
    pnlVarFormat.add(cmbxVarFloatFmt, "hidemode 3");
    pnlVarFormat.add(lblVarMin, "");
    // Only one field of each pair is visible at a time, and hidemode 2 collapses the hidden one to
    // zero size and zero gaps so the pair takes the space of one field.
    pnlVarFormat.add(tfVarMin, "hidemode 2");
    pnlVarFormat.add(tfVarMin0, "hidemode 2");
    pnlVarFormat.add(lblVarMax, "");
    pnlVarFormat.add(tfVarMax, "hidemode 2");
    pnlVarFormat.add(tfVarMax1, "hidemode 2");
    pnlVariable.add(pnlVarFormat, "");
    pnlVariable.add(lblVarMinMaxError,
        "newline, span, hidemode 3, al right");

    pnlParams.add(pnlVariable, "growy");
    pnlParams.add(pnlType, "growy");
    pnlParams.add(pnlEnable, "growy");

    setLayout(new BorderLayout());
    add(pnlParams, BorderLayout.NORTH);
    JScrollPane spt = new JScrollPane(table);
    add(spt, BorderLayout.CENTER);

    spt.addMouseListener(focuser);
    pnlParams.addMouseListener(focuser);
    table.getTableHeader().addMouseListener(focuser);

    // prevent Enter to press buttons while focus in table
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke("ENTER"), "none");

    // Binds the editor's shared actions to the table so their keystrokes work while the table has
    // focus.
    IdeUtils.bindActions(table, editor.actions);

    setupTable();
  }

  public String getTitle() {
    // The number is 1-based, since updateData uses number - 1 as the tab index; with no variable,
    // schedule 3 yields "3: -- ".
    return number + ": " + (var != null ? var.shortName() : "-- ");
  }

  public String getVarName() {
    return var != null ? var.shortName() : "--";
  }

  public String getEnableName() {
    return varEnable != null ? varEnable.shortName() : "--";
  }

  public String getType() {
    return strict ? I18n.str(267) : I18n.str(268);
  }

  public boolean isPresent() {
    return var != null;
  }

  public VariableRef getVar() {
    return var;
  }

  public VariableRef getVarEnable() {
    return varEnable;
  }

  /**
   * Non-float variables format without decimals, but the stored digits value is kept so switching
   * back to a float variable restores it.
   */
  public int getDigits() {
    // type 3: float variable
    return var != null && var.type() == Variable.TYPE_FLOAT ? digits : 0;
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  public boolean isStrict() {
    return strict;
  }

  /**
   * Re-entrancy guard: set while controls are changed in code so listener-driven updateData calls
   * return at once.
   */
  boolean inUpdate = false;

  protected void markModified() {
    isModified = true;
    editor.markModified();
  }

  /**
   * Clearing first matters because a new DefaultComboBoxModel preselects its first item; if var
   * has no equal item in the new list, the second call leaves the selection empty instead of that
   * first item.
   */
  void setVarInCombo(JComboBox<VariableRef> combo, VariableRef var) {
    combo.setSelectedItem(null);
    combo.setSelectedItem(var);
  }

  /**
   * Any open cell edit is cancelled before the models are swapped; the trailing updateData then
   * commits whatever the combos could select, so a variable missing from the new list becomes
   * null.
   */
  public void updateVarList(List<VariableRef> varList, List<VariableRef> enList) {
    if (table.isEditing())
      table.getCellEditor().cancelCellEditing();
    inUpdate = true;
    try {
      cmbxVar.setModel(new DefaultComboBoxModel<VariableRef>(new Vector<VariableRef>(varList)));
      cmbxEnVar.setModel(new DefaultComboBoxModel<VariableRef>(new Vector<VariableRef>(enList)));
      setVarInCombo(cmbxVar, var);
      setVarInCombo(cmbxEnVar, varEnable);
    } finally {
      inUpdate = false;
    }
    updateData();
  }

  private void clearCells() {
    for (ScheduleCell[] cl : cells) {
      for (int i = 0; i < cl.length; i++) {
        cl[i].clear();
      }
    }
  }

  String valueToString(double v) {
    return Utils.FormatDouble(v, getDigits());
  }

  /**
   * Cells are cleared first so that event slots beyond a day's stored times stay empty; each day's
   * times array must not be longer than EVENTS_COUNT.
   */
  public void loadData(Schedule sch, VariablesEditor ved) {
    clearCells();
    if (sch != null) {
      var = ved.makeRef(sch.var);
      varEnable = ved.makeRef(sch.enabled);
      digits = sch.digits;
      min = sch.min;
      max = sch.max;
      strict = sch.strict;
      for (int day = 0; day < 7; day++) {
        int[] times = sch.times[day];
        double[] values = sch.values[day];
        for (int i = 0; i < times.length; i++) {
          cells[day][i].load(times[i], values[i]);
        }
      }
    } else {
      var = null;
      varEnable = null;
      digits = 0;
      min = 0;
      max = 0;
      strict = false;
    }

    // Controls are set under inUpdate so that intermediate listener calls do not commit
    // half-loaded values.
    inUpdate = true;
    try {
      tfVarMin.setText(valueToString(min));
      tfVarMax.setText(valueToString(max));
      // setSelectedIndex throws IllegalArgumentException unless digits is within the combo's four
      // entries.
      cmbxVarFloatFmt.setSelectedIndex(digits);
      if (strict)
        rbTypeStrict.setSelected(true);
      else
        rbTypeEvent.setSelected(true);
    } finally {
      inUpdate = false;
    }

    // The variable lists are refreshed before selecting the loaded variables, and the updateData
    // at the end of updateVarList reconciles the fields with the combos.
    editor.refreshVarLists();
    updateVarList(editor.varList, editor.enableList);

    model.fireTableDataChanged();
  }

  /**
   * NaN min or max are written as 0; each day is compacted in two passes, first counting non-empty
   * cells and then filling arrays of exactly that size in slot order, so slots [A, empty, B]
   * compile to two entries, A then B.
   */
  public void compileData(Schedule sch, Program prg) throws SyntaxError {
    sch.var = var != null? var.getCompiledVar() : null;
    sch.enabled = varEnable != null? varEnable.getCompiledVar() : null;
    sch.digits = digits;
    sch.min = !Double.isNaN(min)? min: 0;
    sch.max = !Double.isNaN(max)? max: 0;
    sch.strict = strict;
    for (int day = 0; day < 7; day++) {
      ScheduleCell[] cl = cells[day];
      int n = 0;
      for (int i = 0; i < cl.length; i++) {
        if (!cl[i].empty) {
          n++;
        }
      }
      int[] times = sch.times[day] = new int[n];
      double[] values = sch.values[day] = new double[n];
      n = 0;
      for (int i = 0; i < cl.length; i++) {
        if (!cl[i].empty) {
          times[n] = cl[i].makeTime();
          values[n] = cl[i].value;
          n++;
        }
      }
    }
  }

  void updateVarTooltip(JComboBox<VariableRef> combo, VariableRef var) {
    combo.setToolTipText(null);
    if (var != null && !Utils.strEmpty(var.varDef.getCommentHtml())) {
      combo.setToolTipText("<html>" + var.varDef.getCommentHtml() + "</html>");
    }
  }
  
  /**
   * Works on local copies and commits them only at the end, so the comparison against the fields
   * can detect a change.
   */
  void updateData() {
    if (inUpdate)
      return;
    inUpdate = true;
    lblVarMinMaxError.setVisible(false);

    VariableRef var = (VariableRef) cmbxVar.getSelectedItem();
    updateVarTooltip(cmbxVar, var);
    VariableRef varEnable = (VariableRef) cmbxEnVar.getSelectedItem();
    updateVarTooltip(cmbxEnVar, varEnable);

    // Locals start from the committed values, so settings that do not apply to the current
    // variable type, such as digits for an integer variable, keep their previous values.
    int digits = this.digits;
    double min = this.min;
    double max = this.max;
    boolean strict = this.strict;
    
    // "no variable" label only without enable variable, format controls and table only with main variable
    lblEnable.setVisible(varEnable == null);
    pnlVarFormat.setVisible(var != null);
    table.setVisible(var != null);

    if (var != null) { // main variable is present
      strict = rbTypeStrict.isSelected();
      boolean isFloat = var.type() == Variable.TYPE_FLOAT;
      lblVarStep.setVisible(isFloat);
      cmbxVarFloatFmt.setVisible(isFloat);
      if (isFloat) {
        digits = cmbxVarFloatFmt.getSelectedIndex();
      }
      boolean isBool = var.type() == Variable.TYPE_BOOL;
      tfVarMin.setVisible(!isBool);
      // Each placeholder is shown exactly when its editable field is hidden.
      tfVarMin0.setVisible(!tfVarMin.isVisible());
      lblVarMin.setEnabled(tfVarMin.isVisible());
      tfVarMax.setVisible(!isBool);
      tfVarMax1.setVisible(!tfVarMax.isVisible());
      lblVarMax.setEnabled(tfVarMax.isVisible());
      if (isBool)
        tfVarMax1.setText("1");

      if (!isBool) {
        boolean error = true;
        min = Utils.StringToDouble(tfVarMin.getText());
        max = Utils.StringToDouble(tfVarMax.getText());
        // StringToDouble yields NaN for text it cannot parse, which shows the invalid-number
        // message.
        if (Double.isNaN(min) || Double.isNaN(max)) {
          lblVarMinMaxError.setText(I18n.str(269));
          lblVarMinMaxError.setVisible(true);
        } else if (!Double.isNaN(min) && !Double.isNaN(max) && max <= min) {
          lblVarMinMaxError.setText(I18n.str(270));
          lblVarMinMaxError.setVisible(true);
        } else {
          // The limits are the signed 16-bit range scaled by the digit count: with digits 1 the
          // range is -3276.8..3276.7, so a min of -4000 is rejected.
          double _max = 32767.0 / Math.pow(10, digits);
          double _min = -32768.0 / Math.pow(10, digits);
          if (min < _min || min > _max || max < _min || max > _max) {
            lblVarMinMaxError.setText(I18n.str(271) + " " + Utils.FormatDouble(_min, digits) + "..."
                + Utils.FormatDouble(_max, digits));
            lblVarMinMaxError.setVisible(true);
          } else {
            error = false;
          }
        }
        // On any error the previous committed min/max are kept, so invalid text is never stored.
        if (error) {
          min = this.min;
          max = this.max;
        }
      } else {
        // Boolean variables always get min 0 and max parsed from the fixed "1" field.
        min = 0;
        max = Utils.StringToDouble(tfVarMax1.getText());
      }
    }
    // The guard is cleared before markModified and the title refresh, so callbacks triggered from
    // there are not blocked.
    inUpdate = false;

    // For example, choosing two decimals instead of one changes digits and marks the schedule
    // modified.
    if (!VariableRef.sameVar(var, this.var) || !VariableRef.sameVar(varEnable, this.varEnable)
        || digits != this.digits || min != this.min || max != this.max
        || strict != this.strict) {
      markModified();
    }
    this.var = var;
    this.varEnable = varEnable;
    this.digits = digits;
    this.min = min;
    this.max = max;
    this.strict = strict;

    editor.tabbedPane.setTitleAt(number - 1, getTitle());
    model.fireTableDataChanged();
  }

  final ArrayList<ScheduleCell> selList = new ArrayList<ScheduleCell>();
  SchedCellRenderer cellRenderer;

  /**
   * The selection is a rectangle of rows by columns; each selected pair is checked with
   * isCellSelected and added as cells[column][row], row by row.
   */
  void updateSelList() {
    // rebuild selected cell list
    selList.clear();
    int[] rows = table.getSelectedRows();
    int[] columns = table.getSelectedColumns();
    for (int r : rows) {
      for (int c : columns) {
        if (table.isCellSelected(r, c))
          selList.add(cells[c][r]);
      }
    }
  }

  /**
   * Returns the live list, which is rebuilt on every selection change.
   */
  List<ScheduleCell> getSelectedCells() {
    return selList;
  }

  /**
   * Acts only on a popup trigger or a double click over a cell that is already selected; it
   * records that cell as focused, then runs the edit-properties action on a double click or
   * otherwise shows the editor's popup menu at the mouse position.
   */
  private void showPopup(MouseEvent e, boolean doubleclick) {
    if ((e.isPopupTrigger() || doubleclick) && e.getComponent() == table) {
      table.requestFocusInWindow();
      int r = table.rowAtPoint(e.getPoint());
      int c = table.columnAtPoint(e.getPoint());
      // rowAtPoint and columnAtPoint return -1 when the click falls outside the grid.
      if (r < 0 || c < 0)
        return;
      if (!table.isCellSelected(r, c))
        return;
      
      focusedCol = c;
      focusedRow = r;
      if (selList.size() >= 0) {
        if (doubleclick)
          editor.actions.editProps.actionPerformed(null);
        else
          editor.popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  private void setupTable() {
    // Asks JTable to end an active cell edit when the table loses focus.
    table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

    table.setAutoCreateRowSorter(false);
    table.setFillsViewportHeight(false);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Applied to both row and column selection, which with cell selection keeps the selected cells
    // a single contiguous rectangle.
    table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    table.setCellSelectionEnabled(true);
    JTableHeader th = table.getTableHeader();
    th.setReorderingAllowed(false);
    th.setFont(th.getFont().deriveFont(Font.BOLD));

    cellRenderer = new SchedCellRenderer();
    table.setDefaultRenderer(ScheduleCell.class, cellRenderer);

    // All rows and columns take the renderer's fixed 140 by 28 size; with auto-resize off and
    // resizing disabled, the grid keeps that size and scrolls instead.
    Dimension cs = cellRenderer.figureOutSize();
    table.setRowHeight(cs.height);
    TableColumnModel cm = table.getColumnModel();
    for (int i = 0; i < cm.getColumnCount(); i++) {
      TableColumn tc = cm.getColumn(i);
      tc.setPreferredWidth(cs.width);
      tc.setResizable(false);
    }

    // selList is rebuilt before the actions are updated so that their enabled state reflects the
    // current selection.
    table.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
          @Override
          public void valueChanged(ListSelectionEvent e) {
            updateSelList();
            editor.actions.update();
          }
        });
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent me) {
        // double click on a cell opens the property dialog
        showPopup(me, me.getClickCount() == 2);
      }

      // The popup trigger arrives on press on some platforms and on release on others, so both
      // events are checked.
      @Override
      public void mouseReleased(MouseEvent e) {
        showPopup(e, false);
      }
    });
  }

  /**
   * Column headers in table column order; the seven entries match getColumnCount.
   */
  static final String[] DAY_NAMES = new String[] { I18n.str(272), I18n.str(273), I18n.str(274),
      I18n.str(275), I18n.str(276), I18n.str(277), I18n.str(278) };

  class ScheduleTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    @Override
    public int getRowCount() {
      return Schedule.EVENTS_COUNT;
    }

    @Override
    public int getColumnCount() {
      return 7;
    }

    @Override
    public String getColumnName(int column) {
      return DAY_NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return ScheduleCell.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // editing is done by opening screen from pop-up menu
      return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Transposes table coordinates into the day-major cells array.
      return cells[columnIndex][rowIndex];
    }
  }

  /**
   * The last lead cell, updated by the renderer while painting the focused cell and by showPopup
   * on a click.
   */
  int focusedRow = 0;
  int focusedCol = 0;

  public class SchedCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    int h;

    @Override
    public void setValue(Object value) {
      if (value == null) {
        setText("");
      } else {
        ScheduleCell c = (ScheduleCell) value;
        // An empty cell renders blank; otherwise the time string is followed by the value in bold,
        // formatted with getDigits decimals.
        setText(c.empty ? "" : "<html>&ensp;" + c.getTimeString() + "&emsp;<b>"
            + valueToString(c.value) + "</b></html>");
      }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int col) {
      // Painting the cell that has focus records its position as a side effect.
      if (hasFocus) {
        focusedRow = row;
        focusedCol = col;
      }
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
          row, col);
      return this;
    }

    Dimension figureOutSize() {
      return new Dimension(140, 28);
    }
  }
}
