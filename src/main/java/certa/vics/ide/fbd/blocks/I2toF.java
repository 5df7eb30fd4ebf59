/*
 * Block labeled "2i→f" and four units wide. It takes two integer inputs, H and L, plus a Boolean
 * swap input, and gives one float output named f. Each input's index, 0 to 2, matches its position
 * in the inputs list.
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

public class I2toF extends AbstractOperation {

	public I2toF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "I2toF", "  2i\u2192f");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_INT, "H", 0));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "L", 1));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "swap", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "f", 0));
	}
}
