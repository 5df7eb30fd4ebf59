/*
 * Declares a block with opcode "DecodeDA4", labelled "DA-4 ", that takes a single float V and
 * gives four boolean outputs, i1 to i4. It reserves three integer global variables for this block
 * instance through AGlobalVarsOperation. The size 3 passed to the constructor must match the slots
 * that allocGlobals fills.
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

public class DA4 extends AGlobalVarsOperation {
    public DA4(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        // The trailing 3 sets the length of globals, indexed 0 to 2 in allocGlobals.
        super(prg, json, "DecodeDA4", "DA-4 ", 3);
    }

    @Override
    protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
        return 4;
    }

    @Override
    protected void createPins(JSONObject json) throws JSONException, FbdLoadError {
        inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "V", 0));
        // Output indices 0 to 3 match the names i1 to i4, so their order sets the order of the
        // outputs.
        outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "i1",  0));
        outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "i2", 1));
        outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "i3", 2));
        outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "i4", 3));
    }

    @Override
    protected void allocGlobals() throws SyntaxError {
        // Each slot is an integer starting at 0.0, named q, u and i by the trailing notes.
        globals[0] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);       //q
        globals[1] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);       //u
        globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);       //i
    }

}
