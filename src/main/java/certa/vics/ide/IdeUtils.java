/*
 * Static Swing helpers used across the IDE: a yes/no confirmation, keyboard binding of actions,
 * split-pane and toolbar styling, margins, popup and focus-on-click mouse listeners, and
 * reordering of table columns. BorderedPanel adds a title bar whose colours show focus. A single
 * static field shared by every instance records the focused panel, and updateFocus moves it.
 * IdeDialog is a modal dialog that takes its input context from the main frame while
 * MainFrame.instance is set.
 */
package certa.vics.ide;

import certa.vics.I18n;
import certa.vics.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.im.InputContext;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class IdeUtils {

    public static boolean confirmDialog(Object msg)
    {
        // Returns true only for the Yes button; No or closing the dialog gives false. No owner
        // window is passed.
        return JOptionPane.showConfirmDialog(null, msg, I18n.str(0),
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;    
    }
    
    public static void bindActions(JComponent component, ActionsBundle actions)
    {
        // The no-argument getInputMap is the WHEN_FOCUSED map, so these keys fire only while the
        // component itself has focus. The action object is both the input-map value and the
        // action-map key, which links the two maps.
        InputMap imap = component.getInputMap();
        ActionMap amap = component.getActionMap();
        for (IdeAction action : actions.list)
            if (action.accelerator != null)
            {
                imap.put(action.accelerator, action);
                amap.put(action, action);
            }
    }
    
    public static void setupDivider(JSplitPane split)
    {
        split.setBorder(null);
        split.setDividerSize(8);
        SplitPaneUI ui = split.getUI();
        // Only Basic-derived UIs expose the divider component; under other look-and-feels the
        // divider keeps its own border.
        if (ui instanceof BasicSplitPaneUI)
            ((BasicSplitPaneUI)ui).getDivider().setBorder(null);
    }

    
    public static JComponent addMargins(JComponent component, int top, int left, int bottom, int right)
    {
        // The existing border stays inside the new empty one, e.g. addMargins(c, 4, 8, 4, 8) adds
        // 4 px above and below and 8 px at the sides, outside whatever border c already had.
        component.setBorder(new CompoundBorder(new EmptyBorder(top, left, bottom, right), component.getBorder()));
        return component;
    }
    
    public static JToolBar newToolBar()
    {
        JToolBar tb = new JToolBar() {
            private static final long serialVersionUID = 1L;

            public void addSeparator()
            {
                // Separators added through the plain addSeparator() are 16 x 28 pixels rather than
                // the look-and-feel default.
                addSeparator(new Dimension(16, 28));
            }
        };
        tb.setFloatable(false);
        tb.setRollover(true);
        // Left-aligned FlowLayout with zero gaps replaces the toolbar's default layout, so buttons
        // sit edge to edge.
        tb.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        return tb;
    }
    
    public static JButton newPopupButton(final JPopupMenu popup, String imageFile, String toolTip)
    {
        JButton button = new JButton();
        button.setFocusable(false);
        button.setIcon(Utils.loadImageIcon(imageFile));
        button.setToolTipText(toolTip);
        // The popup opens on mouse press rather than on a button action, at the press point
        // relative to the button. Because the button is not focusable, focus stays where it was.
        button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e)
            {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        return button;
    }

    /**
     * Attach the returned listener to any component; a press on it moves focus to target.
     */
    public static MouseListener createOnClickFocuser(final Component target)
    {
        return new MouseAdapter() {
            public void mousePressed(MouseEvent e)
            {
                target.requestFocusInWindow();
            }
        };        
    }
    
    /**
     * indices[i] is the current position of the column that ends up at position i, e.g. {2, 0, 1}
     * turns A, B, C into C, A, B. A repeated index adds the same column object twice and leaves
     * another out.
     */
    public static void setColumnOrder(TableColumnModel columnModel, int indices[])
    {
        if (columnModel.getColumnCount() != indices.length)
            throw new IllegalArgumentException("Indices count != columns count"); 
        
        // Columns are collected before any removal because getColumn positions shift as columns
        // are removed.
        TableColumn column[] = new TableColumn[indices.length];
        for (int i = 0; i < column.length; i++)
            column[i] = columnModel.getColumn(indices[i]);

        while (columnModel.getColumnCount() > 0)
            columnModel.removeColumn(columnModel.getColumn(0));
        for (int i = 0; i < column.length; i++)
            columnModel.addColumn(column[i]);
    }
    
    static class MyLineBorder extends LineBorder 
    {
        private static final long serialVersionUID = 1L;

        public MyLineBorder()
        {
            super(Color.BLACK, 1);
        }
        
        public void setLineColor(Color color)
        {
            // Writes LineBorder's protected colour field, so the same border instance installed on
            // a panel can be recoloured for focus changes.
            lineColor = color;
        }
    }
    
    /**
     * Panel with title bar and focus effects.
     * Only one BorderedPanel can be focused at a time. 
     */
    static public abstract class BorderedPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        
        protected JPanel bar;
        protected JLabel text;
        protected JPanel contents;
        
        protected MyLineBorder border;
        /**
         * A single listener is shared by the title bar and the contents panel. It fires only for
         * presses on those two components, not on their children.
         */
        protected MouseListener focuser = new MouseAdapter() {
            public void mousePressed(MouseEvent e)
            {
                titleClicked();
            }
        };
        /**
         * Static, so across all BorderedPanel instances at most one is recorded as focused.
         */
        private static BorderedPanel focusedPanel;

        public void setContentsVisible(boolean visible)
        {
            contents.setVisible(visible);
        }
        
        /**
         * Handler of mouse press on title bar or contents.
         * clients should intercept this method If they want monitor 
         * title click event. 
         */
        public void titleClicked()
        {
        }

        /**
         * Handler of event 'focus changed'
         * clients should intercept this method If they want monitor 
         * focus events.
         */
        protected abstract void focusChanged();

        public BorderedPanel(JPanel contents, String title) {
            super(new BorderLayout());
            
            border = new MyLineBorder();

            this.contents = contents;
            this.bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            text = new JLabel(title);
            bar.add(text);
            
            // super.add is needed here because this class's add(Component, Object) forwards into
            // contents and would nest the bar inside it.
            super.add(bar, BorderLayout.PAGE_START);
            super.add(contents, BorderLayout.CENTER);
            
            setBorder(border);
            
            // Every panel starts in inactive colours without touching focusedPanel; it becomes
            // active only through updateFocus.
            unfocus();
            bar.addMouseListener(focuser);
            contents.addMouseListener(focuser);
        }
        
        /**
         * Adds component to the contents panel
         */
        public void add(Component comp, Object constraints)
        {
            contents.add(comp, constraints);
        }
        
        public void setTitle(String text)
        {
            this.text.setText(text);
        }

        private void unfocus()
        {
            bar.setBackground(SystemColor.inactiveCaption);
            border.setLineColor(SystemColor.inactiveCaptionBorder);
            text.setForeground(SystemColor.inactiveCaptionText);
        }
        
        public void updateFocus(Component focusOwner) 
        {
            // Ignored when the focus owner lies outside this panel's contents (a null owner also
            // counts as outside) or when this panel is already focused.
            if (!contents.isAncestorOf(focusOwner) || (focusedPanel == this))
                return;
            
            BorderedPanel prev = focusedPanel;
            // focusedPanel is switched before either callback runs, so inside prev.focusChanged()
            // prev.isFocused() is already false and this panel's isFocused() is true.
            focusedPanel = this;
            bar.setBackground(SystemColor.activeCaption);
            border.setLineColor(SystemColor.activeCaption);
            text.setForeground(SystemColor.activeCaptionText);

            if (prev != null)
            {
                prev.unfocus();
                prev.focusChanged();
            }
            focusChanged();
        }
        
        public boolean isFocused()
        {
            return focusedPanel == this;
        }
    }


    /**
     * Modal dialog that shares InputContext with the main IDE window,
     * so complex input methods work in dialogs. JDialog by 
     * default tries to use its own InputContext.
     */
    static public class IdeDialog extends JDialog {
        private static final long serialVersionUID = 1L;

        public IdeDialog(JFrame parent, String title)
        {
            super(parent, title, true);
        }
        
        @Override
        public InputContext getInputContext()
        {
            // Falls back to the dialog's own input context when no main frame exists yet.
            return MainFrame.instance != null ? MainFrame.instance.getInputContext() : super.getInputContext();
        }
    }
}
