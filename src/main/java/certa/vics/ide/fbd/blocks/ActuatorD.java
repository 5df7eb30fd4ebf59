/*
 * Actuator block emitted as ActuatorD, with eight globals and a width of 4. It reads a boolean
 * work flag, four integer settings (res, tD, tPWM, minPulse) and float inputs PA, P1 to P5 and X.
 * It drives boolean outputs on1 to on5 and a float output A.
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

public class ActuatorD extends AGlobalVarsOperation {

	public ActuatorD(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "ActuatorD", "   ActD", 8);
	}
	
	@Override
	protected void allocGlobals() throws SyntaxError {
		// Eight slots, 0 to 7, matching the count passed to the superclass: one boolean, six
		// integers, then one float.
		globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0);
		globals[1] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[3] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[4] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[5] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[6] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[7] = page.editor.allocGlobalVar(Variable.TYPE_FLOAT, 0);
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// The numbers given do not follow list order: work is 0, X is 1, P1 to P5 are 2 to 6, PA
		// is 7, and the four integer settings are 8 to 11.
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "work", 0));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "res", 8));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "tD", 9));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "tPWM", 10));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "minPulse", 11));
		
		// PA is listed before P1 to P5 and X but carries the highest float number, 7.
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "PA", 7));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "P1", 2));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "P2", 3));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "P3", 4));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "P4", 5));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "P5", 6));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "X", 1));

		// on1 to on5 are numbered 0 to 4, and A, listed last, is numbered 7.
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "on1", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "on2", 1));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "on3", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "on4", 3));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "on5", 4));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "A", 7));
	}

}
