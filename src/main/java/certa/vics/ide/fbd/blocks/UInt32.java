/*
 * Describes a four-unit-wide FBD block with two int inputs, "Hi" and "Lo", and a single unnamed
 * float output. It needs no global variables, so it extends AbstractOperation directly and only
 * supplies its width and pins.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class UInt32 extends AbstractOperation {
  public UInt32 (FbdPage page, JSONObject in) throws JSONException, FbdLoadError {
    super (page, in, "UInt32", "   UInt32");
  }

  @Override protected int initWidth (JSONObject in) throws JSONException, FbdLoadError {
    return 4;
  }

  @Override protected void createPins (JSONObject in) throws JSONException, FbdLoadError {
    inputs.add (new InputPin (this, Variable.TYPE_INT, "Hi", 0));
    inputs.add (new InputPin (this, Variable.TYPE_INT, "Lo", 1));
    outputs.add (new OutputPin (this, Variable.TYPE_FLOAT, "", 0));
  }
}
