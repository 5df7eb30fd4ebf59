package certa.vics.compiler;

import certa.vics.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pool of CP866-encoded menu strings with no duplicates. It keeps relative offsets, and addresses
 * add the block start address.
 */
public class MenuStringsBuffer {
  /** Flash buffer for menu strings */
  public final byte[] buffer = new byte[65536];
  private int bufSize = 0;
  /** Map of compiled strings: key = strings joined with '\0' as they are compiled, value = offset in the buffer */
  private final Map<String, Integer> map = new HashMap<String, Integer>(); 
  /** Start address in the Flash after compilation */
  private int address = 0;

  public int getAddress() {
    return address;
  }
  
  /** Sets start address when this block will be compiled into the Flash */
  public void setAddressInBlock(int address) {
    this.address = address;
  }
  
  /** Reset compiler buffer */
  public void clear() {
    // Buffer bytes are not zeroed. Resetting bufSize lets later strings overwrite them.
    map.clear();
    bufSize = 0;
  }
  
  /** Returns size of compiled strings */
  public int getCompiledSize() {
    return bufSize;
  }
  
  /** Compiles strings list into the input buffer */
  public void compileStrings(List<String> strings) throws CompilerError {
    // A one-element list and the same single string share a key, and therefore share one offset.
    String key = String.join("\0", strings);

    // An empty list, or one holding only empty strings, is rejected.
    if (Utils.strEmpty(key.replace("\0", "")))
      throw new CompilerError("Cannot compile empty string list");

    Integer offset = map.get(key);
    if (offset == null) {
      offset = bufSize;

      int pos = offset;
      for (String s : strings)
        pos = MenuString.compileToCP866(s, buffer, pos);
      
      // Grows by the byte count compileToCP866 reports as written.
      bufSize += pos - offset;
      map.put(key, offset);
    }
  }

  /** Compiles single string into the buffer */
  public void compileString(String s) throws CompilerError {
    // Empty names are not stored, so getStringAddress returns 0 for them.
    if (Utils.strEmpty(s))
      return;
    
    Integer offset = map.get(s);
    if (offset == null) {
      offset = bufSize;

      int pos = MenuString.compileToCP866(s, buffer, offset);
      bufSize += pos - offset;
      map.put(s, offset);
    }
  }
  
  /** Returns address of menu strings. Address is absolute because of the Flash start address */
  public int getStringsAddress(List<String> strings) throws CompilerError {
    String key = String.join("\0", strings);

    Integer offset = map.get(key);
    // Unlike a single string, an uncompiled list is an error.
    if (offset == null)
      throw new CompilerError("Error in getStringsAddress()");
    
    // For example, start 0x8000 with offset 0x20 gives 0x8020.
    return address + offset;
  }

  /** Returns address of single string. Address is absolute because of the Flash start address */
  public int getStringAddress(String s) throws CompilerError {
    Integer offset = map.get(s);
    if (offset == null)
      return 0;

    return address + offset;
  }

}
