/*
 * Checked exception that carries only a message string.
 */
package certa.vics.compiler;

public class MemoryError extends Exception {
  private static final long serialVersionUID = 1L;

  public MemoryError(String msg) {
    super(msg);
  }
  
}
