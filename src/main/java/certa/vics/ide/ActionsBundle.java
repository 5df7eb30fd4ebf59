/*
 * Groups the IdeActions of a panel and refreshes them together, taking availability from whether
 * the owning panel has focus.
 */
package certa.vics.ide;

import java.awt.Toolkit;
import java.util.ArrayList;

public abstract class ActionsBundle {
	private final IdeUtils.BorderedPanel owner;
	protected boolean available = true;
	public final ArrayList<IdeAction> list = new ArrayList<IdeAction>();
	/**
	 * The platform's modifier key for menu shortcuts.
	 */
	public final static int UNI_CTRL_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	public ActionsBundle(IdeUtils.BorderedPanel ownerComponent) {
		owner = ownerComponent;
	}
	
	public void update() {
		if(owner != null)
			available = owner.isFocused();
		for(IdeAction a : list)
			a.update();
	}
}
