/*
 * Declares the "Counter" block, labelled "  CNT±", with five boolean or integer control inputs and
 * three outputs: zero, max and the count N. It also reserves five global variables that stay with
 * this block instance. Because AGlobalVarsOperation is given a size of 5, allocGlobals must fill
 * slots 0 to 4, which hold four booleans followed by one integer.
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

public class Counter extends AGlobalVarsOperation {
    public Counter(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        // The final 5 sets the length of the globals array, which allocGlobals fills from index 0
        // to 4.
        super(prg, json, "Counter", "  CNT±", 5);
    }

    @Override
    protected void allocGlobals() throws SyntaxError {
        // All five globals start at 0.0, and the trailing notes name the role of each slot.
        // Reordering the slots changes which variable sits in which position.
        globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);       //q1
        globals[1] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);       //qR
        globals[2] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);       //init1
        globals[3] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);       //init2
        globals[4] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);       //q2
    }

    @Override
    protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
        return 4;
    }

    @Override
    protected void createPins(JSONObject json) throws JSONException, FbdLoadError {
        // Inputs are indexed in order +, −, set, reset, limit. CounterSimple fills the same
        // positions when it builds its own operand list.
        inputs.add(new InputPin(this, Variable.TYPE_BOOL, " +", 0));
        inputs.add(new InputPin(this, Variable.TYPE_BOOL, " \u2212", 1));
        inputs.add(new InputPin(this, Variable.TYPE_BOOL, "set", 2));
        inputs.add(new InputPin(this, Variable.TYPE_BOOL, "reset", 3));
        inputs.add(new InputPin(this, Variable.TYPE_INT, "limit", 4));

        outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "zero",  0));
        outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "max", 1));
        outputs.add(new OutputPin(this, Variable.TYPE_INT, "N", 2));
    }
}
