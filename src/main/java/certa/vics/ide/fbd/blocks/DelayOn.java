/*
 * Declares the "DelayOn" operation, with the same pins and globals as DelayOff; only the type name
 * and the label "  ON" differ. The inputs are in (boolean) and sec (integer), and the outputs are
 * out (boolean) and left (integer). The count 4 passed up matches the four globals slots filled
 * below.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayOn extends AGlobalVarsOperation {

	public DelayOn(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "DelayOn", "  ON", 4);
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		// Fixed width 3, independent of src.
		return 3;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "in", 0));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "sec", 1));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "out", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_INT, "left", 1));
	}

	protected void allocGlobals() throws SyntaxError {
		// Slots 0 and 1 hold booleans and slots 2 and 3 hold integers, all starting at 0.0. Any
		// SyntaxError raised while allocating propagates unchanged.
		globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
		globals[1] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
		globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
		globals[3] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
	}
}
