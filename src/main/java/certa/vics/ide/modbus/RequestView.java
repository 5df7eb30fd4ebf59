/*
 * Models one Modbus master request in the editor: function code, slave id, start address, command
 * and status variables, and its list of register views. The register count stands in for the
 * request size, and the static checks apply the Modbus limits for each function code. toString
 * shows either a short summary or an error marker when any check fails.
 */
package certa.vics.ide.modbus;

import certa.vics.ide.variables.VariableRef;

import java.util.ArrayList;

public class RequestView {

    public int function;
    public int id;
    public int address;
    public VariableRef varCmd;
    public VariableRef varStatus;

    final ArrayList<RegView> regs = new ArrayList<RegView>();



    public RequestView(int function, int id, int addr, VariableRef varCmd, VariableRef varStatus) {
        this.varCmd = varCmd;
        this.varStatus = varStatus;
        this.function = function;
        this.id = id;
        this.address = addr;
    }

    /**
     * Functions 1, 2, 5 and 15 are the standard Modbus coil and discrete-input functions; the rest
     * act on 16-bit registers.
     */
    public boolean isDiscrete() {
        return function == 1 || function == 2 || function == 5 || function == 15;
    }

    public boolean varsWritable () {
        // True only for the read functions 1..4, whose replies fill the bound variables.
        return function == 1 || function == 2 || function == 3 || function == 4;
    }


    // =====================================

    public static boolean correctId(int id) {
        return id >= 0 && id <= 255;
    }

	public static boolean correctAddress(int addr, int size) {
		// The last address addr+size-1 must stay within 0..65535; for example, addr 65530 passes
		// with size 6 but fails with size 7.
		return addr >= 0 && addr+size <= 65536;
	}

	public static boolean correctSize(int size, int func) {
		// Discrete multi functions allow up to 256 bits, register reads and writes up to 125
		// words, and single writes 0 or 1 item; an unknown function is never correct.
		if (func==1 || func==2 || func==15)
			return size >= 0 && size <= 256;
		if (func==3 || func==4 || func==16)
			return size >= 0 && size <= 125;
		if (func==5 || func==6)
			return size == 0 || size == 1;
		return false;
	}

    public boolean isCorrect() {
        int s = regs.size(); 
        return correctId(id) && correctAddress(address, s) && correctSize(s, function);
    }

	@Override
	public String toString() {
		if (!isCorrect())
            return "--- ОШИБКА! ---";
		// For example, address 10 with 3 regs shows "addr: 10...12", a single reg shows "10", and
		// no regs shows "----".
		return "ID: " + id +
                ", fn: "+function +
                ", addr: "+( regs.size()==0 ? "----" : address + (regs.size()>1 ? "..." + (address+regs.size()-1) : ""));
	}

}
