/*
 * Turns a loaded Program back into its text source form and writes it to a PrintWriter.
 * printSource writes a '#'-prefixed memory-usage header, then the file keys and the sections in a
 * fixed order: variable blocks, Modbus registers, string lists, schedules, archive, windows, key
 * bindings, code, and finally "End" followed by the program's extra data. Most sections are framed
 * by a name line and a matching "End" line, and each private helper writes one kind of section. No
 * state is kept between calls; every method is static and passes the same writer along. main loads
 * a file named on the command line and prints its source to standard output.
 */
package certa.vics.tools;

import certa.vics.Utils;
import certa.vics.compiler.Archive;
import certa.vics.compiler.Argument;
import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.Command;
import certa.vics.compiler.Device;
import certa.vics.compiler.ModbusBlock;
import certa.vics.compiler.ModbusReg;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.StringList;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.compiler.Window;
import certa.vics.compiler.WindowString;

import java.io.PrintWriter;
import java.util.ArrayList;

public class ExportSource {

    /**
     * The class has only static members, and the private constructor stops anyone from creating an
     * instance.
     */
    private ExportSource() {
    }

    /**
     * When noCode is true, the program's own constant and variable blocks and all code are left
     * out. The system variable blocks, Modbus, strings, schedules, archive, windows and keys are
     * still written.
     */
    public static void printSource(Program program, PrintWriter writer, boolean noCode) {
        final String TAB = "  ";

        // Each header line starts with "#" and shows the used size next to the device limit taken
        // from program.device.
        writer.println("# Memory usage (bytes)");
        writer.println("# " + TAB + "RAM:         " + program.getRamSize() + ",   (max: " + program.device.RamSize + ")");
        writer.println("# " + TAB + "EEPROM:      " + program.getEepromSize() + ",   (max: " + program.device.EepromSize + ")");
        writer.println("# " + TAB + "NVRAM:       " + program.getNvramSize() + ",   (max: " + program.device.NvramSize + ")");
        writer.println("# " + TAB + "FLASH:       " + program.getFlashSize() + ",   (max: " + program.device.FlashSize + ")");
        // The system data size is the gap between the flash start and the code start. For example,
        // FlashStart 0 and CodeStart 512 give 512.
        writer.println("# " + TAB + TAB + "system data:  " + (program.device.CodeStart - program.device.FlashStart));
        writer.println("# " + TAB + TAB + "schedule:     60");
        writer.println("# " + TAB + TAB + "code:         " + program.getAllCodeSize());
        writer.println("# " + TAB + TAB + "modbus:       " + program.getModbusSize());
        writer.println("# " + TAB + TAB + "RAM init:     " + program.getRamInitSize());
        writer.println("# " + TAB + TAB + "windows:      " + program.getWindowsSize());
        writer.println("# " + TAB + TAB + "arc. strings: " + program.archive.getFlashSize());
        writer.println("# " + TAB + TAB + "constants:    " + program.getConstantsSize());
        writer.println();

        writer.println("FileVersion 4");
        // An empty program id is written as "_" so that the ID line always has a value after the
        // keyword.
        writer.println("ID " + (Utils.strEmpty(program.getProgId()) ? "_" : program.getProgId()));
        writer.println("CodeCRC " + program.codeCrc);
        writer.println("Target " + program.device.PropsFile);

        // For system blocks sysInit is true, so only variables with an initial value are listed,
        // and their comments are dropped.
        printVars(program.device.SysOutVars, writer, true);
        printVars(program.device.SysStoreVars, writer, true);

        printVars(program.device.SysExtVars, writer, true);


        if (!noCode) {
            printVars(program.Constants, writer, false);
            printVars(program.RamVars, writer, false);
            printVars(program.NvramVars, writer, false);
            printVars(program.EepromVars, writer, false);
        }

        writer.println("Modbus");
        // All four register tables use the same block, because isEmpty is checked on the block for
        // each register.
        printModbus(program.Modbus, program.Modbus.Inputs, "input", writer);
        printModbus(program.Modbus, program.Modbus.Coils, "coil", writer);
        printModbus(program.Modbus, program.Modbus.IRs, "ir", writer);
        printModbus(program.Modbus, program.Modbus.HRs, "hr", writer);
        writer.println("EndModbus");

        printStrings(program, writer);
        printSchedules(program, writer);

        writer.println("Archive");
        Archive arc = program.archive;
        // Each archive slot gets one line. A slot with no variable prints "0", so the positions of
        // the later slots stay the same.
        for (int i = 0; i < arc.size(); i++) {
            Variable v = arc.getVar(i);
            if (v != null)
                writer.println(TAB + v.fullName() + " " + arc.getString1(i).Source + " " + arc.getString2(i).Source);
            else
                writer.println(TAB + "0");
        }
        writer.println("EndArchive");

        printWindows(program,writer);
        printKeys(program, writer);

        if (!noCode) {
            // If the program kept its original code lines, they are printed as they are. Otherwise
            // the code is rebuilt from the compiled commands of the main block and the
            // subroutines.
            if (program.codeSource.size() > 0)
                for (String s : program.codeSource) {
                    writer.println(s);
                }
            else {
                printCodeBlock(program.MainCode, program.device, writer);
                printSubs(program, writer);
            }
        }

        writer.println("End");
        writer.println(program.extraData);
    }

    // при sysInit выводятся только переменные с начальным значением и без комментариев
    private static void printVars(VariablesBlock vd, PrintWriter writer, boolean sysInit) {
        final String TAB = "  ";

        writer.println(vd.name);
        for (Variable v : vd.map.values()) {
            if (v.hidden)
                continue;
            String init = "";
            // Float values go through numToString and other types are rounded. For an array, the
            // array variable's own initial value comes first, followed by the items from index 1.
            // Only the array variable's hasInitValue is checked to decide this.
            if (v.hasInitValue()) {
                init = " = ";
                if (v.type == Variable.TYPE_FLOAT)
                    init += Utils.numToString(v.initValue);
                else
                    init += Utils.Round(v.initValue);
                if (v.arrayItems != null)
                    for (int i = 1; i < v.arrayItems.length; i++) {
                        Variable v1 = v.arrayItems[i];
                        if (v1.type == Variable.TYPE_FLOAT)
                            init += " " + Utils.numToString(v1.initValue);
                        else
                            init += " " + Utils.Round(v1.initValue);
                    }
            } else if (sysInit) // переменная без начального значения пропускается
                continue;
            // A comment is added after "#" only for non-system blocks and only when it is not
            // empty.
            String comment = Utils.strEmpty(v.comment) || sysInit ? "" : (" # " + v.comment);
            // Arrays are written as type.name{length}. For example, a three-item array is written
            // with {3} and followed by up to three initial values.
            if (v.arrayItems != null) {
                writer.println(TAB +
                        Variable.typeToString(v.type) + "." + v.arrayName() + "{" + v.arrayItems.length + "}" + init + comment);
            } else
                writer.println(TAB +
                        Variable.typeToString(v.type) + "." + v.name + init + comment);
        }
        writer.println("End" + vd.name);
    }

    /**
     * The number after the prefix is the register's position in the list. Empty registers still
     * print "0" so that the numbering matches the positions. Float registers also get " $ " and
     * their digit count.
     */
    private static void printModbus(ModbusBlock block, ArrayList<ModbusReg> list, String prefix, PrintWriter writer) {
        for (int i = 0; i < list.size(); i++) {
            ModbusReg r = list.get(i);
            if (!block.isEmpty(r)) {
                String k = "";
                if (r.var.type == Variable.TYPE_FLOAT)
                    k = " $ " + r.digits;
                writer.println("  " + prefix + i + " " + r.var.fullName() + k);
            } else
                writer.println("  " + prefix + i + " 0");
        }
    }

    /**
     * Used only for the main block, whose closing line is "End" plus the block name. Subroutines
     * use the fixed "Sub"/"EndSub" form instead.
     */
    private static void printCodeBlock(CodeBlock cb, Device device, PrintWriter writer) {
        writer.println(cb.Name);
        printCode(cb, device, writer);
        writer.println("End" + cb.Name);
    }

    private static void printSubs(Program program, PrintWriter writer) {
        for (CodeBlock cb : program.Subs.values()) {
            writer.println("Sub " + cb.Name);
            printCode(cb, program.device, writer);
            writer.println("EndSub");
        }
    }

    /**
     * Before each command, every label whose stored offset equals the command's offset is printed
     * as ":label". This means several labels can come before one command. The whole label map is
     * scanned again for every command.
     */
    private static void printCode(CodeBlock cb, Device device, PrintWriter writer) {
        for (Command ci : cb.Items) {
            for (String label : cb.Labels.keySet()) {
                if (cb.Labels.get(label).intValue() == ci.offset)
                    writer.println(":" + label);
            }

            String s = "  " + ci.cmdDef.Name;
            // END, ENDI and RET commands are found by comparing them with the device's command
            // definitions. Their lines then begin with "#", the same marker used for the header
            // lines.
            if (ci.cmdDef == device.CommandMap.get("END") || ci.cmdDef == device.CommandMap.get("ENDI") || ci.cmdDef == device.CommandMap.get("RET"))
                s = "#" + s;

            for (Argument arg : ci.Args) {
                // Array-size arguments produce no text. Variable arguments use the full array name
                // when the command definition marks that argument as an array. Any other argument
                // type is cast to String, so it must hold a String value.
                if (arg.Type == Argument.TYPE_NUMBER) {
                    s += " " + ((Integer) arg.Value).intValue();
                } else if (arg.Type == Argument.TYPE_ARRSIZE)
                    continue;
                else if (arg.Type == Argument.TYPE_VAR) {
                    if (arg.def.IsArray)
                        s += " " + ((Variable) arg.Value).fullArrayName();
                    else
                        s += " " + ((Variable) arg.Value).fullName();
                } else
                    s += " " + ((String) arg.Value);
            }
            writer.println(s);
        }
    }

    private static void printStrings(Program program, PrintWriter writer) {
        for (StringList sl : program.Strings.values()) {
            writer.println("Strings " + sl.Name);
            // Each string is numbered from 0 in list order before its source text.
            int i = 0;
            for (WindowString ws : sl.Strings) {
                writer.println("  " + i + " " + ws.Source);
                i++;
            }
            writer.println("EndStrings");
        }
    }

    /**
     * Each flag decides whether that direction gets a line. A link that points back to the window
     * itself is written as "0".
     */
    private static void printWindowLinks(Window w, boolean up, boolean down, boolean left, boolean right, PrintWriter writer) {
        if (up) writer.println("  up " + (w.upLink != w ? w.upLink.Name : "0"));
        if (down) writer.println("  down " + (w.downLink != w ? w.downLink.Name : "0"));
        if (left) writer.println("  left " + (w.leftLink != w ? w.leftLink.Name : "0"));
        if (right) writer.println("  right " + (w.rightLink != w ? w.rightLink.Name : "0"));
    }

    private static void printSchedules(Program program, PrintWriter writer) {
        // Schedule slots that are null are skipped completely, with no placeholder. This differs
        // from the Modbus and archive sections.
        for (Schedule s : program.Schedules.items) {
            if (s != null) {
                writer.println("Schedule " + s.number);
                writer.println("  strict " + (s.strict ? "1" : "0"));
                if (s.var != null) {
                    writer.println("  var " + s.var.fullName());
                    // The digits line appears only for float variables. Min and max appear for int
                    // and float variables and are formatted with the schedule's digit count.
                    if (s.var.type == Variable.TYPE_FLOAT)
                        writer.println("  digits " + Integer.toString(s.digits));
                    if (s.var.type == Variable.TYPE_FLOAT || s.var.type == Variable.TYPE_INT) {
                        writer.println("  min " + Utils.FormatDouble(s.min, s.digits));
                        writer.println("  max " + Utils.FormatDouble(s.max, s.digits));
                    }
                }
                if (s.enabled != null)
                    writer.println("  enable " + s.enabled.fullName());

                // The seven day entries are numbered day1 to day7. A day whose encoded text is
                // empty gets no line.
                for (int i = 0; i < 7; i++) {
                    String ts = s.encodeArray(i);
                    if (!Utils.strEmpty(ts)) {
                        int day = i + 1;
                        writer.println("  day" + day + " " + ts);
                    }
                }
                writer.println("EndSchedule");
            }
        }
    }

    private static void printWindows(Program program, PrintWriter writer) {
        for (Window w : program.Windows.values()) {
            writer.println("Window " + w.fullName());
            // Password windows have no visible line. For the other window types, a missing
            // visibility variable is written as "0".
            if (w.type != Window.WindowType.PASSWORD)
                writer.println("  visible " + (w.visible != null ? w.visible.fullName() : "0"));
            if (w.type == Window.WindowType.STATIC) {
                writer.println("  title " + w.title.Source);
                writer.println("  text " + w.text.Source);
                // Static and display windows write all four links. Edit, schedule and archive
                // windows leave out the down link. Password windows write only the left and right
                // links.
                printWindowLinks(w, true, true, true, true, writer);
            } else if (w.type == Window.WindowType.DISP_NUM) {
                writer.println("  title " + w.title.Source);
                writer.println("  var " + w.var.fullName());
                if (w.var.type == Variable.TYPE_FLOAT)
                    writer.println("  digits " + w.digits);
                printWindowLinks(w, true, true, true, true, writer);
            } else if (w.type == Window.WindowType.DISP_TEXT) {
                writer.println("  title " + w.title.Source);
                writer.println("  var " + w.var.fullName());
                writer.println("  strings " + w.strings.Name);
                printWindowLinks(w, true, true, true, true, writer);
            } else if (w.type == Window.WindowType.EDIT_NUM) {
                writer.println("  title " + w.title.Source);
                writer.println("  var " + w.var.fullName());
                if (w.var.type == Variable.TYPE_FLOAT)
                    writer.println("  digits " + w.digits);
                if (w.var.type == Variable.TYPE_INT || w.var.type == Variable.TYPE_FLOAT) {
                    writer.println("  min " + w.min);
                    writer.println("  max " + w.max);
                }
                printWindowLinks(w, true, false, true, true, writer);
            } else if (w.type == Window.WindowType.EDIT_TEXT) {
                writer.println("  title " + w.title.Source);
                writer.println("  var " + w.var.fullName());
                writer.println("  strings " + w.strings.Name);
                printWindowLinks(w, true, false, true, true, writer);
            } else if (w.type == Window.WindowType.INST_EDIT) {
                writer.println("  title " + w.title.Source);
                writer.println("  var " + w.var.fullName());
                if (w.var.type == Variable.TYPE_FLOAT)
                    writer.println("  digits " + w.digits);
                if (w.var.type == Variable.TYPE_INT || w.var.type == Variable.TYPE_FLOAT) {
                    writer.println("  min " + w.min);
                    writer.println("  max " + w.max);
                }
                printWindowLinks(w, true, false, true, true, writer);
            } else if (w.type == Window.WindowType.PASSWORD) {
                writer.println("  title " + w.title.Source);
                writer.println("  level " + w.level);
                printWindowLinks(w, false, false, true, true, writer);
            } else if (w.type == Window.WindowType.TABLEEDIT) {
                // Table-edit windows have no title and no visible-variable check beyond the common
                // line. They always write digits, min and max, and only the up link, which is
                // written inline with the same self-link rule as printWindowLinks.
                writer.println("  var " + w.var.fullArrayName());
                writer.println("  digits " + w.digits);
                writer.println("  titleVar " + w.titleVar.fullArrayName());
                writer.println("  titleDigits " + w.titleDigits);
                writer.println("  min " + w.min);
                writer.println("  max " + w.max);
                writer.println("  up " + (w.upLink != w ? w.upLink.Name : "0"));
            } else if (w.type == Window.WindowType.SCHEDULE) {
                writer.println("  title " + w.title.Source);
                writer.println("  text " + w.text.Source);
                // schedule number
                writer.println("  schedindex " + w.schedule);
                printWindowLinks(w, true, false, true, true, writer);
            } else if (w.type == Window.WindowType.ARCHIVE) {
                writer.println("  title " + w.title.Source);
                writer.println("  text " + w.text.Source);
                printWindowLinks(w, true, false, true, true, writer);
            } else
                throw new IllegalStateException("Invalid window type: " + w.type);
            writer.println("EndWindow");
        }
    }

    // соответствие "кнопкам" и "окнам"
    private static void printKeys(Program program, PrintWriter writer) {
        writer.println("Keys");
        // KEYS and keyWindows are read in parallel by index. Keys with no window are written as
        // "0".
        for (int i = 0; i < Program.KEYS.length; i++) {
            Window w = program.keyWindows[i];
            writer.println("  " + Program.KEYS[i] + " " + (w != null ? w.Name : "0"));
        }
        writer.println("EndKeys");
    }

    public static void main(String[] args) {
        try {
            // With no argument, a message is printed and the method returns without loading
            // anything.
            if (args.length == 0) {
                System.out.println("Source file name is absent");
                return;
            }
            Program p = new Program();
            p.loadFromFile(args[0], true);
            // The PrintWriter is created with auto-flush, so every println reaches standard output
            // right away.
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
