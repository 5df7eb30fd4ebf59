/*
 * Declares an integer selector block whose integer index pin comes before a variable number of
 * integer inputs named in0, in1 and so on, supplied by ADynInputsOperation. The output is integer,
 * and the width is fixed at 3.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class SelI extends ADynInputsOperation {
	
	public SelI(FbdPage p, JSONObject data) throws JSONException, FbdLoadError {
		super(p, data, "SelI", "    SEL");
	}

	@Override
	protected int getInputType() { return Variable.TYPE_INT; }

	@Override
	protected int getOutputType() { return Variable.TYPE_INT; }

	@Override
	protected String getInputName(int i) { return "in" + i; }
	
	@Override
	protected void createPins(JSONObject data) throws JSONException, FbdLoadError {
		// Added before super.createPins so that index takes inputs position 0, ahead of the
		// dynamic in pins.
		inputs.add(new InputPin(this, Variable.TYPE_INT, "index", 0));
		super.createPins(data);
	}
	
	@Override
	protected int initWidth(JSONObject data) throws JSONException, FbdLoadError {
		return 3;
	}

}
