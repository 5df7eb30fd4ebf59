/*
 * Base class for operation blocks whose inputs are a fixed prefix followed by a resizable run of
 * same-typed inputs, with one output after them. createPins treats the inputs that already exist
 * as the fixed prefix and then adds the dynamic ones. setDynInputsCount later trims or grows that
 * run and shifts the items below to make room. makeSpecificCode writes the fixed inputs, the
 * dynamic count and the dynamic inputs as one command line.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ADynInputsOperation extends AbstractOperation {

	/**
	 * Size of the fixed input prefix, captured once in createPins; every dynamic index is offset
	 * by it.
	 */
	private int fixedCount;
	
	public ADynInputsOperation(FbdPage page, JSONObject src, String operation, String name) throws JSONException, FbdLoadError {
		super(page, src, operation, name);
	}

	protected abstract int getInputType();
	
	protected abstract int getOutputType();

	protected String getInputName(int index) {
		return "";
	}
	
	public int getFixedInputsCount() {
		return fixedCount;
	}
	
	public int getDynInputsCount() {
		return inputs.size() - fixedCount;
	}

	public void setDynInputsCount(int count) {
		// Converts the requested dynamic count to a total. Trimming runs first and the loop only
		// adds inputs, so a count below what survives trimming leaves the surviving inputs in
		// place.
		count += fixedCount;
		int oldSize = inputs.size();
		trimInputs();
		while (inputs.size() < count) {
			// Moving the block down one row and then back up leaves it where it was but shifts
			// everything below it down by one row, which frees a row for the new pin.
			pushY(true, false, false);
			int i = inputs.size();
			inputs.add(new InputPin(this, getInputType(), getInputName(i-fixedCount), inputs.size()));
			pushY(false, false, false);
			updateBounds();
		}
		if (inputs.size() != oldSize) {
			markModified();
		}
	}
	
	private void trimInputs() {
		// Removes trailing inputs until it reaches one that is connected, and always keeps at
		// least two inputs in total.
		while (inputs.size() > 2) {
			int i = inputs.size()-1;
			if (inputs.get(i).getSource() != null)
				break;
			inputs.remove(i);
		}
		updateBounds();
	}	
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		fixedCount = inputs.size();
		int count = 2;
		if (src != null) {
			// A saved block keeps every input source in the inputs array, so the dynamic count is
			// that array's length minus the fixed prefix; a new block gets two.
			count = src.getJSONArray(JSON_INPUTS).length() - fixedCount;
		}
		for (int i = 0; i < count; ++i) {
			inputs.add(new InputPin(this, getInputType(), getInputName(i), inputs.size()));
		}
		outputs.add(new OutputPin(this, getOutputType(), "", 0));
	}
	
	@Override
	public void paintShape(Graphics2D g2d) {
		super.paintShape(g2d);
		g2d.setColor(Color.BLACK);
		int x0 = pxBounds.x + 3;
		int y0 = pxBounds.y + pxBounds.height - 6;
		int[] x = { x0, x0+8, x0+4 };
		int[] y = { y0, y0, y0+4 };
		g2d.fillPolygon(x, y, x.length);
	}

	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		String cmd = operation;
		for (int i = 0; i < fixedCount; ++i) {
			cmd += " " + inputs.get(i).getCompiledVar().fullName();
		}
		// With one fixed and three dynamic inputs the line is: operation, fixed var, 3, the three
		// dynamic vars, then the output var.
		cmd += " " + (inputs.size()-fixedCount);
		for (int i = fixedCount; i < inputs.size(); ++i) {
			cmd += " " + inputs.get(i).getCompiledVar().fullName();
		}
		for (OutputPin out : outputs) {
			cmd += " " + out.getCompiledVar().fullName();
		}
		code.add(cmd);
	}

}
