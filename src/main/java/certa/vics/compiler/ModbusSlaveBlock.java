/*
 * Maps Modbus slave addresses to program variables in four tables (inputs, coils, input registers,
 * holding registers), each indexed directly by register address. Gaps in a table are padded with a
 * shared placeholder created by clear, so clear must run before any allocation. Variables are
 * bound either directly through alloc, which checks their types, or by name through
 * allocUnresolved, which resolveLinks binds later. fillFlash then writes the four tables in the
 * fixed order coils, inputs, holding registers, input registers.
 */
package certa.vics.compiler;

import java.util.ArrayList;

public class ModbusSlaveBlock {
    public static final int REG_INPUT = 1;
    public static final int REG_COIL = 2;
    public static final int REG_IR = 3;
    public static final int REG_HR = 4;

    // дискретки: 1 бит = 1 ячейка = 1 адрес
    public final ArrayList<ModbusReg> Inputs = new ArrayList<ModbusReg>();
    public final ArrayList<ModbusReg> Coils = new ArrayList<ModbusReg>();
    // аналоги: 1 слово = 1 ячейка = 1 адрес
    public final ArrayList<ModbusReg> IRs = new ArrayList<ModbusReg>();
    public final ArrayList<ModbusReg> HRs = new ArrayList<ModbusReg>();

    /**
     * Empties all four tables and creates a new placeholder around the given variable, so later
     * padding and empty checks use this new placeholder.
     */
    public void clear(Variable dumb) {
        Inputs.clear();
        Coils.clear();
        IRs.clear();
        HRs.clear();
        this.dumb = new ModbusReg(dumb, 0);
    }

    /**
     * Shared filler for unassigned addresses; isEmpty compares against it by identity, so an equal
     * but separate ModbusReg counts as occupied.
     */
    ModbusReg dumb;

    public boolean isEmpty(ModbusReg reg) {
        return reg == null || reg == dumb;
    }

    /**
     * Dispatches on the REG_* code; any other code raises SyntaxError before a table is touched.
     */
    public void alloc(int regType, int regAddress, Variable var, int digits) throws SyntaxError {
        if (regType == REG_INPUT) {
            allocInput(var, regAddress);
        }
        else if (regType == REG_COIL) {
            allocCoil(var, regAddress);
        }
        else if (regType == REG_IR) {
            allocIR(var, regAddress, digits);
        }
        else if (regType == REG_HR) {
            allocHR(var, regAddress, digits);
        }
        else
            throw new SyntaxError("Unknown regType: " + regType);
    }

    // ===== Распределение ======================================

    public void allocInput(Variable var, int regAddress) throws SyntaxError {
        allocDiscrete(var, regAddress, Inputs, "Input");
    }

    public void allocCoil(Variable var, int regAddress) throws SyntaxError {
        allocDiscrete(var, regAddress, Coils, "Coil");
    }
    public void allocIR(Variable var, int regAddress, int digits) throws SyntaxError {
        allocAnalog(var, regAddress, digits, IRs, "IR");
    }
    public void allocHR(Variable var, int regAddress, int digits) throws SyntaxError {
        allocAnalog(var, regAddress, digits, HRs, "HR");
    }

    // тут только bool
    private void allocDiscrete(Variable var, int addr, ArrayList<ModbusReg> list, String regType) throws SyntaxError {
        // A null var passes the check, and allocReg then only pads the table up to addr without
        // assigning anything.
        if (var != null && var.type != Variable.TYPE_BOOL)
            throw new SyntaxError("Invalid variable type for "+regType+" (must be bool)");
        allocReg(var, addr, 0, list, regType);
    }

    // digits проверяются только для типа 3, для остальных обнуляются
    private void allocAnalog(Variable var, int addr, int digits, ArrayList<ModbusReg> list, String regType) throws SyntaxError {
        // A float keeps its digits only in the range 0..3; for example, an int variable given
        // digits 2 is stored with 0.
        if (var != null) {
            if (var.type == Variable.TYPE_FLOAT) {
                if (digits < 0 || digits > 3)
                    throw new SyntaxError("Invalid "+regType+" digits: " + digits + " (must be 0..3)");
            } else
                digits = 0;
        }
        allocReg(var, addr, digits, list, regType);
    }

    //==== Распределение, общая часть =====================================
    private void allocReg(Variable var, int addr, int digits, ArrayList<ModbusReg> list, String regType) throws SyntaxError {
        // The address check throws IndexOutOfBoundsException, not SyntaxError, so callers that
        // catch only SyntaxError will not catch it.
        if (addr < 0 || addr > 65535)
            throw new IndexOutOfBoundsException("Invalid " + regType + " address: " + addr);

        // расширим список
        list.ensureCapacity(addr+1);
        // For example, addr 3 on an empty list adds placeholders at indices 0..3, and index 3 is
        // then replaced below, so the table size is always the highest used address plus one.
        for (int i=list.size(); i<=addr; i++)
            list.add(dumb);

        // проверим, не занято ли
        ModbusReg r = list.get(addr);
        // A second binding to the same address is rejected, and the message names the variable
        // already linked there.
        if (!isEmpty(r))
            throw new SyntaxError("Modbus "+regType+""+addr+" already linked with \"" + r.var.fullName() + "\"");

        // все ок, можно присвоить!
        if (var != null)
            list.set(addr, new ModbusReg(var, digits));
    }


    // ===== для записи в таблицу ===============================

    public int getFlashSize() {
        // The 4 is the four length bytes; each coil or input entry takes an address word, and each
        // register entry also takes a type byte. For example, 2 coils and 1 HR give 4+4+3 = 11.
        return 4 + Coils.size()*2 + Inputs.size()*2 + HRs.size()*3 + IRs.size()*3;
    }

    /**
     * Writes one length byte and then, for each address slot, the variable's address word, plus an
     * encoded type byte when withType is set; placeholder slots are written from the placeholder's
     * variable.
     */
    private int fillModbusClientTable(ArrayList<ModbusReg> list, boolean withType, byte[] buf, int offset) throws SyntaxError {
        // длина таблицы - один байт
        if (list.size() > 255)
            throw new SyntaxError("Too many Modbus registers: " + list.size() + " (max: 255)");
        offset = Program.fillByte((byte) list.size(), buf, offset);
        for (int i=0; i<list.size(); i++) {
            ModbusReg r = list.get(i);
            // адрес переменной
            int  addr = 0;
            // тип переменной
            int  type = 0;
            if (r != null) {
                addr = r.var.getAddress();
                type = Program.varTypeEncode(r.var.type, r.digits);
            }
            offset = Program.fillWord(addr, buf, offset);
            if (withType)
                offset = Program.fillByte((byte)type, buf, offset);
        }
        return offset;
    }

    /**
     * The write order differs from the declaration order (HRs before IRs), and readers of the
     * table rely on the exact sequence written here.
     */
    public int fillFlash(byte[] buf, int offset) throws SyntaxError {
        offset = fillModbusClientTable(Coils,false, buf, offset);
        offset = fillModbusClientTable(Inputs,false, buf, offset);
        offset = fillModbusClientTable(HRs,true, buf, offset);
        offset = fillModbusClientTable(IRs,true, buf, offset);
        return offset;
    }





    // ===== Отложенное распределение переменных ======================================

    public void allocUnresolved(int regType, int regAddress, String var, int digits) throws SyntaxError {
        // The name cannot be type-checked yet, so the bool and digits checks of alloc are skipped
        // here, and IR and HR digits are stored unchecked.
        if (regType == REG_INPUT) {
            allocRegUnres(var, regAddress, 0, Inputs, "Input");
        }
        else if (regType == REG_COIL) {
            allocRegUnres(var, regAddress, 0, Coils, "Coil");
        }
        else if (regType == REG_IR) {
            allocRegUnres(var, regAddress, digits, IRs, "IR");
        }
        else if (regType == REG_HR) {
            allocRegUnres(var, regAddress, digits, HRs, "HR");
        }
        else
            throw new SyntaxError("Unknown regType: " + regType);
    }

    /**
     * Follows the same pad, check and set steps as allocReg, but it stores the name and reports
     * clashes through varStr.
     */
    private void allocRegUnres(String var, int addr, int digits, ArrayList<ModbusReg> list, String regType) throws SyntaxError {
        if (addr < 0 || addr > 65535)
            throw new IndexOutOfBoundsException("Invalid " + regType + " address: " + addr);

        // расширим список
        list.ensureCapacity(addr+1);
        for (int i=list.size(); i<=addr; i++)
            list.add(dumb);

        // проверим, не занято ли
        ModbusReg r = list.get(addr);
        if (!isEmpty(r))
            throw new SyntaxError("Modbus "+regType+""+addr+" already linked with \"" + r.varStr + "\"");

        // все ок, можно присвоить (хоть и неразрешенную)
        if (var != null)
            list.set(addr, new ModbusReg(var, digits));
    }


    /**
     * Each table is walked from address 0, and the name passed for each slot is built from its
     * table and address, for example "IR5" for the sixth input register.
     */
    protected void resolveLinks(Program prg) throws SyntaxError {
        int i = 0;
        for (ModbusReg r : Inputs)
            r.resolveBool("Input"+i++, prg);
        i = 0;
        for (ModbusReg r : Coils)
            r.resolveBool("Coil"+i++, prg);
        i = 0;
        for (ModbusReg r : IRs)
            r.resolve("IR"+i++, prg);
        i = 0;
        for (ModbusReg r : HRs)
            r.resolve("HR"+i++, prg);
    }
}
