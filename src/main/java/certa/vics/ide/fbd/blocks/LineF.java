/*
 * Describes a float block captioned "LINE" with a fixed width of 4. It has five float inputs, x,
 * x1, y1, x2 and y2, and one float output named y.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LineF extends AbstractOperation {

	public LineF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "LineF", "   LINE");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// The five inputs are numbered 0 to 4 in the same order as they are added to the list.
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "x", 0));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "x1", 1));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "y1", 2));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "x2", 3));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "y2", 4));
		// Output pin 0 carries the name y, while the comparison and limit blocks leave their
		// outputs unnamed.
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "y", 0));
	}
}
