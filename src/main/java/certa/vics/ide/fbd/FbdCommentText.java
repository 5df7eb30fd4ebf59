/*
 * Holds a multi-line text comment read from and written to the JSON key "text", falling back to
 * "Text" when it is empty. The text is split into lines on newline, and updateSize sets the bounds
 * from the font metrics of the editor's pane. setText keeps text, lines and size in step and marks
 * the page modified. paintShape draws one line per font height.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.ide.FbdLoadError;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static text comment.
 */
public class FbdCommentText extends AFbdComment {
	static final String JSON_TEXT = "text";
	static final Font FONT = new Font("Sans", Font.PLAIN, 14);
	static final Color COLOR = new Color(0, 0, 0);
	/**
	 * Newline split of the text, reused for sizing and painting.
	 */
	String[] lines;
	String text;

	public FbdCommentText(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src);
		if (src != null) {
			text = src.getString(JSON_TEXT);
		}
		// Lines come from the trimmed text, but a text read from JSON keeps its surrounding
		// whitespace in the field.
		if (Utils.strEmpty(text)) text = "Text";
		lines = text.trim().split("\n");
		
		// Requires page.editor.pane to exist, since updateSize measures with that component's font
		// metrics.
		updateSize();
	}

	public void setText(String text) {
		// The equality check uses the untrimmed argument, so text differing only in outer
		// whitespace still re-trims, resizes and marks the page modified.
		if (this.text == text || text == null || this.text.equals(text)) return;
		this.text = text.trim();
		lines = this.text.split("\n");
		updateSize();
		page.markModified();
	}
	
	private void updateSize() {
		FontMetrics fm = page.editor.pane.getFontMetrics(FONT);
		int w = 10;
		// Width is the widest line and at least 10 px. Height is one font line per entry, so three
		// lines at a 17 px line height give 51 px.
		for (String s : lines) w = Math.max(w, fm.stringWidth(s));
		int h = fm.getHeight();
		pxBounds.width = w;
		pxBounds.height = h * lines.length;
	}
	
	public String getText() {
		return text;
	}

	@Override
	public void saveToJson(JSONObject jso) throws JSONException {
		super.saveToJson(jso);
		jso.put(JSON_TEXT, text);
	}

	@Override
	public void paintShape(Graphics2D g2d) {
		FontMetrics fm = g2d.getFontMetrics(FONT);
		int h = fm.getHeight();
		
		g2d.setColor(COLOR);
		g2d.setFont(FONT);
		// drawString takes a baseline, so the first line starts one ascent below the top of the
		// bounds.
		int y = pxBounds.y + fm.getAscent();
		for (String s : lines) {
			g2d.drawString(s, pxBounds.x, y);
			y += h;
		}
		paintFocus(g2d);
	}
	
	@Override	
	public boolean isEmpty() {
		// Text made only of whitespace also counts as empty.
		return Utils.strEmpty(text.trim());
	}
}
