package certa.vics.ide.variables;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Program;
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
	private static VariablePropsDialog dialog;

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
		if (dialog == null)
			dialog = new VariablePropsDialog(MainFrame.instance);

		dialog.okPressed = false;

		// Настраиваем значения контролов
		dialog.setControls(vd);
		dialog.focusControl(focusColumn).requestFocusInWindow();

		// Новое расположение формы
		dialog.setLocationRelativeTo(dialog.getParent());
		
		// Показываем форму
		dialog.setVisible(true);
		
		if (dialog.okPressed) {
			boolean changed = dialog.updateVar(vd);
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
	JCheckBox chkAlarm, chkArchived;
	JTextArea taComment;
	JLabel lblError;
	JPanel pnlValue;

	VariableDef varDef;
	final ArrayList<VariablesBlock> blocks = new ArrayList<VariablesBlock>();
	ArrayList<Double> values = new ArrayList<Double>(); // начальные значения массива
	boolean inUpdate;

	// проверенные значения
	int arraySize;
	double value;

	public VariablePropsDialog(JFrame parent) {
		super(parent, I18n.str(185));
		
		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};

		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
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
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0, hidemode 3", "[right][grow]", ""));
		pane.add(pnlContents, "grow, wrap");

		tfName = new JTextField(20);
		tfName.getDocument().addDocumentListener(edited);
		cbxBlock = new JComboBox<String>();
		cbxBlock.addActionListener(changed);
		cbxType = new JComboBox<String>(TYPES);
		cbxType.addActionListener(changed);
		tfArraySize = new JTextField(5);
		tfArraySize.getDocument().addDocumentListener(edited);
		tfValue = new JTextField(10);
		tfValue.getDocument().addDocumentListener(edited);
		btnArray = new JButton(I18n.str(191));
		btnArray.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (validData())
					ArrayEditDialog.showDialog(values);
			}
		});
		chkAlarm = new JCheckBox(I18n.str(193));
		chkAlarm.addActionListener(changed);
		chkArchived = new JCheckBox(I18n.str(194));
		chkArchived.addActionListener(changed);
		taComment = new JTextArea(4, 30);
		taComment.setLineWrap(true);
		taComment.setWrapStyleWord(true);
		lblError = new DialogErrorLabel("Error");

		pnlContents.add(new JLabel(I18n.str(186)), "");
		pnlContents.add(tfName, "growx, wrap");
		pnlContents.add(new JLabel(I18n.str(187)), "");
		pnlContents.add(cbxBlock, "wrap");
		pnlContents.add(new JLabel(I18n.str(188)), "");
		pnlContents.add(cbxType, "wrap");
		pnlContents.add(new JLabel(I18n.str(189)), "");
		pnlContents.add(tfArraySize, "wrap");
		pnlContents.add(new JLabel(I18n.str(190)), "");
		pnlValue = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));
		pnlValue.add(tfValue, "");
		pnlValue.add(btnArray, "");
		pnlContents.add(pnlValue, "wrap");
		pnlContents.add(chkAlarm, "skip 1, split 2");
		pnlContents.add(chkArchived, "wrap");
		pnlContents.add(new JLabel(I18n.str(192)), "top");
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
		setResizable(false);		
	}	
	
	/** Контрол, соответствующий колонке таблицы переменных */
	JComponent focusControl(int column) {
		switch (column) {
		case VariablesEditor.COL_BLOCK: return cbxBlock;
		case VariablesEditor.COL_TYPE: return cbxType;
		case VariablesEditor.COL_ARRAY: return tfArraySize;
		case VariablesEditor.COL_INIT: return tfValue.isVisible() ? tfValue : btnArray;
		case VariablesEditor.COL_COMMENT: return taComment;
		case VariablesEditor.COL_ALARM:
		case VariablesEditor.COL_ARCHIVE: return chkAlarm;
		default: return tfName;
		}
	}

	void setControls(VariableDef vd) {
		inUpdate = true;
		try {
			varDef = vd;
			Program prg = vd.editor.mainFrame.program;
			// блоки памяти пользовательских переменных этого устройства
			blocks.clear();
			blocks.add(prg.RamVars);
			if (prg.device.EepromSize > 0 || vd.getBlock() == prg.EepromVars)
				blocks.add(prg.EepromVars);
			if (prg.device.NvramSize > 0 || vd.getBlock() == prg.NvramVars)
				blocks.add(prg.NvramVars);
			blocks.add(prg.Constants);
			cbxBlock.removeAllItems();
			for (VariablesBlock b : blocks)
				cbxBlock.addItem(b.memType);
			cbxBlock.setSelectedIndex(Math.max(blocks.indexOf(vd.getBlock()), 0));

			tfName.setText(vd.getName());
			cbxType.setSelectedIndex(vd.getValueType() - 1);
			tfArraySize.setText(Integer.toString(vd.getArraySize()));
			values = new ArrayList<Double>(vd.getInitValuesArray());
			double v = vd.getInitValue();
			tfValue.setText(Double.isNaN(v) || vd.getArraySize() > 0 ? "" : Utils.numToString(v));
			chkAlarm.setSelected(vd.isAlarm());
			chkArchived.setSelected(vd.isArchived());
			taComment.setText(vd.getCommentStr());
		} finally {
			inUpdate = false;
		}
		validData();
	}
	
	VariablesBlock getBlock() {
		int i = cbxBlock.getSelectedIndex();
		return i >= 0 ? blocks.get(i) : null;
	}

	boolean canBeAlarm() {
		return getBlock() == varDef.editor.mainFrame.program.RamVars && cbxType.getSelectedIndex() == 0 && arraySize == 0;
	}

	/** Начальные значения переменной: для массива - список значений, иначе - одно значение */
	ArrayList<Double> initValues() {
		if (arraySize > 0)
			return new ArrayList<Double>(values);
		ArrayList<Double> res = new ArrayList<Double>(1);
		res.add(value);
		return res;
	}

	boolean updateVar(VariableDef vd) {
		boolean changed = vd.setName(tfName.getText().trim());
		changed |= vd.setBlock(getBlock());
		changed |= vd.setValueType(cbxType.getSelectedIndex() + 1);
		changed |= vd.setInitArray(arraySize, initValues());
		changed |= vd.setIsAlarm(chkAlarm.isSelected());
		changed |= vd.setIsArchived(chkAlarm.isSelected() && chkArchived.isSelected());
		changed |= vd.setComment(taComment.getText());
		return changed;
	}

	/** Проверка имени, размера массива и начального значения, первая ошибка показывается в диалоге */
	boolean validData() {
		if (inUpdate)
			return false;
		String error = null;

		// имя: не пустое, без пробелов и символов, разделяющих полное имя, не занятое в этом блоке памяти
		String name = tfName.getText().trim();
		VariableDef other = varDef.editor.locateVar(name, getBlock());
		if (Utils.strEmpty(name))
			error = I18n.str(195);
		else if (!name.matches("[^\\s.\\[\\]#]+"))
			error = I18n.str(197);
		else if (other != null && other != varDef)
			error = I18n.str(196);

		// размер массива: 0 - не массив
		arraySize = Utils.StringToIntDef(tfArraySize.getText().trim(), -1);
		if (arraySize < 0 || arraySize > MAX_ARRAY_SIZE) {
			if (error == null)
				error = I18n.str(198) + " 0 " + I18n.str(122) + " " + MAX_ARRAY_SIZE;
			arraySize = 0;
		}
		// список значений массива следует за размером
		boolean empty = values.isEmpty() || values.get(0).isNaN();
		while (values.size() > Math.max(arraySize, 1))
			values.remove(values.size() - 1);
		while (values.size() < arraySize)
			values.add(empty ? Double.NaN : 0.0);

		// начальное значение в диапазоне типа
		int type = cbxType.getSelectedIndex() + 1;
		double min = -999999;
		double max = 999999;
		if (type == 1) {
			min = 0;
			max = 1;
		} else if (type == 2) {
			min = -32768;
			max = 32767;
		}
		value = Double.NaN;
		String s = tfValue.getText().trim();
		if (arraySize == 0 && !Utils.strEmpty(s)) {
			boolean bad;
			try {
				value = Double.parseDouble(s.replace(',', '.'));
				bad = value < min || value > max;
			} catch (NumberFormatException e) {
				bad = true;
			}
			if (bad && error == null)
				error = I18n.str(199) + " " + I18n.str(121) + " " + Utils.numToString(min) + " " + I18n.str(122) + " " + Utils.numToString(max);
		}

		tfValue.setVisible(arraySize == 0);
		btnArray.setVisible(arraySize > 0);
		boolean alarm = canBeAlarm();
		chkAlarm.setEnabled(alarm);
		chkArchived.setEnabled(alarm && chkAlarm.isSelected());

		lblError.setText(error);
		lblError.setVisible(error != null);
		btnOk.setEnabled(error == null);
		btnArray.setEnabled(error == null);

		pack();
		
		return error == null;
	}
}
