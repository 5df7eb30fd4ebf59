/*
 * Declares a rotate block with four globals and a fixed width of 6. It takes BOOL work, BOOL sw
 * and INT time, and gives BOOL on1, BOOL on2 and INT left. Only the third global is allocated with
 * an extra flag taken from the program's device.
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

public class Rotate2 extends AGlobalVarsOperation {

  public Rotate2(FbdPage page, JSONObject p) throws JSONException, FbdLoadError { 
    // The count 4 must match the slots 0 to 3 set in allocGlobals.
    super(page, p, "Rotate2", "   ROTATE", 4);
  }

  @Override
  protected void allocGlobals() throws SyntaxError {
    // The flag is true whenever the device's NvramSize is above zero; for example, a size of 0
    // gives false and a size of 16 gives true. It is then passed only for globals[2].
    boolean isNvram = page.editor.mainFrame.program.device.NvramSize>0;
    globals[0] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
    globals[1] = page.editor.allocGlobalVar(Variable.TYPE_BOOL, 0.0);
    globals[2] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0, isNvram);
    globals[3] = page.editor.allocGlobalVar(Variable.TYPE_INT, 0.0);    
  }

  @Override
  protected int initWidth(JSONObject p) throws JSONException, FbdLoadError {
    // Always returns 6, the widest fixed width in this set, and ignores the JSON.
    return 6;
  }
    
  @Override
  protected void createPins(JSONObject p) throws JSONException, FbdLoadError {     
    inputs.add( new InputPin (this, Variable.TYPE_BOOL,   "work",0));
    inputs.add( new InputPin (this, Variable.TYPE_BOOL,   "sw",1));
    inputs.add( new InputPin (this, Variable.TYPE_INT,   "time",2));
    
    outputs.add( new OutputPin(this, Variable.TYPE_BOOL,  "on1",0));
    outputs.add( new OutputPin(this, Variable.TYPE_BOOL,  "on2",1));
    outputs.add( new OutputPin(this, Variable.TYPE_INT,  "left",2));
  }  
}
