/*
 * Declares a one-input float block under the operation name Sqrt, labelled with a root-sign glyph.
 * It has one unnamed float input, one unnamed float output and a fixed width of 2, and
 * AbstractOperation handles the rest.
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

public class Sqrt extends AbstractOperation {

	public Sqrt(FbdPage p, JSONObject data) throws JSONException, FbdLoadError {
		super(p, data, "Sqrt", " \u221A");
	}

	@Override
	protected int initWidth(JSONObject data) throws JSONException, FbdLoadError {
		// The width is fixed at 2, whatever the JSON data holds.
		return 2;
	}

	@Override
	protected void createPins(JSONObject data) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "", 0));
	}

}
