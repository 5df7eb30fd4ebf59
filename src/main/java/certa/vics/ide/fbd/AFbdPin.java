/*
 * Base class for a pin on a grid item: its type, name, row and the compiled variable assigned to
 * it during compilation. getCellY places the pin on the grid from the owner's position, padTop and
 * the pin's row. paintPin draws the type-specific marker and typeColor picks the matching color.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.Variable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public abstract class AFbdPin implements FbdConstants {

	static final Color HOVER_COLOR = Color.ORANGE;
	
	static final Color F_COLOR = new Color(0x6600);
	static final Color I_COLOR = new Color(0x00008B);
	static final Color B_COLOR = new Color(0x8B0000);

	static final Font NAME_FONT = new Font("Sans", Font.PLAIN, 12);
	
	public final AFbdItem owner;
	public final int type;
	public final String name;
	public final int row;

	private Variable compiledVar;

	public int getCellY() {
		// The owner's top padding row is skipped, so row 0 is the first body row.
		return owner.cellBounds.y + row + owner.padTop;
	}
	
	public Variable getCompiledVar() {
		return compiledVar;
	}

	public void setCompiledVar(Variable var) {
		this.compiledVar = var;
	}

	protected Point linkPoint = new Point();
	protected Rectangle bounds = new Rectangle();

	/**
	 * Scratch buffers shared by all pins and overwritten on every bool-pin paint.
	 */
	protected static int[] px = new int[3];
	protected static int[] py = new int[3];
	
	protected static void paintPin(Graphics2D g2d, int type, int x, int y, int w, int h) {
		// Float pins draw a half-width rectangle plus a right semicircle, bool pins a
		// right-pointing triangle one pixel taller at each end, and other types a rectangle inset
		// one pixel at the top and bottom.
		if (type == Variable.TYPE_FLOAT) {
			g2d.fillRect(x, y, (int) (w/2.0 + 0.5), h);
			g2d.fillArc(x, y, w, h, -90, 180);
		} else if (type == Variable.TYPE_BOOL) {
			px[0] = x;
			py[0] = y - 1;
			px[1] = x + w + 1;
			py[1] = y + h/2;
			px[2] = x;
			py[2] = y + h + 1;
			g2d.fillPolygon(px, py, 3);
		} else {
			g2d.fillRect(x, y + 1, w, h - 2);
		}
	}

	public AFbdPin(AFbdItem owner, int type, String name, int row) {
		this.owner = owner;
		this.type = type;
		this.name = name;
		this.row = row;
	}

	public abstract void paint(Graphics2D g2d);

	protected abstract void updateBounds();
	
	/**
	 * Bounds are refreshed first so the point follows the owner's current position; the returned
	 * Point is the pin's own instance and is overwritten on the next call.
	 */
	public final Point getLinkPoint() {
		updateBounds();
		return linkPoint;
	}
	
	public static Color typeColor(int type) {
		return type == Variable.TYPE_BOOL ? B_COLOR : type == Variable.TYPE_INT ? I_COLOR : F_COLOR;
	}
	
}
