/*
 * Describes an FBD table block that maps input x to output y through two float array inputs, X[n]
 * and Y[n]. getError and makeSpecificCode both size the arrays by following each array pin back to
 * its source. When both come from variables of equal size, at least two, the block compiles to its
 * own operation; otherwise it becomes a plain MovF copy of x to y.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.I18n;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.FbdVariable;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class XYTable extends AbstractOperation {
  /**
   * Held apart from inputs so the two array pins can be reached directly when checking sizes.
   */
  private InputPin xInput;
  private InputPin yInput;

  public XYTable (FbdPage page, JSONObject in) throws JSONException, FbdLoadError {
    super (page, in, "XYTable", "   TABLE");
  }

  @Override protected int initWidth (JSONObject in) throws JSONException, FbdLoadError {
    return 4;
  }

  @Override protected void createPins (JSONObject in) throws JSONException, FbdLoadError {
    xInput = new InputPin (this, Variable.TYPE_FLOAT, "X[n]", 1, true);
    yInput = new InputPin (this, Variable.TYPE_FLOAT, "Y[n]", 2, true);
    inputs.add (xInput);
    inputs.add (yInput);
    inputs.add (new InputPin (this, Variable.TYPE_FLOAT, "x", 0));
    outputs.add (new OutputPin (this, Variable.TYPE_FLOAT, "y", 0));
  }

  /**
   * Return -1 - if pin unconnected, i.e. undefined.
   * Return 0 - if not array.
   * Return not 0 - if array
   */
  private int getArraySize (InputPin pin) {
    OutputPin src = pin.getSource();
    if (src != null) {
      if (src.owner instanceof FbdVariable) return ((FbdVariable) src.owner).getVariable().arraySize();
      else return 0;
    } else {
      return -1;
    }
  }

  @Override public String getError() {
    int s1 = getArraySize (xInput);
    int s2 = getArraySize (yInput);
    // Both unconnected gives -1 and -1, which passes, as do sizes 4 and 4; sizes 4 and 5, one
    // connected pin against an unconnected one, a non-variable source (size 0) or size 1 all
    // produce the message.
    if ((s1 != s2) || ((s1 >= 0) && (s1 < 2))) {
      return I18n.str (134) + " X[n] " + I18n.str (138) + " Y[n]";
    } else {
      return null;
    }
  }

  @Override public void makeSpecificCode (ArrayList<String> code) {
    int s1 = getArraySize (xInput);
    int s2 = getArraySize (yInput);
    String cmd;
    if ((s1 == s2) && (s1 >= 2)) {
      cmd = operation;
      for (InputPin in : inputs) cmd += " " + (in.isArray ? in.getCompiledVar().fullArrayName() : in.getCompiledVar().fullName());
      for (OutputPin out : outputs) cmd += " " + out.getCompiledVar().fullName();
    } else {
      // inputs.get(2) is x, because X[n] and Y[n] were added to inputs first.
      cmd = "MovF " + inputs.get (2).getCompiledVar().fullName() + " " + outputs.get (0).getCompiledVar().fullName();
    }
    code.add (cmd);
  }
}
