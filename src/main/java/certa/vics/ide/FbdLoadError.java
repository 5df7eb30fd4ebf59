package certa.vics.ide;

/**
 * Project data (FBD pages, variables, menu JSON of a .vics-fbd file or the clipboard)
 * cannot be turned into editor objects.
 */
public class FbdLoadError extends Exception {
	private static final long serialVersionUID = 1L;

	public FbdLoadError(String message) {
		super(message);
	}

	/**
	 * Keeps the exception that stopped the loading as the cause.
	 */
	public FbdLoadError(String message, Throwable cause) {
		super(message, cause);
	}
}
