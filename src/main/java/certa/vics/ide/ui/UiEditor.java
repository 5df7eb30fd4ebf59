/*
 * Edits the program's user menu as a tree of menu nodes and variable-bound items, with a card
 * panel on the right that shows the properties of the selected node. Selecting a tree node runs
 * valueChanged, which fills the property controls while inUpdate is set. Each control listener
 * checks that flag and, when it is clear, writes the change back into focusedItem or
 * focusedVarItem and repaints the row through the tree model. Drag and drop moves a node between
 * menus, and copy and paste go through JSON that also carries the variable definitions the items
 * use. The tree is loaded from and compiled into mainFrame.program.mainMenu, can be exported as an
 * HTML table, and after each change to the structure or to a variable binding updateVarRefs
 * re-registers the variable references with the variables editor.
 */
package certa.vics.ide.ui;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.ClipboardUtils;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.IdeTableHeaderRender;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tree-and-properties editor for the menu; it also listens to its own tree's selection so the
 * property cards follow the selected node.
 */
public class UiEditor extends IdeEditor implements TreeSelectionListener
{
    private static final long serialVersionUID = 1L;
    /** имя для карты с панелькой редактирования пустого узла */
    static final String CARD_EMPTY = "empty";
    /** имя для карты с панелькой редактирования узла меню */
    static final String CARD_ITEM = "item";

    /**
     * Drag payload that holds exactly one menu node. Its flavor is a JVM-local object flavor, so
     * the drop handler receives the same node instance that was dragged and can detach it from its
     * current parent before inserting it elsewhere.
     */
    public static class AddingItem implements Transferable
    {
        public static final DataFlavor FLAVOR =
            new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType+"; class="+AMenuItemView.class.getName(), "Menu item");
        private static final DataFlavor[] flavors = { FLAVOR };

        AMenuItemView data;

        public AddingItem(AMenuItemView data)
        {
            this.data = data;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return FLAVOR.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            // Only the single flavor this class advertises is served; any other flavor is rejected
            // with the standard exception.
            if (flavor.equals(FLAVOR))
            {
                return data;
            }
            throw new UnsupportedFlavorException(flavor);
        }

    }

    /** контекстное меню дерева пунктов меню */
    JPopupMenu popupMenu;

    /**
     * Assigned only in createActions; the constructor binds these actions to the tree and
     * valueChanged calls update on them after every selection change.
     */
    UiActions actions;

    /**
     * Gives access to the loaded program model (read by loadProgram, written by updateProgram) and
     * to the variables editor used for variable lists and references.
     */
    final MainFrame mainFrame;

    /**
     * Invisible root of the tree. clear, initNewProgram and loadProgram replace it with a fresh
     * node; exportItem writes no header row for it, and items added with no focused node go into
     * it.
     */
    MenuItemMenuView mainMenu;
    /** модель данных для дерева пунктов меню */
    UiTreeDataModel treeModel;
    /** дерево пунктов меню */
    private JTree tree;
    /** выбранный узел дерева */
    AMenuItemView focusedItem;
    /** выбранный узел связанный с переменной */
    MenuItemVariableView focusedVarItem;

    /** панель с карточками для редактирования выбранного узла */
    JPanel pnlParamsCards;
    /** пустая панелька */
    JPanel pnlEmptyParams;
    /** панельки свойств узла */
    JPanel pnlItemParams;
    /** надпись с типом объекта */
    JLabel lblItemType;
    /** текстовое поле с именем объекта */
    JTextField tfName;
    /** выпадающий список с видимой переменной */
    JComboBox<VariableRef> cbxVisibleVar;
    /** выпадающий список с уровнем доступа */
    JComboBox<String> cbxAccess;

    /** свойство выбранной переменной */
    JPanel pnlVarParams;
    /** выпадающий список с выбором переменной для узла */
    JComboBox<VariableRef> cbxVar;
    /** надпись с типом выбранной переменной */
    JLabel lblVarType;
    /** состояние чекбокса о возможности редактирования */
    JCheckBox chkVarEditable;
    /** выпадающий список для задания формата числа для целых */
    JComboBox<String> cbxVarIntFmt;
    /** выпадающий список для задания формат числа с плавающей запятой (количество цифр после запятой) */
    JComboBox<String> cbxVarFloatFmt;
    /** панель свойств редактирования минимального и максимального значения переменной */
    JPanel pnlVarMinMax;
    /** минимальное числовое значение переменной */
    JTextField tfVarMin;
    /** максимальное числовое значение переменной */
    JTextField tfVarMax;
    /** метка с ошибкой минимального значения */
    JLabel lblVarMinError;
    /** метка с ошибкой максимального значения */
    JLabel lblVarMaxError;

    /** панель свойств редактирования строк текстовой переменной */
    JPanel pnlVarStrings;
    /** выпадающий список для выбора количества строк к редактированию */
    JComboBox<String> cbxStringsCount;
    /** таблица для отображения и ввода текстов строковых переменных */
    JTable tblStrings;
    /** модель данных таблицы со строками значений переменной */
    UiStringsTableModel stringsModel = new UiStringsTableModel(this);

    /** признак того, что в данный момент идет заполнение свойств выбранного объекта, в этом случае к нему не могут
     * применяться изменения */
    boolean inUpdate;

    /** строки выпадающих списков уровня доступа и форматов чисел */
    final static String[] ACCESS = {I18n.str(210), I18n.str(211), I18n.str(212), I18n.str(213)};
    final static String[] FLOAT_FORMATS = {I18n.str(214), I18n.str(215), I18n.str(216), I18n.str(217)};
    /**
     * The index chosen in this list is stored as a flag: index 0 keeps the numeric format, and any
     * index above 0 switches the variable item to text mode through setIsText.
     */
    private static String[] INT_FORMATS = {I18n.str(218), I18n.str(219)};

    /**
     * Builds the tree, the property cards and the split layout, then attaches listeners that push
     * edits back into the focused node. popupMenu and actions are assigned only in createActions,
     * and the tree reads both here.
     */
    public UiEditor(MainFrame mainFrame, JMenu menu)
    {
        super(menu, I18n.str(220), false);

        setBackground(Color.WHITE);
        this.mainFrame = mainFrame;

        // модель данных для дерева
        treeModel = new UiTreeDataModel();
        tree = new JTree(treeModel);
        // The root is hidden, so top-level menu entries show as the first visible level; root
        // handles are turned on so those entries can still be expanded.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setExpandsSelectedPaths(true);
        tree.addTreeSelectionListener(this);
        tree.setLargeModel(true);
        tree.setComponentPopupMenu(popupMenu);
        IdeUtils.bindActions(tree, actions);

        // Nodes are dragged only within this tree; the handler below both exports and imports the
        // single local flavor.
        tree.setDragEnabled(true);
        tree.setTransferHandler(new TransferHandler(){
            private static final long serialVersionUID = 1L;

            @Override
            public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
            }
            @Override
            public Transferable createTransferable(JComponent c) {
                // Only the focused node, taken from the last selected path, is dragged, even when
                // several rows are selected.
                if (focusedItem == null)
                    return null;
                return new AddingItem(focusedItem);
            }
            @Override
            public boolean canImport(TransferSupport info) {
                // Accepts drops of menu nodes only; a clipboard paste through this handler is
                // refused because clipboard data goes through ClipboardUtils.
                if (info.isDrop() && info.isDataFlavorSupported(AddingItem.FLAVOR))
                    return true;
                return false;
            }
            @Override
            public boolean importData(TransferSupport info)
            {
                if (info.isDrop() && info.isDataFlavorSupported(AddingItem.FLAVOR)) {
                    // The path is null when the drop lands on empty space below the rows; the node
                    // is then appended to the root menu.
                    TreePath path = ((JTree.DropLocation)info.getDropLocation()).getPath();
                    Transferable t = info.getTransferable();
                    try {
                        AMenuItemView newItem = (AMenuItemView)t.getTransferData(AddingItem.FLAVOR);
                        AMenuItemView target = path!=null? (AMenuItemView)path.getLastPathComponent():null;
                        // пункт не переносится в самого себя и в свои подпункты
                        if (path == null || !new TreePath(newItem.getPath()).isDescendant(path)) {
                            // The node is detached before the insertion index is computed, so
                            // moves inside one menu count positions correctly. With items [x,y,z],
                            // dropping x on z removes x to give [y,z], finds z at index 1 and
                            // inserts at 2, which gives [y,z,x].
                            MenuItemMenuView menu = newItem.getParent();
                            if (menu != null && menu.deleteChild(newItem))
                                treeModel.fireStructureChanged(menu);
                            menu = mainMenu;
                            // A menu target receives the node at its end, because the target is
                            // not in its own item list and indexOf returns -1. Any other target
                            // causes the node to be inserted right after that target inside the
                            // target's parent.
                            if (target != null) {
                                if (target instanceof MenuItemMenuView) {
                                    menu = (MenuItemMenuView)target;
                                } else {
                                    menu = target.getParent();
                                }
                            }
                            ArrayList<AMenuItemView> items = menu.getItems();
                            int i = -1;
                            if (target != null) {
                                i = items.indexOf(target);
                            }
                            if (i>=0) {
                                items.add(i+1, newItem);
                            } else {
                                items.add(newItem);
                            }
                            // The node's parent link is updated to the new menu, so later moves
                            // and deletes find the node through getParent.
                            newItem.setParent(menu);
                            treeModel.fireStructureChanged(menu);
                            // Variable references are rebuilt from the moved tree before the node
                            // is re-selected, and selecting it refills the property panel.
                            updateVarRefs();
                            focusItem(newItem);
                            return true;
                        }
                        return false;
                    } catch (Exception e) {
                        Utils.ProcessException(e, false);
                        return false;
                    }
                }
                return false;
            }
        });

        // Card shown when nothing, or a node that is not a menu item, is selected; it holds only a
        // hint label.
        pnlEmptyParams = new JPanel(new GridBagLayout());
        JLabel lbl = new JLabel(I18n.str(221));
        lbl.setToolTipText(I18n.str(222));
        pnlEmptyParams.add(lbl);

        // The placeholder text is replaced with the node kind whenever an item is selected.
        lblItemType = new JLabel("<>");
        lblItemType.setFont(lblItemType.getFont().deriveFont(Font.BOLD));
        tfName = new JTextField(25);
        cbxVisibleVar = new JComboBox<>();
        cbxVisibleVar.setMaximumRowCount(20);
        // The list position is the access level itself: valueChanged selects by getAccess and the
        // listener stores getSelectedIndex, so the order of ACCESS defines the level numbers.
        cbxAccess = new JComboBox<>(new DefaultComboBoxModel<String>(ACCESS));

        cbxVar = new JComboBox<>();
        cbxVar.setMaximumRowCount(20);
        lblVarType = new JLabel("<>");
        chkVarEditable = new JCheckBox(I18n.str(223));
        cbxVarFloatFmt = new JComboBox<>(new DefaultComboBoxModel<String>(FLOAT_FORMATS));
        cbxVarIntFmt = new JComboBox<>(new DefaultComboBoxModel<String>(INT_FORMATS));

        // поля редактирования минимального и максимального значения переменной
        tfVarMin = new JTextField(10);
        tfVarMax = new JTextField(10);
        lblVarMinError = new DialogErrorLabel("MinError");
        lblVarMaxError = new DialogErrorLabel("MaxError");

        // количество строк
        cbxStringsCount = new JComboBox<String>();
        // Offers 1 to 30 strings. The list index is always the count minus one: a variable with 3
        // strings is shown at index 2, and picking index 2 stores a count of 3.
        for (int i=1; i<=30; i++)
            cbxStringsCount.addItem(Integer.toString(i));
        // таблица для значений текстовой переменной
        tblStrings = new JTable(stringsModel);
        tblStrings.setFillsViewportHeight(true);
        tblStrings.getTableHeader().setReorderingAllowed(false);
        tblStrings.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblStrings.getTableHeader().setDefaultRenderer(new IdeTableHeaderRender());
        // Column 0 is a narrow, right-aligned column and column 1 is a wide, left-aligned text
        // column; the strings model has to supply both.
        tblStrings.getColumnModel().getColumn(0).setPreferredWidth(70);
        tblStrings.getColumnModel().getColumn(0).setCellRenderer(new IdeTableCellRenderer(SwingConstants.RIGHT, 8));
        tblStrings.getColumnModel().getColumn(1).setPreferredWidth(300);
        tblStrings.getColumnModel().getColumn(1).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));

        // свойства переменной
        pnlVarParams = new JPanel(new MigLayout("insets 0, fill", "[80][grow]", "[][][][][grow]"));
        pnlVarParams.add(new JLabel(I18n.str(224)), "al right");
        pnlVarParams.add(cbxVar, "spanx");
        pnlVarParams.add(lblVarType, "newline, skip 1, spanx");
        pnlVarParams.add(chkVarEditable, "newline, skip 1, spanx");
        pnlVarParams.add(new JLabel(I18n.str(225)), "newline, al right");
        // Both format lists use hidemode 3, so whichever one updateVarProps hides takes no space
        // and the other fills the same row.
        pnlVarParams.add(cbxVarFloatFmt, "hidemode 3, spanx");
        pnlVarParams.add(cbxVarIntFmt, "hidemode 3");

        // диапазон доступных значений для редактирования
        pnlVarMinMax = new JPanel(new MigLayout("insets 0", "[80]", ""));
        pnlVarMinMax.add(new JLabel(I18n.str(226)), "newline, al right");
        pnlVarMinMax.add(tfVarMin, "");
        pnlVarMinMax.add(lblVarMinError, "hidemode 3, spanx");
        pnlVarMinMax.add(new JLabel(I18n.str(227)), "newline, al right");
        pnlVarMinMax.add(tfVarMax, "");
        pnlVarMinMax.add(lblVarMaxError, "hidemode 3, spanx");

        // строки текстовой переменной
        pnlVarStrings = new JPanel(new MigLayout("insets 0", "[80][grow]", "[][grow]"));
        pnlVarStrings.add(new JLabel(I18n.str(228)), "al right");
        pnlVarStrings.add(cbxStringsCount, "spanx");
        // The scroll pane for the strings table is added to pnlVarStrings further down; the same
        // local variable is then reused for the tree and card scroll panes.
        JScrollPane scroller = new JScrollPane(tblStrings);
        scroller.setMinimumSize(new Dimension(200, 80));
        scroller.setPreferredSize(new Dimension(400, 80));

        // панелька параметров объекта
        pnlItemParams = new JPanel(new MigLayout("insets 8 8 8 8", "[80][grow]", "[][][][][grow]"));
        pnlItemParams.add(lblItemType, "spanx");
        pnlItemParams.add(new JLabel(I18n.str(229)), "newline, al right");
        pnlItemParams.add(tfName, "");
        pnlItemParams.add(new JLabel(I18n.str(230)), "newline, al right");
        pnlItemParams.add(cbxVisibleVar, "");
        pnlItemParams.add(new JLabel(I18n.str(231)), "newline, al right");
        pnlItemParams.add(cbxAccess, "");
        // The min/max and strings panels are nested inside pnlVarParams, so hiding the variable
        // section for plain menus also hides both sub-panels.
        pnlItemParams.add(pnlVarParams, "newline, grow, spanx, aligny top");
        pnlVarParams.add(pnlVarMinMax, "newline, grow, spanx, hidemode 3");
        pnlVarParams.add(pnlVarStrings, "newline, grow, spanx, hidemode 3");
        pnlVarStrings.add(scroller, "newline, span, growy");

        // панели параметров
        pnlParamsCards = new JPanel(new CardLayout());
        pnlParamsCards.add(pnlEmptyParams, CARD_EMPTY);
        pnlParamsCards.add(pnlItemParams, CARD_ITEM);

        JPanel pnlLeft = new JPanel(new BorderLayout());
        pnlLeft.setMinimumSize(new Dimension(100, 100));
        pnlLeft.setPreferredSize(new Dimension(500, 100));
        scroller = new JScrollPane(tree);
        pnlLeft.add(scroller, BorderLayout.CENTER);

        JPanel pnlRight = new JPanel(new BorderLayout());
        pnlRight.setMinimumSize(new Dimension(200, 100));
        scroller = new JScrollPane(pnlParamsCards);
        pnlRight.add(scroller, BorderLayout.CENTER);

        // Tree on the left and properties on the right; the minimum sizes keep both panes usable
        // when the divider is dragged.
        JSplitPane masterSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlLeft, pnlRight);
        IdeUtils.setupDivider(masterSplitter);
        add(masterSplitter, BorderLayout.CENTER);

        // events
        tfName.getDocument().addDocumentListener(new DocumentListener() {
            private void update()
            {
                // Each insertion or removal in the name field renames the node at once and
                // repaints its row; changedUpdate is ignored because plain text fields report only
                // content changes through the other two calls.
                if (!inUpdate&&focusedItem!=null) {
                    focusedItem.setName(tfName.getText());
                    fireSelItemChanged();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent arg0) {update();}

            @Override
            public void insertUpdate(DocumentEvent arg0) {update();}

            @Override
            public void changedUpdate(DocumentEvent arg0) {}
        });

        // Changing the visibility variable also rebuilds variable references, because the node now
        // refers to a different variable.
        cbxVisibleVar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!inUpdate&&focusedItem!=null) {
                    // The selection may be null, because updateVarList puts an empty first entry
                    // in this list so the visibility condition can be cleared.
                    focusedItem.setVisibleVar((VariableRef)cbxVisibleVar.getSelectedItem());
                    fireSelItemChanged();
                    updateVarRefs();
                }
            }
        });

        cbxAccess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!inUpdate&&focusedItem!=null) {
                    focusedItem.setAccess(cbxAccess.getSelectedIndex());
                    fireSelItemChanged();
                }
            }
        });

        // After rebinding the variable, the panel is refreshed, because the new variable's type
        // decides which format list, min/max fields and strings panel are shown.
        cbxVar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                if (!inUpdate&&focusedVarItem!=null) {
                    focusedVarItem.setVar((VariableRef)UiEditor.this.cbxVar.getSelectedItem());
                    updateVarProps();
                    fireSelItemChanged();
                    updateVarRefs();
                }
            }
        });

        // чекбокс возможности редактирования переменной
        chkVarEditable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!inUpdate&&focusedVarItem!=null) {
                    focusedVarItem.setWritable(chkVarEditable.isSelected());
                    updateVarProps();
                    fireSelItemChanged();
                    updateVarRefs();
                }
            }
        });

        cbxVarIntFmt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!inUpdate&&focusedVarItem!=null) {
                    focusedVarItem.setIsText(cbxVarIntFmt.getSelectedIndex()>0);
                    updateVarProps();
                    fireSelItemChanged();
                }
            }
        });

        // setMinAsString returns false when the text is not accepted; the error label then repeats
        // the typed text. The row is repainted either way.
        tfVarMin.getDocument().addDocumentListener(new DocumentListener() {
            private void update()
            {
                if (!inUpdate&&focusedVarItem!=null) {
                    if (!focusedVarItem.setMinAsString(tfVarMin.getText())) {
                        lblVarMinError.setText(I18n.str(232)+" \""+tfVarMin.getText()+"\"");
                    } else {
                        lblVarMinError.setText("");
                    }
                    fireSelItemChanged();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent arg0) {update();}

            @Override
            public void insertUpdate(DocumentEvent arg0) {update();}

            @Override
            public void changedUpdate(DocumentEvent arg0) {}
        });

        // Same handling as the minimum field, applied to the maximum value and its own error
        // label.
        tfVarMax.getDocument().addDocumentListener(new DocumentListener() {
            private void update()
            {
                if (!inUpdate&&focusedVarItem!=null) {
                    if (!focusedVarItem.setMaxAsString(tfVarMax.getText())) {
                        lblVarMaxError.setText(I18n.str(232)+" \""+tfVarMax.getText()+"\"");
                    } else {
                        lblVarMaxError.setText("");
                    }
                    fireSelItemChanged();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent arg0) {update();}

            @Override
            public void insertUpdate(DocumentEvent arg0) {update();}

            @Override
            public void changedUpdate(DocumentEvent arg0) {}
        });

        // The selected index is stored as the number of digits after the decimal point, so the
        // order of FLOAT_FORMATS defines the stored values.
        cbxVarFloatFmt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!inUpdate&&focusedVarItem!=null) {
                    focusedVarItem.setNumDigits(cbxVarFloatFmt.getSelectedIndex());
                    updateVarProps();
                    fireSelItemChanged();
                }
            }
        });

        // Stores the index plus one as the string count and refreshes the table so rows appear or
        // disappear to match.
        cbxStringsCount.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!inUpdate&&focusedVarItem!=null) {
                    focusedVarItem.setStringsCount(cbxStringsCount.getSelectedIndex()+1);
                    fireSelItemChanged();
                    stringsModel.fireTableChanged();
                }
            }
        });
    }

    /** заполнить свойства переменной */
    private void updateVarProps()
    {
        if (focusedItem == null)
            return;

        // The previous flag value is saved and restored, not cleared, so a call from valueChanged
        // (flag already set) leaves it set. Meanwhile the setSelected calls below, which fire the
        // combo and checkbox listeners, are ignored.
        boolean prevUpdate = inUpdate;
        inUpdate = true;
        try {
            // свойства переменной
            lblItemType.setText(I18n.str(233));
            pnlVarParams.setVisible(true);
            VariableRef var = focusedVarItem.getVar();
            if (var != null) {
                // типы переменных: 1 - bool, 2 - int, 3 - float
                boolean isFloat = var.type() == Variable.TYPE_FLOAT;
                boolean isBool = var.type() == Variable.TYPE_BOOL;
                boolean isText = focusedVarItem.isText();

                cbxVar.setSelectedItem(var);
                // формат числа
                cbxVarFloatFmt.setVisible(isFloat);
                // The stored digit count is used as the list index, so it must be 0 to 3;
                // JComboBox rejects any other index except -1.
                cbxVarFloatFmt.setSelectedIndex(focusedVarItem.getNumDigits());
                // The integer format list is shown for every type other than float, including
                // boolean.
                cbxVarIntFmt.setVisible(!isFloat);
                cbxVarIntFmt.setSelectedIndex(isText?1:0);
                // панель с строками
                pnlVarStrings.setVisible(isText);
                // A list of 3 strings selects index 2; an empty list gives -1, which leaves no
                // count selected.
                cbxStringsCount.setSelectedIndex(focusedVarItem.textStrings.size()-1);
                stringsModel.fireTableChanged();

                chkVarEditable.setSelected(focusedVarItem.isWritable());
                // The item may be made writable only when the underlying variable definition is
                // writable; the stored flag is still shown as it is.
                chkVarEditable.setEnabled(var.varDef.isWritable());
                // Min/max limits apply only to writable numeric items; for boolean variables the
                // fields stay visible but disabled.
                pnlVarMinMax.setVisible(focusedVarItem.isWritable() && !isText);
                tfVarMin.setText(focusedVarItem.getMinAsString());
                tfVarMin.setEnabled(!isBool);
                lblVarMinError.setText("");
                tfVarMax.setText(focusedVarItem.getMaxAsString());
                tfVarMax.setEnabled(!isBool);
                // A maximum not above the minimum is flagged, for example min 10 and max 10, while
                // the minimum error is reset because the minimum field was just filled from the
                // item.
                if (focusedVarItem.getNumMax() <= focusedVarItem.getNumMin()) {
                    lblVarMaxError.setText(I18n.str(234));
                } else {
                    lblVarMaxError.setText("");
                }

                switch (var.type()) {
                    case Variable.TYPE_BOOL:
                        lblVarType.setText("Boolean");
                        break;
                    case Variable.TYPE_INT:
                        lblVarType.setText("Integer");
                        break;
                    case Variable.TYPE_FLOAT:
                        lblVarType.setText("Float");
                        break;
                    default:
                        lblVarType.setText("???");
                        break;
                }
            } else {
                // An item with no bound variable hides the whole variable section, including its
                // variable selector.
                pnlVarParams.setVisible(false);
            }
        } finally {
            inUpdate = prevUpdate;
        }
    }

    /**
     * Repaints the row at the tree's current selection path after a property edit so the tree
     * label follows the change.
     */
    private void fireSelItemChanged()
    {
        treeModel.fireItemChanged(tree.getSelectionPath());
    }

    @Override
    public void valueChanged(TreeSelectionEvent evt)
    {
        boolean prevUpdate = inUpdate;
        inUpdate = true;
        try {
            focusedItem = null;
            focusedVarItem = null;
            Object node = tree.getLastSelectedPathComponent();
            if (node == null) {
                setCard(CARD_EMPTY);
            } else if (node instanceof AMenuItemView) {
                setCard(CARD_ITEM);
                focusedItem = (AMenuItemView)node;
                tfName.setText(focusedItem.getName());
                cbxVisibleVar.setSelectedItem(focusedItem.getVisibleVar());
                cbxAccess.setSelectedIndex(focusedItem.getAccess());
                if (node instanceof MenuItemVariableView) {
                    focusedVarItem = (MenuItemVariableView)node;
                    updateVarProps();
                } else {
                    // Plain menu nodes get their own type label and no variable section.
                    lblItemType.setText(I18n.str(235));
                    pnlVarParams.setVisible(false);
                }
            } else {
                setCard(CARD_EMPTY);
            }
        } finally {
            inUpdate = prevUpdate;
            actions.update();
        }
    }

    /**
     * Brings one named card of pnlParamsCards to the front.
     */
    private void setCard(String cardName)
    {
        CardLayout cl = (CardLayout)pnlParamsCards.getLayout();
        cl.show(pnlParamsCards, cardName);
    }

    @Override
    protected ActionsBundle createActions()
    {
        actions = new UiActions(this);
        menu.add(new JMenuItem(actions.copy));
        menu.add(new JMenuItem(actions.cut));
        menu.add(new JMenuItem(actions.paste));
        menu.addSeparator();
        menu.add(new JMenuItem(actions.duplicate));
        menu.addSeparator();
        menu.add(new JMenuItem(actions.moveUp));
        menu.add(new JMenuItem(actions.moveDown));
        menu.addSeparator();
        menu.add(new JMenuItem(actions.moveLeft));
        menu.add(new JMenuItem(actions.moveRight));
        menu.addSeparator();
        menu.add(new JMenuItem(actions.addVar));
        menu.add(new JMenuItem(actions.addMenu));
        menu.addSeparator();
        menu.add(new JMenuItem(actions.delete));

        // Toolbar buttons are made non-focusable so that clicking one keeps keyboard focus, and
        // with it the selection context, in the tree.
        toolBar.add(MainFrame.instance.actions.exportUi).setFocusable(false);
        toolBar.addSeparator();
        toolBar.add(actions.copy).setFocusable(false);
        toolBar.add(actions.cut).setFocusable(false);
        toolBar.add(actions.paste).setFocusable(false);
        toolBar.addSeparator();
        toolBar.add(actions.duplicate).setFocusable(false);
        toolBar.addSeparator();
        toolBar.add(actions.moveUp).setFocusable(false);
        toolBar.add(actions.moveDown).setFocusable(false);
        toolBar.addSeparator();
        toolBar.add(actions.moveLeft).setFocusable(false);
        toolBar.add(actions.moveRight).setFocusable(false);
        toolBar.addSeparator();
        toolBar.add(actions.addVar).setFocusable(false);
        toolBar.add(actions.addMenu).setFocusable(false);
        toolBar.addSeparator();
        toolBar.add(actions.delete).setFocusable(false);

        popupMenu = new JPopupMenu();
        popupMenu.add(new JMenuItem(actions.copy));
        popupMenu.add(new JMenuItem(actions.cut));
        popupMenu.add(new JMenuItem(actions.paste));
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(actions.duplicate));
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(actions.addVar));
        popupMenu.add(new JMenuItem(actions.addMenu));
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(actions.moveUp));
        popupMenu.add(new JMenuItem(actions.moveDown));
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(actions.moveLeft));
        popupMenu.add(new JMenuItem(actions.moveRight));
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(actions.delete));

        return actions;
    }

    @Override
    public void clear()
    {
        mainMenu = new MenuItemMenuView(this, null, null, 0, "", null);
        updateView();
        updateVarRefs();
        updateVarList();
    }

    public boolean hasSelection()
    {
        return focusedItem != null;
    }

    /**
     * The copy is made by the node's parent and placed there, and then selected so its properties
     * load. The parent must exist, which holds for any visible node.
     */
    public void duplicateItem()
    {
        if (focusedItem != null) {
            MenuItemMenuView menu = focusedItem.getParent();
            AMenuItemView item = menu.duplicateChild(focusedItem);
            treeModel.fireStructureChanged(menu);
            updateVarRefs();
            tree.setSelectionPath(new TreePath(item.getPath()));
        }
    }

    /**
     * Asks for a variable and returns without change when the dialog gives null. A focused menu
     * receives the new item with no anchor; a focused leaf passes itself as the anchor within its
     * parent, and with no focus the item goes into the root.
     */
    public void createItemVar()
    {
        VariableRef v = VariableCreateDialog.showDialog(tree, -1, -1);
        if (v == null)
            return;
        AMenuItemView item = null;
        MenuItemMenuView menu = mainMenu;
        if (focusedItem != null) {
            if (focusedItem instanceof MenuItemMenuView) {
                menu = (MenuItemMenuView)focusedItem;
            } else {
                menu = focusedItem.getParent();
                item = focusedItem;
            }
        }
        item = menu.createChildVar(item, null, v);
        treeModel.fireStructureChanged(menu);
        updateVarRefs();
        focusItem(item);
    }

    /**
     * Unlike createItemVar, this always uses the parent of the focused node, so focusing a menu
     * adds the new menu beside it, not inside it.
     */
    public void createItemMenu()
    {
        MenuItemMenuView menu = mainMenu;
        AMenuItemView item = null;
        if (focusedItem != null) {
            menu = focusedItem.getParent();
            item = focusedItem;
        }
        item = menu.createChildMenu(item, null);
        treeModel.fireStructureChanged(menu);
        focusItem(item);
    }

    /**
     * Asks for confirmation once when several rows are selected. With one row, deleting a
     * non-empty menu asks separately and shows how many items it holds. After deletion the
     * references are rebuilt and the selection is cleared.
     */
    public void deleteSelected()
    {
        TreePath[] selection = tree.getSelectionPaths();
        if (selection.length > 1)
        {
            if (!IdeUtils.confirmDialog(I18n.str(236)+" ("+selection.length+")?"))
                return;
        }
        for (TreePath path: selection)
        {
            AMenuItemView item = (AMenuItemView)path.getLastPathComponent();
            if (item instanceof MenuItemMenuView)
            {
                MenuItemMenuView menu = (MenuItemMenuView)item;
                int count = menu.getItems().size();
                if (selection.length == 1 && count > 0)
                {
                    if (!IdeUtils.confirmDialog(I18n.str(237)+" \""+menu.getName()+"\" "+I18n.str(238)+" ("+count+")?"))
                        return;
                }
            }
            MenuItemMenuView menu = item.getParent();
            // Structure events fire only for menus from which a child was actually removed.
            if (menu.deleteChild(item)) {
                treeModel.fireStructureChanged(menu);
            }
        }
        updateVarRefs();
        tree.setSelectionPath(null);
    }

    @Override
    public void markSavedToDisk()
    {
        super.markSavedToDisk();
    }

    /**
     * Installing the root on the tree model rebuilds the whole displayed tree.
     */
    private void updateView()
    {
        treeModel.setRoot(mainMenu);
    }

    @Override
    public void loadProgram(JSONObject json, int version)
    {
        mainMenu = new MenuItemMenuView(this, null, null, 0, "", null);
        mainMenu.loadItems(mainFrame.program.mainMenu);
        updateView();
        updateVarRefs();
        updateVarList();
    }

    @Override
    public void initNewProgram()
    {
        mainMenu = new MenuItemMenuView(this, null, null, 0, "", null);
        updateView();
        updateVarRefs();
        updateVarList();
    }

    @Override
    public void updateProgram(JSONObject json) throws SyntaxError
    {
        mainFrame.program.mainMenu.clear();
        mainMenu.compileItems(mainFrame.program.mainMenu);
    }

    @Override
    public void saveProps()
    {
    }

    @Override
    public void updateVarRefs()
    {
        VariablesEditor ved = mainFrame.getVarsEditor();
        ved.clearMenuRefs();
        mainMenu.updateVarRefs();
    }

    @Override
    public void updateVarList()
    {
        VariablesEditor ved = mainFrame.getVarsEditor();
        ArrayList<VariableRef> varList1, varList2;
        if (ved == null) {
            varList1 = new ArrayList<>(0);
            varList2 = new ArrayList<>(0);
        } else {
            varList1 = ved.getAllVariables(true, 0);
            varList2 = ved.getAllVariables(true, Variable.TYPE_BOOL);
            varList2.add(0, null);                       // пустой элемент, чтобы можно было сбросить выбор
        }
        // The models are replaced; the current node keeps its values, and the lists show them
        // again at the next selection.
        cbxVar.setModel(new DefaultComboBoxModel<>(new Vector<>(varList1)));
        cbxVisibleVar.setModel(new DefaultComboBoxModel<>(new Vector<>(varList2)));
    }

    @Override
    public void titleClicked()
    {
        initFocus();
    }

    @Override
    public void initFocus()
    {
        tree.requestFocusInWindow();
    }

    public void copyToClipboard(boolean cut)
    {
        TreePath[] selpaths = tree.getSelectionPaths();
        // фильтруем выделенные компоненты
        if (selpaths == null)
            return;
        ArrayList<AMenuItemView> list = new ArrayList<>();
        for (TreePath path: selpaths)
        {
            boolean ok = true;
            for (TreePath p: selpaths)
            {
                if (p != path && p.isDescendant(path))
                {
                    ok = false;
                    break;
                }
            }
            if (ok)
                list.add((AMenuItemView)path.getLastPathComponent());
        }
        // копируем
        ClipboardUtils.putData(saveForClipboard(list), ClipboardUtils.TYPE_UI);
        // For a cut, the data is placed on the clipboard before deleteSelected runs, which can
        // still ask for confirmation.
        if (cut)
            deleteSelected();
    }

    public void pasteFromClipboard()
    {
        JSONObject json = ClipboardUtils.getData(ClipboardUtils.TYPE_UI);
        if (json != null) {
            try {
                loadFromClipboard(json);
            } catch (Throwable e) {
                Utils.ProcessException(e, false);
                JOptionPane.showMessageDialog(mainFrame,
                    e.getClass().getSimpleName()+": "+e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Key of the array of menu items inside the clipboard JSON, next to the variable definitions
     * written by VariablesEditor.
     */
    private static final String JSON_MENU_ITEMS = "menuItems";

    private JSONObject saveForClipboard(ArrayList<AMenuItemView> list)
    {
        JSONArray jsa = new JSONArray();
        ArrayList<VariableDef> vars = new ArrayList<>();
        for (AMenuItemView item: list)
        {
            JSONObject jso = new JSONObject();
            item.saveToJSON(jso, vars);
            jsa.put(jso);
        }

        JSONObject jsonClipboard = new JSONObject();
        VariablesEditor.saveToJson(jsonClipboard, vars);
        jsonClipboard.put(JSON_MENU_ITEMS, jsa);

        return jsonClipboard;
    }

    private void loadFromClipboard(JSONObject json) throws JSONException, SyntaxError, FbdLoadError
    {
        JSONArray jsa = json.optJSONArray(JSON_MENU_ITEMS);     // ищем массив с элементами меню
        if (jsa == null)
            return;

        HashMap<String, String> varMap = new HashMap<>();

        // вызываем загрузку переменных
        VariablesEditor ved = mainFrame.getVarsEditor();
        if (!ved.loadFromClipboard(json, false, false, varMap))
            return;

        // Target menu: the focused menu itself, the parent of a focused leaf, or the root when
        // nothing is focused.
        AMenuItemView item = focusedItem;
        MenuItemMenuView menu = mainMenu;
        if (item != null)
        {   // ищем место
            if (item instanceof MenuItemMenuView)
                menu = (MenuItemMenuView) item;
            else
                menu = item.getParent();
        }

        // добавляем элементы
        ved.setVarMap(varMap);
        ArrayList<TreePath> newItems = new ArrayList<>();
        try {
            for (int i=0;i<jsa.length();i++)
            {
                AMenuItemView t = menu.createItemFromJSON(item, jsa.getJSONObject(i));
                if (t != null)
                {
                    // Each created item becomes the anchor for the next one, so the pasted items
                    // are placed one after another in the order they had on the clipboard; entries
                    // that yield null are skipped.
                    item = t;
                    newItems.add(new TreePath(item.getPath()));
                }
            }
        } finally {
            ved.setVarMap(null);
        }
        treeModel.fireStructureChanged(menu);
        updateVarRefs();
        // Only the new items are selected afterwards, which fires valueChanged and focuses the
        // last of them.
        tree.setSelectionPath(null);
        if (newItems.size() > 0)
        {
            tree.setSelectionPaths(newItems.toArray(new TreePath[0]));
        }
    }

    /** возвращаем html разметку для доступа, если он отличен от нуля */
    private String accessString(AMenuItemView item)
    {
        if (item.getAccess() > 0) {
            return "&nbsp;*"+item.accessString()+"*";
        }
        return "";
    }

    /** добавляет в sb html-строки таблицы для пункта меню и всех вложенных в него пунктов */
    private void exportItem(AMenuItemView item, String tab, StringBuilder sb)
    {
        if (item instanceof MenuItemMenuView)
        {
            if (item != mainMenu)
            {
                sb.append("<tr><td colspan='3'>").append(tab).append("[<b>").
                    append(item.getName()).append("</b>]").append(accessString(item)).append("</td></tr>\n");
                tab += "&nbsp;&nbsp;&nbsp;&nbsp;";
            }
            MenuItemMenuView menu = (MenuItemMenuView)item;
            for (AMenuItemView i: menu.getItems())
            {
                exportItem(i, tab, sb);
            }
        } else if (item instanceof MenuItemVariableView)
        {
            // An item with no variable is written as a dashed name with no comment; an empty
            // custom name falls back to the variable's short name.
            String name = "----", comment = "";
            MenuItemVariableView vi = (MenuItemVariableView)item;
            if (vi.getVar() != null)
            {
                name = vi.getName();
                comment = vi.getVar().varDef.getCommentHtml();
                if (Utils.strEmpty(name))
                    name = vi.getVar().shortName();
                // Underscores and spaces become non-breaking spaces so that a name stays on one
                // line in the table.
                name = name.replace("_", "&nbsp;");
                name = name.replace(" ", "&nbsp;");
            }
            sb.append("<tr><td>").append(tab).append(name).
            append(accessString(item)).
            append("</td><td>").append(vi.isWritable()?"W</td><td>":"R</td><td>").
            append(vi.getValueHint()).append("<br><i>").append(comment).append("</i></td></tr>\n");
        }
    }

    /** экспорт меню в html-файл
     * @throws IOException
     */
    public void exportHTML(File file) throws IOException
    {
        MainFrame.instance.startWaitCursor();
        try {
            // The file is written in UTF-8 to match the charset declared in the page head.
            PrintWriter pw = new PrintWriter(file, "UTF-8");
            try {
                File prgFile = MainFrame.instance.getCurrentFile();
                // The title uses the current file name without the program extension, or the
                // program id when there is no current file.
                String prgName = prgFile != null ? Utils.clearFileExt(prgFile.getName(), Main.FBD_EXT) : MainFrame.instance.program.getProgId();
                pw.println("<!DOCTYPE html>");
                pw.println("<head>");
                pw.println("<meta charset=\"utf-8\" />");
                pw.println("<title>"+prgName+" menu</title>");
                pw.println("<style>");
                pw.println("body {padding: 1em;}");
                pw.println("table {border-collapse: collapse; table-layout:fixed;}");
                pw.println("table, th, td {border: 1px solid black;}");
                pw.println("th, td {padding: 0.2em 1em; vertical-align: middle;}");
                pw.println("</style>");
                pw.println("</head>");
                pw.println("<body>");
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                pw.println("<h1>"+prgName+" menu</h1>");
                pw.println("<p>"+dateFormat.format(new Date()));
                // Line breaks in the program comment are turned into HTML breaks so its layout is
                // kept.
                pw.println("<p>"+MainFrame.instance.program.comment.replace("\n", "<br>"));
                StringBuilder sb = new StringBuilder();
                exportItem(mainMenu, "", sb);
                pw.println("<p>");
                pw.println("<table>");
                pw.println(sb.toString());
                pw.println("</table>");
                pw.println("</body>");
                pw.println("</html>");
            } finally {
                pw.close();
            }
        } catch (Exception e)
        {
            Utils.ProcessException(e, false);
            JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
        } finally {
            MainFrame.instance.stopWaitCursor();
        }
    }

    /** переключиться на данный пункт меню в дереве */
    public void focusItem(AMenuItemView item)
    {
        TreePath path = new TreePath(item.getPath());
        tree.makeVisible(path);
        tree.setSelectionPath(path);
    }
}
