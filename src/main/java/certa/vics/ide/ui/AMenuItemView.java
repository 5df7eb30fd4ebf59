/*
 * Base node of an editable menu tree. Each item holds a name, an access level, an optional
 * visibility variable reference and a link to its parent submenu. Building an item with a non-null
 * parent appends it to that parent's items. Each setter calls editor.markModified only when the
 * value changes. Subclasses extend saveToJSON and loadFromJSON and call these first, so the shared
 * keys are handled before their own.
 */
package certa.vics.ide.ui;

import certa.vics.Utils;
import certa.vics.compiler.Variable;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class AMenuItemView {
	
	static final int MAX_ACCESS = 3; //0 - no lock, first with lock - DEVELOPER(3), then SERVICE(2), then USER(1) 
	static final String JSON_CLASS = "class";
	static final String JSON_NAME = "name";
	static final String JSON_ACCESS = "access";
	static final String JSON_VISIBLE = "visible";

	public final UiEditor editor;
	private MenuItemMenuView parent;
	private int access; //0 - no lock, first with lock - DEVELOPER, then SERVICE, then USER
	private String name;
	private VariableRef visibleVar;
	
	public AMenuItemView(UiEditor editor, MenuItemMenuView parent, VariableRef visibleVar, int access, String name) {
		this.editor = editor;
		this.parent = parent;
		this.visibleVar = visibleVar;
		this.access = access;
		this.name = name;
		if (parent != null)
			parent.getItems().add(this);
	}
	
	public static VariableRef makeVarRef(Variable var) {
		return MainFrame.instance.getVarsEditor().makeRef(var);
	}
	
	/**
	 * Maps levels 1..3 to their labels; 0 or any other value gives an empty string.
	 */
	public String accessString() {
		switch (access) {
		case 1: return "USER";
		case 2: return "SERVICE";
		case 3: return "DEVELOPER";
		}
		return "";
	}
	
	public int getAccess() {
		return access;
	}
	
	public void setAccess(int access) {
		if (this.access != access)
			editor.markModified();
		this.access = access;
	}
	
	public VariableRef getVisibleVar() {
		return visibleVar;
	}
	
	public void setVisibleVar(VariableRef var) {
		if (visibleVar != var)
			editor.markModified();
		visibleVar = var;
	}
	
	public void setParent(MenuItemMenuView parent) {
		if (this.parent != parent)
			editor.markModified();
		this.parent = parent;
	}

	/**
	 * Walks the parent links twice, first to count the depth and then to fill the array from the
	 * end, so the result runs from the root down to this item; for an item two levels below the
	 * root, res is [root, submenu, this].
	 */
	public Object[] getPath() {
		int depth = 0;
		for (AMenuItemView item = this; item != null; item = item.getParent())
			depth++;
		Object[] res = new Object[depth];
		
		int i = 0;
		for (AMenuItemView item = this; item != null; item = item.getParent()) {
			i++; res[depth - i] = item;
		}
		return res;
	}

	public String toString() {
		String s = access > 0 ? "    *" + accessString() + "*" : "";
		return name + s;
	}

	public String getName() {
		return name;
	}

	/**
	 * name must be non-null, since equals is called on it.
	 */
	public void setName(String name) {
		if (!name.equals(this.name))
			editor.markModified();
		this.name = name;
	}

	public MenuItemMenuView getParent() {
		return parent;
	}
	
	public String getTipText() {
		return null;
	}
	
	/**
	 * Writes nothing for a null reference; otherwise stores the variable's full name under key
	 * and, when vars is given, also collects its definition.
	 */
	protected void saveVar(VariableRef vr, String key, JSONObject jso, ArrayList<VariableDef> vars) {
		if (vr != null) {
			jso.put(key, vr.fullName());
			if (vars != null)
				vars.add(vr.varDef);
		}
	}

	public void saveToJSON(JSONObject jso, ArrayList<VariableDef> vars) {
		jso.put(JSON_CLASS, getClass().getSimpleName());
		jso.put(JSON_NAME, name);
		jso.put(JSON_ACCESS, access);
		saveVar(visibleVar, JSON_VISIBLE, jso, vars);
	}

	/**
	 * A missing or empty key gives null without a lookup; otherwise the full name written by
	 * saveVar is resolved through the variables editor.
	 */
	protected VariableRef loadVar(String key, JSONObject jso) {
		String s = jso.optString(key);
		if (!Utils.strEmpty(s))
			return editor.mainFrame.getVarsEditor().locateVar(s);
		return null;
	}

	public void loadFromJSON(JSONObject jso) {
		name = jso.optString(JSON_NAME);
		// A missing access becomes 0, and out-of-range values are clamped, so 5 becomes 3 and -1
		// becomes 0.
		access = jso.optInt(JSON_ACCESS, 0);
		if (access < 0) access = 0;
		if (access >= MAX_ACCESS) access = MAX_ACCESS;
		visibleVar = loadVar(JSON_VISIBLE, jso);
	}

	/**
	 * Registers this item with its visibility variable's definition, passing false as the write
	 * flag.
	 */
	public void updateVarRefs() {
		if (visibleVar != null)
			visibleVar.varDef.addMenuRef(this, false);
	}

}
