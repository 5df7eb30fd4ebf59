package certa.vics.compiler;

/**
 * Describes what a command accepts at one argument position. The flags are stored as given, and
 * this class checks none of them.
 */
public class ArgumentDef {
  public static final int TYPE_BOOL = 1;
  public static final int TYPE_INT = 2;
  public static final int TYPE_FLOAT = 3;

  /** Type of argument. */
  public final int Type;
  /** If true, then this argument can be Null. */
  public final boolean CanBeNull;
  /** Argument is array, not a single value. */
  public final boolean IsArray;
  /** Used when variable can never be used as array index. */
  public final boolean IsCheckedSize;
  /** Variable can be used with list comamnds. */
  public final boolean IsList;
  /** If true, then variable can not be used with list commands, even if the variable is NOT array. */
  public final boolean NoListSize;
  /** Arg is read-only, not writable. */
  public final boolean IsReadOnly;
  /** True for variables in the root. */
  public final boolean IsGlobal;
  /** True for non-volatile variables. */
  public final boolean NvRam;
  
  public ArgumentDef(int type, boolean isArr, boolean isCheckedSize, boolean isList, boolean noListSize, boolean isReadOnly, boolean isGlobal, boolean nvRam, boolean canBeNull) {
    this.Type = type;
    this.CanBeNull = canBeNull;
    this.IsArray = isArr;
    this.IsCheckedSize = isCheckedSize;
    this.IsList = isList;
    this.NoListSize = noListSize;
    this.IsReadOnly = isReadOnly;
    this.IsGlobal = isGlobal;
    this.NvRam = nvRam;
  }
  
  /** Type of label definition, not a variable */
  public static final int TYPE_LABEL = 100;
  public static final int TYPE_SUB = 101;
  public static final int TYPE_BYTE_NUM = 102;

  /**
   * Gives the name used in messages. Any type other than label, sub or byte number is passed to
   * Variable.typeToString.
   */
  public static String typeToString(int type) {
    if (type == ArgumentDef.TYPE_LABEL)
      return "label";
    else if (type == ArgumentDef.TYPE_SUB)
      return "subprogram";
    else if (type == ArgumentDef.TYPE_BYTE_NUM)
      return "number(byte)";
    else
      return Variable.typeToString(type);
  }
  
} // ArgumentDef class
