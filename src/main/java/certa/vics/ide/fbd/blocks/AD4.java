/*
 * Block emitted as EncodeAD4 with four boolean inputs, o1 to o4, and one float output, V.
 * initWidth fixes its width at 4.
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

public class AD4 extends AbstractOperation {

	public AD4(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "EncodeAD4", "   AD-4");
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Inputs o1 to o4 are added in that order and given numbers 0 to 3; the single output is
		// given number 0.
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "o1", 0));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "o2", 1));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "o3", 2));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "o4", 3));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "V", 0));
	}

}
