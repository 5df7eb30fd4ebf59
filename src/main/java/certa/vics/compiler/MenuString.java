package certa.vics.compiler;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

/**
 * Menu strings: their form in the source file and in the Flash.
 * In the source a string is one token without spaces: space is written as '_',
 * '_' and '\' are escaped with '\', the empty string is "\e".
 * In the Flash strings are zero-terminated, code page CP866.
 */
public class MenuString {

  private static final Charset CP866 = Charset.forName("IBM866");

  private MenuString() {
  }

  /** Returns the string as one token for the source file */
  public static String makeSaveable(String s) {
    if (s == null || s.isEmpty())
      return "\\e";
    // Backslashes are escaped first so the ones added for '_' are not doubled, and spaces become
    // '_' last: "a_b c" becomes "a\_b_c".
    return s.replace("\\", "\\\\").replace("_", "\\_").replace(' ', '_');
  }

  /** Reverse of makeSaveable() */
  public static String parseSaveable(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A backslash at the very end has nothing to escape and is kept as it is.
      if (c == '\\' && i + 1 < s.length()) {
        c = s.charAt(++i);
        // "\e" adds nothing, so it gives the empty string. Any other escaped character is taken
        // literally.
        if (c != 'e')
          sb.append(c);
      } else
        sb.append(c == '_' ? ' ' : c);
    }
    return sb.toString();
  }

  /** Parses strings saved by saveStrings() into the list */
  public static void parseStrings(String src, ArrayList<String> strings) {
    strings.clear();
    // Runs of whitespace separate tokens. A blank src gives an empty list.
    for (String s : src.trim().split("\\s+"))
      if (!s.isEmpty())
        strings.add(parseSaveable(s));
  }

  /** Returns the list as a line of tokens, separated by spaces */
  public static String saveStrings(ArrayList<String> strings) {
    StringBuilder sb = new StringBuilder();
    for (String s : strings)
      sb.append(sb.length() > 0 ? " " : "").append(makeSaveable(s));
    return sb.toString();
  }

  /** Writes the string in CP866 with the ending zero into buf from pos.
   * Returns the position after the zero. */
  public static int compileToCP866(String s, byte[] buf, int pos) throws CompilerError {
    // The encode() convenience method reports unmappable characters as CharacterCodingException
    // and does not replace them.
    CharsetEncoder enc = CP866.newEncoder();
    try {
      ByteBuffer bb = enc.encode(CharBuffer.wrap(s));
      // There must be room for the bytes and the ending zero.
      if (pos + bb.remaining() + 1 > buf.length)
        throw new CompilerError("Menu strings buffer overflow: \"" + s + "\"");
      int n = bb.remaining();
      bb.get(buf, pos, n);
      // "Menu" written at pos 10 fills 10..13, puts the zero at 14 and returns 15.
      buf[pos + n] = 0;
      return pos + n + 1;
    } catch (CharacterCodingException e) {
      throw new CompilerError("Menu string has characters out of CP866: \"" + s + "\"");
    }
  }

}
