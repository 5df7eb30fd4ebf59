/*
 * Declares the "DeadBand" block, labelled "  DB", with float inputs X and db and one unnamed float
 * output. It has no state of its own, and code generation comes from AbstractOperation.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class DeadBand extends AbstractOperation {
    public DeadBand(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        super(prg, json, "DeadBand", "  DB");
    }

    @Override
    protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
        return 2;
    }

    @Override
    protected void createPins(JSONObject json) throws JSONException, FbdLoadError {
        // X is at index 0 and db at index 1. That order sets the position of each input.
        inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "X", 0));
        inputs.add(new InputPin(this, Variable.TYPE_FLOAT, "db", 1));
        outputs.add(new OutputPin(this, Variable.TYPE_FLOAT, "",  0));
    }
}
