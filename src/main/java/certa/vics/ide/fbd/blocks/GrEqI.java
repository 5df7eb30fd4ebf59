/*
 * Declares the "GrEqI" operation, with integer inputs a and b and one boolean output. The width
 * comes from AbstractOperation.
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

public class GrEqI extends AbstractOperation {

	public GrEqI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "GrEqI", "\u2265"); // ≥
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Operand order is fixed by the index arguments: a is 0 and b is 1.
		inputs.add(new InputPin(this, Variable.TYPE_INT, "a", 0));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "b", 1));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "", 0));
	}
}
