/*
 * Checked exception with only a message, raised while compiling program data.
 */
package certa.vics.compiler;

public class CompilerError extends Exception {
  private static final long serialVersionUID = 1L;

  public CompilerError(String msg) {
    super(msg);
  }
  
}
