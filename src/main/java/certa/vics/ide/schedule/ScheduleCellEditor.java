/*
 * Provides a single shared dialog that edits a schedule cell's hour, minute and numeric value.
 * showDialog loads the cell into the controls, shows the dialog, and reads okPressed right after
 * setVisible(true), so it relies on that call returning only once the dialog is hidden. Every text
 * change runs validData, which parses the value, checks it against the owning table's min and max,
 * shows or hides the error label and enables or disables OK. When OK closes the dialog, updateCell
 * writes the last parsed value back, and only if it is not NaN.
 */
package certa.vics.ide.schedule;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class ScheduleCellEditor extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Created lazily on the first call; later calls reuse it, so the parent passed then is
	 * ignored.
	 */
	private static ScheduleCellEditor dialog;
	boolean okPressed;
	JButton btnOk;
	JComboBox<String> cmbxHour;
	JComboBox<String> cmbxMinute;
	JTextField tfValue;
	JLabel lblValueError;

	double value, min, max;

	public static boolean showDialog(ScheduleCell cell, int x, int y, JFrame parent) {

		if (dialog == null) {
			dialog = new ScheduleCellEditor(parent);
		}

		dialog.tfValue.requestFocusInWindow();
		dialog.okPressed = false;
		dialog.setControls(cell);

		// A coordinate of zero or less on either axis falls back to centring on the parent; for
		// example x=0, y=200 is centred.
		if (x > 0 && y > 0) {
			dialog.setLocation(x, y);
		} else {
			dialog.setLocationRelativeTo(dialog.getParent());
		}

		dialog.setVisible(true);

		// Pressing OK with an empty field still returns false, because validData leaves value as
		// NaN and updateCell then stores nothing.
		if (dialog.okPressed)
			return dialog.updateCell(cell);
		else
			return false;
	}

	/**
	 * The entry text is the zero-padded number and the index equals it, for example index 7 is
	 * "07", so selected indexes convert straight to hour and minute.
	 */
	static final String[] HOURS = new String[24];
	static final String[] MINUTES = new String[60];
	static {
		for (int i = 0; i < HOURS.length; i++) HOURS[i] = ((i < 10) ? "0" : "") + i;
		for (int i = 0; i < MINUTES.length; i++) MINUTES[i] = ((i < 10) ? "0" : "") + i;
	}

	public ScheduleCellEditor(JFrame parent) {
		super(parent, "");

		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// These listeners use the static dialog, which showDialog assigns to this instance
				// once the constructor returns.
				dialog.setVisible(false);
			}
		};

		ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK closes the dialog only when the value is valid, which matches the disabled
				// state of btnOk.
				if (validData()) {
					dialog.okPressed = true;
					dialog.setVisible(false);
				}
			}
		};

		// Revalidates on every edit so the error label and the OK button follow the typed text.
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

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		cmbxHour = new JComboBox<String>();
		cmbxHour.setModel(new DefaultComboBoxModel<String>(HOURS));
		cmbxMinute = new JComboBox<String>();
		cmbxMinute.setModel(new DefaultComboBoxModel<String>(MINUTES));

		tfValue = new JTextField(8);
		tfValue.getDocument().addDocumentListener(editValue);
		lblValueError = new DialogErrorLabel("Error");

		pnlContents.add(new JLabel(I18n.str(280)), "ax right");
		pnlContents.add(cmbxHour, "");
		pnlContents.add(new JLabel(":"), "");
		pnlContents.add(cmbxMinute, "span, wrap");

		pnlContents.add(new JLabel(I18n.str(281)), "ax right");
		pnlContents.add(tfValue, "span");

		pnlContents.add(lblValueError, "newline, span, hidemode 3");

		JButton btn;
		btn = new JButton(I18n.str(128));
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");

		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);
	}

	void setControls(ScheduleCell cell) {
		// The cell's hour and minute are used as combo indexes, so they must stay within 0..23 and
		// 0..59.
		cmbxHour.setSelectedIndex(cell.hour);
		cmbxMinute.setSelectedIndex(cell.minute);
		value = cell.value;
		// The allowed range comes from the cell's table and is used by validData.
		min = cell.table.min;
		max = cell.table.max;
		if (!Double.isNaN(value)) {
			tfValue.setText(cell.table.valueToString(value));
		} else {
			tfValue.setText("");
		}
		// Re-parses the formatted text into value and sets the error label and OK state for this
		// cell.
		validData();
	}

	boolean updateCell(ScheduleCell cell) {
		// value is the last result of validData, not the cell's old value, and is NaN when the
		// field is empty.
		if (!Double.isNaN(value)) {
			cell.update(cmbxHour.getSelectedIndex(), cmbxMinute.getSelectedIndex(), value);
			return true;
		} else {
			return false;
		}
	}

	boolean validData() {
		// Reset to NaN so an empty field leaves NaN without counting as an error: OK stays
		// enabled, but nothing is stored.
		value = Double.NaN;
		boolean error = false;

		String s = tfValue.getText();
		if (!Utils.strEmpty(s)) {
			try {
				// A comma is accepted as the decimal separator, so "12,5" parses to 12.5; with min
				// 5 and max 30, "31" sets error and disables OK.
				value = Double.parseDouble(s.replace(',', '.'));
				if (value < min || value > max) {
					error = true;
				}
			} catch (NumberFormatException e) {
				error = true;
			}
		}

		if (error) {
			lblValueError.setText(I18n.str(121) + " " + Utils.numToString(min) + " " + I18n.str(122) + " " + Utils.numToString(max));
			lblValueError.setVisible(true);
		} else {
			lblValueError.setVisible(false);
		}

		btnOk.setEnabled(!error);
		// Re-packs because showing or hiding the error label, laid out with hidemode 3, changes
		// the dialog's size.
		pack();

		return !error;
	}
}
