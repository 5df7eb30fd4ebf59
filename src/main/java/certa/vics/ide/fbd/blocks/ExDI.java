package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class ExDI extends AbstractOperation {

	public ExDI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "ExDI", "Ex.DI");
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, 2, "M", 0));
		inputs.add(new InputPin(this, 2, "i", 1));
		outputs.add(new OutputPin(this, 1, "DI", 0));
		outputs.add(new OutputPin(this, 1, "ok", 1));
	}
}
