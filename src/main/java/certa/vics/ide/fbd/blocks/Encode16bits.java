/*
 * Mirrors Decode16bits: sixteen boolean inputs, d0 to d15, feed one integer output. It registers
 * as "Encode16" with the label "    Enc.", which has leading spaces. A fixed width and createPins
 * are the only overrides; everything else comes from AbstractOperation.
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

public class Encode16bits extends AbstractOperation {

	public Encode16bits(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "Encode16", "    Enc.");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		// Constant width 4 regardless of src, the same as the decode operation.
		return 4;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Each input's index equals its list position, from 0 to 15. The single output gets index
		// 0 in the separate outputs list.
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d0", 0));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d1", 1));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d2", 2));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d3", 3));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d4", 4));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d5", 5));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d6", 6));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d7", 7));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d8", 8));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d9", 9));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d10", 10));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d11", 11));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d12", 12));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d13", 13));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d14", 14));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "d15", 15));
		outputs.add(new OutputPin(this, Variable.TYPE_INT, "", 0));
	}
}
