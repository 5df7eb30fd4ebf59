/*
 * Compilation error carrying a message and a source line, which is 0 when the short constructor is
 * used.
 */
package certa.vics.compiler;

public class SyntaxError extends Exception {
    private static final long serialVersionUID = 1L;
    public final int line;

    public SyntaxError(final String msg) {
        super(msg);
        line = 0;
    }

    public SyntaxError(final String msg, final int line) {
        super(msg);
        this.line = line;
    }
}
