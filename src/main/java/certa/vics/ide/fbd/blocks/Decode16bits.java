/*
 * Declares a diagram operation with one integer input and sixteen boolean outputs, d0 to d15. The
 * constructor passes the page, the JSON source, the type name "Decode16" and a label to
 * AbstractOperation. This class adds only a fixed width and the pin lists, through its initWidth
 * and createPins overrides.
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

public class Decode16bits extends AbstractOperation {

	public Decode16bits(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		// The label "Dec.    " is passed with its trailing spaces exactly as written.
		super(page, src, "Decode16", "Dec.    ");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		// src is never read, so every instance gets width 4 whatever its JSON holds.
		return 4;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_INT, "", 0));
		// Each output's last argument equals its position in the outputs list, from 0 to 15.
		// Inserting or removing a pin therefore means renumbering the ones after it.
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d0", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d1", 1));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d2", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d3", 3));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d4", 4));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d5", 5));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d6", 6));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d7", 7));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d8", 8));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d9", 9));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d10", 10));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d11", 11));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d12", 12));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d13", 13));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d14", 14));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "d15", 15));
	}
}
