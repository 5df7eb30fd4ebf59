/*
 * Declares a schedule-data block for the diagram editor that takes Number, Day and Index integer
 * inputs and has three outputs, Hour, M. and Value, with Value typed as float. AScheduleData
 * receives the page, the JSON data and the operation name "ScheduleDataF". This class supplies
 * only the pin layout.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDataF extends AScheduleData {

	public ScheduleDataF(FbdPage p, JSONObject data) throws JSONException, FbdLoadError {
		super(p, data, "ScheduleDataF");
	}

	@Override
	protected void createPins(JSONObject data) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_INT, "Number", 0));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "Day", 1));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "Index", 2));
		
		// outH, outM and outV are inherited fields, so they are assigned first and then added to
		// outputs in the same 0, 1, 2 order as their trailing numbers.
		outH = new OutputPin(this, Variable.TYPE_INT, "Hour \u2194", 0);
		outM = new OutputPin(this, Variable.TYPE_INT, "M.\u2194", 1);
		// This pin's TYPE_FLOAT is the only difference from ScheduleDataI, which declares Value as
		// TYPE_INT.
		outV = new OutputPin(this, Variable.TYPE_FLOAT, "Value \u2194", 2);
		
		outputs.add(outH);
		outputs.add(outM);
		outputs.add(outV);
	}

}
