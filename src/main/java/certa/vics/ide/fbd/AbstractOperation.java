/*
 * Base for blocks that draw a fixed label centred in their box and compile to one command line.
 * That line is the operation word, then every input variable, then every output variable. The
 * label font is loaded once per class from a bundled TrueType resource and falls back to a bold
 * sans font if loading fails. The label's size is measured on the first paint and cached for later
 * paints.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.ide.FbdLoadError;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractOperation extends AFbdBlock {
	public final String operation;
	public final String name;

	static final Font NAME_FONT;
	
	public AbstractOperation(FbdPage page, JSONObject src, String operation, String name) throws JSONException, FbdLoadError {
		super(page, src);
		this.operation = operation;
		this.name = name;
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 2;
	}

	/**
	 * These cache the label metrics. A value of -1 means not yet measured; the first paintShape
	 * call fills all three.
	 */
	private int nameWidth = -1;
	private int nameHeight = -1;
	private int nameY = -1;
	
	static {
		Font fnt;
		try (InputStream in = Utils.getResourceStream("fbd.ttf")) {
			fnt = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(Font.PLAIN,  22);
		} catch (Throwable e) {
			Utils.ProcessException(e, false);
			fnt = new Font("Sans", Font.BOLD, 22);
		}
		NAME_FONT = fnt;
	}

	@Override
	public void paintShape(Graphics2D g2d) {
		super.paintShape(g2d);
		g2d.setFont(NAME_FONT);
		if( nameWidth < 0 ) {
			FontMetrics fm = g2d.getFontMetrics();
			Rectangle2D rect = fm.getStringBounds(name, g2d);
			nameWidth = (int) rect.getWidth();
			nameHeight = (int)rect.getHeight();
			// getY is the top of the text box relative to the baseline, and it is negative.
			// Negating it gives the ascent, which is the distance from the box top down to the
			// baseline.
			nameY = (int)-rect.getY();
		}
		int x = pxBounds.x, y = pxBounds.y - 1;
		g2d.setColor(Color.BLACK);
		// Centres the measured text box inside pxBounds, and adding nameY moves from the box top
		// to the baseline. For example, a width of 60 and a nameWidth of 20 draw the text at x+20.
		g2d.drawString(name, x + (pxBounds.width - nameWidth)/2, y + (pxBounds.height - nameHeight)/2 + nameY);
	}

	@Override
	public void paintLinks(Graphics2D g2d) {
		super.paintLinks(g2d);
	}

	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		String cmd = operation;
		for( InputPin in : inputs )
			cmd += " "+(in.isArray ? in.getCompiledVar().fullArrayName() : in.getCompiledVar().fullName());
		for( OutputPin out : outputs ) 
			cmd += " "+out.getCompiledVar().fullName();
		code.add(cmd);
	}
}
