/*
 * A reused dialog that edits the value of an existing FbdNumber, whose type stays fixed.
 * setControls loads the block's type and value into the text field and a read-only type label.
 * Edits call validData, which enables OK only for valid text. On OK, updateBlock writes the parsed
 * value back through the block's setValue.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.compiler.Variable;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.NumberTextField;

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
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class NumberEditDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * A single instance is created lazily and shared by the listeners through this field.
	 */
	private static NumberEditDialog dialog;

	boolean okPressed;
	JButton btnOk;
	JLabel lblType;
	NumberTextField tfValue;
	JLabel lblValueError;

	public static boolean showDialog(FbdNumber block, Component owner, int x, int y)
	{
		if (dialog == null)
		{
			dialog = new NumberEditDialog(MainFrame.instance);
		}
		dialog.tfValue.requestFocusInWindow();

		// Cleared before each showing, so a previous OK does not carry over.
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

	public NumberEditDialog(JFrame parent)
	{
		super(parent, I18n.str(434));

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
		ActionListener update = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				validData();
			}
		};

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		lblType = new JLabel("type");
		lblValueError = new DialogErrorLabel("Error");
		tfValue = new NumberTextField(8, Variable.TYPE_FLOAT, lblValueError, update);

		pnlContents.add(lblType, "gaptop 4px, alignx center, wrap");
		pnlContents.add(tfValue, "gaptop 4px, alignx center");
		pnlContents.add(lblValueError, "newline, span, hidemode 3");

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

	void setControls(FbdNumber block)
	{
		// The value type comes from the block's output pin, so the field validates text against
		// the number's own type, and the label only shows that type.
		tfValue.valueType = block.outPin.type;
		if (tfValue.valueType == Variable.TYPE_BOOL)
		{
			lblType.setText(I18n.str(435));
		}
		else if (tfValue.valueType == Variable.TYPE_INT)
		{
			lblType.setText(I18n.str(436));
		}
		else
		{
			lblType.setText(I18n.str(437));
		}
		double v = block.value;
		// A NaN value is shown as 0.0.
		tfValue.setValue(Double.isNaN(v) ? 0.0 : v);
		// Pre-selects the text so that typing replaces it.
		tfValue.selectAll();
	}

	void updateBlock(FbdNumber block)
	{
		block.setValue(tfValue.value);
	}

	boolean validData()
	{
		boolean ok = tfValue.validData();
		btnOk.setEnabled(ok);
		// Re-packs because the error label's visibility changes the dialog's size.
		pack();
		return ok;
	}
}
