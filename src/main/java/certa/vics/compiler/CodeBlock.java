package certa.vics.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;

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

    String key = label.toUpperCase();
    // Check for duplicates
    if (Labels.containsKey(key))
      throw new SyntaxError("Duplicate label: \"" + label + "\"");
    
    Labels.put(key, getSize());
  }
  
  public void resolveLabels() {
  }
  
  public void resolveCalls() {
  }
  
  @Override
  public String toString() {
    return Name;
  }

}
