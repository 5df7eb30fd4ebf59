/*
 * Shows LCD text in the system text colours and opens a StringsEditor dialog whenever a mouse
 * button is released over it. The rows are read with getText and passed to a one-line or
 * multi-line dialog. They are written back with setText only when the dialog reports OK, and the
 * row count never changes here.
 */
package certa.vics.ide.ui;

import certa.vics.lcd.LcdDisplay;
import certa.vics.lcd.LcdFont;

import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.UIManager;

/** Компонент для ввода текста с помощью StringsEditor */
public class LcdTextField extends LcdDisplay implements MouseListener
{
	private static final long serialVersionUID = 1L;
	/** Заголовок диалога */
	String dialogTitle;
	/** Хозяин диалога */
	Component dialogOwner;
	/** Надо ли показывать номера строк */
	boolean showNumbers;
	
	public LcdTextField(LcdFont font, int columns, int rows, boolean showNumbers, String dlgTitle, Component owner)
	{
		super(font, columns, rows);
		dialogTitle = dlgTitle;
		dialogOwner = owner;
		this.showNumbers = showNumbers;
		params.backgroundColor = SystemColor.text;
		params.pixelOnColor = SystemColor.textText;
		// Off pixels share the background colour object, and drawChar skips an off pixel when the
		// two are the same reference, so only lit pixels are painted.
		params.pixelOffColor = params.backgroundColor;
		params.pixelWidth = 2;
		params.pixelHeight = 2;
		params.pixelGap = 0;
		addMouseListener(this);
		setBorder(UIManager.getBorder("TextField.border"));
		// The super constructor ran updateSize before the border existed; running it again moves
		// the border insets into x0/y0 and the component size.
		updateSize();
	}
	
	/** Редактировать */
	void editText()
	{
		int rc = getRowsCount();
		if (rc == 1) {
			// Редактируем одну строку
			String s = StringsEditor.editString(getText(0), getColumnsCount(), getLcdFont(), dialogTitle, dialogOwner);
			if (s != null) setText(0, s);
		} else {
			// Редактируем несколько строк
			ArrayList<String> s = new ArrayList<String>(rc);
			for (int i = 0; i < rc; i++) s.add(getText(i));
			if (StringsEditor.editStrings(s, showNumbers, false, getColumnsCount(), getLcdFont(), dialogTitle, dialogOwner)) {
				for (int i = 0; i < rc; i++) setText(i, s.get(i));
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}
	@Override
	public void mousePressed(MouseEvent e) {
	}
	/** Отпускание кнопки мыши - открыть редактор */
	@Override
	public void mouseReleased(MouseEvent e) {
		editText();
	}
	@Override
	public void mouseEntered(MouseEvent e) {
	}
	@Override
	public void mouseExited(MouseEvent e) {
	}
}
