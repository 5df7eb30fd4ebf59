/*
 * Declares the "DFilter" block, labelled "  DF", with a boolean input in, an integer input sec and
 * a boolean output out. It reserves four global variables that stay with this block instance: two
 * booleans followed by two integers. The size 4 passed to AGlobalVarsOperation must match the
 * slots that allocGlobals fills.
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

public class DFilter extends AGlobalVarsOperation {
    public DFilter(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        // The trailing 4 sets the length of globals, indexed 0 to 3 in allocGlobals.
        super(prg, json, "DFilter", "  DF", 4);
    }

    @Override
    protected void allocGlobals() throws SyntaxError {
        // Slots 0 and 1 are booleans and slots 2 and 3 are integers, all starting at 0.0.
        globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);       //q
        globals[1] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);       //init
        globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);       //u1
        globals[3] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);       //u2
    }

    @Override
    protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
        return 3;
    }

    @Override
    protected void createPins(JSONObject json) throws JSONException, FbdLoadError {
        inputs.add(new InputPin(this, Variable.TYPE_BOOL, "in", 0));
        inputs.add(new InputPin(this, Variable.TYPE_INT, "sec", 1));
        outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "out",  0));
    }

}
