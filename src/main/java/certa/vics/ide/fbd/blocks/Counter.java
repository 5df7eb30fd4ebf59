package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class Counter extends AGlobalVarsOperation {
    public Counter(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        super(prg, json, "Counter", "  CNT±", 5);
    }

    @Override
    protected void allocGlobals() throws SyntaxError {
        globals[0] = page.editor.allocGlobalVar(1, 0.0);       //q1
        globals[1] = page.editor.allocGlobalVar(1, 0.0);       //qR
        globals[2] = page.editor.allocGlobalVar(1, 0.0);       //init1
        globals[3] = page.editor.allocGlobalVar(1, 0.0);       //init2
        globals[4] = page.editor.allocGlobalVar(2, 0.0);       //q2
    }

    @Override
    protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
        return 4;
    }

    @Override
    protected void createPins(JSONObject json) throws JSONException, FbdLoadError {
        inputs.add(new InputPin(this, 1, " +", 0));
        inputs.add(new InputPin(this, 1, " \u2212", 1));
        inputs.add(new InputPin(this, 1, "set", 2));
        inputs.add(new InputPin(this, 1, "reset", 3));
        inputs.add(new InputPin(this, 2, "limit", 4));

        outputs.add(new OutputPin(this, 1, "zero",  0));
        outputs.add(new OutputPin(this, 1, "max", 1));
        outputs.add(new OutputPin(this, 2, "N", 2));
    }
}
