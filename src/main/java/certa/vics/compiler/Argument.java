package certa.vics.compiler;

public class Argument {
  public final static int TYPE_NUMBER = 1;
  public final static int TYPE_VAR = 2;
  public final static int TYPE_LABEL = 3;
  public final static int TYPE_SUB = 4;
  /** Two-byte number. */
  public final static int TYPE_ARRSIZE = 5;

  /** Argument definition */
  public final ArgumentDef def;
  /** Type of the Value field */
  public final int Type;
  /** Size of the Value field */
  public final int Size;
  /** Value of argument */
  public final Object Value;
  /** Absolute address of a label or sub, set by CodeBlock.resolveLabels() / resolveCalls() */
  public int address;

  public Argument(ArgumentDef def, int type, Object value_) {
    this.def = def;
    this.Type = type;
    this.Value = value_;
    
    // Numbers take one byte. Variables, labels, subs and TYPE_ARRSIZE take two. Command.getSize
    // sums these sizes.
    if (Type == TYPE_NUMBER)
      this.Size = 1;
    else
      this.Size = 2;
  }

}
