/*
 * Moves editor data through the clipboard as text made of a magic prefix with version digits, one
 * character naming the kind of data, and then JSON. getData reverses this and returns null when
 * the content is missing, foreign or of another kind.
 */
package certa.vics.ide;

import certa.vics.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.json.JSONObject;

public final class ClipboardUtils {

	static final String VICS_MAGIC = "ViCS";
	static final String MAGIC = "ViCS600";
	
	public static final char TYPE_FBD = 'b';
	public static final char TYPE_UI = 'u';
	public static final char TYPE_VARS = 'v';
	
	private ClipboardUtils() {
	}
	
	public static void putData(JSONObject vicsObj, char dataType) {
		String content = MAGIC + dataType + vicsObj.toString();
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		cb.setContents(new VicsTransferable(content), null);
	}
	
	public static JSONObject getData(char dataType) {
		try {
			String content = null;
			// Reads from MainFrame.clipboard, while putData writes to the system clipboard
			// directly.
			Transferable ta = MainFrame.clipboard.getContents(null);
			if(ta.isDataFlavorSupported(VicsTransferable.dataFlavor))
				content = (String)ta.getTransferData(VicsTransferable.dataFlavor);
			int dataOffset = VICS_MAGIC.length();
			// Only the four-letter prefix is checked, so any version digits after it are accepted.
			if( Utils.strEmpty(content) || (!content.startsWith(VICS_MAGIC)) )
				return null;
			// skip the version digits after the magic
			while( (content.charAt(dataOffset) >= '0') && (content.charAt(dataOffset) <= '9') )
				dataOffset++;
			// Example: ViCS600v{...} moves dataOffset from 4 past 600 to 7, finds v and parses
			// from 8. Content that ends right after the digits makes charAt throw, which the catch
			// below handles.
			if(content.charAt(dataOffset) != dataType)
				return null;
			return new JSONObject(content.substring(dataOffset + 1));
		} catch (Throwable e) {
			// Any failure, including malformed JSON, is reported without stopping and gives null.
			Utils.ProcessException(e, false);
			return null;
		}
	}

	public static class VicsTransferable implements Transferable {
		/**
		 * Plain string flavor, so the content also pastes as ordinary text elsewhere.
		 */
		public static final DataFlavor dataFlavor = DataFlavor.stringFlavor;
		private final DataFlavor flavors[] = { dataFlavor }; 
		private String data = "";
	
		public VicsTransferable(String text) {
			data = text;
		}
	
		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if(flavor != null)
				return flavor.equals(flavors[0]);
			else
				return false;
		}
	
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return flavors.clone();
		}
	
		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if(flavor.equals(flavors[0]))
				return data;
			else
				throw new UnsupportedFlavorException(flavor);
		}
	}
}
