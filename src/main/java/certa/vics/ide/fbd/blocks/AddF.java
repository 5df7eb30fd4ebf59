/*
 * Float addition block whose number of inputs is handled by ADynInputsOperation. This class fixes
 * only the input and output types (both float), the operation name AddF and its label symbol.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class AddF extends ADynInputsOperation {

	public AddF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "AddF", "\u2795");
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
