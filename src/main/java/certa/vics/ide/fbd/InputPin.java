/*
 * An input connector on a diagram item that holds at most one link to an output pin and is drawn
 * with a shape that depends on its value type. While loading, the link is first kept as a numeric
 * id through initSourceId and then turned into a pin reference by resolveLink. resolveLink goes
 * through connectSource, so the output pin also registers this input as one of its targets.
 * Painting reads the editor state of the owner's page to highlight a pin that is hovered or whose
 * link is being dragged.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;

import java.awt.Color;
import java.awt.Graphics2D;

public class InputPin extends AFbdPin
{
	/**
	 * Linked output pin, or null when unconnected; it is changed only in connectSource, which
	 * keeps the source's target registration in step.
	 */
	private OutputPin	source;
	public final boolean isArray;
	
	public InputPin(AFbdItem owner, int type, String name, int row, boolean isArray)
	{
		super(owner, type, name, row);
		this.isArray = isArray;
	}

	public InputPin(AFbdItem owner, int type, String name, int row)
	{
		this(owner, type, name, row, false);
	}
	
	/**
	 * Source id read while loading; -1 means no link is pending resolution.
	 */
	private int sourceId = -1;
	
	protected void initSourceId(int val)
	{
		// The id may be set only once before resolveLink consumes it.
		assert sourceId == -1;
		sourceId = val;
	}
	
	int getSourceId()
	{
		// Derived from the live source rather than the stored sourceId, so it reflects the current
		// link, not the loaded one.
		return FbdPage.getOutPinId(getSource());
	}
	
	void resolveLink(boolean strict) throws FbdLoadError
	{
		// Must run on a pin that has not been linked yet.
		assert source == null;
		if (sourceId >= 0)
		{
			OutputPin src = FbdPage.locateOutPinById(sourceId);
			// In non-strict mode a missing source leaves the pin unconnected, because
			// connectSource(null) on a null source returns false.
			if (src == null && strict) throw new FbdLoadError("Cannot find link source: " + sourceId);
			connectSource(src);
			sourceId = -1;
		}
	}
	
	public boolean canConnectSource(OutputPin source)
	{
		// Three cases pass: a null source (disconnect), re-offering the current source while the
		// editor marks this pin as oldTargetPin, or linking a free pin to a source of the same
		// type; a linked pin cannot switch straight to another source.
		return source == null || source == this.source && owner.page.editor.oldTargetPin == this
				|| this.source == null && source.type == type;
	}
	
	public boolean connectSource(OutputPin source)
	{
		// Passing the current source again returns false and leaves the owner unmodified.
		if (source != this.source && canConnectSource(source))
		{
			// Deregister from the old source before registering with the new one, so the old
			// output's target list drops this pin.
			if (this.source != null) this.source.unRegisterTarget(this);
			this.source = source;
			if (this.source != null) this.source.registerTarget(this);
			owner.markModified();
			return true;
		}
		else return false;
	}
	
	public OutputPin getSource()
	{
		return source;
	}
	
	public boolean isVariable()
	{
		return owner instanceof FbdVariable;
	}
	
	protected static void paintPinOutline(Graphics2D g2d, int type, int x, int y, int w, int h)
	{
		if (type == Variable.TYPE_FLOAT)
		{
			g2d.drawLine(x + 2, y - 1, x + w / 2, y - 1);
			g2d.drawLine(x + 2, y + h, x + w / 2, y + h);
			// Float: two short horizontal lines closed by a right-facing half arc from -90 to 90
			// degrees.
			g2d.drawArc(x, y - 1, w, h + 1, -90, 180);
		}
		else if (type == Variable.TYPE_BOOL)
		{
			// Bool: a three-point polyline forming a right-pointing triangle.
			px[0] = x + 2; py[0] = y - 1;
			px[1] = x + w + 1; py[1] = y + h / 2;
			px[2] = x + 2; py[2] = y + h;
			g2d.drawPolyline(px, py, 3);
		}
		else
		{
			// Other types: a bracket open on the left.
			g2d.drawLine(x + 2, y, x + w, y);
			g2d.drawLine(x + w, y, x + w, y + h - 1);
			g2d.drawLine(x + 2, y + h - 1, x + w, y + h - 1);
		}
	}
	
	@Override
	public void paint(Graphics2D g2d)
	{
		updateBounds();
		// True while the editor is dragging this pin's link, either as the old target or as the
		// pin being connected.
		boolean reconnect = owner.page != null && (owner.page.editor.oldTargetPin == this || owner.page.editor.connectingInputPin == this);
		
		// The pin body is drawn only when it is unconnected or being reconnected; a linked pin
		// shows just its name.
		if (source == null || reconnect)
		{
			boolean hovered = owner.page != null && owner.page.editor.hoveredPin == this;
			g2d.setColor(reconnect ? Color.RED
							: hovered ? Color.ORANGE
									: Color.WHITE);
			paintPin(g2d, type, bounds.x, bounds.y, bounds.width, bounds.height);
			// The typed outline is drawn only on an idle, unconnected pin.
			if (!reconnect && source == null)
			{
				g2d.setColor(typeColor(type));
				g2d.setStroke(AFbdBlock.SHAPE_STROKE);
				paintPinOutline(g2d, type, bounds.x, bounds.y, bounds.width, bounds.height);
			}
		}
		
		if (!Utils.strEmpty(name))
		{
			g2d.setColor(Color.BLACK);
			g2d.setFont(NAME_FONT);
			g2d.drawString(name, bounds.x + bounds.width + 3, bounds.y + bounds.height - 1);
		}
	}
	
	@Override
	protected void updateBounds()
	{
		// The link point sits 2 px left of the owner's pixel bounds, and its y comes from the
		// pin's cell row; the pin square starts 5 px above it.
		linkPoint.x = owner.pxBounds.x - 2;
		linkPoint.y = getCellY() * CELL_SIZE + 13;
		bounds.x = linkPoint.x;
		bounds.y = linkPoint.y - 5;
		bounds.width = PIN_SIZE;
		bounds.height = PIN_SIZE;
	}
}
