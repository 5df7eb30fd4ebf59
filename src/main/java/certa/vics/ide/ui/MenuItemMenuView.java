/*
 * Submenu node that owns an ordered list of children, which are further submenus or variable
 * items. Trees are filled from compiled MenuItemMenu objects by loadItems or from JSON by
 * loadFromJSON, and turned back into compiled menus by compileItems; each of these recurses
 * through child submenus. The editing operations insert, delete, reorder, nest and unnest
 * children, keeping each child's parent link in step with the lists and marking the editor
 * modified.
 */
package certa.vics.ide.ui;

import certa.vics.compiler.AMenuItem;
import certa.vics.compiler.MenuItemMenu;
import certa.vics.compiler.MenuItemVariable;
import certa.vics.compiler.Variable;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItemMenuView extends AMenuItemView {
	
	static final String JSON_ITEMS = "items";

	private ArrayList<AMenuItemView> items;

	/**
	 * A non-null src deep-copies src's children under this menu; the copies share src's variable
	 * references.
	 */
	public MenuItemMenuView(UiEditor editor, MenuItemMenuView parent, VariableRef visibleVar, int access, String name, MenuItemMenuView src) {
		super(editor, parent, visibleVar, access, name);
		items = new ArrayList<AMenuItemView>();
		if (src != null)
			copyFrom(src);
	}
	
	/**
	 * Only the two known subclasses are copied, and any other item type is skipped; each
	 * constructor call adds its copy to this menu's items through the parent argument.
	 */
	private void copyFrom(MenuItemMenuView src) {
		for (AMenuItemView item : src.items) {
			if (item instanceof MenuItemMenuView)
				new MenuItemMenuView(editor, this, item.getVisibleVar(), 
					item.getAccess(), item.getName(), (MenuItemMenuView)item);
			else if (item instanceof MenuItemVariableView)
				new MenuItemVariableView(editor, this, item.getVisibleVar(), item.getAccess(), 
					item.getName(), (MenuItemVariableView)item);
		}
	}

	public boolean isMain() {
		return getParent() == null;
	}

	public ArrayList<AMenuItemView> getItems() {
		return items;
	}

	/**
	 * Replaces all children; an item type other than the two known ones throws Error.
	 */
	public void loadItems(MenuItemMenu menu) {
		items.clear();
		for (AMenuItem item : menu.items) {
			// the view constructors add themselves to this menu's items
			if (item instanceof MenuItemVariable) {
				MenuItemVariableView view = new MenuItemVariableView(editor, this, 
					makeVarRef(item.getVisibleVar()), item.getAccess(), item.getName(), (MenuItemVariableView)null);
				view.loadItem((MenuItemVariable)item);
			} else if (item instanceof MenuItemMenu) {
				MenuItemMenuView view = new MenuItemMenuView(editor, this, 
					makeVarRef(item.getVisibleVar()), item.getAccess(), item.getName(), null);
				view.loadItems((MenuItemMenu)item);
			} else
				throw new Error("MenuItemMenuView load error (1)");
		}
	}

	/**
	 * For each child submenu, creates a compiled submenu under parentMenu with the compiled
	 * visibility variable or null, then recurses into it.
	 */
	public void compileItems(MenuItemMenu parentMenu) {
		for (AMenuItemView view : items) {
			if (view instanceof MenuItemVariableView)
				((MenuItemVariableView)view).compileItem(parentMenu);
			else if (view instanceof MenuItemMenuView) {
				Variable vv = null;
				if (view.getVisibleVar() != null)
					vv = view.getVisibleVar().getCompiledVar();
				((MenuItemMenuView)view).compileItems(new MenuItemMenu(parentMenu, 
					vv, view.getAccess(), view.getName()));
			}
		}
	}

	/**
	 * The view is built with a null parent, so the constructor does not append it; it goes just
	 * after sibling, or at the end when sibling is null or not found. The default name uses the
	 * child count before insertion, so a third child is named "menu 2".
	 */
	public MenuItemMenuView createChildMenu(AMenuItemView sibling, JSONObject src) {
		int i = -1;
		if (sibling != null)
			i = items.indexOf(sibling);
		MenuItemMenuView view = new MenuItemMenuView(editor, null, null, 0, "menu " + items.size(), null);
		if (i >= 0)
			items.add(i + 1, view);
		else
			items.add(view);

		if (src != null)
			view.loadFromJSON(src);

		editor.markModified();
		view.setParent(this);
		return view;
	}

	/**
	 * If neither the JSON nor var yields a variable, the view is taken out again and null is
	 * returned, for example when the JSON names a variable that the variables editor cannot
	 * locate.
	 */
	public MenuItemVariableView createChildVar(AMenuItemView sibling, JSONObject src, VariableRef var) {
		int i = -1;
		if (sibling != null)
			i = items.indexOf(sibling);
		MenuItemVariableView view = new MenuItemVariableView(editor, null, null, 0, "", (MenuItemVariableView)null);
		if (i >= 0)
			items.add(i + 1, view);
		else
			items.add(view);

		if (src != null)
			view.loadFromJSON(src);
		else
			view.setVar(var);

		editor.markModified();
		if (view.getVar() == null) {
			items.remove(view);
			return null;
		} else
			view.setParent(this);
		return view;
	}

	public boolean deleteChild(AMenuItemView child) {
		boolean res = items.remove(child);
		if (res)
			editor.markModified();
		return res;
	}

	public boolean canMoveChildUp(AMenuItemView child) {
		// These checks use the child's own parent list, not this menu's list.
		return child.getParent().getItems().indexOf(child) > 0;
	}
	
	public boolean canMoveChildDown(AMenuItemView child) {
		ArrayList<AMenuItemView> items = child.getParent().getItems();
		return (items.size() > 1) && (items.indexOf(child) < items.size() - 1);
	}
	
	/**
	 * True only if some submenu follows the child in its list, since moveChildDeeper only moves
	 * into a later submenu.
	 */
	public boolean canMoveChildDeeper(AMenuItemView child) {
		ArrayList<AMenuItemView> items = child.getParent().getItems();
		int i = items.indexOf(child);
		while (true) {
			i++;
			if (i >= items.size())
				break;
			if (items.get(i) instanceof MenuItemMenuView)
				return true;
		}
		return false;
	}

	/**
	 * False for children placed directly in the main menu.
	 */
	public boolean canMoveChildOut(AMenuItemView child) {
		return child.getParent() != editor.mainMenu;
	}
	
	/**
	 * this is expected to be the child's parent, since the structure-change event is fired for
	 * this menu.
	 */
	public void moveChildUp(AMenuItemView child) {
		ArrayList<AMenuItemView> items = 
			child.getParent().getItems();
			int i = items.indexOf(child);
		if (i > 0) {
			items.remove(i);
			items.add(i - 1, child);
			editor.treeModel.fireStructureChanged(this);
			editor.markModified();
			editor.focusItem(child);
		}
	}
	
	public void moveChildDown(AMenuItemView child) {
		ArrayList<AMenuItemView> items = 
			child.getParent().getItems();
			int i = items.indexOf(child);
			int size = items.size();
		if ((size > 1) && (i < size - 1)) {
			items.remove(i);
			items.add(i + 1, child);
			editor.treeModel.fireStructureChanged(this);
			editor.markModified();
			editor.focusItem(child);
		}
	}

	/**
	 * Moves the child to the front of the first submenu that follows it; if no submenu follows,
	 * nothing changes.
	 */
	public void moveChildDeeper(AMenuItemView child) {
		ArrayList<AMenuItemView> items = 
			child.getParent().getItems();
		MenuItemMenuView submenu;
		int i = items.indexOf(child);
		while (true) {
			i++;
			if (i >= items.size())
				return;
			if (items.get(i) instanceof MenuItemMenuView) {
				submenu = (MenuItemMenuView)items.get(i);
				break;
			}
		}
		
		items.remove(child);
		submenu.items.add(0, child);
		
		child.setParent(submenu);
		
		editor.treeModel.fireStructureChanged(this);
		editor.markModified();
		editor.focusItem(child);
	}
	
	/**
	 * this must be the child's parent: the child goes into this menu's parent at this menu's
	 * index, which places it just before this menu.
	 */
	public void moveChildOut(AMenuItemView child) {
		ArrayList<AMenuItemView> items = 
			child.getParent().getItems();
		int i = items.indexOf(child);
		if ((i >= 0) && (this != editor.mainMenu)) {
			items.remove(i);
			i = getParent().items.indexOf(this);
			getParent().items.add(i, child);
			child.setParent(getParent());
			editor.treeModel.fireStructureChanged(getParent());
			editor.markModified();
			editor.focusItem(child);
		}
	}

	/**
	 * The copy is built unparented and deep-copied from child, then linked and inserted right
	 * after the original; setParent marks the editor modified. An unknown item type gives null.
	 */
	public AMenuItemView duplicateChild(AMenuItemView child) {
		AMenuItemView item = null;
		if (child instanceof MenuItemVariableView)
			item = new MenuItemVariableView(editor, null, child.getVisibleVar(), 
				child.getAccess(), child.getName(), (MenuItemVariableView)child);
		else if (child instanceof MenuItemMenuView)
			item = new MenuItemMenuView(editor, null, child.getVisibleVar(), 
				child.getAccess(), child.getName(), (MenuItemMenuView)child);
		
		if (item != null) {
			item.setParent(this);
			items.add(items.indexOf(child) + 1, item);
		}
		return item;
	}

	@Override
	public void saveToJSON(JSONObject jso, ArrayList<VariableDef> vars) {
		super.saveToJSON(jso, vars);
		JSONArray jsa = new JSONArray();
		for (AMenuItemView item : items) {
			JSONObject t = new JSONObject();
			item.saveToJSON(t, vars);
			jsa.put(t);
		}
		jso.put(JSON_ITEMS, jsa);
	}
	
	/**
	 * Dispatches on the saved simple class name; an unknown or missing name creates nothing and
	 * returns null.
	 */
	public AMenuItemView createItemFromJSON(AMenuItemView sibling, JSONObject jso) {
		String className = jso.optString(JSON_CLASS);
		if (MenuItemMenuView.class.getSimpleName().equals(className))
			return createChildMenu(sibling, jso);
		else if (MenuItemVariableView.class.getSimpleName().equals(className))
			return createChildVar(sibling, jso, null);
		return null;
	}

	@Override
	public void loadFromJSON(JSONObject jso) {
		// Children are appended in array order, since no sibling is given.
		super.loadFromJSON(jso);
		items.clear();
		JSONArray jsa = jso.optJSONArray(JSON_ITEMS);
		if (jsa != null) {
			for (int i = 0; i < jsa.length(); i++)
				createItemFromJSON(null, jsa.getJSONObject(i));
		}
	}

	@Override
	public void updateVarRefs() {
		for (AMenuItemView item: items)
			item.updateVarRefs();
	}

}
