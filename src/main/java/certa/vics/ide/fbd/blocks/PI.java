/*
 * Declares a PI block that keeps state in four globals allocated through the page's editor: one
 * BOOL, one INT and two FLOAT. It has a fixed width of 3, five inputs and one FLOAT output y.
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

public class PI extends AGlobalVarsOperation {

  public PI(FbdPage page, JSONObject p) throws JSONException, FbdLoadError { 
    // The final argument 4 must equal the number of slots allocGlobals fills (indices 0 to 3);
    // raise both together when adding state.
    super(page, p, "PI", "   PI", 4);
  }

  @Override
  protected void allocGlobals() throws SyntaxError {
    // Each global starts at 0.0, and the slot order (BOOL, INT, FLOAT, FLOAT) is fixed by index
    // here.
    globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
    globals[1] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
    globals[2] = page.editor.allocGlobalVar(Variable.TYPE_FLOAT, 0.0);
    globals[3] = page.editor.allocGlobalVar(Variable.TYPE_FLOAT, 0.0);
  }

  @Override
  protected int initWidth(JSONObject p) throws JSONException, FbdLoadError {
    // Always returns 3 and ignores the JSON, so any stored width is not used.
    return 3;
  }  
    
  @Override
  protected void createPins(JSONObject p) throws JSONException, FbdLoadError {     
    inputs.add( new InputPin (this, Variable.TYPE_BOOL,    "work",0));
    // The inputs are listed as work, Kp, Ti/Kp, e, y0 but numbered 0, 3, 4, 1, 2; reordering the
    // list leaves the numbers unchanged, so move each number with its pin.
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT,  "Kp",3));
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT,  "Ti/Kp",4));    
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT,  "e",1));
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT,  "y0",2));
    outputs.add( new OutputPin(this, Variable.TYPE_FLOAT, "y",0));
  }  
}
