/*
 * Declares the "And" block with opcode "And" and label " AND", leaving pin layout and code
 * generation to ADynInputsOperation and supplying only the boolean type for its inputs and its
 * output.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class And extends ADynInputsOperation {

    public And(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        super(prg, json, "And", " AND");
    }

    @Override
    protected int getInputType() {
        return Variable.TYPE_BOOL;
    }

    @Override
    protected int getOutputType() {
        return Variable.TYPE_BOOL;
    }
}
