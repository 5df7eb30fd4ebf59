/*
 * A multi-line comment-text dialog, built once and shared through a static field, that listens to
 * its own text document. showDialog loads the text, shows the dialog, and returns the edited text
 * after OK or null after Cancel or Escape. Every document change runs updateOk, so OK is enabled
 * only while the text has a non-whitespace character.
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

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class TextEditDialog extends IdeUtils.IdeDialog implements DocumentListener
{
	private static final long serialVersionUID = 1L;
	private static TextEditDialog dialog;

	boolean okPressed;
	JButton btnOk;
	JTextArea txtComment;

	/**
	 * A null result means cancelled, so callers can tell it apart from any real text.
	 */
	public static String showDialog(String text, Component owner, int screenX, int screenY) {
		if(dialog == null)
			dialog = new TextEditDialog(MainFrame.instance);
		dialog.txtComment.requestFocusInWindow();
		dialog.okPressed = false;
		
		// Replacing the document text fires the listener, so OK is enabled or disabled to match
		// the incoming text; a null text just clears the area.
		dialog.txtComment.setText(text);
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);

		return dialog.okPressed ? dialog.txtComment.getText() : null;
	}
	
	public TextEditDialog(JFrame parent) {
		super(parent, I18n.str(427));
		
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
		
		JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");
		txtComment = new JTextArea();
		// Wrapping is off, so lines keep their own breaks; the always-visible scroll bars handle
		// long or many lines.
		txtComment.setLineWrap(false);
		txtComment.setFont(FbdCommentText.FONT);
		txtComment.getDocument().addDocumentListener(this);
		JScrollPane scroll = new JScrollPane(txtComment);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// Fixes the scroll viewport at 400 by 200 pixels; because the dialog is not resizable,
		// this sets the editing area.
		pnlContents.add(scroll, "w 400px, h 200px, span");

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

	private void updateOk() {
		String s = txtComment.getText();
		// The trim means text that is only spaces or line breaks counts as empty and keeps OK
		// disabled.
		btnOk.setEnabled(s != null && !s.trim().isEmpty());
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		updateOk();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updateOk();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updateOk();
	}
}
