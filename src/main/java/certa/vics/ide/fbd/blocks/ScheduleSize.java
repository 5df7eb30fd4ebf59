/*
 * Declares a block that turns its Number and Day inputs, its N output and three integer globals it
 * reserves into one space-separated compiled command. getError checks only how N is wired.
 * makeSpecificCode emits nothing while getError reports a problem, so a miswired N produces no
 * command at all.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.I18n;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.FbdVariable;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSize extends AGlobalVarsOperation {

	/**
	 * Kept as a field so getError can check N's wiring without searching outputs.
	 */
	OutputPin outN;

	public ScheduleSize(FbdPage p, JSONObject data) throws JSONException, FbdLoadError {
		super(p, data, "ScheduleSize", "      Sched.Size", 3);
	}

	/**
	 * True when N fans out to more than one target, or when its single target is not owned by an
	 * FbdVariable. An unconnected N (zero targets) is accepted.
	 */
	private boolean isBadConn(OutputPin o) {
		return o.targets.size() > 1 || (o.targets.size() > 0 && !(o.targets.get(0).owner instanceof FbdVariable));
	}

	@Override
	public String getError() {
		// The message is I18n string 133 with the pin name " N" appended.
		if (isBadConn(outN))
			return I18n.str(133) + " N";
		return null;
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		// Fills the three global slots that match the count 3 given to super, each as an int
		// starting at 0.0.
		globals[0] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
		globals[1] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
		globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
	}

	@Override
	protected int initWidth(JSONObject data) throws JSONException, FbdLoadError {
		return 6;
	}

	@Override
	protected void createPins(JSONObject data) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_INT, "Number", 0));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "Day", 1));
		
		outN = new OutputPin(this, Variable.TYPE_INT, "N \u2194", 0);
		
		outputs.add(outN);
	}

	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		if (getError() == null) {
			// Layout: operation, then each input, each output and each global, separated by
			// spaces. Example: with both inputs wired and N unwired, the line is operation, the
			// Number and Day names, NULL, then the three global names.
			String cmd = operation;
			for (InputPin in : inputs)
				cmd += " " + (in.isArray ? in.getCompiledVar().fullArrayName() : in.getCompiledVar().fullName());
			for (OutputPin out : outputs)
				cmd += " " + (out.targets.size() > 0 ? out.getCompiledVar().fullName() : "NULL");
			for (Variable v : globals)
				cmd += " " + v.fullName();
			code.add(cmd);
		}
	}

}
