/*
 * A reused dialog that sets how many dynamic inputs an ADynInputsOperation block has, chosen from
 * a combo box. showDialog clears okPressed and then fills the list through setControls. After
 * setVisible returns, it applies the choice through updateBlock only if OK was pressed. The combo
 * index maps to a count by adding minCount, so setControls and updateBlock have to agree on
 * minCount. That holds because updateBlock runs against the same block right after setControls.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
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

public class InputsEditDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * A single instance is created lazily; the listeners reach it through this static field.
	 */
	private static InputsEditDialog dialog;

	boolean okPressed;
	JButton btnOk;
	JComboBox<String> cmbxCount;

	/**
	 * Smallest count offered, which is also the offset between the combo index and the count.
	 */
	int minCount;

	public static boolean showDialog(ADynInputsOperation block, Component owner, int x, int y)
	{
		if (dialog == null)
		{
			dialog = new InputsEditDialog(MainFrame.instance);
		}
		dialog.cmbxCount.requestFocusInWindow();

		dialog.okPressed = false;
		dialog.setControls(block);
		Main.setDlgLocation(dialog, owner, x, y);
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

	public InputsEditDialog(JFrame parent)
	{
		super(parent, I18n.str(440));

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

		cmbxCount = new JComboBox<>();
		cmbxCount.setMaximumRowCount(20);
		pnlContents.add(cmbxCount, "alignx center, wrap");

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

	void setControls(ADynInputsOperation block)
	{
		// Starts at the current dynamic count, but never below 2.
		minCount = Math.max(block.getDynInputsCount(), 2);
		int fixedCount = block.getFixedInputsCount();
		// Walks back from the last input while it has no source, lowering minCount once per
		// trailing unconnected input, and stops before index fixedCount+1. Example: fixedCount 0
		// and 5 inputs, where inputs 4 and 3 are free and input 2 is linked: minCount goes 5 to 3,
		// so connected inputs cannot be dropped.
		for (int i = block.inputs.size() - 1; i > fixedCount + 1 && block.inputs.get(i).getSource() == null; i--)
		{
			minCount--;
		}
		// Entries run from minCount up to 30; with minCount 3 that gives 28 entries, "3" to "30".
		String[] s = new String[31 - minCount];
		for (int i = 0; i < s.length; i++)
		{
			s[i] = Integer.toString(minCount + i);
		}
		cmbxCount.setModel(new DefaultComboBoxModel<String>(s));
		// Selects the current dynamic count (inputs.size() - fixedCount) shifted by minCount;
		// example: 5 inputs, fixedCount 0, minCount 3 gives index 2, which is "5".
		cmbxCount.setSelectedIndex(block.inputs.size() - minCount - fixedCount);
	}

	void updateBlock(ADynInputsOperation block)
	{
		block.setDynInputsCount(cmbxCount.getSelectedIndex() + minCount);
	}
}
