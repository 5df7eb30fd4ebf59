package certa.vics.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A block of commands laid out by byte offset. Labels map to offsets relative to the block start.
 */
public class CodeBlock {
  /** Name of the block */
  public final String Name;
  /** Code of the block as array of CodeLine */
  public final ArrayList<Command> Items = new ArrayList<Command>();
  /** List of labels defined in this block */
  public final LinkedHashMap<String, Integer> Labels = new LinkedHashMap<String, Integer>(); 
  /** Start address in the Flash after compilation */
  public int startAddress = 0;
  
  public CodeBlock(String name) {
    this.Name = name;
  }
  
  public void clear() {
    Items.clear();
    Labels.clear();
    lastItem = null;
  }
  
  /** Last item in the list */
  private Command lastItem;
  
  /** Returns block size */
  public int getSize() {
    // Size is the end of the last command. Offsets are fixed when a command is added, so arguments
    // must be added before the next addItem.
    if (lastItem != null)
      return lastItem.offset + lastItem.getSize();
    return 0;
  }
  
  public Command addItem(CommandDef cmdDef, int line) {
    lastItem = new Command(cmdDef, getSize(), line);
    Items.add(lastItem);
    return lastItem;
  }
  
  /** Adds label */
  public void addLabel(String label) throws SyntaxError {
    if (label.length() < 1)
      throw new SyntaxError("Invalid label name");

    // Labels are case-insensitive and stored upper-cased.
    String key = label.toUpperCase();
    // Check for duplicates
    if (Labels.containsKey(key))
      throw new SyntaxError("Duplicate label: \"" + label + "\"");
    
    // A label points at the offset of the next command added.
    Labels.put(key, getSize());
  }
  
  /** Sets the address of every label argument: startAddress + label offset.
   * @throws SyntaxError the label is not defined in this block */
  public void resolveLabels() throws SyntaxError {
    // startAddress must be set first. For example, start 0x1000 with label offset 12 gives 0x100C.
    for (Command cmd : Items)
      for (Argument arg : cmd.Args)
        if (arg.Type == Argument.TYPE_LABEL) {
          Integer ofs = Labels.get(((String) arg.Value).toUpperCase());
          if (ofs == null)
            throw new SyntaxError("Unknown label: \"" + arg.Value + "\"", cmd.srcLine);
          arg.address = startAddress + ofs;
        }
  }
  
  /** Sets the address of every called sub: its startAddress.
   * @param subs subprograms by name in upper case
   * @throws SyntaxError unknown sub */
  public void resolveCalls(Map<String, CodeBlock> subs) throws SyntaxError {
    for (Command cmd : Items)
      for (Argument arg : cmd.Args)
        if (arg.Type == Argument.TYPE_SUB) {
          CodeBlock sub = subs.get(((String) arg.Value).toUpperCase());
          if (sub == null)
            throw new SyntaxError("Unknown subprogram: \"" + arg.Value + "\"", cmd.srcLine);
          // Every sub's startAddress must be assigned before this runs.
          arg.address = sub.startAddress;
        }
  }
  
  @Override
  public String toString() {
    return Name;
  }

}
