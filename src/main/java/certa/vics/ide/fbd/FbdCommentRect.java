/*
 * Draws a rectangle comment as a 1 px black outline. A new rectangle without JSON gets a default
 * size. Hit testing counts only points near the border, so the inside stays clickable for items
 * beneath. While the rectangle is the editor's focused comment, a small square handle at its
 * bottom-right corner marks the area that isResizeArea reports.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rectangle comment item.
 */
public class FbdCommentRect extends AFbdComment {
	static final Color COLOR = new Color(0, 0, 0);
	static final Stroke STROKE = new BasicStroke(1);
	/**
	 * Pixel tolerance on each side of an edge for containsPx.
	 */
	private static final int D = 4;

	public FbdCommentRect(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src);
		// The 150 x 100 default applies only to a new rectangle; a loaded one keeps the bounds its
		// superclass constructor gave it.
		if (src == null) {
			pxBounds.width = 150;
			pxBounds.height = 100;
		}
	}

	@Override
	public void saveToJson(JSONObject jso) throws JSONException {
		super.saveToJson(jso);
	}

	@Override
	public void paintShape(Graphics2D g2d) {
		g2d.setColor(COLOR);
		g2d.setStroke(STROKE);
		g2d.drawRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
		paintFocus(g2d);
		if (page.editor.focusedComment == this) {
			// The handle is centred on the corner: PIN_SIZE / 2 is 5 by integer division, and the
			// square is 10 x 10 px.
			g2d.fillRect(pxBounds.x + pxBounds.width - FbdConstants.PIN_SIZE / 2, pxBounds.y + pxBounds.height - FbdConstants.PIN_SIZE / 2, FbdConstants.PIN_SIZE - 1, FbdConstants.PIN_SIZE - 1);
		}
	}
	
	@Override	
	public boolean isEmpty() {
		// A zero or negative width or height makes the rectangle empty.
		return (pxBounds.width <= 0 || pxBounds.height <= 0);
	}

	public boolean containsPx(int x, int y) {
		int x1 = pxBounds.x, x2 = pxBounds.x + pxBounds.width, y1 = pxBounds.y, y2 = pxBounds.y + pxBounds.height;
		// A point must lie within D of some edge line and inside the box grown by D. For bounds
		// (10, 10, 150, 100), (12, 60) hits but (80, 60) misses.
		return ((x >= x1 - D && x <= x1 + D) || (x >= x2 - D && x <= x2 + D) || (y >= y1 - D && y <= y1 + D) || (y >= y2 - D && y <= y2 + D)) 
				&& x >= x1 - D && x <= x2 + D && y >= y1 - D && y <= y2 + D;
	}
	
	public boolean isResizeArea(int x, int y) {
		// This local D (11 - 3 = 8) shadows the class field D, giving a 17 x 17 px square around
		// the bottom-right corner.
		int x1 = pxBounds.x + pxBounds.width, y1 = pxBounds.y + pxBounds.height, D = FbdConstants.PIN_SIZE - 3;
		return x >= x1 - D && x <= x1 + D && y >= y1 - D && y <= y1 + D;
	}
}
