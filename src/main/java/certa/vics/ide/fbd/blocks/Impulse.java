/*
 * Block drawn as an up arrow and two units wide, with one unnamed Boolean input and one unnamed
 * Boolean output. It also owns one global variable. allocGlobals asks the page's editor for a
 * Boolean global that starts at 0.0 and stores it in globals[0]; that editor call may throw a
 * SyntaxError.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class Impulse extends AGlobalVarsOperation {

	public Impulse(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "Impulse", "\u2191", 1); // ↑
	}

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 2;
	}

	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "", 0));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "", 0));
	}

	protected void allocGlobals() throws SyntaxError {
		globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
	}
}
