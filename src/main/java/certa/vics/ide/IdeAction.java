/*
 * Base class for IDE actions. The constructor fills in the standard Swing action properties, adds
 * the action to its bundle's list when it has one, and always adds it to the shared static list.
 * update enables an action only while its bundle is available and canExec agrees, and updateAll
 * re-evaluates every action in that list.
 */
package certa.vics.ide;

import certa.vics.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public abstract class IdeAction extends AbstractAction
{
  private static final long serialVersionUID = 1L;

  // shared registry of all actions
  static final List<IdeAction> list = new ArrayList<IdeAction>();
  // -------- public --------

  public static void updateAll()
  {
    for (IdeAction a : list)
      a.update();
  }
  
  /**
   * Also stored as ACCELERATOR_KEY when non-null; kept as a field for direct reads.
   */
  public final KeyStroke accelerator;
  // -------- protected --------
  
  protected final ActionsBundle bundle;

  public IdeAction(ActionsBundle bundle, String name, String iconName, String desc, int mnemonic, KeyStroke accelerator)
  {
    super(name);
    this.bundle = bundle;
    this.accelerator = accelerator;
    if (iconName != null) {
      putValue(SMALL_ICON, Utils.loadImageIcon(iconName));
    }
    putValue(SHORT_DESCRIPTION, desc);
    if (mnemonic != 0) {
      putValue(MNEMONIC_KEY, mnemonic);
    }
    if (accelerator != null) {
      putValue(ACCELERATOR_KEY, accelerator);
    }
    if (bundle != null) {
      bundle.list.add(this);
    }
    list.add(this);
  }

  public void update()
  {
    // An action without a bundle counts as available, so only canExec decides its state.
    setEnabled((bundle == null || bundle.available) && canExec());
  }

  /**
   * Subclasses override this to add their own condition; the default never blocks.
   */
  protected boolean canExec()
  {
    return true;
  }
}
