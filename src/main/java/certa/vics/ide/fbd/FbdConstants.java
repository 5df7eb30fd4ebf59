package certa.vics.ide.fbd;

/**
 * Graphics constants.
 */
public interface FbdConstants {
	/** Grid cell size, pixels */
	public static final int CELL_SIZE = 27;
	/**
	 * Pin size in pixels; also sizes the comment resize handle and its hit area.
	 */
	public static final int PIN_SIZE = 11;
}
