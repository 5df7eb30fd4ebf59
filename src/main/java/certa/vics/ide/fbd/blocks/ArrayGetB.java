/*
 * Builds a block that reads one element of a boolean array, with X[n] as the array, i as the index
 * and a single boolean output. getArraySize looks at what drives X[n]. getError uses that size to
 * reject a source that is not an array of at least two elements. makeSpecificCode uses the same
 * size to choose between an indexed read and a plain move.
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

public class ArrayGetB extends AbstractOperation {

    /**
     * Kept after createPins so getError and makeSpecificCode can look at the wiring of X[n].
     */
    private InputPin xInput;

    public ArrayGetB(FbdPage prg, JSONObject json) throws JSONException, FbdLoadError {
        super(prg, json, "ArrayGetB", "     X[i]➔");
    }

    @Override
    protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
        return 4;
    }

    @Override
    protected void createPins(JSONObject json) throws JSONException, FbdLoadError {
        xInput = new InputPin(this, Variable.TYPE_BOOL, "X[n]", 0, true);
        inputs.add(xInput);
        inputs.add(new InputPin(this, Variable.TYPE_INT, "i", 1));
        outputs.add(new OutputPin(this, Variable.TYPE_BOOL, "",  0));
    }

    /**
     * Gives -1 when X[n] is unconnected, 0 when its source is not a variable block, and otherwise
     * the variable's arraySize.
     */
    private int getArraySize(InputPin inp) {
        OutputPin src = inp.getSource();
        if (src != null) {
            if (src.owner instanceof FbdVariable) {
                VariableRef v = ((FbdVariable)src.owner).getVariable();
                return v.arraySize();
            } else
                return 0;
        } else
            return -1;          //not connected
    }

    @Override
    public String getError() {
        int s1 = getArraySize(xInput);
        // An unconnected pin (-1) raises no error here, but a size of 0 or 1 does, including the 0
        // returned for a non-variable source.
        if (s1 >= 0 && s1 < 2)
            return I18n.str(137) + " X[n]";
        return null;
    }

    @Override
    public void makeSpecificCode(ArrayList<String> code) {
        String cmd;
        int s1 = getArraySize(xInput);
        // When the size is below two, unconnected included, the output is still written, copied
        // from the page's boolean null variable. For a size of 8 the result is "ArrayGetB <array>
        // <i> <out>".
        if (s1 < 2) {
            cmd = "MovB " + page.getNullVar(Variable.TYPE_BOOL, false).fullName() + " " +
                    outputs.get(0).getCompiledVar().fullName();
        } else
            cmd = operation + " " + xInput.getCompiledVar().fullArrayName()
                    + " " + inputs.get(1).getCompiledVar().fullName()
                    + " " + outputs.get(0).getCompiledVar().fullName();
        code.add(cmd);
    }
}
