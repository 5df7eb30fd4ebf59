/*
 * Turns a loaded Program back into its line-based text form and writes it to a PrintWriter. The
 * output runs in this order: a memory-usage header, the file header, variable blocks, Modbus slave
 * profiles, ports, schedules, the menu tree and the code, then End and the extra data. The fbd
 * flag drops user variable blocks and code. Every helper is static and writes one block, with
 * keyword lines opening and closing it. main loads the file named by its first argument, prints to
 * standard output and reports any Throwable as an ERROR line, with a stack trace only when the
 * debug system property is set.
 */
package certa.vics.util;

import certa.vics.Utils;
import certa.vics.compiler.AMenuItem;
import certa.vics.compiler.Argument;
import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.Command;
import certa.vics.compiler.CompilerError;
import certa.vics.compiler.Device;
import certa.vics.compiler.MenuItemMenu;
import certa.vics.compiler.MenuItemVariable;
import certa.vics.compiler.MenuString;
import certa.vics.compiler.ModbusMasterProfile;
import certa.vics.compiler.ModbusMasterRequest;
import certa.vics.compiler.ModbusReg;
import certa.vics.compiler.ModbusSlaveProfile;
import certa.vics.compiler.Port;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;

import java.io.PrintWriter;
import java.util.ArrayList;

public class ExportSource {

    private ExportSource() {
    }

    public static void printSource(Program program, PrintWriter out, boolean fbd) throws CompilerError {
        // Usage lines start with '#', the same marker used for variable comments and for
        // commented-out END, ENDI and RET commands.
        out.println("# Memory usage (bytes)");
        out.println("#   RAM:     " + program.getRamSize() + ",   (max: " + program.device.RamSize + ")");
        out.println("#   EEPROM:  " + program.getEepromSize() + ",   (max: " + program.device.EepromSize + ")");
        out.println("#   NVRAM:   " + program.getNvramSize() + ",   (max: " + program.device.NvramSize + ")");
        out.println("#   FLASH:   " + program.getFlashSize() + ",   (max: " + program.device.FlashSize + ")");
        out.println("#     Code:           " + program.getAllCodeSize());
        out.println("#     RAM init:       " + program.getRamInitSize());
        out.println("#     Constants:      " + program.getConstantsSize());
        out.println("#     HMI vars:       " + program.getHmiVarsSize());
        out.println("#     Menu:           " + program.getMenuSize());
        out.println("#     Comm. profiles: " + program.getAllCommProfilesSize());
        out.println();

        out.println("FileVersion 600");
        out.println("ID " + program.getEncodedId());
        out.println("CodeCRC " + program.codeCrc);
        out.println("Target " + program.device.PropsFile);
        out.println();

        // System blocks are printed with sysInit true, so only variables with an initial value
        // appear and their comments are dropped.
        printVars(program.device.SysOutVars, out, true, false);
        out.println();
        printVars(program.device.SysStoreVars, out, true, false);
        out.println();
        printVars(program.device.SysExtVars, out, true, false);
        out.println();
        // With fbd set, user constants and variables are skipped here and the code is skipped
        // below. Slave profiles, ports, schedules and the menu are still printed.
        if (!fbd) {
            out.println();
            printVars(program.Constants, out, false, false);
            out.println();
            // RAM variables are the only block printed with allowAlarms true, so the "A " alarm
            // prefix can appear only here.
            printVars(program.RamVars, out, false, true);
            out.println();
            printVars(program.NvramVars, out, false, false);
            out.println();
            printVars(program.EepromVars, out, false, false);
            out.println();
        }
        for (int i = 0; i < program.slaveProfiles.length; i++) {
            printModbusSlave(program.slaveProfiles[i], out);
            out.println();
        }
        for (int i = 0; i < program.rs485Ports.length; i++) {
            // Port numbers in the output are 1-based: rs485Ports[0] is written as "RS485 1".
            printPort("RS485 " + (i + 1), program.rs485Ports[i], out);
            out.println();
        }
        for (int i = 0; i < program.tcpSlavePorts.length; i++) {
            printPort("TCP " + (i + 1), program.tcpSlavePorts[i], out);
            out.println();
        }
        if (program.usbPort != null) {
            printPort("USB", program.usbPort, out);
            out.println();
        }
        if (program.hasSchedule()) {
            printSchedules(program, out);
            out.println();
        }
        printMenu(program, out, "", program.mainMenu);
        if (!fbd) {
            // Stored source lines take precedence and are copied verbatim. MainCode and Subs are
            // regenerated only when codeSource is empty.
            if (program.codeSource.size() > 0) {
                for (String s : program.codeSource) {
                    out.println(s);
                }
            } else {
                printCodeBlock(program.MainCode, program.device, out);
                printSubs(program, out);
            }
        }
        out.println("End");
        out.println(program.extraData);
    }

    /**
     * Each visible variable becomes one indented line between the block name and "End" plus that
     * name. Floats use numToString and every other type uses Round.
     */
    private static void printVars(VariablesBlock vd, PrintWriter out, boolean sysInit, boolean allowAlarms) {
        out.println(vd.name);
        for (Variable v : vd.map.values()) {
            if (v.hidden) {
                continue;
            }
            
            String init = "";
            if (v.hasInitValue()) {
                init = " = ";
                if (v.type == Variable.TYPE_FLOAT) {
                    init += Utils.numToString(v.initValue);
                } else {
                    init += Utils.Round(v.initValue);
                }
                // The first array value comes from v itself, so the loop starts at 1. For a
                // 3-element array the line ends in " = a b c", where a is v's value and b and c
                // come from items 1 and 2.
                if (v.arrayItems != null) {
                    for (int i = 1; i < v.arrayItems.length; i++) {
                        Variable v1 = v.arrayItems[i];
                        if (v1.type == Variable.TYPE_FLOAT) {
                            init += " " + Utils.numToString(v1.initValue);
                        } else {
                            init += " " + Utils.Round(v1.initValue);
                        }
                    }
                }
            } else if (sysInit) {
                continue;
            }

            String comment = "";
            if (!Utils.strEmpty(v.comment) && !sysInit) {
                comment = " # " + v.comment;
            }
            if (v.arrayItems != null) {
                // Arrays print as Type.name{count}; for example a 4-item array gives "{4}".
                out.println("  " + Variable.typeToString(v.type) + "." + v.arrayName() + "{" + v.arrayItems.length + "}" + init + comment);
            } else {
                out.println("  " + (allowAlarms && v.alarm ? "A " : "") + Variable.typeToString(v.type) + "." + v.name + init + comment);
            }
        }
        out.println("End" + vd.name);
    }

    /**
     * "0" stands in for an absent variable, the same placeholder used for empty register slots.
     */
    private static String mbVar(Variable var) {
        if (var != null) {
            return var.fullName();
        }
        return "0";
    }

    /**
     * An RS485 master port prints its MASTER timing line, then each request with its register
     * list. Every other port prints one SLAVE line with the 1-based profile number, or 0 when it
     * has none.
     */
    private static void printPort(String name, Port port, PrintWriter out) {
        if (port.type == Port.PortType.RS485 && port.isRs485Master) {
            out.println("Port " + name + (port.isRs485TcpGateway ? " TCPGW" : " NoTCPGW"));
            ModbusMasterProfile mb = port.masterProfile;
            out.println("  MASTER " + mb.timeout + " " + mb.pause + " " + mb.vxModules);
            for (int i = 0; i < mb.requests.size(); i++) {
                ModbusMasterRequest rq = mb.requests.get(i);
                out.println("  REQUEST " + rq.func + " " + rq.id + " " + rq.addr + " " + mbVar(rq.varCmd) + " " + mbVar(rq.varResult) + " " + mbVar(rq.varErrCount));
                for (int j = 0; j < rq.registers.size(); j++) {
                    ModbusReg r = rq.registers.get(j);
                    if (r.var != null) {
                        String k = "";
                        if (r.var.type == Variable.TYPE_FLOAT) {
                            // Float registers carry " $ " plus their digit count after the
                            // variable name; other types print the name alone.
                            k = " $ " + r.digits;
                        }
                        out.println("    " + r.var.fullName() + k);
                    } else {
                        out.println("    0");
                    }
                }
            }
        } else {
            out.println("Port " + name);
            String tgw = "";
            if (port.type == Port.PortType.RS485) {
                // Only RS485 slave ports append the gateway target, shifted to 1-based like the
                // port number.
                tgw = " " + (port.gatewayTargetRS485index + 1);
            }
            if (port.slaveProfile != null) {
                out.println("  SLAVE " + (port.slaveProfile.index + 1) + tgw);
            } else {
                out.println("  SLAVE 0");
            }
        }
        out.println("EndPort");
    }

    private static void printModbusSlave(ModbusSlaveProfile profile, PrintWriter out) {
        out.println("ModbusSlave " + (profile.index + 1));
        printMbSlaveRegs(profile, profile.Inputs, "input", out);
        printMbSlaveRegs(profile, profile.Coils, "coil", out);
        printMbSlaveRegs(profile, profile.IRs, "ir", out);
        printMbSlaveRegs(profile, profile.HRs, "hr", out);
        out.println("EndModbusSlave");
    }

    /**
     * Every list position is printed, empty ones as 0, so each line's index matches its register
     * number; an empty fourth holding register still prints "hr3 0".
     */
    private static void printMbSlaveRegs(ModbusSlaveProfile block, ArrayList<ModbusReg> list, String prefix, PrintWriter out) {
        for (int i = 0; i < list.size(); i++) {
            ModbusReg r = list.get(i);
            if (!block.isEmpty(r)) {
                String k = "";
                if (r.var.type == Variable.TYPE_FLOAT) {
                    k = " $ " + r.digits;
                }
                out.println("  " + prefix + i + " " + r.var.fullName() + k);
            } else {
                out.println("  " + prefix + i + " 0");
            }
        }
    }

    private static void printCodeBlock(CodeBlock cb, Device device, PrintWriter out) {
        out.println(cb.Name);
        printCode(cb, device, out);
        out.println("End" + cb.Name);
    }

    private static void printSubs(Program program, PrintWriter out) {
        for (CodeBlock cb : program.Subs.values()) {
            out.println("Sub " + cb.Name);
            printCode(cb, program.device, out);
            out.println("EndSub");
        }
    }

    /**
     * Before each command, every label whose offset equals the command's offset is printed as
     * ":name", so several labels at one offset all appear.
     */
    private static void printCode(CodeBlock cb, Device device, PrintWriter out) {
        for (Command ci : cb.Items) {
            for (String lbl : cb.Labels.keySet()) {
                if (cb.Labels.get(lbl).intValue() == ci.offset) {
                    out.println(":" + lbl);
                }
            }
            String s = "  " + ci.cmdDef.Name;
            // END, ENDI and RET are written behind '#'.
            if (ci.cmdDef == device.CommandMap.get("END") || ci.cmdDef == device.CommandMap.get("ENDI") || ci.cmdDef == device.CommandMap.get("RET")) {
                s = "#" + s;
            }
            for (Argument arg : ci.Args) {
                if (arg.Type == Argument.TYPE_NUMBER) {
                    s += " " + (Integer) arg.Value;
                } else if (arg.Type == Argument.TYPE_ARRSIZE) {
                    // arguments of this type are not written out
                } else if (arg.Type == Argument.TYPE_VAR) {
                    // Array-typed arguments use the full array name; scalar variables use
                    // fullName.
                    if (arg.def.IsArray) {
                        s += " " + ((Variable) arg.Value).fullArrayName();
                    } else {
                        s += " " + ((Variable) arg.Value).fullName();
                    }
                } else {
                    // Any argument type not handled above is written as its String value.
                    s += " " + (String) arg.Value;
                }
            }
            out.println(s);
        }
    }

    /**
     * Null schedule slots are skipped. Digits are printed only for float variables, and min and
     * max for float or int ones, formatted with the schedule's digit count.
     */
    private static void printSchedules(Program program, PrintWriter out) {
        for (Schedule s : program.Schedules.items) {
            if (s != null) {
                out.println("Schedule " + s.number);
                out.println("  strict " + (s.strict ? "1" : "0"));
                if (s.var != null) {
                    out.println("  var " + s.var.fullName());
                    if (s.var.type == Variable.TYPE_FLOAT) {
                        out.println("  digits " + Integer.toString(s.digits));
                    }
                    if (s.var.type == Variable.TYPE_FLOAT || s.var.type == Variable.TYPE_INT) {
                        out.println("  min " + Utils.FormatDouble(s.min, s.digits));
                        out.println("  max " + Utils.FormatDouble(s.max, s.digits));
                    }
                }
                if (s.enabled != null) {
                    out.println("  enable " + s.enabled.fullName());
                }
                // Weekday indexes 0–6 print as day1–day7, and a day line appears only when its
                // encoding is non-empty.
                for (int i = 0; i < 7; i++) {
                    String ts = s.encodeArray(i);
                    if (!Utils.strEmpty(ts)) {
                        out.println("  day" + (i + 1) + " " + ts);
                    }
                }
                out.println("EndSchedule");
            }
        }
    }

    /**
     * The trailing space lets the result sit directly before the access field, and an empty result
     * leaves no gap.
     */
    private static String visibilityVar(AMenuItem mi) {
        Variable v = mi.getVisibleVar();
        if (v != null) {
            return v.fullName() + " ";
        } else {
            return "";
        }
    }

    /**
     * An empty tab marks the root menu, and each recursion adds two spaces. Items of a first-level
     * submenu are therefore indented by four spaces.
     */
    private static void printMenu(Program program, PrintWriter out, String tab, MenuItemMenu menu) {
        if (Utils.strEmpty(tab)) {
            out.println("RootMenu");
        } else {
            out.println(tab + "Menu " + visibilityVar(menu) + menu.getAccess() + " " + MenuString.makeSaveable(menu.getName()));
        }
        for (AMenuItem mi : menu.items) {
            if (mi instanceof MenuItemMenu) {
                printMenu(program, out, tab + "  ", (MenuItemMenu) mi);
            } else if (mi instanceof MenuItemVariable) {
                MenuItemVariable vmi = (MenuItemVariable) mi;
                out.print(tab + "  " + (vmi.isText ? "VarText " : "VarNum ") + visibilityVar(mi) + vmi.getAccess()
                        + " " + MenuString.makeSaveable(vmi.getName()) + " " + vmi.getVariable().fullName() + (vmi.isWritable() ? " w " : " r "));
                if (vmi.isText) {
                    out.println(vmi.saveStrings());
                } else {
                    // Numeric items always print their digit count; min and max follow only for
                    // writable items.
                    out.println(vmi.getNumDigits() + " " + (vmi.isWritable() ? vmi.getNumMin() + " " + vmi.getNumMax() : ""));
                }
            }
        }
        if (Utils.strEmpty(tab)) {
            // The embedded newline plus println leaves a blank line after the root menu.
            out.println("EndRootMenu\n");
        } else {
            out.println(tab + "EndMenu");
        }
    }
    
    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                System.out.println("Source file name is absent");
                return;
            }
            Program p = new Program();
            p.loadFromFile(args[0], true);
            // The writer is created with autoflush so output appears even if a later step throws.
            printSource(p, new PrintWriter(System.out, true), false);
        } catch (Throwable e) {
            System.out.println("");
            System.out.println("ERROR: " + e.getMessage());
            System.out.println("");
            if (System.getProperty("debug") != null) {
                e.printStackTrace();
            }
        }
    }

}
