/*
 * A page-name dialog, built once and shared through a static field. showDialog loads the page's
 * current name, shows the dialog, and on OK applies the text, returning whether OK was pressed.
 * Every edit to the text field runs validData, which shows an error label and disables OK while
 * the name is empty.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Variable;
import certa.vics.ide.DialogErrorLabel;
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

public class PagePropsDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;
	private static PagePropsDialog dialog;

	boolean okPressed;
	JButton btnOk;
	JTextField tfValue;
	JLabel lblValueError;
	
	public static boolean showDialog(FbdPage page, Component owner, int screenX, int screenY) {
		if(dialog == null)
			dialog = new PagePropsDialog(MainFrame.instance);
		dialog.tfValue.requestFocusInWindow();
		dialog.okPressed = false;
		
		// setText fires document events and so runs validData, letting the OK button and error
		// label follow the loaded name.
		dialog.tfValue.setText(page.getName());

		ArrayList<VariableRef> vars = MainFrame.instance.getVarsEditor().getAllVariables(true, Variable.TYPE_BOOL);
		vars.add(0, null);

		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);

		if(dialog.okPressed) {
			String s = dialog.tfValue.getText();
			// Checked again so an empty name never replaces the existing one, even if OK was
			// somehow pressed.
			if(!Utils.strEmpty(s))
				page.setName(s);
			return true;
		}
		return false;
	}
	
	public PagePropsDialog(JFrame parent) {
		super(parent, I18n.str(428));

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
			@Override
			public void insertUpdate(DocumentEvent e) {
				validData();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				validData();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				validData();
			}
		};
		
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		lblValueError = new DialogErrorLabel(I18n.str(429));

		tfValue = new JTextField(25);
		tfValue.getDocument().addDocumentListener(update);
		pnlContents.add(new JLabel(I18n.str(430)), "");
		pnlContents.add(tfValue, "");
		// With hidemode 3 the label takes no space while hidden; validData calls pack to resize
		// the dialog as it appears or disappears.
		pnlContents.add(lblValueError, "newline, span, hidemode 3");
		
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

	/**
	 * Valid means the field is not empty as judged by Utils.strEmpty. The result sets both the
	 * error label and the OK button.
	 */
	boolean validData() {
		boolean ok = !Utils.strEmpty(tfValue.getText());
		lblValueError.setVisible(!ok);
		btnOk.setEnabled(ok);
		// Repacks because showing or hiding the error label changes the dialog's preferred size.
		pack();
		return ok;
	}
}
