/*
 * Lets the user pick one existing variable from a combo box and returns it, or null on cancel. One
 * dialog instance is created on first use and reused. Each call refreshes the list from the
 * variables editor, preselects the variable chosen last time, and places the dialog near the given
 * screen point. The result is read from okPressed and the combo box right after setVisible
 * returns.
 */
package certa.vics.ide.ui;

import certa.vics.I18n;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableRef;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class VariableCreateDialog extends IdeUtils.IdeDialog {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared instance. The listeners below act on this field, not on the dialog they were created
	 * in.
	 */
	private static VariableCreateDialog dialog;
	
	/**
	 * owner and the screen coordinates only position the dialog; the parent is MainFrame.instance.
	 * If the list is empty, OK also returns null because nothing is selected.
	 */
	public static VariableRef showDialog(Component owner, int screenX, int screenY) {
		if (dialog == null) {
			dialog = new VariableCreateDialog(MainFrame.instance);
		}
		dialog.cmbxVar.requestFocusInWindow();
		// Reset on every show so an earlier OK does not carry over into this call.
		dialog.okPressed = false;
		dialog.setControls();
		dialog.pack();
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);
		
		if (dialog.okPressed) {
			// Remembered so that the next call can preselect it.
			dialog.lastVar = (VariableRef) dialog.cmbxVar.getSelectedItem();
			return dialog.lastVar;
		} else {
			return null;
		}
	}
	
	boolean okPressed;
	
	JButton btnOk;
	
	JComboBox<VariableRef> cmbxVar;

	public VariableCreateDialog(JFrame parent) {
		super(parent, I18n.str(209));
		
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
		
		
		cmbxVar = new JComboBox<VariableRef>();
		cmbxVar.setMaximumRowCount(20);
		pnlContents.add(cmbxVar, "alignx center, wrap");
		

		
		JButton btn = new JButton(I18n.str(128));
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("\u041e\u041a");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		
		// Enter presses OK through the default button. Escape anywhere in the window runs the same
		// listener as Cancel.
		getRootPane().setDefaultButton(btnOk);
        getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		

		pack();
		setResizable(false);
	}
	
	VariableRef lastVar = null;

	/**
	 * Builds a fresh model on each call, so variables added or removed since the last show are
	 * listed. If nothing was remembered, or the remembered variable is gone, the first entry ends
	 * up selected when the list has any.
	 */
	void setControls() {
		ArrayList<VariableRef> vars = MainFrame.instance.getVarsEditor().getAllVariables(true, 0);
		Vector<VariableRef> vector = new Vector<VariableRef>(vars);
		cmbxVar.setModel(new DefaultComboBoxModel<>(vector));
		if (lastVar != null) {
			cmbxVar.setSelectedItem(lastVar);
		}
		
		if (cmbxVar.getSelectedIndex() < 0 && cmbxVar.getItemCount() > 0) {
			cmbxVar.setSelectedIndex(0);
		}
	}
}
