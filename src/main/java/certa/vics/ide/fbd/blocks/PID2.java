package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class PID2 extends AGlobalVarsOperation {

  public PID2(FbdPage page, JSONObject p) throws JSONException, FbdLoadError { 
    super(page, p, "PID2", "   PID", 7);
  }

  @Override
  protected void allocGlobals() throws SyntaxError {
    globals[0] = page.editor.allocGlobalVar(1, 0.0);
    globals[1] = page.editor.allocGlobalVar(3, 0.0);
    globals[2] = page.editor.allocGlobalVar(3, 0.0);
    globals[3] = page.editor.allocGlobalVar(3, 0.0);
    globals[4] = page.editor.allocGlobalVar(1, 0.0);
    globals[5] = page.editor.allocGlobalVar(3, 0.0);
    globals[6] = page.editor.allocGlobalVar(2, 0.0);
  }
  
  @Override
  protected int initWidth(JSONObject p) throws JSONException, FbdLoadError {
    return 3;
  }  
    
  @Override
  protected void createPins(JSONObject p) throws JSONException, FbdLoadError {     
    inputs.add( new InputPin (this, 1,   "work",0));
    inputs.add( new InputPin (this, 3,  "PV",1));
    inputs.add( new InputPin (this, 3,  "SP",2));
    inputs.add( new InputPin (this, 3,  "Kp",3));
    inputs.add( new InputPin (this, 3,  "Ti",4));    
    inputs.add( new InputPin (this, 3,  "Td",5));
    inputs.add( new InputPin (this, 2,    "t",6));
    inputs.add( new InputPin (this, 3,  "y0",7));
    inputs.add( new InputPin (this, 3,  "DB",8));    
    outputs.add( new OutputPin(this, 3, "y",0));
  }
}
