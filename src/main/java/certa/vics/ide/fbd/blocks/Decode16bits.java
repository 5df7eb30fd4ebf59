package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class Decode16bits extends AbstractOperation {

	public Decode16bits(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "Decode16", "Dec.    ");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, 2, "", 0));
		outputs.add(new OutputPin(this, 1, "d0", 0));
		outputs.add(new OutputPin(this, 1, "d1", 1));
		outputs.add(new OutputPin(this, 1, "d2", 2));
		outputs.add(new OutputPin(this, 1, "d3", 3));
		outputs.add(new OutputPin(this, 1, "d4", 4));
		outputs.add(new OutputPin(this, 1, "d5", 5));
		outputs.add(new OutputPin(this, 1, "d6", 6));
		outputs.add(new OutputPin(this, 1, "d7", 7));
		outputs.add(new OutputPin(this, 1, "d8", 8));
		outputs.add(new OutputPin(this, 1, "d9", 9));
		outputs.add(new OutputPin(this, 1, "d10", 10));
		outputs.add(new OutputPin(this, 1, "d11", 11));
		outputs.add(new OutputPin(this, 1, "d12", 12));
		outputs.add(new OutputPin(this, 1, "d13", 13));
		outputs.add(new OutputPin(this, 1, "d14", 14));
		outputs.add(new OutputPin(this, 1, "d15", 15));
	}
}
