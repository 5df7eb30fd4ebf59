package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkTime extends AGlobalVarsOperation {
  public WorkTime (FbdPage page, JSONObject in) throws JSONException, FbdLoadError {
    super (page, in, "WorkTime", "Time ", 3);
  }

  @Override protected void allocGlobals () throws SyntaxError {
    globals[0] = page.editor.allocGlobalVar (1, 0.0);
    globals[1] = page.editor.allocGlobalVar (2, 0.0);
    globals[2] = page.editor.allocGlobalVar (2, 0.0);
  }

  @Override protected int initWidth (JSONObject in) throws JSONException, FbdLoadError {
    return 4;
  }

  @Override protected void createPins (JSONObject in) throws JSONException, FbdLoadError {
    inputs.add (new InputPin (this, 1, "work", 0));
    inputs.add (new InputPin (this, 2, "units", 3));
    outputs.add (new OutputPin (this, 2, "i ", 0));
    outputs.add (new OutputPin (this, 3, "f ", 1));
    outputs.add (new OutputPin (this, 2, "hi", 2));
    outputs.add (new OutputPin (this, 2, "lo", 3));
  }
}
