/*
 * Describes a float block captioned "LIM" with a fixed width of 4. It has three float inputs x,
 * min and max and one unnamed float output.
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

public class LimitF extends AbstractOperation {

	public LimitF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "LimitF", "    LIM");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		// The width is the constant 4, and src is not read.
		return 4;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// The inputs are numbered 0, 1 and 2 in the order they are added: x, then min, then max.
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "x", 0));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "min", 1));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "max", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "", 0));
	}
}
