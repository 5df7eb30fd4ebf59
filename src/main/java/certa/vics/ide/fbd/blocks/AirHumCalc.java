/*
 * Block emitted as AirHumCalc that takes three float inputs (RH, T, PA) and gives four float
 * outputs (AH, MR, DP, WBT), with a width of 4. It extends AGlobalVarsOperation but passes a
 * global count of 0, and allocGlobals allocates nothing.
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

public class AirHumCalc extends AGlobalVarsOperation {

	public AirHumCalc(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "AirHumCalc", " Air", 0);
	}
	
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}
	
	/**
	 * Empty, consistent with the 0 globals requested in the constructor.
	 */
	@Override
	protected void allocGlobals() throws SyntaxError {
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Inputs are numbered 0 to 2 and outputs 0 to 3, both in the order they are listed.
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "RH", 0));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "T", 1));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "PA", 2));

		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "AH", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "MR", 1));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "DP", 2));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "WBT", 3));
	}

}
