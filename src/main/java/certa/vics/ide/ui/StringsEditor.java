/*
 * Runs a dialog, one cached per LcdFont, in which one or several LCD text rows are edited in an
 * LcdDisplayEditor. editString and editStrings take the shared dialog from createDialog, reset its
 * title, size, text and flags, and show it. Once setVisible returns, they read the rows back only
 * if OK set okPressed. A combo box of row counts resizes the editor through changeSize, which
 * inUpdate mutes during programmatic selection, and updateNumbers rebuilds the row labels.
 */
package certa.vics.ide.ui;

import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;
import certa.vics.lcd.LcdDisplay;
import certa.vics.lcd.LcdFont;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/** Простой диалог ввода/редактирования изменяемого количества строк текста */
public class StringsEditor extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Upper bound for the row count: the combo box holds the items 1 to MAX_STRINGS, so a row
	 * count of k sits at index k-1.
	 */
	public static final int MAX_STRINGS = 10;
	
	/** Редактировать одну строку текста */
	public static String editString(String src, int width, LcdFont font, String title, Component owner)
	{
		StringsEditor dlg = createDialog(font);
		dlg.setTitle(title);
		dlg.setLocationRelativeTo(owner);
		dlg.lcd.setLcdSize(width, 1);
		dlg.lcd.setLcdText(0, src);
		dlg.cmbxLinesCount.setVisible(false);
		dlg.lblCount.setVisible(dlg.cmbxLinesCount.isVisible());
		dlg.pack();
		dlg.okPressed = false;
		dlg.lcd.initFocus();
		// The panel is hidden after the first pack and the dialog is packed again, since a cached
		// dialog may still show numbers from an earlier editStrings call.
		dlg.pnlNumbers.setVisible(false);
		dlg.pack();
		dlg.setVisible(true);
		// okPressed is read right after setVisible returns, so the dialog must block until OK or
		// Cancel hides it; null means cancelled.
		return dlg.okPressed ? dlg.lcd.getLcdText(0) : null;
	}
	
	/** Редактировать несколько строк текста */
	public static boolean editStrings(ArrayList<String> strings, boolean showNumbers, boolean changeCount, int width, LcdFont font, String title, Component owner)
	{
		// An empty list is refused before the dialog is touched. The list must also hold at most
		// MAX_STRINGS items, because size-1 is used as the combo index.
		if (strings.size() == 0) return false;
		StringsEditor dlg = createDialog(font);
		dlg.setTitle(title);
		dlg.setLocationRelativeTo(owner);
		dlg.lcd.setLcdSize(width, strings.size());
		dlg.inUpdate = true;
		// With three strings this selects index 2, the item 3; inUpdate keeps changeSize from
		// resizing the editor and moving focus while the size is set up.
		dlg.cmbxLinesCount.setSelectedIndex(strings.size() - 1);
		dlg.inUpdate = false;
		dlg.cmbxLinesCount.setVisible(changeCount);
		dlg.lblCount.setVisible(dlg.cmbxLinesCount.isVisible());
		for (int i = 0; i < strings.size(); i++) dlg.lcd.setLcdText(i, strings.get(i));
		dlg.pack();
		dlg.okPressed = false;
		dlg.lcd.initFocus();
		dlg.pnlNumbers.setVisible(showNumbers);
		dlg.updateNumbers();
		dlg.setVisible(true);
		if (dlg.okPressed) {
			// The list is rebuilt from the editor's current row count, so when changeCount let the
			// user pick another count it comes back shorter or longer than passed in.
			strings.clear();
			for (int i = 0; i < dlg.lcd.display.getRowsCount(); i++) {
				strings.add(dlg.lcd.getLcdText(i));
			}
			return true;
		}
		return false;
	}

	/** Кэш диалогов */
	static final Map<LcdFont,StringsEditor> cache = new HashMap<LcdFont,StringsEditor>();
	/** Создать диалог (или взять из кэша) */
	private static StringsEditor createDialog(LcdFont font)
	{
		// Dialogs are reused per font key, so state a previous call left behind, such as title,
		// row count and okPressed, is reset by the callers.
		StringsEditor dlg = cache.get(font);
		if (dlg == null) {
			dlg = new StringsEditor(font);
			cache.put(font, dlg);
		}
		return dlg;
	}

	/** Текущий шрифт ЖКИ */
	final LcdFont font;
	/** Поле ввода */
	final LcdDisplayEditor lcd;
	/** Поле задания количества строк */
	final JComboBox<String> cmbxLinesCount;
	/** Подпись для количества строк */
	final JLabel lblCount;
	/** Панель с номерами строк */
	final JPanel pnlNumbers;
	/** Признак, что идёт программное изменение cmbxLinesCount, события надо игнорировать */
	boolean inUpdate;
	/** Признак, что нажата ОК */
	boolean okPressed;

	/** Конструктор */
	private StringsEditor(LcdFont font)
	{	super(MainFrame.instance, "");
		final StringsEditor dialog = this;
		
		// Обработчик событий "Отмена"
		final ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			} 
		};
		// Обработчик событий "OK"
		final ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag is set before hiding so the caller sees it once setVisible returns.
				dialog.okPressed = true;
				dialog.setVisible(false);
			} 
		};
		// Обработчик изменения размера
		final ActionListener changeSize = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				if (!inUpdate) {
					dialog.lcd.setLcdRows(cmbxLinesCount.getSelectedIndex()+1);
					dialog.lcd.initFocus();
					updateNumbers();
				}
			}
		};		
		
		// Создаём контролы
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		// Панель с содержимым
		JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0, nogrid", "", ""));
		pane.add(pnlContents, "alignx center,wrap");
		// Создаём редактор
		this.font = font;
		lcd = new LcdDisplayEditor(font, 1, 1);
		// Создаём прочее
		lblCount = new JLabel("Количество строк:");
		cmbxLinesCount = new JComboBox<String>();
		cmbxLinesCount.setMaximumRowCount(MAX_STRINGS);
		for (int i = 1; i <= MAX_STRINGS; i++) cmbxLinesCount.addItem(Integer.toString(i));
		cmbxLinesCount.setSelectedIndex(lcd.display.getRowsCount() - 1);
		cmbxLinesCount.addActionListener(changeSize);
		pnlNumbers = new JPanel(new MigLayout("ins 0 n 0 0, gap 0"));
		pnlContents.add(lblCount, "hidemode 3");
		pnlContents.add(cmbxLinesCount, "wrap, hidemode 3");
		pnlContents.add(pnlNumbers, "hidemode 3");
		pnlContents.add(lcd, "");
		// Кнопки "Cancel" и "OK"
		JButton btn;
		btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		// The tags let MigLayout place Cancel and OK in the platform's usual button order within
		// the nogrid row.
		pane.add(btn, "tag cancel");
		btn = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
        this.getRootPane().setDefaultButton(btn);
        this.getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        setResizable(false);
	}

	/** Обновить номера строк */
	void updateNumbers()
	{
		// Nothing is built while the numbers panel is hidden; editStrings sets its visibility
		// before calling this.
		if (!pnlNumbers.isVisible()) return;
		pnlNumbers.removeAll();
		int n = lcd.display.getRowsCount();
		// Each label gets at least the display height divided by the row count, so the labels
		// roughly line up with the LCD rows. For example, 90 px over 3 rows gives 30 px, and the
		// labels read 0:, 1: and so on.
		Dimension sz = new Dimension(0, lcd.display.getHeight() / n);
		for (int i = 0; i < n; i++) {
			JLabel lbl = new JLabel(i+":", null, JLabel.RIGHT);
			lbl.setMinimumSize(sz);
			pnlNumbers.add(lbl, "wrap");
		}
		pack();
	}
	
	/** Точка входа для тестирования */
	public static void main(String[] args)
	{
		// Создаём главное окно
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {}
				final JFrame frame = new JFrame("LCD display editor demo");
				// Создаём дочерний компонент
				final LcdDisplay lcd = new LcdDisplay(LcdFont.CYRILLIC_5x8, 8, 2);
				lcd.setText(0, "Hello! #fd");
				lcd.setText(1, "Привет_#ED");
				// Создаём интерфейс контрола
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(lcd, BorderLayout.NORTH);
				JButton btn = new JButton("Edit");
				btn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						ArrayList<String> s = new ArrayList<String>();
						s.add(lcd.getText(0));
						s.add(lcd.getText(1));
						// After OK the list may hold a different number of strings; setText
						// ignores row indexes beyond the demo display's two rows.
						if (StringsEditor.editStrings(s, false, true, 8, lcd.getLcdFont(), "Strings Editor", frame)) {
							for (int i = 0; i < s.size(); i++) {
								lcd.setText(i, s.get(i));
							}
						}
					}
				});
				frame.add(btn, BorderLayout.SOUTH);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}	
}
