/*
 * Holds one command of a code block: its definition, its byte offset from the block start, its
 * source line and the arguments that the add methods append in order. CodeBlock places the next
 * command at this offset plus getSize, so all arguments must be added before the block's next
 * addItem call.
 */
package certa.vics.compiler;

import java.util.ArrayList;

public class Command {
  /** Command definition */
  public final CommandDef cmdDef;
  /** List of arguments */
  public final ArrayList<Argument> Args = new ArrayList<Argument>();
  /** Offset of the command relative to block start */
  public final int offset;
  /** Source line number */
  public final int srcLine;

  public Command(CommandDef cmdDef, int offset, int srcLine) {
    this.cmdDef = cmdDef;
    this.offset = offset;
    this.srcLine = srcLine;
  }
  
  /**
   * twoByte selects TYPE_ARRSIZE, which has Size 2; otherwise the argument is TYPE_NUMBER with
   * Size 1.
   */
  public Argument addNumArg(ArgumentDef argDef, int value, boolean twoByte) {
    Argument arg = new Argument(argDef, twoByte ? Argument.TYPE_ARRSIZE : Argument.TYPE_NUMBER, new Integer(value));
    this.Args.add(arg);
    return arg;
  }

  public Argument addVarArg(ArgumentDef argDef, Variable var) {
    Argument arg = new Argument(argDef, Argument.TYPE_VAR, var);
    this.Args.add(arg);
    return arg;
  }

  /**
   * Only the name is stored here; CodeBlock.resolveLabels later sets address, matching the name
   * without regard to case.
   */
  public Argument addLabelArg(ArgumentDef argDef, String label) {
    Argument arg = new Argument(argDef, Argument.TYPE_LABEL, label);
    this.Args.add(arg);
    return arg;
  }

  public Argument addSubCallArg(ArgumentDef argDef, String label) {
    Argument arg = new Argument(argDef, Argument.TYPE_SUB, label);
    this.Args.add(arg);
    return arg;
  }
  
  /** Returns command length */
  public int getSize() { 
    // Two bytes for the command plus each argument's Size, so a number argument and a variable
    // argument give 2+1+2 = 5.
    int len = 2;
    for (Argument arg : Args)
      len += arg.Size;
    return len;
  }
    
}
