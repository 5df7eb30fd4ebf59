/*
 * Encodes a display text through an LCD font into a fixed number of space-padded bytes and keeps
 * the source text.
 */
package certa.vics.compiler;

import certa.vics.Utils;
import certa.vics.lcd.LcdFont;

import java.util.Arrays;

public class WindowString {
    public final String Source;
    public final byte[] Bytes;

    // encodes src into a fixed-size buffer; an empty src gives a placeholder of underscores
    public WindowString(String src, LcdFont font, int size) {
        Bytes = new byte[size];
        Arrays.fill(Bytes, font.utf8CharToByte(' '));

        if (!Utils.strEmpty(src)) {
            // Underscores are printed as spaces while Source keeps them; an empty text stores size
            // underscores, six for size 6.
            font.encodeString(src.replace('_', ' '), Bytes);
            Source = src;
        } else {
            StringBuffer buf = new StringBuffer(size);
            for (int i=0; i<size; i++) {
                buf.append("_");
            }
            Source = buf.toString();
        }
    }

}
