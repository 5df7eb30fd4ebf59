/*
 * Exposes a tree of MenuItemMenuView submenus through Swing's TreeModel interface. It reads
 * children straight from each menu's item list on every call, so the model keeps no copy of the
 * tree. Only MenuItemMenuView nodes have children; any other node is a leaf. Callers change the
 * menus themselves and then call the fire methods so listeners refresh.
 */
package certa.vics.ide.ui;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class UiTreeDataModel implements TreeModel {
	
	private MenuItemMenuView root;

	private final ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

	public void setRoot(MenuItemMenuView root) {
		MenuItemMenuView oldRoot = this.root;
		this.root = root;
		fireRootChanged(oldRoot);
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof MenuItemMenuView) {
			MenuItemMenuView menu = (MenuItemMenuView) parent;
			// An out-of-range index, negative or past the end, yields null rather than an
			// exception.
			if (index >= 0 && index < menu.getItems().size()) {
				return menu.getItems().get(index);
			}
			return null;
		}
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof MenuItemMenuView) {
			MenuItemMenuView menu = (MenuItemMenuView) parent;
			return menu.getItems().size();
		}
		return 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		return !(node instanceof MenuItemMenuView);
	}

	/**
	 * Edits coming from the view are ignored; the tree changes only through the menu objects.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof MenuItemMenuView) {
			MenuItemMenuView menu = (MenuItemMenuView) parent;
			// Gives -1 when the child is not in the list, and also for any parent that is not a
			// menu.
			return menu.getItems().indexOf(child);
		}
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	/**
	 * A non-null new root sends a structure change for the path holding just that root. Clearing a
	 * previously set root sends one with a null path. When both old and new are null, no event is
	 * sent.
	 */
	protected void fireRootChanged(MenuItemMenuView oldRoot) {
		if (root != null) {
			TreeModelEvent e = new TreeModelEvent(this,
				new Object[] { root });
		for (TreeModelListener tml : listeners) {
			tml.treeStructureChanged(e);
		}} else if (oldRoot != null) {
			TreeModelEvent e = new TreeModelEvent(this,
				(TreePath) null);
		for (TreeModelListener tml : listeners) {
			tml.treeStructureChanged(e);
		}
		}
	}

	protected void fireItemChanged(TreePath path) {
		TreeModelEvent e = new TreeModelEvent(this, path);
		for (TreeModelListener tml : listeners) {
			tml.treeNodesChanged(e);
		}
	}

	/**
	 * Tells listeners that anything below the given submenu may have changed, using the path the
	 * submenu itself supplies.
	 */
	protected void fireStructureChanged(MenuItemMenuView submenu) {
		TreeModelEvent e = new TreeModelEvent(this, submenu.getPath());
		for (TreeModelListener tml : listeners) {
			tml.treeStructureChanged(e);
		}
	}
}
