/*
 * A menu node that owns child items, which AMenuItem's constructor appends to items when this menu
 * is passed as their parent. Link resolution, string compilation and binary compilation recurse
 * through the children, handling this node first through the base class and then each child in
 * list order. The encoded node is the 6-byte header, one byte with the child count, then each
 * child back to back.
 */
package certa.vics.compiler;

import java.util.ArrayList;

/**
 * Menu item of the Menu type.
 * Contains sub items.
 */
public class MenuItemMenu extends AMenuItem {

  /** List of contained items */
  public final ArrayList<AMenuItem> items = new ArrayList<AMenuItem>(0);
  
  public MenuItemMenu(MenuItemMenu parent, Variable visibleVar, int access, String name) {
    super(parent, visibleVar, access, name);
  }

  @Override
  public void clear() {
    items.clear();
  }

  @Override
  public void resolveLinks(Program prg) throws SyntaxError {
    super.resolveLinks(prg);
    
    for (AMenuItem mi : items)
      mi.resolveLinks(prg);
  }

  @Override
  public void compileStrings(Program prg) throws CompilerError {
    super.compileStrings(prg);

    for (AMenuItem mi : items)
      mi.compileStrings(prg);
  }

  @Override
  public int compile(Program prg, byte[] buf, int offset) throws CompilerError {
    int newOffset = super.compile(prg, buf, offset);

    // The count is stored in a single byte.
    if (items.size() > 255)
      throw new CompilerError("Too much menu items in " + getName());
    
    int pos = offset + getHeaderSize();
    // With a null buf, positions still advance, so the size check below also runs in a size-only
    // pass.
    if (buf != null)
      buf[pos] = (byte) items.size();
    pos++;
    
    for (AMenuItem mi : items)
      pos = mi.compile(prg, buf, pos);
    
    // The walk must end at offset plus getSize; a child writing a different length than its own
    // getSize ends up here.
    if (pos != newOffset)
      throw new CompilerError("MenuItemMenu compile error");
    
    return newOffset;
  }

  @Override
  public int getSize() {
    int size = getHeaderSize() + 1;
    for (AMenuItem mi : items)
      size += mi.getSize();

    return size;
  }

  @Override
  public int getBinaryType() {
    return 1;
  }

}
