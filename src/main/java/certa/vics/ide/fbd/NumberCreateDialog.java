/*
 * A reused dialog that asks for the type (bool, int or float) and value of a new numeric constant.
 * It returns a new FbdNumber, or null if cancelled. Every radio click and every change in the text
 * field calls validData. validData copies the chosen type into the field, revalidates the text and
 * enables OK only while it is valid. Because the same instance and controls are reused, the last
 * type and text stay selected on the next open.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.compiler.Variable;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.NumberTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;

public class NumberCreateDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;
	private static NumberCreateDialog dialog;
	
	boolean okPressed;
	JButton btnOk;
	JPanel pnlType;
	ButtonGroup rgType;
	JRadioButton rbTypeBool;
	JRadioButton rbTypeInt;
	JRadioButton rbTypeFloat;
	NumberTextField tfValue;
	JLabel lblValueError;
	
	/**
	 * On OK, builds the number from the field's current type and parsed value; on cancel, returns
	 * null and creates nothing.
	 */
	public static FbdNumber showDialog(FbdPage page, Component owner, int x, int y) throws JSONException, FbdLoadError
	{
		if (dialog == null)
		{
			dialog = new NumberCreateDialog(MainFrame.instance);
		}
		
		dialog.tfValue.requestFocusInWindow();
		
		dialog.okPressed = false;
		Main.setDlgLocation(dialog, owner, x, y);
		dialog.setVisible(true);
		if (dialog.okPressed)
		{
			FbdNumber num = new FbdNumber(page, dialog.tfValue.valueType);
			num.value = dialog.tfValue.value;
			return num;
		}
		else
		{
			return null;
		}
	}
	
	public NumberCreateDialog(JFrame parent)
	{
		super(parent, I18n.str(438));
		
		// Cancel, and Escape through the key binding below, hide the dialog with okPressed still
		// false.
		ActionListener cancel = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		};
		ActionListener ok = new ActionListener()
		{
			// Sets the flag before hiding, so showDialog sees it once setVisible returns.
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
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "","") );
		pane.add(pnlContents, "alignx center,wrap");
		
		pnlType = new JPanel(new GridLayout(0, 1));
		pnlType.setBorder(BorderFactory.createTitledBorder(I18n.str(439)));
		rgType = new ButtonGroup();
		rbTypeBool = new JRadioButton(I18n.str(435));
		rbTypeInt = new JRadioButton(I18n.str(436));
		rbTypeFloat = new JRadioButton(I18n.str(437));
		rgType.add(rbTypeBool);
		rgType.add(rbTypeInt);
		rgType.add(rbTypeFloat);
		pnlType.add(rbTypeBool);
		pnlType.add(rbTypeInt);
		pnlType.add(rbTypeFloat);
		// Float is selected by default, matching the TYPE_FLOAT the field is built with.
		rbTypeFloat.setSelected(true);
		rbTypeBool.addActionListener(update);
		rbTypeInt.addActionListener(update);
		rbTypeFloat.addActionListener(update);
		
		lblValueError = new DialogErrorLabel("Error");
		// Field width 8; invalid input is reported in lblValueError, and each edit calls the
		// update listener.
		tfValue = new NumberTextField(8, Variable.TYPE_FLOAT, lblValueError, update);
		
		pnlContents.add(pnlType, "gaptop 8px, alignx center, wrap");
		pnlContents.add(tfValue, "gaptop 8px, alignx center");
		// With hidemode 3, a hidden error label takes up no layout space.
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
		
		// Seeds the field with 0.0 for the first opening.
		tfValue.setValue(0.0);
	}
	
	boolean validData()
	{
		// The field's type follows the selected radio button, falling back to float.
		if (rbTypeBool.isSelected()) tfValue.valueType = Variable.TYPE_BOOL;
		else if (rbTypeInt.isSelected()) tfValue.valueType = Variable.TYPE_INT;
		else tfValue.valueType = Variable.TYPE_FLOAT;
		
		boolean ok = tfValue.validData();
		
		btnOk.setEnabled(ok);
		// Re-packs because showing or hiding the error label changes the dialog's size.
		pack();
		return ok;
	}
}
