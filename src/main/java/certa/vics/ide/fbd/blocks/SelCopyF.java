/*
 * Declares a float copy block on AbstractSelCopy with an integer index input and a float in input.
 * Its float outputs are named out0, out1 and so on, and the superclass decides how many there are.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractSelCopy;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class SelCopyF extends AbstractSelCopy {

	public SelCopyF(FbdPage p, JSONObject j) throws JSONException, FbdLoadError {
		super(p, j, "SelCopyF");
	}

	@Override
	protected void createPins(JSONObject j) throws JSONException, FbdLoadError {
		// index is added to inputs first but is given position 1, while in gets position 0, so the
		// list order and the trailing numbers differ.
		inputs.add(new InputPin(this, Variable.TYPE_INT, "index", 1));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "in", 0));
		super.createPins(j);
	}

	@Override
	protected int getOutputType() {
		return Variable.TYPE_FLOAT;
	}

	@Override
	protected String getOutputName(int i) {
		return "out" + i;
	}

}
