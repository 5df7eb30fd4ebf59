/*
 * Base class for operation blocks whose outputs are a fixed prefix followed by a resizable run of
 * same-typed outputs. createPins treats the outputs that already exist as fixed and adds the
 * dynamic ones, two by default or the saved dynOutputs count. setDynOutputsCount trims outputs
 * without targets from the end, then adds outputs while shifting the items below it down.
 * saveToJson writes the dynamic count so loading can rebuild the same number of outputs.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ADynOutputsOperation extends AbstractOperation {

	protected static final String JSON_DYN_OUTPUTS = "dynOutputs";

	private int fixedCount;
	
	public ADynOutputsOperation(FbdPage page, JSONObject src, String operation, String name) throws JSONException, FbdLoadError {
		super(page, src, operation, name);
	}

	protected abstract int getOutputType();

	protected abstract String getOutputName(int index);

	public int getFixedOutputsCount() {
		return fixedCount;
	}
	
	public int getDynOutputsCount() {
		return outputs.size() - fixedCount;
	}

	public void setDynOutputsCount(int count) {
		// Converts the requested count to a total; the loop only grows the list, so outputs kept
		// by trimming stay even if the request is smaller.
		count += fixedCount;
		int oldSize = outputs.size();
		trimOutputs();
		while (outputs.size() < count) {
			pushY(true, false, false);
			int i = outputs.size();
			outputs.add(new OutputPin(this, getOutputType(), getOutputName(i-fixedCount), outputs.size()));
			pushY(false, false, false);
			updateBounds();
		}
		if (outputs.size() != oldSize) {
			markModified();
		}
	}
	
	private void trimOutputs() {
		// Trailing outputs are dropped only while they have no targets, and the list never shrinks
		// below two outputs.
		while (outputs.size() > 2) {
			int i = outputs.size()-1;
			if (outputs.get(i).hasTargets())
				break;
			outputs.remove(i);
		}
		updateBounds();
	}	
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		fixedCount = outputs.size();
		int count = 2;
		if (src != null) {
			count = src.getInt(JSON_DYN_OUTPUTS);
		}
		for (int i = 0; i < count; ++i) {
			outputs.add(new OutputPin(this, getOutputType(), getOutputName(i), outputs.size()));
		}
	}
	
	@Override
	public void paintShape(Graphics2D g2d) {
		super.paintShape(g2d);
		g2d.setColor(Color.BLACK);
		// Draws the same small marker as the input variant, but at the bottom-right corner, 12 px
		// in from the right edge.
		int x0 = pxBounds.x + pxBounds.width - 12;
		int y0 = pxBounds.y + pxBounds.height - 6;
		int[] x = { x0, x0+8, x0+4 };
		int[] y = { y0, y0, y0+4 };
		g2d.fillPolygon(x, y, x.length);
	}

	@Override
	public void saveToJson(JSONObject jso) throws JSONException {
		super.saveToJson(jso);
		jso.put(JSON_DYN_OUTPUTS, outputs.size() - fixedCount);
	}
	
	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		String cmd = operation;
		for (InputPin in : inputs) {
			cmd += " " + in.getCompiledVar().fullName();
		}
		for (int i = 0; i < fixedCount; ++i) {
			cmd += " " + outputs.get(i).getCompiledVar().fullName();
		}
		// The dynamic count sits between the fixed and the dynamic outputs, after all the inputs.
		cmd += " " + (outputs.size()-fixedCount);
		for (int i = fixedCount; i < outputs.size(); ++i) {
			cmd += " " + outputs.get(i).getCompiledVar().fullName();
		}
		code.add(cmd);
	}

}
