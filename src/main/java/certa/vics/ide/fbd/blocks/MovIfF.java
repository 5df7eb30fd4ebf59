/*
 * Declares a commanded FLOAT move block: a BOOL cmd input, a FLOAT src input and one unnamed FLOAT
 * output, with the rest of its behaviour inherited from AbstractCmdMove.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractCmdMove;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class MovIfF extends AbstractCmdMove {

  public MovIfF(FbdPage page, JSONObject p) throws JSONException, FbdLoadError { 
    super(page, p, "MovIfF");
  }  
    
  @Override
  protected void createPins(JSONObject p) throws JSONException, FbdLoadError {     
    // The pins are listed cmd first, then src, but numbered 1 and 0, so keep each number with its
    // own pin when editing.
    inputs.add( new InputPin (this, Variable.TYPE_BOOL, "cmd",1));
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT, "src",0));
    outputs.add( new OutputPin(this, Variable.TYPE_FLOAT, "",0));    
  }
  
}
