/*
 * Base class for free-form comment items, positioned and sized in pixels rather than grid cells;
 * their bounds are read from and written to JSON x, y, width and height.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AFbdComment extends AFbdView {

	static final String JSON_X = "x";
	static final String JSON_Y = "y";
	static final String JSON_WIDTH = "width";
	static final String JSON_HEIGHT = "height";
	
	public AFbdComment(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page);
		// Without a source the bounds stay at zero until they are set later.
		if (src != null) {
			pxBounds.x = src.getInt(JSON_X);
			pxBounds.y = src.getInt(JSON_Y);
			pxBounds.width = src.getInt(JSON_WIDTH);
			pxBounds.height = src.getInt(JSON_HEIGHT);
		}
	}
	
	@Override
	public void saveToJson(JSONObject jso) throws JSONException {
		jso.put(JSON_X, pxBounds.x);
		jso.put(JSON_Y, pxBounds.y);
		jso.put(JSON_WIDTH, pxBounds.width);
		jso.put(JSON_HEIGHT, pxBounds.height);
	}
	
	public abstract boolean isEmpty();

}
