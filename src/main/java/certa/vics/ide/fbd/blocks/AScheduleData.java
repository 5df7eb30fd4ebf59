/*
 * Base for schedule blocks that keep six integer globals and share an output check. getError
 * rejects outH, outM or outV when wired to more than one target, or to a target whose owner is not
 * an FbdVariable. While any error exists, makeSpecificCode emits nothing. Otherwise it writes one
 * line: the operation, each input's compiled name, each output's name or NULL when unconnected,
 * then all six globals.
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

public abstract class AScheduleData extends AGlobalVarsOperation {
	OutputPin outH;
	OutputPin outM;
	OutputPin outV;

	public AScheduleData(FbdPage page, JSONObject src, String operation) throws JSONException, FbdLoadError {
		super(page, src, operation, "  Schedule", 6);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		// Six integer slots, matching the count of 6 passed to the superclass; makeSpecificCode
		// appends them in this index order.
		globals[0] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[1] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[3] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[4] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
		globals[5] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0);
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 6;
	}

	/**
	 * No targets, or one FbdVariable target, is accepted. Two targets, or a single target owned by
	 * another block, is rejected.
	 */
	private boolean isBadConn(OutputPin pin){
		return pin.targets.size() > 1 ||
				pin.targets.size() > 0 && !(pin.targets.get(0).owner instanceof FbdVariable);
	}
	
	@Override
	public String getError(){
		// Pins are checked in the order Hour, M., Value, and only the first bad one is reported.
		if(isBadConn(outH))
			return I18n.str(133) + " Hour";
		if(isBadConn(outM))
			return I18n.str(133) + " M.";
		if(isBadConn(outV))
			return I18n.str(133) + " Value";
		return null;
	}
	
	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		if(getError() == null){
			String cmd = operation;
			// Array inputs contribute their array name form; others contribute the plain full
			// name.
			for(InputPin in : inputs)cmd += " " + (in.isArray ? in.getCompiledVar().fullArrayName() : in.getCompiledVar().fullName());
			// An output with no targets has no compiled variable to name, so NULL is written in
			// its slot.
			for(OutputPin out : outputs)cmd += " " + (out.targets.size() > 0 ? out.getCompiledVar().fullName() : "NULL");
			for(Variable v : globals)cmd += " " + v.fullName();
			code.add(cmd);
		}
	}
}
