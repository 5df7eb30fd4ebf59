/*
 * Collects up to 255 archive events and turns them into flash data and one code line; each event
 * is a boolean condition variable with two display strings. Events come in as names through add,
 * which resolve later turns into variables, or as variables through addCompiled. size and
 * getFlashSize count only resolved variables, so resolve must run before them. compileData writes
 * the string pairs into the flash buffer, and compileCode emits one Archive instruction and
 * creates one RAM bool per event.
 */
package certa.vics.compiler;

import java.util.ArrayList;

public class Archive {
    /**
     * Parallel lists indexed by event: varNames holds only names from add, vars holds variables
     * from addCompiled or resolve, and both string lists are filled by either add path.
     */
    private final ArrayList<String> varNames = new ArrayList<>();
    private final ArrayList<Variable> vars = new ArrayList<>();
    private final ArrayList<WindowString> firstStrings = new ArrayList<>();
    private final ArrayList<WindowString> secondStrings = new ArrayList<>();

    public int startAddressFlash;

    /**
     * Assumes every string has the length of the first one; for example, 3 events with 8-byte
     * strings take 3 * 8 * 2 = 48 bytes, two strings per event.
     */
    public int getFlashSize() {
        int s = vars.size();
        if (s > 0) {
            return s * firstStrings.get(0).Bytes.length * 2;
        }

        return 0;
    }

    public int size() {
        return vars.size();
    }

    // one event over the limit of 255 is kept, so that compileCode reports too many events
    public void add(String varName, WindowString firstString, WindowString secondString) {
        if (varNames.size() < 256) {
            varNames.add(varName);
            firstStrings.add(firstString);
            secondStrings.add(secondString);
        }
    }

    public void addCompiled(Variable variable, WindowString firstString, WindowString secondString) {
        if (vars.size() < 256) {
            vars.add(variable);
            firstStrings.add(firstString);
            secondStrings.add(secondString);
        }
    }

    public void clear() {
        varNames.clear();
        vars.clear();
        firstStrings.clear();
        secondStrings.clear();
    }

    public void resolve(Program prg) throws SyntaxError {
        // resolve variable names if the variables were not added precompiled
        if (vars.isEmpty() && !varNames.isEmpty()) {
            if ((varNames.size() != firstStrings.size()) || (varNames.size() != secondStrings.size())) {
                throw new SyntaxError("Internal error " );
            }
            for (String vs : varNames) {
                Variable var = (vs != null) ? prg.locateVar(vs) : null;
                if (var != null) {
                    // not a logical var - error
                    if (var.type != Variable.TYPE_BOOL) {
                        // The number in the message is the 1-based position of the event, because
                        // the failing variable has not been added yet.
                        throw new SyntaxError(
                                "Archive variable #" + (vars.size() + 1) + " (" + var.fullName() + ") must be boolean"
                        );
                    }
                }
                vars.add(var);
            }
        }
    }

    public Variable getVar(int index) {
        return vars.get(index);
    }

    public WindowString getString1(int index) {
        return firstStrings.get(index);
    }

    public WindowString getString2(int index) {
        return secondStrings.get(index);
    }

    int compileData(byte[] buf, int offset, Program prg) throws SyntaxError {
        for (int i=0; i<firstStrings.size(); i++) {
            // Strings go out as first then second for each event, and each call returns the offset
            // just past what it wrote.
            offset = prg.fillWindowString(firstStrings.get(i), buf, offset);
            offset = prg.fillWindowString(secondStrings.get(i), buf, offset);
        }
        return offset;
    }

    public void compileCode(ArrayList<String> code, Variable defZero, Program prg) throws SyntaxError {
        int size = size();
        if (size > 0) {
            if (size > 255) {
                throw new SyntaxError("Too many archive events: " + size + " (max: 255)");
            }
            code.add("# ARCHIVE");

            // Builds one line: the word Archive, the event count, then every condition name, then
            // every memory variable name; two events give the count 2 followed by four names.
            StringBuilder sb = new StringBuilder("Archive ");

            sb.append(size);

            // conditions...
            for (int i=0; i<size; i++) {
                Variable var = vars.get(i);
                if (var == null)
                    var = defZero;
                sb.append(" ").append(var.fullName());
            }

            // mem vars
            for (int i=0; i<size; i++) {
                // Creates one RAM bool per event, named by its index, for example __bArchiveMem0
                // and __bArchiveMem1 for two events.
                Variable var = prg.RamVars.createSimpleVar("__bArchiveMem" + i, Variable.TYPE_BOOL, false, false, false);
                sb.append(" ").append(var.fullName());
            }

            code.add(sb.toString());
        }
    }
}
