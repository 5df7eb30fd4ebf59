package certa.vics.compiler;

/** Exception to handle errors in devprops file */
public class DevpropsError extends Exception {
  private static final long serialVersionUID = 1L;
  /** Line number */
  public final int line;

  public DevpropsError(String message) {
    super(message);
    // This is the only constructor, so line is always 0.
    this.line = 0;
  }
  
} // DevpropsError class
