/*
 * Checked exception for errors in an input file. Its message starts with the file name and, when
 * one is given, the line number. line stays 0 when the number is unknown.
 */
package certa.vics.compiler;

/** Exception to handle errors in an input file */
public class ErrorInFile extends Exception {
  private static final long serialVersionUID = 1L;
  /** Line number, 0 if unknown */
  public final int line;
    
  public ErrorInFile(String message) {
    super(message);
    this.line = 0;
  }

  public ErrorInFile(String filename, String message) {
    super(filename + ": " + message);
    this.line = 0;
  }
  
  /**
   * The text comes from cause.getMessage(), and the cause is kept for its stack trace.
   */
  public ErrorInFile(String filename, Throwable cause) {
    super(filename + ": " + cause.getMessage(), cause);
    this.line = 0;
  }
  
  public ErrorInFile(String filename, int line, String message) {
    super(filename + ", line " + line + ": " + message);
    this.line = line;
  }
  
  public ErrorInFile(String filename, int line, Throwable cause) {
    this(filename, line, cause, false);
  }
  
  public ErrorInFile(String filename, int line, Throwable cause, boolean showClassname) {
    super(filename + ", line " + line + ": " + (showClassname ? cause.getClass().getSimpleName() + ": " : "") + cause.getMessage(), cause);
    this.line = line;
  }

} // ErrorInFile class
