/*
 * Actuator block emitted as ActuatorA, with three globals (two booleans and an integer) and a
 * width of 4. It reads four boolean controls, an integer travel time and float min, max and X, and
 * produces one float output, Y.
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

public class ActuatorA extends AGlobalVarsOperation {

	public ActuatorA(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "ActuatorA", "    ActA", 3);
	}
	
	@Override
	protected void allocGlobals() throws SyntaxError {
		// Three slots, matching the count of 3 passed to the superclass.
		globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0);
		globals[1] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0);
		globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// The numbers attached in list order are 0, 1, 6, 7, 5, 3, 4 and 2, so X, added last,
		// carries 2.
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "set0%", 0));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "set100%", 1)); 
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "run enable", 6));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "run", 7));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "travel time", 5));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "min", 3));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "max", 4));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "X", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "Y", 0));
	}

}
