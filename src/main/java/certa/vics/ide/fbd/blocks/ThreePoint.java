/*
 * Describes an FBD editor block with six inputs and four outputs, mixing float, int and boolean
 * pins, drawn five units wide. Besides its pins it reserves four global variables through the
 * page's editor, one float and then three ints, all starting at zero. The 4 passed to the
 * superclass matches the four slots that allocGlobals fills.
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

public class ThreePoint extends AGlobalVarsOperation {
  public ThreePoint (FbdPage page, JSONObject in) throws JSONException, FbdLoadError {
    super (page, in, "ThreePoint", "       3-point", 4);
  }

  @Override protected void allocGlobals () throws SyntaxError {
    globals[0] = page.editor.allocGlobalVar (Variable.TYPE_FLOAT, 0.0);
    globals[1] = page.editor.allocGlobalVar (Variable.TYPE_INT, 0.0);
    globals[2] = page.editor.allocGlobalVar (Variable.TYPE_INT, 0.0);
    globals[3] = page.editor.allocGlobalVar (Variable.TYPE_INT, 0.0);
  }

  @Override protected int initWidth (JSONObject in) throws JSONException, FbdLoadError {
    return 5;
  }

  @Override protected void createPins (JSONObject in) throws JSONException, FbdLoadError {
    inputs.add (new InputPin (this, Variable.TYPE_FLOAT, "x%", 0));
    inputs.add (new InputPin (this, Variable.TYPE_INT, "travel_time", 1));
    inputs.add (new InputPin (this, Variable.TYPE_INT, "imp10", 2));
    inputs.add (new InputPin (this, Variable.TYPE_BOOL, "cal", 3));
    inputs.add (new InputPin (this, Variable.TYPE_BOOL, "cal.open", 4));
    inputs.add (new InputPin (this, Variable.TYPE_BOOL, "keep_0%_100%", 5));
    // Output numbers run 0, 1, 4, 5, skipping 2 and 3, so they differ from each pin's position in
    // outputs, where "pos%" sits third.
    outputs.add (new OutputPin (this, Variable.TYPE_BOOL, "open", 0));
    outputs.add (new OutputPin (this, Variable.TYPE_BOOL, "close", 1));
    outputs.add (new OutputPin (this, Variable.TYPE_FLOAT, "pos%", 4));
    outputs.add (new OutputPin (this, Variable.TYPE_BOOL, "cal", 5));
  }
}
