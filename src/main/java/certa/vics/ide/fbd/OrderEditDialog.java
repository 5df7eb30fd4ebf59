/*
 * A reused dialog that picks a block's execution position on its page from a combo box listing 1
 * to N, where N is the size of the page's blocksOrder list. setControls selects the block's
 * current execOrder. On OK, updateBlock hands the chosen position to the page's setExecOrder.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class OrderEditDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;
	private static OrderEditDialog dialog;

	boolean okPressed;
	JButton btnOk;
	JComboBox<String> cmbxOrders;

	public static boolean showDialog(AFbdBlock block, Component owner, int x, int y)
	{
		if (dialog == null)
		{
			dialog = new OrderEditDialog(MainFrame.instance);
		}
		dialog.cmbxOrders.requestFocusInWindow();

		dialog.okPressed = false;
		dialog.setControls(block);
		// An explicit location is used only when both coordinates are non-negative; otherwise the
		// dialog is placed relative to owner.
		if (x >= 0 && y >= 0)
		{
			dialog.setLocation(x, y);
		}
		else
		{
			dialog.setLocationRelativeTo(owner);
		}
		dialog.setVisible(true);
		if (dialog.okPressed)
		{
			dialog.updateBlock(block);
			return true;
		}
		else
		{
			return false;
		}
	}

	public OrderEditDialog(JFrame parent)
	{
		super(parent, I18n.str(433));

		ActionListener cancel = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		};
		ActionListener ok = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.okPressed = true;
				dialog.setVisible(false);
			}
		};

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		cmbxOrders = new JComboBox<>();
		cmbxOrders.setMaximumRowCount(20);
		pnlContents.add(cmbxOrders, "alignx center, wrap");

		JButton btn;
		btn = new JButton(I18n.str(128));
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btn = btnOk = new JButton("\u041e\u041a");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");

		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
		setResizable(false);
	}

	void setControls(AFbdBlock block)
	{
		// One entry per block in the page's order list, labelled from 1.
		String[] s = new String[block.page.blocksOrder.size()];
		for (int i = 0; i < block.page.blocksOrder.size(); i++)
		{
			s[i] = Integer.toString(i + 1);
		}
		cmbxOrders.setModel(new DefaultComboBoxModel<String>(s));
		// execOrder is 1-based; for example, execOrder 3 selects index 2, which shows "3".
		cmbxOrders.setSelectedIndex(block.execOrder - 1);
	}

	void updateBlock(AFbdBlock block)
	{
		// Converts the 0-based index back to a 1-based position for the page.
		block.page.setExecOrder(block, cmbxOrders.getSelectedIndex() + 1);
	}
}
