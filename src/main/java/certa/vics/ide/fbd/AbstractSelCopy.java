/*
 * Base for dynamic-output blocks that are four cells wide and labelled with a symbol. After the
 * normal output compilation, each output that feeds targets and whose compiled name starts with
 * __lvar is given a newly allocated global of its type.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSelCopy extends ADynOutputsOperation {

	public AbstractSelCopy(FbdPage page, JSONObject src, String operation) throws JSONException, FbdLoadError {
		super(page, src, operation, "  \u21f6");
	}

	@Override
	public void compileOutputVars() throws SyntaxError {
		super.compileOutputVars();
		
		for (OutputPin pin : outputs) {
			if (pin.hasTargets() && pin.getCompiledVar().name.startsWith("__lvar"))
				pin.setCompiledVar(page.editor.allocGlobalVar(pin.type, 0.0));
		}

	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}

}
