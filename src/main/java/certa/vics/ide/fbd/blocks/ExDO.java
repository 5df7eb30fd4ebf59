/*
 * Declares the "ExDO" operation, labelled "  Ex.DO", with integer inputs M and i, a boolean input
 * DO and one boolean output, ok. The width is fixed at 4.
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

public class ExDO extends AbstractOperation {

	public ExDO(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "ExDO", "  Ex.DO");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_INT, "M", 0));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "i", 1));
		// DO is the third input, so it gets index 2 after M and i.
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "DO", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "ok", 0));
	}
}
