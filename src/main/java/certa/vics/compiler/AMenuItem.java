package certa.vics.compiler;

import certa.vics.Utils;

/**
 * Base of all menu items. compile writes a 6-byte header, and subclasses append their own body
 * after it.
 */
public abstract class AMenuItem {
  /** Parent of the menu item */
  public final MenuItemMenu parent;
  /** Start address of the item in the Flash */
  public int startAddress;
  
  private int access;
  private String name;
  private String visibleVarName;
  private Variable visibleVar;
  
  public AMenuItem(MenuItemMenu parent, Variable visibleVar, int access, String name) {
    this.parent = parent;
    this.access = access;
    this.visibleVar = visibleVar;
    this.name = name;
    // Registering with the parent here means construction order is the child order in the compiled
    // menu.
    if (parent != null)
      parent.items.add(this);
  }

  public int getAccess() {
    return access;
  }

  public final String getName() {
    return name;
  }
  
  /** Возвращает отображаемое имя */
  public String getDisplayName() {
    return name;
  }

  public void setAccess(int access) {
    this.access = access;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public String getVisibleVarName() {
    return visibleVarName;
  }

  public void setVisibleVarName(String varName) {
    this.visibleVarName = varName;
  }
  
  public Variable getVisibleVar() {
    return visibleVar;
  }

  public void setVisibleVar(Variable var) {
    this.visibleVar = var;
  }
  
  public void clear() {
  }

  public void resolveLinks(Program prg) throws SyntaxError {
    // A variable set directly wins over the name. The name is looked up only when no variable is
    // set.
    if (visibleVar == null && !Utils.strEmpty(visibleVarName))
      visibleVar = prg.locateVar(visibleVarName);
    
    if (visibleVar != null)
      prg.menuVars.addVar(visibleVar, true);
  }

  /** Returns size of data header */
  public final int getHeaderSize() {
    return 6;
  }

  /** Returns size of the item */
  public abstract int getSize();

  /** Returns type of the item in binary form */
  public abstract int getBinaryType();
  
  public void compileStrings(Program prg) throws CompilerError {
    prg.menuStrings.compileString(getDisplayName());
  }

  /** Compiles item into the buffer.
   * If buffer is NULL, reguires only menu items size and returns it.
   * Returns new offset */
  public int compile(Program prg, byte[] buf, int offset) throws CompilerError {
    int size = getSize();

    if (buf != null) {
      // Compile item into the buffer
      // First 6 bytes = header size
      buf[offset + 0] = (byte) ( ((access & 0x03) << 6) | (getBinaryType() & 0x3F) );
      buf[offset + 1] = (byte) size;
      buf[offset + 2] = (byte) (size >> 8);
      // Strings must already be compiled. An empty or unknown name gives address 0.
      int addr = prg.menuStrings.getStringAddress(getDisplayName());
      buf[offset + 3] = (byte) addr;
      buf[offset + 4] = (byte) (addr >> 8);
      // 0xFF marks an item with no visibility variable.
      buf[offset + 5] = (byte) prg.menuVars.getVisibilityVarIndex(visibleVar);
    }

    return offset + size;
  } // compile()
  
} // AMenuItem class
