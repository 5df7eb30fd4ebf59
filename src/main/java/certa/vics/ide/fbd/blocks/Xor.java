/*
 * Declares an exclusive-or FBD block, two units wide, whose inputs and output are all boolean; it
 * creates no pins itself and leaves that to ADynInputsOperation.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class Xor extends ADynInputsOperation {
  public Xor (FbdPage page, JSONObject in) throws JSONException, FbdLoadError {
    super (page, in, "Xor", " XOR");
  }

  @Override protected int initWidth (JSONObject in) throws JSONException, FbdLoadError {
    return 2;
  }

  @Override protected int getInputType() {
    return Variable.TYPE_BOOL;
  }

  @Override protected int getOutputType() {
    return Variable.TYPE_BOOL;
  }
}
