/*
 * Builds a block that writes the integer value v into element i of an array wired to its X[n]
 * output. getArraySize looks at the targets of that output. getError uses it to flag a target that
 * is several pins or not an array of at least two elements. makeSpecificCode emits the store only
 * when the target is valid.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.I18n;
import certa.vics.compiler.Variable;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.FbdVariable;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrayPutI extends AbstractOperation {

    private OutputPin xOutput;

    public ArrayPutI(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        super(prg, json, "ArrayPutI", "➔X[i] ");
    }

    @Override
    protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
        return 4;
    }

    @Override
    protected void createPins(JSONObject json) throws JSONException, FbdLoadError {
        inputs.add(new InputPin(this, Variable.TYPE_INT, "v", 0));
        inputs.add(new InputPin(this, Variable.TYPE_INT, "i", 1));
        xOutput = new OutputPin(this, Variable.TYPE_INT, "X[n]", 0);
        outputs.add(xOutput);
    }

    /**
     * Gives -2 when nothing is connected, -1 for more than one target or a null target, 0 for a
     * target that is not a variable block, and otherwise its arraySize.
     */
    private int getArraySize(OutputPin out) {
        if (out.targets.size() == 0)
            return -2;          //not connected
        if (out.targets.size() != 1)
            return -1;          //many connected
        InputPin inp = out.targets.get(0);
        if (inp != null) {
            if (inp.owner instanceof FbdVariable) {
                VariableRef v = ((FbdVariable)inp.owner).getVariable();
                return v.arraySize();
            } else
                return 0;
        } else
            return -1;
    }

    @Override
    public String getError() {
        int s1 = getArraySize(xOutput);
        // Leaving the output unconnected (-2) is accepted, while -1, 0 or 1 is reported; two
        // targets, for example, give -1 and an error.
        if (s1 != -2 && s1 < 2)
            return I18n.str(133) + " X[n]";
        return null;
    }

    @Override
    public void makeSpecificCode(ArrayList<String> code) {
        int s1 = getArraySize(xOutput);
        // With any size below two nothing is emitted and no array is written. For a size of 8 the
        // result is "ArrayPutI <v> <i> <array>".
        if (s1 >= 2) {
            String cmd = operation + " " + inputs.get(0).getCompiledVar().fullName()
                    + " " + inputs.get(1).getCompiledVar().fullName()
                    + " " + xOutput.getCompiledVar().fullArrayName();
            code.add(cmd);
        }
    }
}
