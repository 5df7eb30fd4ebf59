/*
 * Declares the "FtoI2" operation, which takes a float input f and a boolean input swap and gives
 * two integer outputs, H and L. Its width is fixed at 3.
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

public class FtoI2 extends AbstractOperation {

	public FtoI2(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "FtoI2", "f\u21922i");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 3;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "f", 0));
		// swap is input index 1, after f at index 0.
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "swap", 1));
		// H is output index 0 and L is output index 1; reordering these lines swaps their indices.
		outputs.add(new OutputPin(this, Variable.TYPE_INT, "H", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_INT, "L", 1));
	}
}
