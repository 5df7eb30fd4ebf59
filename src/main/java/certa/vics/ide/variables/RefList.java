/*
 * Collects distinct references and remembers whether any of them was added as a write, until clear
 * resets both.
 */
package certa.vics.ide.variables;

import java.util.HashSet;

class RefList<E> {
	protected final HashSet<E> items = new HashSet<E>();
	private boolean written;

	public void clear() {
		items.clear();
		written = false;
	}

	public void add(E ref, boolean write) {
		items.add(ref);
		if (write)
			written = true;
	}

	public boolean isUsed() {
		return !items.isEmpty();
	}

	public boolean isWritten() {
		return written;
	}
}
