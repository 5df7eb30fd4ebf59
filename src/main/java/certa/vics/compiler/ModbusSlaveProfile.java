/*
 * Holds a slave's address map for the four Modbus tables (discrete inputs, coils, input registers
 * and holding registers), each as a list indexed directly by register address. clear must run
 * first, because it empties the tables and creates the shared placeholder used to pad gaps.
 * Allocation fills slots by Variable or by name and rejects out-of-range or already-used
 * addresses. resolveLinks turns names into variables and checks their types. fillFlash then writes
 * the four table sizes followed by each table's entries, and getFlashSize gives the same byte
 * count.
 */
package certa.vics.compiler;

import java.util.ArrayList;

public class ModbusSlaveProfile {
	public final ArrayList<ModbusReg> Inputs = new ArrayList<ModbusReg>();
	public final ArrayList<ModbusReg> Coils = new ArrayList<ModbusReg>();
	public final ArrayList<ModbusReg> IRs = new ArrayList<ModbusReg>();
	public final ArrayList<ModbusReg> HRs = new ArrayList<ModbusReg>();
	public final int index;
	/**
	 * Shared placeholder that pads unused addresses. isEmpty compares by identity, so a slot is
	 * free while it holds this object or null.
	 */
	ModbusReg dumb;

	public final static int REG_INPUT = 1;
	public final static int REG_COIL = 2;
	public final static int REG_IR = 3;
	public final static int REG_HR = 4;

	public ModbusSlaveProfile(final int index) {
		this.index = index;
	}

	public void clear(final Variable dumb) {
		Inputs.clear(); Coils.clear();
		IRs.clear(); HRs.clear();
		this.dumb = new ModbusReg(dumb, 0);
	}

	public boolean isEmpty(final ModbusReg reg) {
		return (reg == null || reg == dumb);
	}

	public void alloc(final int regType, final int regAddress, final Variable var, final int digits) throws SyntaxError {
		if (regType == REG_INPUT)
			allocInput(var, regAddress);
		else if (regType == REG_COIL)
			allocCoil(var, regAddress);
		else if (regType == REG_IR)
			allocIR(var, regAddress, digits);
		else if (regType == REG_HR)
			allocHR(var, regAddress, digits);
		else
			throw new SyntaxError("Unknown regType: " + regType);
	}

	public void allocInput(final Variable var, final int regAddress) throws SyntaxError {
		allocDiscrete(var, regAddress, Inputs, "Input");
	}

	public void allocCoil(final Variable var, final int regAddress) throws SyntaxError {
		allocDiscrete(var, regAddress, Coils, "Coil");
	}

	public void allocIR(final Variable var, final int regAddress, final int digits) throws SyntaxError {
		allocAnalog(var, regAddress, digits, IRs, "IR");
	}

	public void allocHR(final Variable var, final int regAddress, final int digits) throws SyntaxError {
		allocAnalog(var, regAddress, digits, HRs, "HR");
	}

	/**
	 * Inputs and coils accept only bool variables and always store 0 digits.
	 */
	private void allocDiscrete(final Variable var, final int addr, final ArrayList<ModbusReg> list, final String regType) throws SyntaxError {
		if (var != null && var.type != Variable.TYPE_BOOL)
			throw new SyntaxError("Invalid variable type for " + regType + " (must be bool)");
		allocReg(var, addr, 0, list, regType);
	}

	private void allocAnalog(final Variable var, final int addr, int digits, final ArrayList<ModbusReg> list, final String regType)  throws SyntaxError {
		// With a null variable the address is still padded and checked for duplicates, but it is
		// left free.
		if (var != null) {
			if (var.type == Variable.TYPE_FLOAT) {
				if (digits < 0 || digits > 3)
					throw new SyntaxError("Invalid " + regType + " digits: " + digits + " (must be 0..3)");
			} else
				digits = 0;
		}
		allocReg(var, addr, digits, list, regType);
	}

	private void allocReg(final Variable var, final int addr, final int digits, final ArrayList<ModbusReg> list, final String regType) throws SyntaxError {
		if (addr < 0 || addr > 0xffff)
			throw new IndexOutOfBoundsException("Invalid " + regType + " address: " + addr);
		// Pads every address up to addr with the placeholder so that list.get(addr) is valid; for
		// example, allocating HR 5 in an empty table adds six placeholders for 0..5.
		list.ensureCapacity(addr + 1);
		for (int i = list.size(); i <= addr; i++)
			list.add(dumb);
		final ModbusReg r = list.get(addr);
		// Any real link already at the address is a duplicate and fails compilation.
		if (!isEmpty(r))
			throw new SyntaxError("Modbus " + regType + "" + addr + " already linked with \"" + r.var.fullName() + "\"");
		if (var != null)
			list.set(addr, new ModbusReg(var, digits));
	}

	public int getFlashSize() {
		// Nine header bytes (one byte plus four 2-byte words), plus 2 bytes per coil or input
		// entry and 3 per register entry, since register entries also carry a type byte.
		return (3 + 3 + 3 + Coils.size() * 2 + Inputs.size() * 2 + HRs.size() * 3 + IRs.size() * 3);
	}

	private int fillModbusClientTable(final ArrayList<ModbusReg> list, final boolean withType, final byte[] buf, int offset) throws SyntaxError {
		for (int i = 0; i < list.size(); i++) {
			final ModbusReg r = list.get(i);
			int addr = 0;
			int type = 0;
			if (r != null) {
				addr = r.var.getAddress();
				type = Program.varTypeEncode(r.var.type, r.digits);
			}
			offset = Program.fillWord(addr, buf, offset);
			if (withType)
				offset = Program.fillByte((byte) type, buf, offset);
		}
		return (offset);
	}

	public int fillFlash(final byte[] buf, int offset) throws SyntaxError {
		// The header lists the sizes in the order coils, inputs, HRs, IRs, the same order in which
		// the tables follow. The first byte is always 0.
		offset = Program.fillByte((byte) 0, buf, offset);
		offset = Program.fillWord(Coils.size(), buf, offset);
		offset = Program.fillWord(Inputs.size(), buf, offset);
		offset = Program.fillWord(HRs.size(), buf, offset);
		offset = Program.fillWord(IRs.size(), buf, offset);
		offset = fillModbusClientTable(Coils, false, buf, offset);
		offset = fillModbusClientTable(Inputs, false, buf, offset);
		offset = fillModbusClientTable(HRs, true, buf, offset);
		offset = fillModbusClientTable(IRs, true, buf, offset);
		return(offset);
	}
	
	/**
	 * Same dispatch as alloc, but it stores variable names for resolveLinks; inputs and coils get
	 * 0 digits.
	 */
	public void allocUnresolved(final int regType, final int regAddress, final String var, final int digits) throws SyntaxError {
		if (regType == REG_INPUT)
			allocRegUnres(var, regAddress, 0, Inputs, "Input");
		else if (regType == REG_COIL)
			allocRegUnres(var, regAddress, 0, Coils, "Coil");
		else if (regType == REG_IR)
			allocRegUnres(var, regAddress, digits, IRs, "IR");
		else if (regType == REG_HR)
			allocRegUnres(var, regAddress, digits, HRs, "HR");
		else
			throw new SyntaxError("Unknown regType: " + regType);
	}

	private void allocRegUnres(final String var, final int addr, final int digits, final ArrayList<ModbusReg> list, final String regType) throws SyntaxError {
		if (addr < 0 || addr > 0xffff)
			throw new IndexOutOfBoundsException("Invalid " + regType + " address: " + addr);
		list.ensureCapacity(addr + 1);
		for (int i = list.size(); i <= addr; i++)
			list.add(dumb);
		final ModbusReg r = list.get(addr);
		if (!isEmpty(r))
			throw new SyntaxError("Modbus " + regType + "" + addr + " already linked with \"" + r.varStr + "\"");
		if (var != null)
			list.set(addr, new ModbusReg(var, digits));
	}

	protected void resolveLinks(final Program prg) throws SyntaxError {
		int i = 0;
		// Inputs and coils must resolve to bool. Each error names the entry by table and position,
		// for example Coil3.
		for (final ModbusReg r : Inputs)
			r.resolveBool("Input" + (i++), prg);
		i = 0;
		for (final ModbusReg r : Coils)
			r.resolveBool("Coil" + (i++), prg);
		i = 0;
		for (final ModbusReg r : IRs)
			r.resolve("IR" + (i++), prg);
		i = 0;
		for (final ModbusReg r : HRs)
			r.resolve("HR" + (i++), prg);
	}
}
