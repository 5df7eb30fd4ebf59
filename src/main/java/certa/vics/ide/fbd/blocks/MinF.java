/*
 * Describes a float block captioned "MIN" that creates no pins of its own. It reports float as
 * both its input and output type to ADynInputsOperation and fixes its width at 3.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class MinF extends ADynInputsOperation {

	public MinF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "MinF", " MIN");
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 3;
	}

	@Override
	protected int getInputType() {
		return Variable.TYPE_FLOAT;
	}

	@Override
	protected int getOutputType() {
		return Variable.TYPE_FLOAT;
	}
}
