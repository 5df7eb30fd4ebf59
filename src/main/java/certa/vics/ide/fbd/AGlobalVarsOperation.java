/*
 * Base class for operations that need extra global variables besides their pins. compileOutputVars
 * first assigns the pin outputs and then calls allocGlobals, which the subclass uses to fill the
 * globals array. makeSpecificCode then appends every input, every output and every global to one
 * command line, using the array form of the name for array inputs.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AGlobalVarsOperation extends AbstractOperation {

	protected final Variable[] globals;
	
	public AGlobalVarsOperation(FbdPage page, JSONObject src, String operation, String name, int globalsCount) throws JSONException, FbdLoadError {
		super(page, src, operation, name);
		// The array is created after the superclass constructor has finished, so it is still null
		// while init and createPins run.
		this.globals = new Variable[globalsCount];
	}

	@Override
	public void compileOutputVars() throws SyntaxError {
		super.compileOutputVars();
		// Every slot must be filled here, because makeSpecificCode calls fullName on each entry.
		allocGlobals();
	}

	protected abstract void allocGlobals() throws SyntaxError;

	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		String cmd = operation;
		for (InputPin in : inputs) {
			cmd += " " + (in.isArray ? in.getCompiledVar().fullArrayName() : in.getCompiledVar().fullName());
		}
		for (OutputPin out : outputs) {
			cmd += " " + out.getCompiledVar().fullName();
		}
		for (Variable v : globals) {
			cmd += " " + v.fullName();
		}
		code.add(cmd);
	}

}
