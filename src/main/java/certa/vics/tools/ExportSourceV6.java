/*
 * Rebuilds text source from a loaded program and writes it in the "FileVersion 600" layout.
 * printSource first stores the program's device in _device, then writes a memory-usage header,
 * system variable initial values, user variable blocks, Modbus slave maps, RS485 port settings,
 * schedules, an empty root menu and the code, ending with "End" and the program's extra data.
 * Every system variable name passes through fixSysVars, which aborts the export on some names and
 * renames others. main loads the file named by its first argument and prints the result to
 * standard output.
 */
package certa.vics.tools;

import certa.vics.Utils;
import certa.vics.compiler.Argument;
import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.Command;
import certa.vics.compiler.Device;
import certa.vics.compiler.ModbusBlock;
import certa.vics.compiler.ModbusMasterBlock;
import certa.vics.compiler.ModbusMasterRequest;
import certa.vics.compiler.ModbusReg;
import certa.vics.compiler.ModbusSlaveBlock;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;

import java.io.PrintWriter;
import java.util.ArrayList;

public class ExportSourceV6{

/**
 * Private so the class is never instantiated; every member is static.
 */
private ExportSourceV6(){
} // of constructor

/**
 * Set at the start of each printSource call and read by fixedFullName, so calling fixedFullName
 * before any printSource call fails with a NullPointerException.
 */
static Device _device;

// Если в коде нашли такие переменные - ругнуться на них
static String fixSysVars( String s ) throws Exception{
	// The test is a plain substring search over the whole text, so a match anywhere aborts the
	// export, even inside a longer name.
	if( s.contains( "SysIn.i.CycleMax" ) ||
		s.contains( "SysIn.i.CycleMean" ) ||
		s.contains( "SysOut.f.FDO1_PWM" ) ||
		s.contains( "SysOut.f.FDO2_PWM" ) ||
		s.contains( "SysStore.b.FDO1_Config" ) ||
		s.contains( "SysStore.b.FDO2_Config" ) ||
		s.contains( "SysStore.f.AO1_U0" ) ||
		s.contains( "SysStore.f.AO1_U100" ) ||
		s.contains( "SysStore.f.AO2_U0" ) ||
		s.contains( "SysStore.f.AO2_U100" ) ||
		s.contains( "SysStore.f.AO3_U0" ) ||
		s.contains( "SysStore.f.AO3_U100" ) ||
		s.contains( "SysStore.f.AO4_U0" ) ||
		s.contains( "SysStore.f.AO4_U100" ) ||
		s.contains( "SysStore.f.AO5_U0" ) ||
		s.contains( "SysStore.f.AO5_U100" ) ||
		s.contains( "SysStore.f.AO6_U0" ) ||
		s.contains( "SysStore.f.AO6_U100" ) ||
		s.contains( "SysStore.f.AO7_U0" ) ||
		s.contains( "SysStore.f.AO7_U100" ) ||
		s.contains( "SysStore.f.AO8_U0" ) ||
		s.contains( "SysStore.f.AO8_U100" )
		){
		// The message lists short names only, without the SysIn/SysOut/SysStore prefixes.
		throw new Exception( "Нужно убрать из программы все ссылки " +
			"на такие переменные:\n" +
			"FDO1_Config,\n" +
			"FDO2_Config,\n" +
			"FDO1_PWM,\n" +
			"FDO2_PWM,\n" +
			"AO1_U0,\n" +
			"AO1_U100,\n" +
			"...\n" +
			"AO8_U0,\n" +
			"AO8_U100,\n" +
			"CycleMax,\n" +
			"CycleMean"
		);
	}
	// AI names are literal replacements. AO1 to AO4 use \b so only whole names change:
	// "SysOut.f.AO1" becomes "SysOut.f.AO1_V", while "SysOut.f.AO10" and an existing
	// "SysOut.f.AO1_V" are left alone because no word boundary follows the digit.
	return s.replace( "SysIn.f.AI1_0-10V", "SysIn.f.AI1_V" )
		.replace( "SysIn.f.AI2_0-10V", "SysIn.f.AI2_V" )
		.replace( "SysIn.f.AI3_0-10V", "SysIn.f.AI3_V" )
		.replace( "SysIn.f.AI4_0-10V", "SysIn.f.AI4_V" )
		.replace( "SysIn.f.AI5_0-10V", "SysIn.f.AI5_V" )
		.replace( "SysIn.f.AI6_0-10V", "SysIn.f.AI6_V" )
		.replace( "SysIn.f.AI7_0-10V", "SysIn.f.AI7_V" )
		.replace( "SysIn.f.AI8_0-10V", "SysIn.f.AI8_V" )
		.replaceAll( "SysOut\\.f\\.AO1\\b", "SysOut.f.AO1_V" )
		.replaceAll( "SysOut\\.f\\.AO2\\b", "SysOut.f.AO2_V" )
		.replaceAll( "SysOut\\.f\\.AO3\\b", "SysOut.f.AO3_V" )
		.replaceAll( "SysOut\\.f\\.AO4\\b", "SysOut.f.AO4_V" )
		.replace( "SysStore.i.Net_N1", "SysStore.i.RS485_1_ID" )
		.replace( "SysStore.i.Net_N2", "SysStore.i.RS485_2_ID" )
		.replace( "SysStore.i.Net_Speed1", "SysStore.i.RS485_1_Speed" )
		.replace( "SysStore.i.Net_Speed2", "SysStore.i.RS485_2_Speed" )
		.replace( "SysStore.i.Net_StopBits1", "SysStore.i.RS485_1_StopBits" )
		.replace( "SysStore.i.Net_StopBits2", "SysStore.i.RS485_2_StopBits" )
		.replace( "SysStore.i.Net_Parity1", "SysStore.i.RS485_1_Parity" )
		.replace( "SysStore.i.Net_Parity2", "SysStore.i.RS485_2_Parity" );
}

/**
 * Only variables from the device's four system blocks are renamed; variables from any other block
 * keep their fullName().
 */
static String fixedFullName( Variable var ) throws Exception{
	if( var.block == _device.SysInVars || var.block == _device.SysOutVars || var.block == _device.SysStoreVars || var.block == _device.SysExtVars ){
		return fixSysVars( var.fullName() );
	} // if sysXXX
	return var.fullName();
} // of fixedFullName()

/**
 * Trailing whitespace is cut first. Any remaining character at or below 32 (space included) or
 * above 126 becomes '_', so "My Prog  " gives "My_Prog". An empty id stays empty.
 */
static String encodeId( String id ){
	// удаляем пробельные символы справа
	int len = id.length() - 1;
	while( len >= 0 && Character.isWhitespace( id.charAt( len ) ) ) len--;
	id = id.substring( 0, len + 1 );
	// Заменяем все коды <32 и >126 подчёркиванием
	StringBuilder sb = new StringBuilder();
	for( int i = 0; i < id.length(); i++ ){
		char c = id.charAt( i );
		if( c <= 32 || c > 126 ){
			c = '_';
		}
		sb.append( c );
	}
	return sb.toString();
} // of encodeId()

public static void printSource( Program program, PrintWriter out, boolean fbd ) throws Exception{
	_device = program.device;
	out.println( "# Exported for ViCS v6.x" );
	out.println();
	out.println( "# Memory usage (bytes)" );
	// These lines start with '#' and show each memory area's usage next to the device limit.
	out.println( "#   RAM:         " + program.getRamSize() + ",   (max: " + program.device.RamSize + ")" );
	out.println( "#   EEPROM:      " + program.getEepromSize() + ",   (max: " + program.device.EepromSize + ")" );
	out.println( "#   NVRAM:       " + program.getNvramSize() + ",   (max: " + program.device.NvramSize + ")" );
	out.println( "#   FLASH:       " + program.getFlashSize() + ",   (max: " + program.device.FlashSize + ")" );
	out.println( "#     code:         " + program.getAllCodeSize() );
	out.println( "#     RAM init:     " + program.getRamInitSize() );
	out.println();
	out.println( "FileVersion 600" );
	out.println( "ID " + encodeId( program.getProgId() ) );
	out.println( "CodeCRC " + program.codeCrc );
	out.println( "Target " + program.device.PropsFile );
	// SysInVars is not written. The other system blocks list only variables that have an initial
	// value, using their renamed names.
	printVars( program.device.SysOutVars, out, true );
	printVars( program.device.SysStoreVars, out, true );
	printVars( program.device.SysExtVars, out, true );
	// With fbd set, user variable blocks and code are left out; system blocks, Modbus, ports,
	// schedules and the menu are still written.
	if( !fbd ){
		printVars( program.Constants, out, false );
		printVars( program.RamVars, out, false );
		printVars( program.NvramVars, out, false );
		printVars( program.EepromVars, out, false );
	}
	printModbusSlave( "ModbusSlave 1", program.Modbus1, out );
	printModbusSlave( "ModbusSlave 2", program.Modbus2, out );
	// The third slave block is always written empty.
	printModbusSlave( "ModbusSlave 3", null, out );
	printRS485Port( 1, program.Modbus1, out );
	printRS485Port( 2, program.Modbus2, out );
	if( program.hasSchedule() ){
		printSchedules( program, out );
		out.println();
	} // if
	printMenu( program, out );
	if( !fbd ){
		// Stored source lines are copied verbatim, without fixSysVars. Otherwise the main block
		// and the subs are printed from compiled commands.
		if( program.codeSource.size() > 0 ){
			for( String s : program.codeSource ){
				out.println( s );
			}
		} else{
			printCodeBlock( program.MainCode, program.device, out );
			printSubs( program, out );
		}
	}
	out.println( "End" );
	// extraData is checked too, so a forbidden name there throws after most of the output has
	// already been written.
	out.println( fixSysVars( program.extraData ) );
} // of printSource()

private static void printVars( VariablesBlock vd, PrintWriter out, boolean sysInit ) throws Exception{
	out.println( vd.name );
	for( Variable v : vd.map.values() ){
		if( !v.hidden ){
			String init = "";
			// Floats use numToString and other types use Round. For an array, v's own value comes
			// first, followed by arrayItems from index 1, giving " = a0 a1 a2".
			if( v.hasInitValue() ){
				init = " = ";
				// тип 3 - float
				if( v.type == Variable.TYPE_FLOAT )
					init += Utils.numToString( v.initValue );
				else
					init += Utils.Round( v.initValue );
				if( v.arrayItems != null ){
					for( int i = 1; i < v.arrayItems.length; i++ ){
						Variable v1 = v.arrayItems[i];
						if( v1.type == Variable.TYPE_FLOAT )
							init += " " + Utils.numToString( v1.initValue );
						else
							init += " " + Utils.Round( v1.initValue );
					}
				} // if is array
			} else{
				// In system blocks, a variable without an initial value is skipped entirely.
				if( sysInit ) continue; // пропускаем переменные без инициализации
			}
			String comment = Utils.strEmpty( v.comment ) || sysInit ? "" : " # " + v.comment;
			String vname = v.name;
			if( sysInit ){
				// The renamed full name loses the block name plus three characters. For
				// "SysOut.f.AO1" → "SysOut.f.AO1_V", that removes "SysOut.f." and leaves "AO1_V";
				// the type prefix is then rebuilt from v.type.
				vname = fixSysVars( v.fullName() ).substring( v.block.name.length() + 3 );
			}
			// Arrays print as arrayName{count}, and the system rename is not applied to them.
			if( v.arrayItems != null ){
				out.println( "  " + Variable.typeToString( v.type ) + "." +
					v.arrayName() + "{" + v.arrayItems.length + "}" + init + comment );
			} else{
				out.println( "  " + Variable.typeToString( v.type ) + "." + vname + init + comment );
			}
		} // if not hidden
	}
	out.println( "End" + vd.name );
} // of printVars()

/**
 * A missing variable is written as the literal 0.
 */
private static String mbVar( Variable var ) throws Exception{
	return var != null ? fixedFullName( var ) : "0";
} // of mbVar()

private static void printRS485Port( int portNumber, ModbusBlock block, PrintWriter out ) throws Exception{
	if( block == null ) return;
	// A master setting takes precedence. A slave port gets only its port number.
	if( block.master() != null ){
		out.println( "Port RS485 " + portNumber + " NoTCPGW" );
		ModbusMasterBlock mb = block.master();
		out.println( "  MASTER " + mb.timeout + " " + mb.pause + " 0" );
		for( int i = 0; i < mb.requests.size(); i++ ){
			ModbusMasterRequest rq = mb.requests.get( i );
			// Each request line holds the function, device id, start address and command variable;
			// the register lines that follow keep their order, and an empty slot is written as 0
			// so positions do not shift.
			out.println( "  REQUEST " + rq.func + " " + rq.id + " " + rq.addr + " " +
				mbVar( rq.varCmd ) + " 0 0" );
			for( int j = 0; j < rq.registers.size(); j++ ){
				ModbusReg r = rq.registers.get( j );
				if( r.var != null ){
					String k = "";
					// Float registers get " $ digits", giving the number of decimal digits.
					if( r.var.type == Variable.TYPE_FLOAT ){
						k = " $ " + r.digits;
					}
					out.println( "    " + fixedFullName( r.var ) + k );
				} else{
					out.println( "    0" );
				}
			}
		}
		out.println( "EndPort" );
	} else if( block.slave() != null ){
		out.println( "Port RS485 " + portNumber );
		out.println( "  SLAVE " + portNumber + " 0" );
		out.println( "EndPort" );
	} // if slave
} // of printRS485Port()

private static void printModbusSlave( String blockName, ModbusBlock block, PrintWriter out ) throws Exception{
	// The header and footer are written even when the block is null or is a master, so the file
	// always has both slave sections for ports 1 and 2.
	out.println( blockName );
	ModbusSlaveBlock sb = block != null ? block.slave() : null;
	if( sb != null ){
		printMbSlaveRegs( sb, sb.Inputs, "input", out );
		printMbSlaveRegs( sb, sb.Coils, "coil", out );
		printMbSlaveRegs( sb, sb.IRs, "ir", out );
		printMbSlaveRegs( sb, sb.HRs, "hr", out );
	}
	out.println( "EndModbusSlave" );
} // of printModbusSlave()

private static void printMbSlaveRegs( ModbusSlaveBlock block, ArrayList<ModbusReg> list, String prefix, PrintWriter out ) throws Exception{
	for( int i = 0; i < list.size(); i++ ){
		ModbusReg r = list.get( i );
		if( !block.isEmpty( r ) ){
			String k = "";
			if( r.var.type == Variable.TYPE_FLOAT ){
				k = " $ " + r.digits;
			}
			// The list index becomes part of the name ("hr3"), and empty entries are still written
			// as 0 so later indexes keep their position.
			out.println( "  " + prefix + i + " " + fixedFullName( r.var ) + k );
		} else{
			out.println( "  " + prefix + i + " 0" );
		}
	}
}

private static void printCodeBlock( CodeBlock cb, Device device, PrintWriter out ) throws Exception{
	out.println( cb.Name );
	printCode( cb, device, out );
	out.println( "End" + cb.Name );
} // of printCodeBlock()

private static void printSubs( Program program, PrintWriter out ) throws Exception{
	for( CodeBlock cb : program.Subs.values() ){
		out.println( "Sub " + cb.Name );
		printCode( cb, program.device, out );
		out.println( "EndSub" );
	}
} // of printSubs()

private static void printCode( CodeBlock cb, Device device, PrintWriter out ) throws Exception{
	for( Command ci : cb.Items ){
		// Every label whose offset equals this command's offset is written before it, so one
		// command can carry several labels.
		for( String lbl : cb.Labels.keySet() ){
			if( cb.Labels.get( lbl ) == ci.offset ){
				out.println( ":" + lbl );
			}
		}
		String s = "  " + ci.cmdDef.Name;
		// Все end* сделаем комментариями
		if( ci.cmdDef == device.CommandMap.get( "END" ) ||
			ci.cmdDef == device.CommandMap.get( "ENDI" ) ||
			ci.cmdDef == device.CommandMap.get( "RET" )
			){
			s = "#" + s;
		}
		for( Argument arg : ci.Args ){
			if( arg.Type == Argument.TYPE_NUMBER ){
				// Array-size arguments are dropped. Array variables use fullArrayName without the
				// system rename, while scalar variables go through fixedFullName.
				s += " " + ( (Integer)arg.Value );
			} else if( arg.Type == Argument.TYPE_ARRSIZE ){
				// аргумент этого типа не выводится
				continue;
			} else if( arg.Type == Argument.TYPE_VAR ){
				if( arg.def.IsArray ){
					s += " " + ( (Variable)arg.Value ).fullArrayName();
				} else{
					s += " " + fixedFullName( (Variable)arg.Value );
				}
			} else{
				s += " " + (String)arg.Value;
			} // if ARG_xxx
		} // for args
		out.println( s );
	} // for commands
} // printCode()

private static void printSchedules( Program program, PrintWriter out ) throws Exception{
	for( Schedule s : program.Schedules.items ){
		// Null slots in the schedule list are skipped.
		if( s != null ){
			out.println( "Schedule " + s.number );
			out.println( "  strict " + ( s.strict ? "1" : "0" ) );
			if( s.var != null ){
				out.println( "  var " + fixedFullName( s.var ) );
				// digits is written only for float variables, but it also sets the format of min
				// and max for both float and int.
				if( s.var.type == Variable.TYPE_FLOAT ){
					out.println( "  digits " + Integer.toString( s.digits ) );
				}
				if( s.var.type == Variable.TYPE_FLOAT || s.var.type == Variable.TYPE_INT ){
					out.println( "  min " + Utils.FormatDouble( s.min, s.digits ) );
					out.println( "  max " + Utils.FormatDouble( s.max, s.digits ) );
				}
			} // if var
			if( s.enabled != null ){
				out.println( "  enable " + fixedFullName( s.enabled ) );
			} // if enabled
			// Days are numbered 1 to 7, and a day with empty encoded text is omitted.
			for( int i = 0; i < 7; i++ ){
				String ts = s.encodeArray( i );
				if( !Utils.strEmpty( ts ) ){
					out.println( "  day" + ( i + 1 ) + " " + ts );
				}
			} // of for i
			out.println( "EndSchedule" );
		} // if not null
	} // for
} // of printSchedules()

private static void printMenu( Program program, PrintWriter out ){
	out.println( "RootMenu" );
	// The embedded newline adds a blank line after the empty menu.
	out.println( "EndRootMenu\n" );
} // of printMenu()

public static void main( String[] args ){
	try{
		if( args.length == 0 ){
			System.out.println( "Source file name is absent" );
			return;
		}
		Program p = new Program();
		// Errors of any kind are caught and reported as a message on standard output. The stack
		// trace is printed only when the "debug" system property is set.
		p.loadFromFile( args[0], true );
		printSource( p, new PrintWriter( System.out, true ), false );
	} catch( Throwable e ){
		System.out.println( "" );
		System.out.println( "ERROR: " + e.getMessage() );
		System.out.println( "" );
		if( System.getProperty( "debug" ) != null ){
			e.printStackTrace();
		}
	}
} // of main()
}
