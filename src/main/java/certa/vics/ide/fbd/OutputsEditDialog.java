/*
 * A dialog, built once and shared through a static field, that lets the user choose how many
 * dynamic outputs a block has. showDialog loads a range of counts into a combo box, shows the
 * dialog and reads okPressed afterwards, so it relies on setVisible returning only once OK or
 * Cancel hides the window. The chosen count is written back to the block only after OK. The
 * listeners act on the static dialog, not on a local reference.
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

public class OutputsEditDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;
	private static OutputsEditDialog dialog;

	boolean okPressed;
	JButton btnOk;
	JComboBox<String> cmbxCount;
	/**
	 * The smallest count offered; combo box index 0 stands for this value.
	 */
	int minCount;
	
	public static boolean showDialog(ADynOutputsOperation block, Component owner, int screenX, int screenY) {
		if(dialog == null)
			dialog = new OutputsEditDialog(MainFrame.instance);
		dialog.cmbxCount.requestFocusInWindow();
		dialog.okPressed = false;
		
		dialog.setControls(block);
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);

		if(dialog.okPressed) {
			dialog.updateBlock(block);
			return true;
		} else
			return false;
	}
	
	public OutputsEditDialog(JFrame parent) {
		super(parent, I18n.str(432));

		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.okPressed = true;
				dialog.setVisible(false);
			}
		};
		
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		cmbxCount = new JComboBox<String>();
		cmbxCount.setMaximumRowCount(20);
		pnlContents.add(cmbxCount, "alignx center, wrap");
		
		JButton btn = new JButton(I18n.str(128));
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		getRootPane().setDefaultButton(btnOk);
		
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
		setResizable(false);
	}

	void setControls(ADynOutputsOperation block) {
		
		// Starts from the current dynamic count, but never below 2. The loop below walks back from
		// the last output down to index fixedCount + 2 and lowers the minimum once for each
		// trailing output with no targets, stopping at the first linked one. For example, with 1
		// fixed output and 4 dynamic ones, outputs 4 and 3 are checked; if neither is linked, the
		// minimum drops from 4 to 2.
		minCount = Math.max(block.getDynOutputsCount(), 2);
		int fixedCount = block.getFixedOutputsCount();
		
		// Trailing outputs without links may be removed
		for (int i = block.outputs.size() - 1; i > fixedCount + 1; i--)
			if (block.outputs.get(i).hasTargets())
				break;
			else
				minCount--;

		// Offers counts from minCount up to 30; with minCount 3 the array holds 28 entries, "3" to
		// "30".
		String[] s = new String[31 - minCount];
		for(int i = 0; i < s.length; i++)
			s[i] = Integer.toString(minCount + i);
		cmbxCount.setModel(new DefaultComboBoxModel<String>(s));
		// Preselects the entry for outputs.size() - fixedCount. For example, 5 outputs with 1
		// fixed and a minimum of 2 give index 2, which is "4".
		cmbxCount.setSelectedIndex(block.outputs.size() - minCount - fixedCount);
	}

	void updateBlock(ADynOutputsOperation block) {
		// Converts the index back to a count by adding the same minCount, so setControls must have
		// run for this block first.
		block.setDynOutputsCount(cmbxCount.getSelectedIndex() + minCount);
	}
}
