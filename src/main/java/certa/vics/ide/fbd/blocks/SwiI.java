/*
 * Declares a switch block with a boolean switch input and two integer data inputs, in0 and in1,
 * feeding one unnamed integer output. It has a fixed width of 2 and passes the operation name SwiI
 * to AbstractOperation.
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

public class SwiI extends AbstractOperation {

	public SwiI(FbdPage p, JSONObject data) throws JSONException, FbdLoadError {
		super(p, data, "SwiI", "    \u2325");
	}

	@Override
	protected int initWidth(JSONObject data) throws JSONException, FbdLoadError {
		return 2;
	}
	
	@Override
	protected void createPins(JSONObject data) throws JSONException, FbdLoadError {
		// switch is at position 0 and stays boolean while the data pins at positions 1 and 2 and
		// the output are integer.
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "switch", 0));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "in0", 1));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "in1", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_INT, "", 0));
	}

}
