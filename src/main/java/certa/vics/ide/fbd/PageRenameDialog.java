/*
 * Shows a reusable one-field dialog that asks for a page's new name and returns it, or null on
 * cancel. showDialog creates one shared instance on first use, fills the field with the current
 * name and reads the OK flag after setVisible(true) returns. The button and key listeners set that
 * flag and hide the dialog. A document listener revalidates on every edit, so an empty name shows
 * the error label and disables OK.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class PageRenameDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * showDialog creates this shared instance lazily; the constructor's listeners act on this
	 * field, not on this.
	 */
	static private PageRenameDialog dialog;
	boolean okPressed;
	JButton btnOk;
	JTextField tfValue;
	JLabel lblValueError;
	
	public static String showDialog(String oldName, Component owner, int screenX, int screenY) {
		if (dialog == null) {
			dialog = new PageRenameDialog(MainFrame.instance);
		}
		dialog.tfValue.requestFocusInWindow();
		// Reset before showing so that an OK from an earlier call does not carry into this one.
		dialog.okPressed = false;
		// Setting the text fires the document listener, so validData runs here; an empty old name
		// opens with OK disabled and the error shown.
		dialog.tfValue.setText(oldName);
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);
		if (dialog.okPressed) {
			return dialog.tfValue.getText();
		} else {
			return null;
		}
	}
	
	public PageRenameDialog(JFrame parent) {
		super(parent, "Название страницы");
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
		DocumentListener update = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) { validData(); }					
			public void insertUpdate(DocumentEvent e) { validData(); }
			public void removeUpdate(DocumentEvent e) { validData(); }
		};
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		lblValueError = new DialogErrorLabel("Название не должно быть пустым");
		tfValue = new JTextField(30);
		tfValue.getDocument().addDocumentListener(update);
		pnlContents.add(tfValue, "alignx center");
		// With hidemode 3 the hidden label takes no space; validData repacks after toggling it.
		pnlContents.add(lblValueError, "newline, span, hidemode 3");
		JButton btn;
		btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		// Enter triggers OK through the default button; Escape runs the same listener as the
		// cancel button.
		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(
        	cancel,
        	KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        	JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
		setResizable(false);
	}
	boolean validData() {
		boolean ok = true;
		ok &= !Utils.strEmpty(tfValue.getText());
		lblValueError.setVisible(!ok);
		btnOk.setEnabled(ok);
		pack();
		return ok;
	}
}
