/*
 * Loads a source file into a compiled Program and prints an assembler-style listing of it to
 * standard output. printAsm calls makeBinaryData before it reads any size or address. It then
 * prints, in a fixed order: memory usage, system variable defaults, user variables, main code,
 * subprograms, the Modbus table, the RAM init table header, and windows with string lists. The
 * listing ends with the binary dump. Every line except the dump begins with ';', and addressed
 * lines carry a "$hex:" prefix built by codeAddress.
 */
package certa.vics.tools;

import certa.vics.compiler.Argument;
import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.Command;
import certa.vics.compiler.ErrorInFile;
import certa.vics.compiler.ModbusReg;
import certa.vics.compiler.Program;
import certa.vics.compiler.StringList;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.compiler.Window;
import certa.vics.compiler.WindowString;

import java.io.PrintWriter;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;

public class ExportAsm extends Program {
	/**
	 * Private, so instances are created only through main.
	 */
	private ExportAsm() {
	}
	
	
	public void printAsm() throws SyntaxError, ErrorInFile {
		// Must run before the getters and startAddress fields below are read.
		makeBinaryData();
		
		System.out.println("; Source: " + this.SourceFile);
		System.out.println(";");
		System.out.println("; Memory usage (bytes)");
		System.out.println(";   RAM:          " + this.getRamSize() + ",   (max: " + this.device.RamSize + ")");
		System.out.println(";   EEPROM:       " + this.getEepromSize() + ",   (max: " + this.device.EepromSize + ")");
		System.out.println(";   NVRAM:        " + this.getNvramSize() + ",   (max: " + this.device.NvramSize + ")");
		System.out.println(";   FLASH:        " + this.getFlashSize() + ",   (max: " + this.device.FlashSize + ")");
		System.out.println(";     code:       " + this.getAllCodeSize());
		System.out.println(";     modbus:     " + this.getModbusSize());
		System.out.println(";     RAM init:   " + this.getRamInitSize());
		System.out.println(";     windows:    " + this.getWindowsSize());
		System.out.println(";     constants:  " + this.getConstantsSize());
		System.out.println();
		System.out.println();
		
		System.out.println("; System variables default values:");
		System.out.println(";");
		// For system variables, initOnly is true, so only variables with a default value are
		// listed.
		printVars(this.device.SysOutVars, true, true);
		printVars(this.device.SysStoreVars, true, true);
		printVars(this.device.SysExtVars, true, true);
		System.out.println();
		System.out.println();
		
		System.out.println("; Variables and constants:");
		System.out.println(";");
		printVars(this.RamVars, true, false);
		printVars(this.EepromVars, true, false);
		printVars(this.NvramVars, true, false);
		printVars(this.Constants, true, false);
		System.out.println();
		System.out.println();
		
		System.out.println("; Main code at $" + Integer.toHexString(MainCode.startAddress));
		System.out.println(";");
		printCode(MainCode);
		System.out.println();
		System.out.println();
		
		printSubs();
		
		System.out.println("; Modbus table at $" + Integer.toHexString(Modbus.startAddress));
		System.out.println(";");
		// Each printModbus call returns the address just past its table, so Coils, Inputs, HRs and
		// IRs are listed back to back.
		int addr = Modbus.startAddress;
		addr = printModbus(addr, Modbus.Coils, "Coil", false);
		addr = printModbus(addr, Modbus.Inputs, "Input", false);
		addr = printModbus(addr, Modbus.HRs, "HR", true);
		addr = printModbus(addr, Modbus.IRs, "IR", true);
		System.out.println();
		System.out.println();
		
		// The RAM init table is assumed to follow the Modbus table directly. Only this header is
		// printed; its entries are not listed.
		System.out.println("; RAM init table at $" + Integer.toHexString(Modbus.startAddress + Modbus.getSize()));
		System.out.println(";");
		
		System.out.println();
		System.out.println();
		System.out.println("; Windows and strings at $" + Integer.toHexString(getWindowsAddress()));
		System.out.println(";");
		printWindows();
		System.out.println();
		System.out.println();
		
		// Closing this writer also closes System.out, so the dump must remain the last output.
		PrintWriter pw = new PrintWriter(System.out);
		dumpBinaryData(pw);
		pw.close();
		
	}
	
	
	/**
	 * value turns on the "= init" suffix. initOnly skips variables without an initial value. A NaN
	 * initValue means the variable has no initial value.
	 */
	private void printVars(
			VariablesBlock vars,
			boolean value,			
			boolean initOnly)
	{
		for(Variable v : vars.map.values()){
			String init = "";
			// For a non-float variable, an initValue of 2.6 prints as " = 3".
			if(value && (!Double.isNaN(v.initValue))){
				init = " = ";
				// type 3 keeps the raw value, other types are rounded
				if(v.type == Variable.TYPE_FLOAT)
					init += v.initValue;
				else
					init += Math.round(v.initValue);
			}
			if(initOnly && init.isEmpty())
				continue;
			System.out.println(codeAddress(v.getAddress()) + v.fullArrayNameSize() + init);
		}
	}
	
	private String codeAddress(int addr){
		// For example, with a hex string "0100" this gives "; $0100:  " in front of every
		// addressed line.
		return "; $" + wordToHex2(addr) + ":  ";
	}
	
	
	/**
	 * The layout is one count byte, then 2 bytes per register, plus 1 type byte when withType is
	 * set. For example, 3 HRs starting at 100 print the count at 100 and entries at 101, 104 and
	 * 107, and the method returns 110.
	 */
	private int printModbus(int addr, ArrayList<ModbusReg> list, String prefix, boolean withType)
	{
		System.out.println(codeAddress(addr) + prefix + "s count: " + list.size());
		addr++;
		for(int i = 0; i < list.size(); i++){
			ModbusReg r = list.get(i);
			// A null slot is printed as NULL but still advances the address, so the offsets after
			// it stay correct.
			if(r != null)
				System.out.println(codeAddress(addr) + prefix + i + " -> " + r.var.fullName());
			else
				System.out.println(codeAddress(addr) + prefix + i + " -> NULL");
			addr += 2;
			if(withType)
				addr++;	
		}
		return addr;
		
	}
	
	private void printSubs() throws SyntaxError {
		for(CodeBlock cb : this.Subs.values()){
			System.out.println("; Subprogram \"" + cb.Name + "\", address: $" + Integer.toHexString(cb.startAddress));
			System.out.println(";");
			printCode(cb);
			System.out.println();
			System.out.println();
		}
		
	}
	
	private void printCode(CodeBlock cb) throws SyntaxError {
		for(Command ci : cb.Items){
			// All labels are scanned for every command, so each label whose offset matches is
			// printed above it, including several labels at one offset.
			for(String lbl : cb.Labels.keySet())
				if(cb.Labels.get(lbl).intValue() == ci.offset)
					System.out.println("; :" + lbl);
			String s = codeAddress(cb.startAddress + ci.offset) + ci.cmdDef.Name;
			
			// argument types 1 and 5 hold integers, type 2 a variable, the rest a string
			for(Argument arg : ci.Args){
				if(arg.Type == Argument.TYPE_NUMBER){
					s += " " + (Integer)arg.Value;
				}else if(arg.Type == Argument.TYPE_ARRSIZE){
					s += " " + (Integer)arg.Value;
				}else if(arg.Type == Argument.TYPE_VAR){
					// Array arguments print the name in array form; other variables print the full
					// name.
					if(arg.def.IsArray)
						s += " " + ((Variable)arg.Value).fullArrayName();
					else
						s += " " + ((Variable)arg.Value).fullName();
				}else{
					s += " " + (String)arg.Value;
				}
			}
			System.out.println(s);
		}
		
	}
	
	private void printWindowString(String param, WindowString value) {
		System.out.println(";           " + param + " " + value.Source);
		
	}

	private void printWindowWord(String param, int value, String strValue) {
		// Only strValue is printed; the numeric value is ignored.
		System.out.println(";           " + param + " " + strValue);
		
	}
	
	private void printWindowRef(String param, Window w) throws SyntaxError {
		System.out.println(";           " + param + " " + w.Name);
	}
	
	/**
	 * The left and right links are always printed; up and down only when requested.
	 */
	private void printWindowRefs(Window w, boolean up, boolean down) throws SyntaxError {
		if(up)
			printWindowRef("up     ", w.upLink);
		if(down)
			printWindowRef("down   ", w.downLink);
		printWindowRef("left   ", w.leftLink);
		printWindowRef("right  ", w.rightLink);
	}
	
	private void printVar(Window w) {
		System.out.println(";           var     " + w.var.fullName());
		if(w.var.type == Variable.TYPE_FLOAT)
			System.out.println(";           digits  " + w.digits);
	}

	private void printWindows() throws SyntaxError {
		for(Window w : Windows.values()){
			System.out.println(codeAddress(w.startAddress) + "Window " + w.fullName());
			// Password windows have no visible line. For other types, a null visible is printed as
			// "0".
			if(w.type != Window.WindowType.PASSWORD)
				System.out.println(";           visible " + ((w.visible != null) ? w.visible.fullName() : "0"));
			
			if(w.type == Window.WindowType.STATIC){
				printWindowString("title  ", w.title);
				printWindowString("text   ", w.text);
				printWindowRefs(w, true, true);
				
			}else if(w.type == Window.WindowType.DISP_NUM){
				printWindowString("title  ", w.title);
				printVar(w);
				printWindowRefs(w, true, true);
				
			}else if(w.type == Window.WindowType.DISP_TEXT){
				printWindowString("title  ", w.title);
				printVar(w);
				printWindowWord("strings", w.strings.startAddress, w.strings.Name);
				printWindowRefs(w, true, true);
				
			}else if(w.type == Window.WindowType.EDIT_NUM){
				printWindowString("title  ", w.title);
				printVar(w);
				if(w.var.type != Variable.TYPE_BOOL){
					printWindowWord("min    ", w.min, Integer.toString(w.min));
					printWindowWord("max    ", w.max, Integer.toString(w.max));
				}
				printWindowRefs(w, true, false);
				
			}else if(w.type == Window.WindowType.EDIT_TEXT){
				printWindowString("title  ", w.title);
				printVar(w);
				printWindowWord("strings", w.strings.startAddress, w.strings.Name);
				printWindowRefs(w, true, false);
				
			}else if(w.type == Window.WindowType.INST_EDIT){
				printWindowString("title  ", w.title);
				printVar(w);
				if(w.var.type != Variable.TYPE_BOOL){
					printWindowWord("min    ", w.min, Integer.toString(w.min));
					printWindowWord("max    ", w.max, Integer.toString(w.max));
				}
				printWindowRefs(w, true, false);
				
			}else if(w.type == Window.WindowType.PASSWORD){
				printWindowString("title  ", w.title);
				System.out.println(";           level   " + w.level);
				printWindowRef("right  ", w.rightLink);
				printWindowRef("left   ", w.leftLink);
			}else if(w.type == Window.WindowType.TABLEEDIT){
				printVar(w);
				System.out.println(";           titleVar " + w.titleVar.fullName());
				System.out.println(";           titleDigits " + w.titleDigits);
				printWindowWord("min    ", w.min, Integer.toString(w.min));
				printWindowWord("max    ", w.max, Integer.toString(w.max));
				printWindowRef("up     ", w.upLink);
			}
			System.out.println(";");
		}
		// String lists follow the windows, and each entry is shown with its index in the list.
		for(StringList sl : this.Strings.values()){
			System.out.println(codeAddress(sl.startAddress) + "Strings " + sl.Name);
			for(int i = 0; i < sl.Strings.size(); i++){
				WindowString ws = sl.Strings.get(i);
				System.out.println(";           " + i + " " + ws.Source);
			}
			System.out.println(";");
		}
		
	}
	

	public static void main(String[] args){
		try{
			if(args.length == 0){
				System.out.println("Source file name is absent");
				return;
			}
						
			ExportAsm p = new ExportAsm();			
			// The second argument is passed to loadFromFile as true.
			p.loadFromFile(args[0], true);
			p.printAsm();				
		}catch(NoSuchFileException e){
			System.out.println("");
			System.out.println("ERROR. File not found: " + e.getMessage());			
		}catch(Throwable e){			
			System.out.println("");
			System.out.println("ERROR (" + e.getClass().getSimpleName() + "): " + e.getMessage());		
			System.out.println("");	
			// The stack trace is printed only when the debug system property is set to any value,
			// for example with -Ddebug.
			if(System.getProperty("debug") != null)
				e.printStackTrace();
		}
		
	}

}
