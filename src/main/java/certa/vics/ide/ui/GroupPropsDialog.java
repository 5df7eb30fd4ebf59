/*
 * One shared modal dialog edits a menu group's looping flag, password level and password-window
 * title. showDialog creates it on first use, copies the group's values into the controls, and
 * blocks in setVisible until OK, Cancel or Escape hides it. Only after OK does updateGroup write
 * the controls back into the group. The listeners reach the dialog through the static field, so
 * they act on that shared instance.
 */
package certa.vics.ide.ui;

import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;
import certa.vics.lcd.LcdDisplay;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Диалог свойств меню.
 * 
 */
public class GroupPropsDialog extends IdeUtils.IdeDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Reused across calls and also referenced by the button and combo listeners.
	 */
	private static GroupPropsDialog dialog;

	/**
	 * Показать модальный диалог.<br>
	 * Перед завершением диалога обновятся свойства группы.
	 * @param group группа, свойства обновляются в этом объекте
	 * @return - кнопка - true: OK, false: Cancel
	 */
	public static boolean showDialog(GroupView group) {
		if (dialog == null) {
			dialog = new GroupPropsDialog(MainFrame.instance);
		}
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.btnOk.requestFocusInWindow();
		// Reset on every call so an earlier OK does not count when this session ends by Cancel,
		// Escape or closing the window.
		dialog.okPressed = false;
		dialog.updateControls(group);
		dialog.setVisible(true);	// здесь ждём закрытия диалога и (для модальных диалогов) нажатия кнопки
		if (dialog.okPressed) {
			dialog.updateGroup(group);
			return true;
		}
		else {
			// нажат Cancel
			return false;
		}
	}

	/**
	 * Set only by the OK listener and read after setVisible returns.
	 */
	boolean okPressed;
	JButton btnOk;
	JCheckBox chckbxLoop;

	JPanel pnlLcd;
	LcdDisplay lcdTitle;
	
	JComboBox cbxPwdLevel;
	
	public GroupPropsDialog(JFrame parent) {
		super(parent, "Меню");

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
		
		ActionListener pwdLevel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int pwd = dialog.cbxPwdLevel.getSelectedIndex();
				// The title field matters only when a password is required, so it is shown for any
				// index above 0 ("Нет").
				dialog.pnlLcd.setVisible(pwd > 0);
			}
		};
		
		Container pane = getContentPane();
		// The second row is nogrid so the two buttons flow together, and their "tag" constraints
		// let MigLayout order them as cancel and ok buttons.
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		
		JPanel pnl = new JPanel();
		pnl.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnl, "alignx center,wrap");

		chckbxLoop = new JCheckBox("Переход по кругу");
		pnl.add(chckbxLoop, "wrap, span");

		pnl.add(new JLabel("Пароль: "), "aligny center");
		String[] pwdLevels = {"Нет", "Высокий (1)", "Средний (2)", "Низкий (3)"};
		cbxPwdLevel = new JComboBox(pwdLevels);
		cbxPwdLevel.addActionListener(pwdLevel);
		pnl.add(cbxPwdLevel, "aligny center,wrap");
		pnlLcd = new JPanel();
		pnlLcd.setLayout(new MigLayout("insets 0", "", ""));
		pnlLcd.add(new JLabel("Заголовок окна пароля: "), "wrap");
		// The title field is 8 characters by 1 line; updateControls sets the same size again for
		// each group.
		lcdTitle = new LcdTextField(null, 8, 1, false, "Заголовок окна пароля", this);
		pnlLcd.add(lcdTitle, "");
		pnl.add(pnlLcd, "span");

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		
		// Enter presses OK.
		getRootPane().setDefaultButton(btnOk);
		
		// Escape runs the same cancel listener while the dialog window has focus.
		getRootPane().registerKeyboardAction(cancel, 
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		pack();
		setResizable(false);
	}

	void updateControls(GroupView group) {
		chckbxLoop.setSelected(group.looped);
		// The group stores the level one below the combo index: pwdLevel -1 selects "Нет", 0
		// selects "Высокий (1)", 2 selects "Низкий (3)".
		cbxPwdLevel.setSelectedIndex(group.pwdLevel + 1);
		lcdTitle.setLcdFont(group.editor.mainFrame.program.device.FONT);
		lcdTitle.setLcdSize(8, 1);
		lcdTitle.setText(0, group.pwdTitle);
		// Packed again because the font, the field size and the title panel's visibility may
		// change the preferred size.
		pack();
	}
	
	void updateGroup(GroupView group) {
		group.looped = dialog.chckbxLoop.isSelected();
		// Inverse of the mapping above, e.g. index 3 gives 2; the max keeps an index of -1 from
		// becoming -2.
		group.pwdLevel = Math.max(-1, cbxPwdLevel.getSelectedIndex() - 1);
		// With no password the title is left as it was rather than overwritten.
		if (group.pwdLevel >= 0) {
			group.pwdTitle = lcdTitle.getText(0);
		}
	}

}
