/*
 * Links one Modbus register to a program variable, given directly or by name, with a digits count
 * used when encoding float values.
 */
package certa.vics.compiler;

import certa.vics.Utils;

/**
 * Variable link to Modbus register
 */
public class ModbusReg {
	protected String varStr;
	public Variable var;
	public int digits;

	public ModbusReg(final String varStr, final int digits) {
		this.varStr = varStr;
		this.digits = digits;
	}

	public ModbusReg(final Variable var, final int digits) {
		this.var = var;
		this.digits = digits;
	}

	protected void resolve(final String regName, final Program prg) throws SyntaxError {
		// Only a link given by name is looked up. A float keeps its 0..3 digits, and any other
		// type has digits forced to 0. The name is dropped afterwards either way.
		if (var == null && !Utils.strEmpty(varStr)) {
			var = prg.locateVar(varStr);
			if (var.type == Variable.TYPE_FLOAT) {
				if (digits < 0 || digits > 3)
					throw new SyntaxError("Invalid " + regName + " digits: " + digits + " (must be 0..3)");
			} else
				digits = 0;
		}
		varStr = null;
	}

	/** Resolves an input or coil: its variable must be bool, as one allocated directly */
	protected void resolveBool(final String regName, final Program prg) throws SyntaxError {
		resolve(regName, prg);
		if (var != null && var.type != Variable.TYPE_BOOL)
			throw new SyntaxError("Invalid variable type for " + regName + " (must be bool)");
	}
}
