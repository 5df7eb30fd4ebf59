/*
 * Declares an INT multiply block whose inputs are managed by ADynInputsOperation.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class MulI extends ADynInputsOperation {

  public MulI(FbdPage page, JSONObject p) throws JSONException, FbdLoadError { 
    super(page, p, "MulI", "\u2716");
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
