/*
 * FBD block shown as " ∑/n" and two units wide. Its inputs come from the ADynInputsOperation base,
 * and its inputs and output are all integers. The constructor passes the page and the saved JSON
 * on to that base.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class AverI extends ADynInputsOperation {

    public AverI(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        super(prg, json, "AverI", " ∑/n");
    }

    @Override
    protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
        return 2;
    }

    @Override
    protected int getInputType() {
        return Variable.TYPE_INT;
    }

    @Override
    protected int getOutputType() {
        return Variable.TYPE_INT;
    }
}
