/*
 * An output pin of a diagram block that can feed any number of input pins of the same type,
 * keeping those targets in a list and drawing itself, its links and its label. Input pins add and
 * remove themselves through registerTarget and unRegisterTarget. paint first recomputes the pin's
 * geometry from the owner block's pixel and cell bounds, then draws each link with a target
 * marker, then the source marker, and finally the name to the left of the pin.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class OutputPin extends AFbdPin
{
	public final ArrayList<InputPin> targets = new ArrayList<InputPin>();
		
	public OutputPin(AFbdItem owner, int type, String name, int row) {
		super(owner, type, name, row);
	}

	protected void registerTarget(InputPin target) {
		if(target == null)
			return;
		assert(!targets.contains(target)) : "Target already registered";
		assert(target.type == type) : "Incompatible target type";
		targets.add(target);
	}

	protected void unRegisterTarget(InputPin target) {
		targets.remove(target);
	}
	
	/**
	 * The loop ends only if each target's connectSource(null) removes that target from this list;
	 * otherwise it would spin forever on index 0.
	 */
	protected void disconnectTargets() {
		while(targets.size() > 0)
			targets.get(0).connectSource(null);
	}
	
	protected boolean hasTargets() {
		return !targets.isEmpty();
	}
	
	final static Stroke LINK_STROKE = new BasicStroke(1);
	public void paintLink(Graphics2D g2d, Point tp) {
		g2d.drawLine(linkPoint.x, linkPoint.y, tp.x, tp.y);
	}
	
	final static Stroke PIN_STROKE = new BasicStroke(3);
	/**
	 * Selection takes priority over hover: a pin that is both the editor's source pin and hovered
	 * is drawn orange.
	 */
	public void paintSource(Graphics2D g2d) {
		if(owner.page != null)
			g2d.setColor(owner.page.editor.sourcePin == this ? Color.ORANGE : 
											owner.page.editor.hoveredPin == this ? HOVER_COLOR : 
																typeColor(type));
		else
			g2d.setColor(typeColor(type));
		
		paintPin(g2d, type, bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	public void paintTarget(Graphics2D g2d, Point tp, boolean hovered, boolean allowed) {
		g2d.setColor(allowed ? (hovered ? HOVER_COLOR : typeColor(type)) : Color.RED);
		paintPin(g2d, type, tp.x, tp.y - 5, PIN_SIZE, PIN_SIZE);
	}

	/**
	 * Text width of the name in NAME_FONT, measured on the first paint that has a name and reused
	 * on later paints; -1 means not yet measured.
	 */
	private int nameWidth = -1;
	@Override
	public void paint(Graphics2D g2d) 
	{
		updateBounds();
		g2d.setStroke(LINK_STROKE);
		Color lnk = typeColor(type);
		for(InputPin pin : targets)
			if(pin != owner.page.editor.oldTargetPin)		// Старую связь перемещаемого от входного пина соединения не отображаем
			{
				g2d.setColor(lnk);
				Point tp = pin.getLinkPoint();
				paintLink(g2d, tp);
				paintTarget(g2d, tp, pin == owner.page.editor.hoveredPin, true);
			}

		paintSource(g2d);
		
		if(Utils.strEmpty(name))
			return;
		
		g2d.setFont(NAME_FONT);
		if(nameWidth < 0) {
			FontMetrics fm = g2d.getFontMetrics();
			Rectangle2D rect = fm.getStringBounds(name, g2d);
			nameWidth = (int)rect.getWidth();
		}
		g2d.setColor(Color.BLACK);
		// The name is right-aligned so it ends 2 px left of the pin square.
		g2d.drawString(name, bounds.x - nameWidth - 2, bounds.y + bounds.height - 1);
	}
	
	@Override
	protected void updateBounds()
	{
		// The link point lies just outside the owner's right edge, offset by PIN_SIZE - 1 pixels.
		linkPoint.x = owner.pxBounds.x + owner.pxBounds.width + PIN_SIZE - 1;
		// The vertical position is the pin's row counted below the owner's top cell and top
		// padding, converted to pixels, plus 13 px within that row.
		linkPoint.y = (owner.cellBounds.y + row + owner.padTop) * CELL_SIZE + 13;
		
		// The pin square is anchored 10 px left of and 5 px above the link point; paintTarget uses
		// the same 5 px lift at the target end.
		bounds.x = linkPoint.x - 10;
		bounds.y = linkPoint.y - 5;
		bounds.width = PIN_SIZE;
		bounds.height = PIN_SIZE;
	}

}
