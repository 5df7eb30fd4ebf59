/*
 * Maps the Modbus register addresses of a port to program variables, with one list for each
 * register kind (inputs, coils, input registers, holding registers) in which the list index is the
 * register address. Registers are bound either at once to variables through alloc, which checks
 * types, or by name through allocUnresolved, whose names resolveLinks later turns into variables.
 * Gaps below a used address are filled with a shared filler record that clear sets, so clear
 * should run before any allocation. getSize gives the table's byte count, and slave copies the
 * lists for a slave port.
 */
package certa.vics.compiler;

import java.util.ArrayList;

public class ModbusBlock {
    /**
     * Register kinds accepted by alloc and allocUnresolved; any other number is rejected with a
     * SyntaxError.
     */
    public final static int REG_INPUT = 1;
    public final static int REG_COIL = 2;
    public final static int REG_IR = 3;
    public final static int REG_HR = 4;

    /**
     * Each list's index is the register address, so its size is the highest used address plus one,
     * filler slots included.
     */
    public final ArrayList<ModbusReg> Inputs = new ArrayList<>();
    public final ArrayList<ModbusReg> Coils = new ArrayList<>();
    public final ArrayList<ModbusReg> IRs = new ArrayList<>();
    public final ArrayList<ModbusReg> HRs = new ArrayList<>();

    public int startAddress;
    /**
     * Shared filler for unused addresses, built around the variable given to clear; until clear
     * runs it is null, and isEmpty treats null in the same way.
     */
    ModbusReg dumb;


    public ModbusBlock() {
    }

    public void clear(Variable dumb) {
        Inputs.clear();
        Coils.clear();
        IRs.clear();
        HRs.clear();
        this.dumb = new ModbusReg(dumb, 0);
    }

    /**
     * Compares by reference, so only the filler object itself or null counts as empty, not a
     * record with equal contents.
     */
    public boolean isEmpty(ModbusReg reg) {
        return (reg == null) || (reg == dumb);
    }

    // a port's table: requests of a master port (null for a slave port)
    ModbusMasterBlock master;

    public ModbusMasterBlock master() {
        return master;
    }

    // the registers of a slave port as a slave block (null for a master port)
    public ModbusSlaveBlock slave() {
        if (master != null) {
            return null;
        }
        // The new block gets new lists that hold the same register records and the same filler
        // object, not copies of them.
        ModbusSlaveBlock s = new ModbusSlaveBlock();
        s.dumb = dumb;
        s.Inputs.addAll(Inputs);
        s.Coils.addAll(Coils);
        s.IRs.addAll(IRs);
        s.HRs.addAll(HRs);
        return s;
    }

    public void alloc(int regType, int regAddress, Variable var, int digits) throws SyntaxError {
        if (regType == REG_INPUT) {
            allocInput(var, regAddress);
        } else if (regType == REG_COIL) {
            allocCoil(var, regAddress);
        } else if (regType == REG_IR) {
            allocIR(var, regAddress, digits);
        } else if (regType == REG_HR) {
            allocHR(var, regAddress, digits);
        } else {
            throw new SyntaxError("Unknown regType: " + regType);
        }
    }

    //=== Inputs ===
    public void allocInput(Variable var, int regAddress) throws SyntaxError {
        allocDigital(var, regAddress, Inputs, "Input");
    }

    //=== Coils ===
    public void allocCoil(Variable var, int regAddress) throws SyntaxError {
        allocDigital(var, regAddress, Coils, "Coil");
    }

    //=== input registers (analog) ===
    public void allocIR(Variable var, int regAddress, int digits) throws SyntaxError {
        allocAnalog(var, regAddress, digits, IRs, "IR");
    }

    //=== holding registers (analog) ===
    public void allocHR(Variable var, int regAddress, int digits) throws SyntaxError {
        allocAnalog(var, regAddress, digits, HRs, "HR");
    }



    //============ INTERNALS ====================================================================


    private void allocDigital(Variable var, int addr, ArrayList<ModbusReg> list, String regType) throws SyntaxError {
        // A null variable passes the type check, so an address can be reserved without binding
        // anything to it.
        if (var != null && (var.type != Variable.TYPE_BOOL)) {
            throw new SyntaxError("Invalid variable type for " + regType + " (must be bool)");
        }
        allocReg(var, addr, 0, list, regType);
    }

    private void allocAnalog(Variable var, int addr, int digits, ArrayList<ModbusReg> list, String regType) throws SyntaxError {
        if (var != null) {
            if (var.type == Variable.TYPE_BOOL) {
                throw new SyntaxError("Invalid variable type for " + regType + " (must be int or float)");
            }
            // Only floats keep their digits, which must be 0..3; an int variable always gets 0
            // digits whatever was asked, and a null variable keeps the digits given.
            if (var.type == Variable.TYPE_FLOAT) {
                if ((digits < 0) || (digits > 3))
                    throw new SyntaxError("Invalid " + regType + " digits: " + digits + " (must be 0..3)");
            } else {
                digits = 0;
            }
        }
        allocReg(var, addr, digits, list, regType);
    }

    private void allocReg(Variable var, int addr, int digits, ArrayList<ModbusReg> list, String regType) throws SyntaxError {
        // Addresses outside 0..65535 raise an unchecked IndexOutOfBoundsException rather than a
        // SyntaxError.
        if ((addr < 0) || (addr > 0xffff))
            throw new IndexOutOfBoundsException("Invalid " + regType + " address: " + addr);

        // fill the gap up to addr with empty records
        list.ensureCapacity(addr+1);
        // For example, with 3 entries and addr 5 the loop adds fillers at 3, 4 and 5, and the slot
        // at 5 is then replaced below.
        for (int i=list.size(); i<=addr; i++) {
            list.add(dumb);
        }


        ModbusReg r = list.get(addr);
        // A slot is taken if it holds anything but the filler, so binding the same address twice
        // fails and names the variable already there; with a null var the slot stays a filler.
        if (!isEmpty(r)) {
            throw new SyntaxError(
                    "Modbus " + regType + "" + addr + " already linked with \"" + r.var.fullName() + "\""
            );
        } else if (var != null) {
            list.set(addr, new ModbusReg(var, digits));
        }
    }

    //============================================================================================

    public int getSize() {
        // Four fixed bytes plus 2 per digital slot and 3 per analog slot, filler slots included;
        // coils up to address 4 and two holding registers give 4 + 5*2 + 2*3 = 20.
        return 4 + Coils.size() * 2 + Inputs.size() * 2 + HRs.size() * 3 + IRs.size() * 3;
    }

    /**
     * Same dispatch as alloc but with names only: no type or digits check happens here, and the
     * digital kinds always get 0 digits.
     */
    public void allocUnresolved(int regType, int regAddress, String var, int digits) throws SyntaxError {
        if (regType == REG_INPUT) {
            allocRegUnres(var, regAddress, 0, Inputs, "Input");
        } else if (regType == REG_COIL) {
            allocRegUnres(var, regAddress, 0, Coils, "Coil");
        } else if (regType == REG_IR) {
            allocRegUnres(var, regAddress, digits, IRs, "IR");
        } else if (regType == REG_HR) {
            allocRegUnres(var, regAddress, digits, HRs, "HR");
        } else {
            throw new SyntaxError("Unknown regType: " + regType);
        }
    }

    private void allocRegUnres(String var, int addr, int digits, ArrayList<ModbusReg> list, String regType) throws SyntaxError {
        if ((addr < 0) || (addr > 0xffff))
            throw new IndexOutOfBoundsException("Invalid " + regType + " address: " + addr);

        // fill the gap up to addr with empty records
        list.ensureCapacity(addr+1);
        for (int i=list.size(); i<=addr; i++) {
            list.add(dumb);
        }


        ModbusReg r = list.get(addr);
        if (!isEmpty(r)) {
            // The message names the existing record by its stored name string.
            throw new SyntaxError(
                    "Modbus " + regType + "" + addr + " already linked with \"" + r.varStr + "\""
            );
        } else if (var != null) {
            list.set(addr, new ModbusReg(var, digits));
        }
    }

    /**
     * Each label joins the kind with the list index, which is the register address, so the fourth
     * coil is labelled Coil3; digital lists resolve as bools and analog lists through resolve, and
     * filler records are visited too.
     */
    protected void resolveLinks(Program prg) throws SyntaxError {
        int i = 0;
        for (ModbusReg r : Inputs) {
            r.resolveBool("Input" + i++, prg);
        }
        i = 0;
        for (ModbusReg r : Coils) {
            r.resolveBool("Coil" + i++, prg);
        }
        i = 0;
        for (ModbusReg r : IRs) {
            r.resolve("IR" + i++, prg);
        }
        i = 0;
        for (ModbusReg r : HRs) {
            r.resolve("HR" + i++, prg);
        }
    }
}
