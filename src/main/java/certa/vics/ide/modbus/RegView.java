package certa.vics.ide.modbus;

import certa.vics.ide.variables.VariableRef;

/**
 * Single slave's register (view) - contains connection
 * of some VICS variable to its position in slave
 */
public class RegView {
    public VariableRef var;
    /**
     * Number of digits after the decimal point.
     */
    public int digits; //number of digits in variable after floating-point

    public RegView(VariableRef var, int digits) {
        this.var = var;
        this.digits = digits;
    }
}
