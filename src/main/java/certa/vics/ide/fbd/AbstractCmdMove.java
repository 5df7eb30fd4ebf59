/*
 * Base for blocks with one output that emit one command line per link of that output. Each line
 * holds the operation word, every input variable, the linked target's variable and a bool global
 * for that target. compileOutputVars must run before compileCode, because it sizes the globals
 * array to the target count at that moment.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractCmdMove extends AbstractOperation {
	private Variable[] globals;
	
	public AbstractCmdMove(FbdPage page, JSONObject src, String operation)
			throws JSONException, FbdLoadError {
		super(page, src, operation, "   \u21cf");
	}

	@Override
	public void compileOutputVars() throws SyntaxError {
		super.compileOutputVars();
		OutputPin out = outputs.get(0);
		// An output that has targets and whose compiled name starts with __lvar gets a newly
		// allocated global of the same type.
		if( out.hasTargets() && out.getCompiledVar().name.startsWith("__lvar") )
			out.setCompiledVar(page.editor.allocGlobalVar(out.type, 0));
		int count = outputs.get(0).targets.size();
		// Holds one bool global per target, in target order. compileCode indexes this array by
		// target position, so the target list must not grow between the two calls.
		globals = new Variable[count];
		for( int i = 0; i < count; ++i )
			globals[i] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0);
	}
	
	@Override
	public void makeSpecificCode(ArrayList<String> code) {
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 3;
	}

	@Override
	public void compileCode(ArrayList<String> code) {
		OutputPin out = outputs.get(0);
		for( int i = 0; i < out.targets.size(); i++ ) {
			String cmd = operation;
			for( InputPin in : inputs )
				cmd += " " + in.getCompiledVar().fullName();
			cmd += " "+out.targets.get(i).getCompiledVar().fullName();
			cmd += " "+globals[i].fullName();
			code.add(cmd);
		}
	}

	
}
