/*
 * Declares a staging block whose ten inputs, three outputs and three int globals are written in a
 * fixed order into one compiled command. EN[n], R[n] and S[n] are array pins. getError requires
 * each of them that is wired to reach a variable of array size 2 or more, and requires all wired
 * ones to agree in size. makeSpecificCode emits nothing unless that check passes and S[n] is
 * actually wired.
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

public class StageOnOff extends AGlobalVarsOperation {
	
	/**
	 * Kept as fields so the array-size checks can reach these three pins directly.
	 */
	private InputPin inEn, inR;
	private OutputPin outS;

	public StageOnOff(FbdPage p, JSONObject data) throws JSONException, FbdLoadError {
		super(p, data, "StageOnOff", "      Stages", 3);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		// Fills the three int global slots that match the count 3 given to super, each starting at
		// 0.0.
		globals[0] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
		globals[1] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
		globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
	}
	
	@Override
	protected int initWidth(JSONObject data) throws JSONException, FbdLoadError {
		return 5;
	}
	
	@Override
	protected void createPins(JSONObject data) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "work", 0));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "x%", 1));
		inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "hyst", 2));
		// Only EN[n] and R[n] get the extra true argument. They sit at inputs positions 3 and 4,
		// which makeSpecificCode writes with fullArrayName.
		inEn = new InputPin(this, Variable.TYPE_BOOL, "EN[n]", 3, true);
		inputs.add(inEn);
		inR = new InputPin(this, Variable.TYPE_INT, "R[n]", 4, true);
		inputs.add(inR);
		inputs.add(new InputPin(this, Variable.TYPE_INT, "Tmin", 5));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "maxOn", 6));
		inputs.add(new InputPin(this, Variable.TYPE_INT, "maxOff", 7));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "switchover", 8));
		inputs.add(new InputPin(this, Variable.TYPE_BOOL, "stepdown", 9));
		
		// S[n] is output 0, and makeSpecificCode always writes it with fullArrayName.
		outS = new OutputPin(this, Variable.TYPE_BOOL, "S[n]", 0);
		outputs.add(outS);
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "wasOn", 1));
		outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "wasOff", 2));
	}
	
	// -2: not connected, 0: connected to a non-variable, otherwise the array size of the variable
	private int getInArraySize(InputPin in) {
		// The result depends only on the source's owner. An FbdVariable gives its arraySize(), and
		// any other owner gives 0, which getError then rejects.
		OutputPin src = in.getSource();
		if (src != null) {
			if (src.owner instanceof FbdVariable)
				return ((FbdVariable)src.owner).getVariable().arraySize();
			else 
				return 0; 
		} else return -2;
	}
	
	// -2: not connected, -1: more than one target, 0: connected to a non-variable, otherwise the array size
	private int getOutArraySize(OutputPin out) {
		// Zero targets means unwired (-2). Fan-out to several targets gives -1, which getError
		// rejects because it is below 2.
		if (out.targets.size() == 0) return -2;
		if (out.targets.size() != 1) return -1;
		InputPin in = out.targets.get(0);
		// A null target entry is reported as -1, the same as fan-out.
		if (in != null) {
			if (in.owner instanceof FbdVariable) return ((FbdVariable)in.owner).getVariable().arraySize();
			else return 0;
		} else return -1;
	}
	
	@Override
	public String getError() {
		int s1 = getInArraySize(inEn);
		int s2 = getInArraySize(inR);
		int s3 = getOutArraySize(outS);
		// A wired pin with a size below 2 (0 for a non-variable, -1 for fan-out, or an array of 0
		// or 1) returns I18n string 133 plus that pin's name. Unwired pins (-2) skip this check.
		if (s1 != -2 && s1 < 2)
			return I18n.str(133) + " EN[n]";
		else if (s2 != -2 && s2 < 2)
			return I18n.str(133) + " R[n]";
		else if (s3 != -2 && s3 < 2)
			return I18n.str(133) + " S[n]";
		// Unwired sizes borrow from a wired pin, so only connected pins are compared. Example: EN
		// unwired, R size 4 and S size 4 gives s1 = 4 and passes, while R size 4 with S size 5
		// fails with string 135. If all three are unwired, all stay -2 and the check passes.
		if (s1 == -2) s1 = (s2 != -2) ? s2 : s3;
		if (s2 == -2) s2 = (s1 != -2) ? s1 : s3;
		if (s3 == -2) s3 = (s1 != -2) ? s1 : s2;
		if (s1 == s2 && s1 == s3 && s2 == s3) return null;
		return I18n.str(135);
	}
	
	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		int s1 = getInArraySize(inEn);
		int s2 = getInArraySize(inR);
		int s3 = getOutArraySize(outS);
		// S[n] is tested before getError because an unwired S[n] (-2) passes getError but cannot
		// be written as an array, so no code is produced.
		if (s3 < 2 || getError() != null) return;
		// An unwired EN[n] or R[n] becomes NULL. Since getError already rejected wired sizes below
		// 2, a size of 2 or more here means the pin is wired. All other inputs, and outputs 1 and
		// 2, are written with fullName in pin order.
		String cmd = operation + " " +
			inputs.get(0).getCompiledVar().fullName() + " " +
			inputs.get(1).getCompiledVar().fullName() + " " +
			inputs.get(2).getCompiledVar().fullName() + " " +
			(s1 >= 2 ? inputs.get(3).getCompiledVar().fullArrayName() : "NULL") + " " + 
			(s2 >= 2 ? inputs.get(4).getCompiledVar().fullArrayName() : "NULL") + " " +
			inputs.get(5).getCompiledVar().fullName() + " " +
			inputs.get(6).getCompiledVar().fullName() + " " +
			inputs.get(7).getCompiledVar().fullName() + " " +
			inputs.get(8).getCompiledVar().fullName() + " " +
			inputs.get(9).getCompiledVar().fullName() + " " +
			outputs.get(0).getCompiledVar().fullArrayName() + " " + 
			outputs.get(1).getCompiledVar().fullName() + " " +
			outputs.get(2).getCompiledVar().fullName();
		// The three globals are appended last, in allocation order.
		for (Variable v : globals)
			cmd += " " + v.fullName();
		code.add(cmd);
	}

}
