/*
 * Describes one Modbus master request: a function code, a slave id and a start address. It also
 * holds the variables that trigger the request, report its result and count its errors, plus an
 * ordered list of register links. Links may be Variables or names, and resolve must run before
 * fillFlash so that names become Variables. fillFlash writes a header and up to maxSize() register
 * entries, and getFlashSize returns the same byte count.
 */
package certa.vics.compiler;

import certa.vics.Utils;

import java.util.ArrayList;

public class ModbusMasterRequest {
	protected String varCmdStr;
	protected String varResultStr;
	protected String varErrCountStr;
	public Variable varCmd;
	public Variable varResult;
	public Variable varErrCount;
	public int func;
	public int id;
	public int addr;

	/**
	 * Register links in address order: entry i maps to Modbus address addr + i.
	 */
	public final ArrayList<ModbusReg> registers = new ArrayList<ModbusReg>();

	public ModbusMasterRequest(final int func, final int id, final int addr, final String cmdVar, final String resultVar, final String errCountVar) {
		varCmdStr = cmdVar;
		varResultStr = resultVar;
		varErrCountStr = errCountVar;
		this.func = func;
		this.id = id;
		this.addr = addr;
	}

	public ModbusMasterRequest(final int func, final int id, final int addr, final Variable cmdVar, final Variable resultVar, final Variable errCountVar) {
		varCmd = cmdVar;
		varResult = resultVar;
		varErrCount = errCountVar;
		this.func = func;
		this.id = id;
		this.addr = addr;
	}
	
	/**
	 * A link is looked up only when no Variable was given. The command and result must be bool and
	 * the error counter int. Registers are named reg0, reg1 and so on in error messages.
	 */
	protected void resolve(final Program prg) throws SyntaxError {
		if (varCmd == null && !Utils.strEmpty(varCmdStr)) {
			varCmd = prg.locateVar(varCmdStr);
			if (varCmd.type != Variable.TYPE_BOOL)
				throw new SyntaxError("Invalid variable type for request command (must be bool)");
		}
		if (varResult == null && !Utils.strEmpty(varResultStr)) {
			varResult = prg.locateVar(varResultStr);
			if (varResult.type != Variable.TYPE_BOOL)
				throw new SyntaxError("Invalid variable type for request result (must be bool)");
		}
		if (varErrCount == null && !Utils.strEmpty(varErrCountStr)) {
			varErrCount = prg.locateVar(varErrCountStr);
			if (varErrCount.type != Variable.TYPE_INT)
				throw new SyntaxError("Invalid variable type for request errors counter (must be integer)");
		}
		varCmdStr = null;
		varResultStr = null;
		varErrCountStr = null;
		int i = 0;
		for (ModbusReg r : registers)
			r.resolve("reg" + (i++), prg);
	}
	
	protected void allocVar(final Variable var, final int digits) {
		// Address the new register would occupy. For example, addr 0xFFFE with two registers
		// already added gives 0x10000, which is rejected.
		final int addr = this.addr + registers.size();
		if (addr < 0 || addr > 0xffff)
			throw new IndexOutOfBoundsException("Invalid register address: " + addr);
		registers.add(new ModbusReg(var, digits));
	}
	
	protected void allocUnresolved(final String var, final int digits) throws SyntaxError {
		final int addr = this.addr + registers.size();
		if (addr < 0 || addr > 0xffff)
			throw new IndexOutOfBoundsException("Invalid register address: " + addr);
		registers.add(new ModbusReg(var, digits));
	}

	public int normalRegsCount() {
		// Registers beyond the function's limit stay in the list but are neither sized nor
		// written.
		return(Math.min(maxSize(), registers.size()));
	}

	public int getFlashSize() {
		final int s = normalRegsCount();
		if (s > 0)
			return (2 + 2 + 2 + 2 + 1 + 1 + 2 + 2 + s*3);
		else
			return (0);
	}

	public int maxSize() {
		// Register limit per standard Modbus function code: 1, 2 and 15 allow 256, 3, 4 and 16
		// allow 125, and 5 and 6 allow one. Any other code gives 0, so the request is left out of
		// flash.
		if (func == 1 || func == 2 || func == 15)
			return(0x100);
		else if (func == 3 || func == 4 || func == 16)
			return(0x7D);
		else if (func == 5 || func == 6)
			return(1);
		else
			return(0);
	}

	protected int fillFlash(final byte[] buf, int offset) throws SyntaxError {
		if (getFlashSize() == 0)
			return(offset);
		offset = Program.fillWord(getFlashSize(), buf, offset);
		offset = Program.fillWord((varCmd != null) ? varCmd.getAddress() : 0, buf, offset);
		offset = Program.fillWord((varResult != null) ? varResult.getAddress() : 0, buf, offset);
		offset = Program.fillWord((varErrCount != null) ? varErrCount.getAddress() : 0, buf, offset);
		offset = Program.fillByte((byte) func, buf, offset);
		offset = Program.fillByte((byte) id, buf, offset);
		offset = Program.fillWord(addr, buf, offset);
		final int count = normalRegsCount();
		offset = Program.fillWord(count, buf, offset);
		for (int i = 0; i < count; i++) {
			final ModbusReg r = registers.get(i);
			int addr = 0;
			int type = 0;
			// A register with no variable is written as address 0 and type 0, which keeps later
			// entries at their positions.
			if (r.var != null) {
				addr = r.var.getAddress();
				type = Program.varTypeEncode(r.var.type, r.digits);
			}
			offset = Program.fillWord(addr, buf, offset);
			offset = Program.fillByte((byte) type, buf, offset);
		}
		return(offset);
	}
}
