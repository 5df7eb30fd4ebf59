/*
 * Base class for items placed on the page's cell grid. The cell position comes from JSON, init
 * builds the subclass state and updateBounds turns cells into pixel bounds, with padLeft and
 * padTop reserving cells outside the drawn body. pushX and pushY move an item by one cell and
 * first push, recursively, any items in the way, which is how blocks make room for each other.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AFbdItem extends AFbdView {

	static final String JSON_X = "x";
	static final String JSON_Y = "y";
	
	protected int padLeft = 0;
	protected int padTop = 0;
	protected Rectangle cellBounds = new Rectangle();
	
	public AFbdItem(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page);
		if (src != null) {
			cellBounds.x = src.getInt(JSON_X);
			cellBounds.y = src.getInt(JSON_Y);
		}
		// init is called from this constructor, so it runs before any subclass field initializers
		// and the subclass constructor body.
		init(src);
		updateBounds();
	}

	protected abstract void init(JSONObject src) throws JSONException, FbdLoadError;
	
	@Override
	public void saveToJson(JSONObject jso) throws JSONException {
		jso.put(JSON_X, cellBounds.x);
		jso.put(JSON_Y, cellBounds.y);
	}
	
	public void setCellPosition(int cx, int cy) {
		if (cellBounds.x != cx || cellBounds.y != cy) {
			cellBounds.x = cx;
			cellBounds.y = cy;
			updateBounds();
			markModified();
		}
	}
	
	public abstract void updateBounds();

	protected abstract void resolveLinks(boolean strict) throws FbdLoadError;

	public OutputPin getOutput(int index) {
		return null;
	}	
	
	public int getOutputIndex(OutputPin pin) {
		return -1;
	}

	public abstract void compileOutputVars() throws SyntaxError;
	
	public abstract void compileInputVars() throws SyntaxError;
	
	public boolean pushX(boolean right, boolean skipSelected, boolean onlyCheck) {
		boolean res = true;
		// Looks at the column just beyond the moving edge; moving left from x 0 gives -1 and the
		// push fails.
		int cx = right ? cellBounds.x+cellBounds.width : cellBounds.x-1;
		if (cx < 0)
			return false;
		for (int cy = cellBounds.y; res && cy < cellBounds.y+cellBounds.height; ++cy) {
			AFbdItem t = page.getItemAtCell(cx, cy);
			// With skipSelected, selected items are treated as empty cells, so they are neither
			// pushed nor block the move.
			if (skipSelected && t != null && t.selected)
				t = null;
			if (t != null && t != this)
				res = res && t.pushX(right, skipSelected, onlyCheck);
		}
		// With onlyCheck the whole chain is only tested and nothing moves, which allows a dry run
		// before a real push.
		if (res && !onlyCheck)
			setCellPosition(cellBounds.x + (right ? 1 : -1), cellBounds.y);
		return res;
	}

	public boolean pushY(boolean down, boolean skipSelected, boolean onlyCheck) {
		boolean res = true;
		// Same scheme as pushX, scanning the row just above or below across the item's width.
		int cy = down ? cellBounds.y+cellBounds.height : cellBounds.y-1;
		if (cy < 0)
			return false;
		for (int cx = cellBounds.x; res && cx < cellBounds.x+cellBounds.width; ++cx) {
			AFbdItem t = page.getItemAtCell(cx, cy);
			if (skipSelected && t != null && t.selected)
				t = null;
			if (t != null && t != this)
				res = res && t.pushY(down, skipSelected, onlyCheck);
		}
		if (res && !onlyCheck)
			setCellPosition(cellBounds.x, cellBounds.y + (down ? 1 : -1));
		return res;
	}

	public abstract void paintLinks(Graphics2D g2d);

	public AFbdPin getPinAt(int x, int y) {
		return null;
	}

	public AFbdPin getPinAt(Rectangle r) {
		return null;
	}
	
	public abstract void disconnectAll();
	
}
