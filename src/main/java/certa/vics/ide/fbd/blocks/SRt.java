/*
 * Declares an SR block whose state is one BOOL global starting at 0.0. It has a fixed width of 2,
 * inputs R and S, and one unnamed BOOL output.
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

public class SRt extends AGlobalVarsOperation {

  public SRt(FbdPage page, JSONObject p) throws JSONException, FbdLoadError {
    // The count 1 means only globals[0] is filled; a second state value would need both this
    // number and allocGlobals changed.
    super(page, p, "SRt", "  SR", 1);
  }

  @Override
  protected void allocGlobals() throws SyntaxError {
    globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
  }

  @Override
  protected int initWidth(JSONObject p) throws JSONException, FbdLoadError {
    return 2;
  }  
      
  @Override
  protected void createPins(JSONObject p) throws JSONException, FbdLoadError {
    // R is listed first but numbered 1, and S is listed second but numbered 0, the opposite of
    // RSt, so don't copy pins between the two blocks without checking the numbers.
    inputs.add( new InputPin (this, Variable.TYPE_BOOL,    "R",1));
    inputs.add( new InputPin (this, Variable.TYPE_BOOL,    "S",0));
    outputs.add( new OutputPin(this, Variable.TYPE_BOOL,   "",0));    
  }
}
