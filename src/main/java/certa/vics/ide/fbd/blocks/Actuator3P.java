/*
 * Three-point actuator block with Kp and Ti/Kp inputs, emitted as Actuator3P, with five globals
 * and a width of 5. It takes five boolean controls, two integer settings and three float inputs,
 * and drives boolean open, close and cleaning outputs plus an integer P.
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

public class Actuator3P extends AGlobalVarsOperation {

	public Actuator3P(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "Actuator3P", "     3point PI", 5);
	}
	
	@Override
	protected void allocGlobals() throws SyntaxError {
		// Five slots, 0 to 4, matching the count passed to the superclass: two integers, two
		// floats, then one integer.
		globals[0] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[1] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[2] = page.editor.allocGlobalVar(Variable.TYPE_FLOAT, 0);
		globals[3] = page.editor.allocGlobalVar(Variable.TYPE_FLOAT, 0);
		globals[4] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
	}
	
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 5;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// List order and the numbers passed to the pins differ. For example, e is added last but
		// is given 3, and clean enable comes fourth with 8.
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "work", 0));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "man open", 1)); 
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "man close", 2));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "clean enable", 8));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "clean", 9));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "travel time", 6));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "min.impulse10", 7));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "Kp", 4));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "Ti/Kp", 5));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "e", 3));

		// The output numbers are 0, 1, 2 and then 9 for cleaning.
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "open", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "close", 1));
		outputs.add(new OutputPin(this, Variable.TYPE_INT, "P", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "cleaning", 9));
	}
}
