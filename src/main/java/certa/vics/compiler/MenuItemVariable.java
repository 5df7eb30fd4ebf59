/*
 * A menu item that shows one variable, either as a number or, when isText, as one of a list of
 * strings picked by the variable's value. resolveLinks looks up the variable by name when none is
 * set and registers it with the program's menu variables. compileStrings puts the name and, for
 * text items, the string list into the menu strings buffer. compile reads string addresses and
 * register numbers from those two places, so both steps must come first. After the 6-byte header
 * the body is 10 bytes, or 18 when writable, with min and max appended.
 */
package certa.vics.compiler;

import certa.vics.Utils;

import java.util.ArrayList;

/**
 * Menu item of the Variable type.
 */
public class MenuItemVariable extends AMenuItem {

  /** List of strings for Text type */
  public final ArrayList<String> textStrings = new ArrayList<String>(0);
  /** If true, then this item is displayed as text */
  public final boolean isText;
  
  private Variable variable;
  private String varName;
  private boolean isWritable;
  private int numDigits;
  private int numMin;
  private int numMax;

  public MenuItemVariable(MenuItemMenu parent, Variable visibleVar, int access, String name, boolean isText) {
    super(parent, visibleVar, access, name);
    this.isText = isText;
  }

  public void parseStrings(String src) {
    MenuString.parseStrings(src, textStrings);
  }
  
  public String saveStrings() {
    return MenuString.saveStrings(textStrings);
  }

  public int getNumMin() {
    return numMin;
  }

  public void setNumMin(int numMin) {
    this.numMin = numMin;
  }

  public int getNumMax() {
    return numMax;
  }

  public void setNumMax(int numMax) {
    this.numMax = numMax;
  }

  public int getNumDigits() {
    return numDigits;
  }

  public void setNumDigits(int numDigits) {
    this.numDigits = numDigits;
  }

  public String getVarName() {
    return varName;
  }

  public void setVarName(String varName) {
    this.varName = varName;
  }
  
  public Variable getVariable() {
    return variable;
  }

  public void setVariable(Variable var) {
    this.variable = var;
  }

  public boolean isWritable() {
    return isWritable;
  }

  public void setWritable(boolean value) {
    this.isWritable = value;
  }

  @Override
  public void resolveLinks(Program prg) throws SyntaxError {
    super.resolveLinks(prg);

    // A variable set directly wins; varName is looked up only when variable is null.
    if (variable == null && !Utils.strEmpty(varName))
      variable = prg.locateVar(varName);
    
    // Registered with isVisible false, so a boolean variable goes to boolVars2 unless it is also
    // used for visibility.
    if (variable != null)
      prg.menuVars.addVar(variable, false);
  }

  @Override
  public String getDisplayName() {
    // An empty name falls back to the variable's name. The same string is compiled and then looked
    // up for the header, so both get the same address.
    String name = super.getName();
    if (Utils.strEmpty(name) && variable != null)
      return variable.name; 
    else
      return name;
  }
  
  @Override
  public void compileStrings(Program prg) throws CompilerError {
    super.compileStrings(prg);

    if (isText)
      prg.menuStrings.compileStrings(textStrings);
  }

  @Override
  public int compile(Program prg, byte[] buf, int offset) throws CompilerError {
    int newOffset = super.compile(prg, buf, offset);

    if (buf != null) {
      // Compile item into the buffer
      if (variable != null) {
        // Bool, int and float map to 1, 2 and 3; any other type leaves 0.
        int varType = 0;
        if (variable.type == Variable.TYPE_BOOL)
          varType = 1;
        else if (variable.type == Variable.TYPE_INT)
          varType = 2;
        else if (variable.type == Variable.TYPE_FLOAT)
          varType = 3;
      
        int txtAddress = 0;
        // For a numeric item the length byte carries numDigits.
        int txtLen = numDigits;
        if (isText) {
          txtAddress = prg.menuStrings.getStringsAddress(textStrings);
          txtLen = textStrings.size();
          numMin = 0;
          // For a text item numMin and numMax are overwritten with the string index range. Three
          // strings give length 3, min 0 and max 2.
          numMax = txtLen > 0 ? txtLen - 1 : 0;
        }
        
        int reg = prg.menuVars.getVarRegNumber(variable);
        // A result of 0 means MenuVariables does not hold the variable, i.e. resolveLinks did not
        // register it.
        if (reg <= 0)
          throw new CompilerError("MenuItemVariable compile error (1)");

        int pos = offset + getHeaderSize();
        // Bit 0 is the writable flag and bits 1 to 6 the type code, so a writable int gives (2 <<
        // 1) | 1 = 5.
        buf[pos + 0] = (byte) ( ((varType & 0x3F) << 1) | (isWritable ? 1 : 0) );
        buf[pos + 1] = (byte) txtLen;
        // The string list address is little-endian and is 0 for a numeric item.
        buf[pos + 2] = (byte) txtAddress;
        buf[pos + 3] = (byte) (txtAddress >> 8);

        // The register number is written low byte first, followed by four zero bytes.
        buf[pos + 4] = (byte) reg;
        buf[pos + 5] = (byte) (reg >> 8);
        buf[pos + 6] = 0;
        buf[pos + 7] = 0;
        buf[pos + 8] = 0;
        buf[pos + 9] = 0;

        if (isWritable) {
          // The written length must match getSize, 24 bytes in all for a writable item.
          if (newOffset - offset != getHeaderSize() + 18)
            throw new CompilerError("MenuItemVariable compile error (2)");
          // Min
          buf[pos + 10] = (byte) numMin;
          // Min and max are each written as four little-endian bytes of the int.
          buf[pos + 11] = (byte) (numMin >> 8);
          buf[pos + 12] = (byte) (numMin >> 16);
          buf[pos + 13] = (byte) (numMin >> 24);
          // Max
          buf[pos + 14] = (byte) numMax;
          buf[pos + 15] = (byte) (numMax >> 8);
          buf[pos + 16] = (byte) (numMax >> 16);
          buf[pos + 17] = (byte) (numMax >> 24);
        } else {
          if (newOffset - offset != getHeaderSize() + 10)
            throw new CompilerError("MenuItemVariable compile error (3)");
        }
      } else
        throw new CompilerError("Cannot compile NULL variable");
    } // buf != null

    return newOffset;
  }

  @Override
  public int getSize() {
    // 16 bytes, or 24 when writable, so setWritable also moves the offsets of every item that
    // follows in the parent menu.
    return isWritable ? getHeaderSize() + 18 : getHeaderSize() + 10;
  }

  @Override
  public int getBinaryType() {
    return 2;
  }

}
