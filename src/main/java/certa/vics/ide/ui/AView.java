package certa.vics.ide.ui;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * основа для контролов, размещаемых на схеме<br>
 * расстояние и размеры задаются в клетках сетки
 */
public abstract class AView {

	public static final Stroke THIN_STROKE = new BasicStroke(1.0f);
	public static final Stroke THICK_STROKE = new BasicStroke(3.0f);

	public final UiEditor editor;
	
	// расположение и размеры в клетках
	Rectangle bounds = new Rectangle();
	boolean hovered;
	boolean focused;
	boolean parentSelected;
	private boolean selected;
	
	// перетаскивание
	static final int DRAG_NONE = 0;
	static final int DRAG_MOVE = 1;
	static final int DRAG_RESIZE_LEFT = 2;
	static final int DRAG_RESIZE_RIGHT = 3;
	int dragMode;
	Rectangle bounds0 = new Rectangle();
	int dragX0;
	int dragY0;
	int dragCellX0;
	int dragCellY0;
	
	boolean stored;			// флаг для алгоритмов

	public AView(UiEditor editor) {
		this.editor = editor;
	}

	public String getTipText() {
		return null;
	}
	
	public void clearStoredFlag() {
		stored = false;
	}
	
	/**
	 * обновить размеры и положение, взять из свойств UI-эдитора
	 */
	abstract void updateBounds();
	
	/**
	 * рисует содержимое в пределах ограничивающего прямоугольника
	 */
	abstract void paintSelf(Graphics2D g);

	/**
	 * Saves the bounds and pointer position at drag start so each move is measured from them. Cell
	 * indices use integer division, which rounds toward zero, so any x from -(CELL_WIDTH-1) up to
	 * CELL_WIDTH-1 falls in cell 0.
	 */
	void startDrag(int mode, int x, int y) {
		dragMode = mode;
		// Copies the values, so later changes to bounds leave the drag start untouched.
		bounds0.setBounds(bounds);
		dragX0 = x;
		dragY0 = y;
		dragCellX0 = x / UiEditor.CELL_WIDTH;
		dragCellY0 = y / UiEditor.CELL_HEIGHT;
	}
	
	abstract void updateSelection();
	
	/**
	 * The field is set before updateSelection runs, so subclasses read the new state.
	 */
	public void setSelected(boolean sel) {
		this.selected = sel;
		updateSelection();
	}

	public boolean isSelected() {
		return selected;
	}
}
