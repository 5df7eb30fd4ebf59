/*
 * Integer addition block whose number of inputs is handled by ADynInputsOperation. This class
 * fixes only the input and output types (both integer), the operation name AddI and its label
 * symbol.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class AddI extends ADynInputsOperation {

	public AddI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "AddI", "\u2795");
	}

	@Override
	protected int getInputType() {
		return Variable.TYPE_INT;
	}

	@Override
	protected int getOutputType() {
		return Variable.TYPE_INT;
	}
}
