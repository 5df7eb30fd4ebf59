/*
 * Declares a one-input integer block under the operation name SignI and the label "-x". Its single
 * unnamed integer input and single unnamed integer output are set here, and AbstractOperation
 * handles the rest.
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

public class SignI extends AbstractOperation {
	
	public SignI(FbdPage p, JSONObject data) throws JSONException, FbdLoadError {
		super(p, data, "SignI", "-x");
	}

	@Override
	protected void createPins(JSONObject data) throws JSONException, FbdLoadError {
		// Both pins use an empty label and position 0, one input and one output.
		inputs.add(new InputPin(this, Variable.TYPE_INT, "", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_INT, "", 0));
	}

}
