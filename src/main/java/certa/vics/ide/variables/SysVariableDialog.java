/*
 * Edits the initial value of one system variable in a single reused dialog. showDialog fills the
 * labels and text field from the VariableDef through setControls and shows the dialog. If OK was
 * accepted, it calls updateVar, whose result tells whether the stored value changed. validData
 * runs on every text change and again before OK closes the dialog. It parses the field into value,
 * checks it against a range chosen from the variable type, shows or hides the error label and
 * enables OK only for valid input.
 */
package certa.vics.ide.variables;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.compiler.Variable;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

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

/**
 * Диалог редактирования значений системных переменных
 */
public class SysVariableDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Built on the first showDialog call and reused; the constructor's listeners act on this
	 * static field.
	 */
	private static SysVariableDialog dialog;

	public static boolean showDialog(VariableDef varDef) {
		if (dialog == null)
			dialog = new SysVariableDialog(MainFrame.instance);

		dialog.tfValue.requestFocusInWindow();
		dialog.okPressed = false;

		// Настраиваем значения контролов
		dialog.setControls(varDef);

		// Новое расположение формы
		dialog.setLocationRelativeTo(dialog.getParent());
		
		// Показываем форму
		dialog.setVisible(true);
		
		if (dialog.okPressed) {
			// Returns true only when the accepted value differs from the stored one.
			return dialog.updateVar(varDef);
		}
		
		return false;
	}	
	
	//---------------------------------------------------------------------------------------
	// Переменные класса
	//---------------------------------------------------------------------------------------
	boolean okPressed;
	JButton btnOk;
	JLabel lblName, lblComment, lblValueError;
	JTextField tfValue;

	Program program;
	
	double value; // Введённое значение, которое проверяется в реальном времени через DocumentListener 
	              // с помощью validData()
	int valueType;

	public SysVariableDialog(JFrame parent) {
		super(parent, I18n.str(204));
		
		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};

		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Validates again so that Enter, which fires the default OK button, cannot close
				// the dialog with invalid text.
				if (validData()) {
					dialog.okPressed = true;
					dialog.setVisible(false);
				}
			}
		};

		DocumentListener editValue = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				validData();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validData();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				validData();
			}
		};

		//---------------------------------------------------------------------------------------
		// Панель контролов
		//---------------------------------------------------------------------------------------
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		//---------------------------------------------------------------------------------------
		// Панель контролов
		//---------------------------------------------------------------------------------------
		JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		lblName = new JLabel("Name");
		lblComment = new JLabel("Comment");
		
		tfValue = new JTextField(8);
		tfValue.getDocument().addDocumentListener(editValue);
		lblValueError = new DialogErrorLabel("Error");

		pnlContents.add(lblName, "span, wrap");
		pnlContents.add(lblComment, "span, wrap");

		pnlContents.add(new JLabel(I18n.str(205)), "");
		pnlContents.add(tfValue, "gaptop 8px");
		// With hidemode 3 the hidden error label takes no space in the layout.
		pnlContents.add(lblValueError, "newline, span, hidemode 3");
		
		JButton btn = new JButton(I18n.str(128));
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");

		//---------------------------------------------------------------------------------------
		// Параметры формы
		//---------------------------------------------------------------------------------------
		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
				
		pack();
		setResizable(false);		
	}	
	
	void setControls(VariableDef varDef) {
		lblName.setText("<html><strong>" + varDef.getFullName() + "</strong></html>");
		lblComment.setText("<html>" + varDef.getCommentHtml() + "</html>");

		valueType = varDef.getValueType();
		
		// NaN stands for no initial value and is shown as an empty field.
		double v = varDef.getInitValue();
		if (!Double.isNaN(v))		
			tfValue.setText(Utils.numToString(v));
		else
			tfValue.setText("");
		
		// Called directly because setText may fire no document event when the text is unchanged,
		// yet valueType may differ from the previously edited variable.
		validData();
	}
	
	boolean updateVar(VariableDef varDef) {
		double v = varDef.getInitValue();

		// NaN != NaN is true, so the second test stops an empty field on a variable with no value
		// from counting as a change; for example, stored 5 and typed 5 gives false, and stored NaN
		// and typed 3 gives true.
		if (v != value && (!Double.isNaN(v) || !Double.isNaN(value))) { 	
			varDef.setInitValue(value);
			return true;
		}
		
		return false;
	}

	boolean validData() {
		// An empty field leaves value as NaN with no error, so clearing the field is accepted and,
		// through updateVar, removes the initial value.
		value = Double.NaN;
		boolean error = false;
		double min = -999999;
		double max = 999999;
		
		// Bool allows 0..1, int allows -32768..32767, and any other type allows -999999..999999;
		// for example, an int field holding 40000 shows the range message and disables OK.
		if (valueType == Variable.TYPE_BOOL) {
			min = 0;
			max = 1;
		} else if (valueType == Variable.TYPE_INT) {
			min = -32768;
			max = 32767;
		}

		String s = tfValue.getText();				
		
		if (!Utils.strEmpty(s)) {
			try {
				// A comma is accepted as the decimal separator, so 1,5 parses as 1.5.
				value = Double.parseDouble(s.replace(',', '.'));
				error = value < min || value > max;
			} catch (NumberFormatException e) {
				error = true;
			}
		}

		if (error) {
			lblValueError.setText(I18n.str(121) + " " + Utils.numToString(min) + " " + I18n.str(122) + " " + Utils.numToString(max));
			lblValueError.setVisible(true);
		} else
			lblValueError.setVisible(false);
		
		btnOk.setEnabled(!error);

		// Resizes the dialog to fit the error label being shown or hidden.
		pack();
		
		return !error;
	}
}
