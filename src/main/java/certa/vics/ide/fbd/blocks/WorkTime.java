/*
 * Describes a four-unit-wide FBD block driven by a boolean "work" input and an int "units" input,
 * with four outputs: an int, a float and an int "hi"/"lo" pair. It reserves three zero-initialised
 * globals through the page's editor, one boolean and two ints, matching the 3 given to the
 * superclass.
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

public class WorkTime extends AGlobalVarsOperation {
  public WorkTime (FbdPage page, JSONObject in) throws JSONException, FbdLoadError {
    super (page, in, "WorkTime", "Time ", 3);
  }

  @Override protected void allocGlobals () throws SyntaxError {
    globals[0] = page.editor.allocGlobalVar (Variable.TYPE_BOOL, 0.0);
    globals[1] = page.editor.allocGlobalVar (Variable.TYPE_INT, 0.0);
    globals[2] = page.editor.allocGlobalVar (Variable.TYPE_INT, 0.0);
  }

  @Override protected int initWidth (JSONObject in) throws JSONException, FbdLoadError {
    return 4;
  }

  @Override protected void createPins (JSONObject in) throws JSONException, FbdLoadError {
    inputs.add (new InputPin (this, Variable.TYPE_BOOL, "work", 0));
    // Numbered 3 although it is the second input, leaving numbers 1 and 2 unused on the input
    // side.
    inputs.add (new InputPin (this, Variable.TYPE_INT, "units", 3));
    outputs.add (new OutputPin (this, Variable.TYPE_INT, "i ", 0));
    outputs.add (new OutputPin (this, Variable.TYPE_FLOAT, "f ", 1));
    outputs.add (new OutputPin (this, Variable.TYPE_INT, "hi", 2));
    outputs.add (new OutputPin (this, Variable.TYPE_INT, "lo", 3));
  }
}
