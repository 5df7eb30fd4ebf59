/*
 * Declares a range alarm block with four globals, two BOOL and two INT, allocated through the
 * page's editor at 0.0. It has a fixed width of 3, inputs x, min, max, delay and reset, and one
 * unnamed BOOL output.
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

public class RangeAlarm extends AGlobalVarsOperation {

  public RangeAlarm(FbdPage page, JSONObject p) throws JSONException, FbdLoadError { 
    // The count 4 matches the slots 0 to 3 filled in allocGlobals; keep them equal.
    super(page, p, "RangeAlarm", "     ALR", 4);
  }

  @Override
  protected void allocGlobals() throws SyntaxError {
    globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
    globals[1] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
    globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
    globals[3] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);
  }

  @Override
  protected int initWidth(JSONObject p) throws JSONException, FbdLoadError {
    // Always returns 3; the JSON is not consulted.
    return 3;
  }
    
  @Override
  protected void createPins(JSONObject p) throws JSONException, FbdLoadError {     
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT, "x",0));
    // min is listed before max but numbered 2, while max is numbered 1; keep each number with its
    // pin if the list is reordered.
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT, "min",2));    
    inputs.add( new InputPin (this, Variable.TYPE_FLOAT, "max",1));    
    inputs.add( new InputPin (this, Variable.TYPE_INT,   "delay",3));
    inputs.add( new InputPin (this, Variable.TYPE_BOOL,    "reset",4));
    outputs.add( new OutputPin(this, Variable.TYPE_BOOL,  "",0)); 
  }
}
