/*
 * Base class for everything drawn on an FBD page. It holds the pixel bounds and the selection
 * flag, reports changes through markModified to the page, and draws the selection and focus
 * outlines shared by all views.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AFbdView implements FbdConstants {

	static final float[] dash1 = { 4f, 2f };
	/**
	 * A 3 px stroke dashed 4 on and 2 off, used for the focus outline.
	 */
	static final Stroke FOCUS_STROKE = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash1, 0f);
	static final Color FOCUS_COLOR = new Color(0,255,0);
	static final Stroke SELECTED_STROKE = new BasicStroke(3f);
	static final Color SELECTED_COLOR = Color.BLUE;
	static final Stroke SHAPE_STROKE = new BasicStroke(1f);

	public final FbdPage page;

	protected Rectangle pxBounds = new Rectangle();

	protected boolean selected;
	
	public AFbdView(FbdPage page) throws JSONException, FbdLoadError {
		this.page = page;
	}
	
	public abstract void saveToJson(JSONObject jso) throws JSONException;
	
	public String getTipText() {
		return null;
	}
	
	public boolean containsPx(int x, int y) {
		return pxBounds.contains(x, y);
	}
	
	protected void setPxPosition(int x, int y) {
		if (pxBounds.x != x || pxBounds.y != y) {
			pxBounds.x = x;
			pxBounds.y = y;
			markModified();
		}
	}

	protected void setPxSize(int w, int h) {
		if (pxBounds.width != w || pxBounds.height != h) {
			pxBounds.width = w;
			pxBounds.height = h;
			// Each side is raised to at least 20 px, so a request of 5 by 30 becomes 20 by 30.
			if (pxBounds.width < 20) pxBounds.width = 20;
			if (pxBounds.height < 20) pxBounds.height = 20;
			markModified();
		}
	}
	
	public void markModified() {
		page.markModified();
	}
	
	protected void paintFocus(Graphics2D g2d) {
		if (selected) {
			g2d.setColor(SELECTED_COLOR);
			g2d.setStroke(SELECTED_STROKE);
			g2d.drawRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
		}
		// The focus outline is drawn 2 px outside the bounds, so it can appear together with the
		// selection outline drawn on the bounds.
		if (page != null && page.editor.focusedView == this) {
			g2d.setColor(FOCUS_COLOR);
			g2d.setStroke(FOCUS_STROKE);
			g2d.drawRect(pxBounds.x - 2, pxBounds.y - 2, pxBounds.width + 4, pxBounds.height + 4);
		}
	}

	public abstract void paintShape(Graphics2D g2d);
	
}
