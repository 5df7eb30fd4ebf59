package certa.vics.ide.fbd.blocks;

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
		inputs.add(new InputPin(this, 2, "Number", 0));
		inputs.add(new InputPin(this, 2, "Day", 1));
		inputs.add(new InputPin(this, 2, "Index", 2));
		
		outH = new OutputPin(this, 2, "Hour \u2194", 0);
		outM = new OutputPin(this, 2, "M.\u2194", 1);
		outV = new OutputPin(this, 3, "Value \u2194", 2);
		
		outputs.add(outH);
		outputs.add(outM);
		outputs.add(outV);
	}

}
