/*
 * Binds a command name to the code the device gives for that name and to its argument definitions.
 * A null array becomes an empty one.
 */
package certa.vics.compiler;

public class CommandDef {
  /** Command symbolic name. */
  public final String Name;
  /** Command code. */
  public final int Code;

  private final ArgumentDef[] EMPTY = new ArgumentDef[0];

  /** Arguments definitions. */
  public final ArgumentDef[] Args;

  public CommandDef(String name, Device device, ArgumentDef[] args) throws ErrorInFile {
    this.Name = name;
    this.Code = device.getInt(name);
    if (args != null)
      this.Args = args;
    else
      this.Args = EMPTY;
  }
  
} // CommandDef class
