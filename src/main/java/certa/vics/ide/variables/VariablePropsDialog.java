/*
 * Edits the properties of a user variable in one shared dialog. showDialog copies the VariableDef
 * into the controls with setControls and shows the dialog. If OK was accepted, it writes the
 * controls back with updateVar. Every edit runs validData, which recomputes arraySize and value,
 * shows the first error, switches between the scalar value field and the array button, and enables
 * or disables OK. While setControls fills the controls, inUpdate stops the listeners from
 * validating half-filled state, and one validation follows at the end. The values list keeps array
 * initial values between edits: it is padded to the typed size and trimmed only when used.
 */
package certa.vics.ide.variables;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Диалог свойств пользовательской переменной: имя, память, тип, массив, начальное значение (значения массива),
 * тревога/архив, комментарий
 */
public class VariablePropsDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * The single instance reused by every showDialog call. The button listeners refer to it
	 * through this static field.
	 */
	private static VariablePropsDialog dialog;

	/**
	 * Combo index i corresponds to value type i + 1, and setControls and updateVar both rely on
	 * this offset.
	 */
	static final String[] TYPES = { "Boolean", "Integer", "Float" };
	static final int MAX_ARRAY_SIZE = 9999;

	/**
	 * Показать диалог для переменной
	 * @param vd - переменная
	 * @param focusColumn - колонка таблицы переменных (VariablesEditor.COL_*), поле которой получает фокус
	 * @param isNew - новая переменная
	 * @return true, если нажата OK и переменная изменена (для новой - если нажата OK)
	 */
	public static boolean showDialog(VariableDef vd, int focusColumn, boolean isNew) {
		// Created on first use with MainFrame.instance as the parent.
		if (dialog == null)
			dialog = new VariablePropsDialog(MainFrame.instance);

		// The instance is reused, so the flag must be reset. Otherwise an OK from an earlier call
		// would make a cancelled dialog count as accepted.
		dialog.okPressed = false;
		dialog.setTitle(I18n.str(isNew ? 186 : 185));

		// Настраиваем значения контролов
		dialog.setControls(vd, isNew);
		// setControls runs first because focusControl for the initial value column depends on
		// whether validData left tfValue or btnArray visible.
		dialog.focusControl(focusColumn).requestFocusInWindow();

		// Новое расположение формы
		dialog.setLocationRelativeTo(dialog.getParent());
		
		// Показываем форму
		dialog.setVisible(true);
		
		if (dialog.okPressed) {
			boolean changed = dialog.updateVar(vd);
			// For a new variable, OK counts as a change even if updateVar reports no difference.
			return changed || isNew;
		}
		
		return false;
	}	
	
	//---------------------------------------------------------------------------------------
	// Переменные класса
	//---------------------------------------------------------------------------------------
	boolean okPressed;
	JButton btnOk, btnArray;
	JTextField tfName, tfArraySize, tfValue;
	JComboBox<String> cbxBlock, cbxType;
	JCheckBox chkArray, chkAlarm, chkArchived;
	JTextArea taComment;
	JLabel lblError;
	JPanel pnlValue;

	VariableDef varDef;
	final ArrayList<VariablesBlock> blocks = new ArrayList<VariablesBlock>();
	/**
	 * May hold more entries than arraySize. validData pads it up to the size, and btnArray and
	 * initValues cut it down to the size.
	 */
	ArrayList<Double> values = new ArrayList<Double>(); // начальные значения массива
	/**
	 * Each setText or setSelected in setControls fires a listener. This flag makes those calls
	 * skip validation until all controls are filled.
	 */
	boolean inUpdate;
	/**
	 * True only for an existing variable that is in use. validData then rejects any change of
	 * type.
	 */
	boolean typeFixed; // переменная используется - тип менять нельзя

	// проверенные значения
	int arraySize;
	double value;

	public VariablePropsDialog(JFrame parent) {
		super(parent, I18n.str(185));
		
		// Hides the dialog without setting okPressed. The Escape key is bound to the same
		// listener.
		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};

		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog closes on OK only when all fields are valid, so updateVar never sees
				// a rejected value.
				if (validData()) {
					dialog.okPressed = true;
					dialog.setVisible(false);
				}
			}
		};

		ActionListener changed = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validData();
			}
		};

		// Every kind of document change revalidates, so the error text and OK button follow each
		// keystroke.
		DocumentListener edited = new DocumentListener() {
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
		// The second row has no grid, so the buttons sit side by side there, and their "tag"
		// constraints let MigLayout order them as OK and cancel buttons.
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		// hidemode 3 makes hidden components take no space, so tfValue and btnArray can swap in
		// the same place without a gap.
		JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0, hidemode 3", "[right][grow]", ""));
		pane.add(pnlContents, "grow, wrap");

		tfName = new JTextField(20);
		tfName.getDocument().addDocumentListener(edited);
		cbxBlock = new JComboBox<String>();
		cbxBlock.addActionListener(changed);
		cbxType = new JComboBox<String>(TYPES);
		cbxType.addActionListener(changed);
		chkArray = new JCheckBox(I18n.str(190));
		chkArray.addActionListener(changed);
		tfArraySize = new JTextField(5);
		tfArraySize.getDocument().addDocumentListener(edited);
		tfValue = new JTextField(10);
		tfValue.getDocument().addDocumentListener(edited);
		btnArray = new JButton(I18n.str(200));
		btnArray.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (validData()) {
					// validData refreshes arraySize first, and the list is then trimmed to it. For
					// example, with 10 padded values and a size changed to 4, only the first 4 go
					// to ArrayEditDialog.
					values.subList(arraySize, values.size()).clear();
					ArrayEditDialog.showDialog(values);
				}
			}
		});
		chkAlarm = new JCheckBox(I18n.str(194));
		chkAlarm.addActionListener(changed);
		chkArchived = new JCheckBox(I18n.str(195));
		chkArchived.addActionListener(changed);
		taComment = new JTextArea(4, 30);
		taComment.setLineWrap(true);
		taComment.setWrapStyleWord(true);
		lblError = new DialogErrorLabel("Error");

		pnlContents.add(new JLabel(I18n.str(187)), "");
		pnlContents.add(tfName, "growx, wrap");
		pnlContents.add(new JLabel(I18n.str(188)), "");
		pnlContents.add(cbxBlock, "wrap");
		pnlContents.add(new JLabel(I18n.str(189)), "");
		pnlContents.add(cbxType, "wrap");
		// The array checkbox, the size caption and the size field share the second column of one
		// row.
		pnlContents.add(chkArray, "skip 1, split 3");
		pnlContents.add(new JLabel(I18n.str(191)), "gapleft 16");
		pnlContents.add(tfArraySize, "wrap");
		pnlContents.add(new JLabel(I18n.str(192)), "");
		pnlValue = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));
		pnlValue.add(tfValue, "");
		pnlValue.add(btnArray, "");
		pnlContents.add(pnlValue, "wrap");
		pnlContents.add(chkAlarm, "skip 1, split 2");
		pnlContents.add(chkArchived, "wrap");
		pnlContents.add(new JLabel(I18n.str(193)), "top");
		pnlContents.add(new JScrollPane(taComment), "growx, wrap");
		pnlContents.add(lblError, "span, hidemode 3");
		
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
		// validData packs again whenever the error label or value controls change visibility.
		setResizable(false);		
	}	
	
	/** Контрол, соответствующий колонке таблицы переменных */
	JComponent focusControl(int column) {
		// The initial value column focuses whichever of tfValue and btnArray is visible. The alarm
		// and archive columns both go to the alarm checkbox, and any other column goes to the
		// name.
		switch (column) {
		case VariablesEditor.COL_BLOCK: return cbxBlock;
		case VariablesEditor.COL_TYPE: return cbxType;
		case VariablesEditor.COL_ARRAY: return chkArray;
		case VariablesEditor.COL_INIT: return tfValue.isVisible() ? tfValue : btnArray;
		case VariablesEditor.COL_COMMENT: return taComment;
		case VariablesEditor.COL_ALARM:
		case VariablesEditor.COL_ARCHIVE: return chkAlarm;
		default: return tfName;
		}
	}

	void setControls(VariableDef vd, boolean isNew) {
		inUpdate = true;
		try {
			varDef = vd;
			typeFixed = !isNew && vd.isUsed();
			Program prg = vd.editor.mainFrame.program;
			// блоки памяти пользовательских переменных этого устройства
			blocks.clear();
			// RAM and constants are always offered. EEPROM and NVRAM are offered when the device
			// has that memory or the variable already lives there, so an existing variable's block
			// stays selectable on a device without it.
			blocks.add(prg.RamVars);
			if (prg.device.EepromSize > 0 || vd.getBlock() == prg.EepromVars)
				blocks.add(prg.EepromVars);
			if (prg.device.NvramSize > 0 || vd.getBlock() == prg.NvramVars)
				blocks.add(prg.NvramVars);
			blocks.add(prg.Constants);
			cbxBlock.removeAllItems();
			for (VariablesBlock b : blocks)
				cbxBlock.addItem(b.memType);
			// The combo items follow the blocks list one to one. If the variable's block is not
			// listed, indexOf gives -1 and the first entry, RAM, is selected.
			cbxBlock.setSelectedIndex(Math.max(blocks.indexOf(vd.getBlock()), 0));

			tfName.setText(vd.getName());
			cbxType.setSelectedIndex(vd.getValueType() - 1);
			chkArray.setSelected(vd.getArraySize() > 0);
			// The size field shows at least 1, so ticking "array" on a scalar starts from a valid
			// size of 1.
			tfArraySize.setText(Integer.toString(Math.max(vd.getArraySize(), 1)));
			// A copy is taken, so editing array values does not touch the variable until updateVar
			// runs.
			values = new ArrayList<Double>(vd.getInitValuesArray());
			double v = vd.getInitValue();
			// Left blank for a NaN initial value and for arrays, whose values are edited through
			// btnArray instead.
			tfValue.setText(Double.isNaN(v) || vd.getArraySize() > 0 ? "" : Utils.numToString(v));
			chkAlarm.setSelected(vd.isAlarm());
			chkArchived.setSelected(vd.isArchived());
			taComment.setText(vd.getCommentStr());
		} finally {
			// Cleared in finally, so an exception while filling the controls cannot leave
			// validation switched off.
			inUpdate = false;
		}
		validData();
	}
	
	VariablesBlock getBlock() {
		int i = cbxBlock.getSelectedIndex();
		// Returns null when nothing is selected in the block combo.
		return i >= 0 ? blocks.get(i) : null;
	}

	boolean canBeAlarm() {
		// Uses the arraySize from the latest validData, so it must run after validData has
		// computed it. Only a scalar of the first type in RAM qualifies.
		return getBlock() == varDef.editor.mainFrame.program.RamVars && cbxType.getSelectedIndex() == 0 && arraySize == 0;
	}

	/** Начальные значения переменной: для массива - список значений, иначе - одно значение */
	ArrayList<Double> initValues() {
		// An array gets a copy of its first arraySize values. A scalar gets a single entry, which
		// is NaN when no value was typed.
		if (arraySize > 0)
			return new ArrayList<Double>(values.subList(0, arraySize));
		ArrayList<Double> res = new ArrayList<Double>(1);
		res.add(value);
		return res;
	}

	boolean updateVar(VariableDef vd) {
		// Each setter reports whether it changed something. The non-short-circuit |= makes every
		// setter run even after one has returned true.
		boolean changed = vd.setName(tfName.getText().trim());
		changed |= vd.setBlock(getBlock());
		changed |= vd.setValueType(cbxType.getSelectedIndex() + 1);
		changed |= vd.setInitArray(arraySize, initValues());
		changed |= vd.setIsAlarm(chkAlarm.isSelected());
		// Archiving is stored only together with alarm: a ticked archive box with alarm off still
		// stores false.
		changed |= vd.setIsArchived(chkAlarm.isSelected() && chkArchived.isSelected());
		changed |= vd.setComment(taComment.getText());
		return changed;
	}

	/** Проверка имени, размера массива и начального значения, первая ошибка показывается в диалоге */
	boolean validData() {
		// Returns false without checking while setControls is filling the controls.
		if (inUpdate)
			return false;
		String error = null;

		// имя: не пустое, без пробелов и символов, разделяющих полное имя, не занятое в этом блоке памяти
		String name = tfName.getText().trim();
		// The name is looked up within the selected block, and finding the variable being edited
		// is not a conflict.
		VariableDef other = varDef.editor.locateVar(name, getBlock());
		// The name must be one or more characters with no whitespace, '.', '[', ']' or '#'. For
		// example, "Level_1" passes and "tank.level" fails.
		if (Utils.strEmpty(name) || !name.matches("[^\\s.\\[\\]#]+"))
			error = I18n.str(196);
		else if (other != null && other != varDef)
			error = I18n.str(197);
		else if (typeFixed && cbxType.getSelectedIndex() + 1 != varDef.getValueType())
			error = I18n.str(202);

		// размер массива: 0 - не массив
		arraySize = 0;
		tfArraySize.setEnabled(chkArray.isSelected());
		if (chkArray.isSelected()) {
			// Text that is not a number becomes -1 and is rejected like 0 or 10000. arraySize then
			// falls back to 0, so the value field reappears.
			arraySize = Utils.StringToIntDef(tfArraySize.getText().trim(), -1);
			if (arraySize < 1 || arraySize > MAX_ARRAY_SIZE) {
				if (error == null)
					error = I18n.str(199) + ": 1 ... " + MAX_ARRAY_SIZE;
				arraySize = 0;
			}
		}
		// список значений массива дополняется до размера; лишние отрезаются при использовании (набираемый размер бывает меньше)
		boolean empty = values.isEmpty() || values.get(0).isNaN();
		while (values.size() < arraySize)
			values.add(empty ? Double.NaN : 0.0);

		// начальное значение в диапазоне типа
		int type = cbxType.getSelectedIndex() + 1;
		// Floats are allowed from -999999 to 999999, the first type 0 to 1, and integers -32768 to
		// 32767.
		double min = -999999;
		double max = 999999;
		if (type == Variable.TYPE_BOOL) {
			min = 0;
			max = 1;
		} else if (type == Variable.TYPE_INT) {
			min = -32768;
			max = 32767;
		}
		value = Double.NaN;
		String s = tfValue.getText().trim();
		// Only a scalar with typed text is checked; an empty field leaves value as NaN and is not
		// an error.
		if (arraySize == 0 && !Utils.strEmpty(s)) {
			boolean bad;
			try {
				// A comma is accepted as the decimal separator, so "1,5" parses to 1.5. An integer
				// value such as 40000 is then out of range.
				value = Double.parseDouble(s.replace(',', '.'));
				bad = value < min || value > max;
			} catch (NumberFormatException e) {
				bad = true;
			}
			if (bad && error == null)
				error = I18n.str(198) + ". " + I18n.str(121) + " " + Utils.numToString(min) + " " + I18n.str(122) + " " + Utils.numToString(max);
		}

		// A valid array size shows the array button in place of the value field, and a scalar or
		// invalid size shows the field.
		tfValue.setVisible(arraySize == 0);
		btnArray.setVisible(arraySize > 0);
		boolean alarm = canBeAlarm();
		chkAlarm.setEnabled(alarm);
		// Archive can only be ticked when alarm is allowed and ticked.
		chkArchived.setEnabled(alarm && chkAlarm.isSelected());

		lblError.setText(error);
		lblError.setVisible(error != null);
		btnOk.setEnabled(error == null);
		// The array button is disabled along with OK, so the array editor opens only with a valid
		// size.
		btnArray.setEnabled(error == null);

		pack();
		
		return error == null;
	}
}
