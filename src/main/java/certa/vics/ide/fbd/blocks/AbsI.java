/*
 * Integer absolute-value block labelled |x| and emitted as AbsI, with one unnamed integer input
 * and one unnamed integer output. Since initWidth is not overridden, the width comes from
 * AbstractOperation.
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

public class AbsI extends AbstractOperation {

	public AbsI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "AbsI", "|x|");
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_INT, "", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_INT, "", 0));
	}

}
