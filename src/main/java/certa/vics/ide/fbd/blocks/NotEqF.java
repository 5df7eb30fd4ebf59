/*
 * Declares a FLOAT inequality block: two unnamed FLOAT inputs, numbered 0 and 1, feed a single
 * BOOL output.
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

public class NotEqF extends AbstractOperation {

  public NotEqF(FbdPage page, JSONObject p) throws JSONException, FbdLoadError { 
    super(page, p, "NotEqF", "\u2260");
  }
    
  @Override
  protected void createPins(JSONObject p) throws JSONException, FbdLoadError {     
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT,    "",0));
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT,    "",1));
    // The output is BOOL even though both inputs are FLOAT, so it can only be wired where a BOOL
    // is expected.
    outputs.add( new OutputPin(this, Variable.TYPE_BOOL,  "",0));   
  }
}
