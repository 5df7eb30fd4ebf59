package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class Timer extends AGlobalVarsOperation {
  public Timer (FbdPage page, JSONObject in) throws JSONException, FbdLoadError {
    super (page, in, "Timer", "     \u23f0", 4);
  }

  @Override protected void allocGlobals () throws SyntaxError {
    globals[0] = page.editor.allocGlobalVar (1, 0.0);
    globals[1] = page.editor.allocGlobalVar (1, 0.0);
    globals[2] = page.editor.allocGlobalVar (2, 0.0);
    globals[3] = page.editor.allocGlobalVar (2, 0.0);
  }

  @Override protected int initWidth (JSONObject in) throws JSONException, FbdLoadError {
    return 3;
  }

  @Override protected void createPins (JSONObject in) throws JSONException, FbdLoadError {
    inputs.add (new InputPin (this, 1, "work", 0));
    inputs.add (new InputPin (this, 2, "time", 1));
    inputs.add (new InputPin (this, 2, "units", 2));
    outputs.add (new OutputPin (this, 1, "ring", 0));
    outputs.add (new OutputPin (this, 2, "count", 2));
  }
}
