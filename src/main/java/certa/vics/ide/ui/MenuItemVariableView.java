/*
 * Menu leaf that shows one variable, optionally writable and optionally as a list of text labels,
 * with bounds and decimal digits for numbers. The fields hold what the user set, while the public
 * getters report effective values checked against the variable's current type. compileItem passes
 * those effective values to a compiled MenuItemVariable. Float bounds are stored as integers
 * scaled by 10^numDigits, and the string setters and getters convert between user text and that
 * scaled form.
 */
package certa.vics.ide.ui;

import certa.vics.Utils;
import certa.vics.compiler.MenuItemMenu;
import certa.vics.compiler.MenuItemVariable;
import certa.vics.compiler.Variable;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItemVariableView extends AMenuItemView {
	
	static final int MAX_DIGITS = 3; //0...3 digits after decimal point
	static final String JSON_VAR = "var";
	static final String JSON_ISTEXT = "isText";
	static final String JSON_STRINGS = "strings";
	static final String JSON_ISWRITABLE = "isWritable";
	static final String JSON_NUMDIGITS = "numDigits";
	static final String JSON_NUMMIN = "numMin";
	static final String JSON_NUMMAX = "numMax";

	private VariableRef var;
	private boolean isText;
	/**
	 * Labels for text display, one per value index.
	 */
	protected final ArrayList<String> textStrings = new ArrayList<String>(0);
	private boolean isWritable;
	private int numDigits;
	private int numMin;
	private int numMax;

	public MenuItemVariableView(UiEditor editor, MenuItemMenuView parent, VariableRef visibleVar, int access,
		String name, MenuItemVariableView src) {
		super(editor, parent, visibleVar, access, name);
		if (src != null)
			copyFrom(src);
	}
	
	/**
	 * Builds an item bound directly to var, with every other setting at its default.
	 */
	public MenuItemVariableView(UiEditor editor, MenuItemMenuView parent, VariableRef visibleVar, int access,
		String name, VariableRef var) {
		super(editor, parent, visibleVar, access, name);
			this.var = var;
	}
	
	private void copyFrom(MenuItemVariableView src) {
		var = src.var;
		isText = src.isText;
		textStrings.clear();
		textStrings.addAll(src.textStrings);
		isWritable = src.isWritable;
		numDigits = src.numDigits;
		numMin = src.numMin;
		numMax = src.numMax;
	}
	
	/**
	 * Joins the labels with '|', so ["off", "on"] gives "off|on" and an empty list gives "".
	 */
	private String getStrings() {
		String res = "";
		for (int i = 0; i < textStrings.size(); i++)
			res += ((i > 0) ? "|" : "") + textStrings.get(i);
		return res;
	}
	
	/**
	 * Growing appends labels equal to their index, so going from 1 to 3 adds "1" and "2"; a count
	 * of 0 or below never shrinks the list.
	 */
	public void setStringsCount(int newSize) {
		if (newSize != textStrings.size())
			editor.markModified();
		while (textStrings.size() < newSize)
			textStrings.add(Integer.toString(textStrings.size()));
		if (newSize > 0)
			while (textStrings.size() > newSize)
				textStrings.remove(textStrings.size() - 1);
	}
	
	public void setString(int index, String str) {
		if ((index >= 0) && (index < textStrings.size()) && (!str.equals(textStrings.get(index)))) {
			textStrings.set(index, str);
			editor.markModified();
		}
	}

	public VariableRef getVar() {
		return var;
	}

	public void setVar(VariableRef var) {
		if (this.var != var)
			editor.markModified();
		this.var = var;
	}

	public boolean isText() {
		// Float variables never display as text, whatever the stored flag.
		return isText && (var != null) && (var.type() != Variable.TYPE_FLOAT);
	}

	public void setIsText(boolean isText) {
		if (this.isText != isText)
			editor.markModified();
		this.isText = isText;
		if (isText && (textStrings.size() == 0))
			textStrings.add("text 0");
	}

	public boolean isWritable() {
		// Writable only when both the item flag and the variable definition allow it.
		return isWritable && (var != null) && (var.varDef.isWritable());
	}

	public void setWritable(boolean isWritable) {
		if (this.isWritable != isWritable)
			editor.markModified();
		this.isWritable = isWritable;
	}

	/**
	 * Non-float variables, or digits outside 0..MAX_DIGITS, report 0 digits.
	 */
	public int getNumDigits() {
		if ((var != null) && (var.type() == Variable.TYPE_FLOAT))
			return ((numDigits >= 0) && (numDigits <= MAX_DIGITS)) ? numDigits : 0;
		else
			return 0;
	}

	public void setNumDigits(int numDigits) {
		if (this.numDigits != numDigits)
			editor.markModified();
		this.numDigits = numDigits;
	}

	/**
	 * Clamps to the signed 16-bit range, so 40000 becomes 32767.
	 */
	static int limitInt16(int v) {
		if (v < -32768)
			return -32768;
		else if (v > 32767)
			return 32767;
		else
			return  v;
	}

	// variable types: 1 - bit, 2 - 16-bit integer, 3 - fixed-point with numDigits decimals
	public int getNumMin() {
		// Bool bounds are fixed at 0, int bounds are clamped to 16 bits, float bounds are returned
		// as stored scaled integers, and an item with no variable gives 0.
		if (var != null) {
			switch (var.type()) {
			case Variable.TYPE_BOOL:
				return 0;
			case Variable.TYPE_INT:
				return limitInt16(numMin);
			case Variable.TYPE_FLOAT:
				return numMin;
			}
		}
		return 0;
	}

	public void setNumMin(int numMin) {
		if (this.numMin != numMin)
			editor.markModified();
		this.numMin = numMin;
	}

	public int getNumMax() {
		if (var != null) {
			switch (var.type()) {
			case Variable.TYPE_BOOL:
				return 1;
			case Variable.TYPE_INT:
				return limitInt16(numMax);
			case Variable.TYPE_FLOAT:
				return numMax;
			}
		}
		return 0;
	}

	public void setNumMax(int numMax) {
		if (this.numMax != numMax)
			editor.markModified();
		this.numMax = numMax;
	}
	
	/**
	 * Non-finite input gives NaN, which means rejection. Bool accepts only 0 or 1, and int only
	 * the 16-bit range. Floats are scaled by 10^numDigits, so "1.25" with numDigits 2 gives 125.
	 */
	private double parseMinMax(String s) {
		double d = Utils.StringToDouble(s);
		if (!Double.isFinite(d))
			return Double.NaN;
		if (var != null) {
			switch (var.type()) {
			case Variable.TYPE_BOOL:
				if ((d == 1) || (d == 0))
					return d;
				return Double.NaN;
			case Variable.TYPE_INT:
				if ((d >= -32768) && (d <= 32767))
					return d;
				return Double.NaN;
			case Variable.TYPE_FLOAT:
				return d * Math.pow(10, numDigits);
			}
		}
		return Double.NaN;
	}

	/**
	 * Rejected text leaves numMin unchanged and returns false.
	 */
	public boolean setMinAsString(String sMin) {
		double d = parseMinMax(sMin);
		if (Double.isFinite(d)) {
			setNumMin(Utils.Round(d));
			return true;
		}
		return false;
	}

	public boolean setMaxAsString(String sMax) {
		double d = parseMinMax(sMax);
		if (Double.isFinite(d)) {
			setNumMax(Utils.Round(d));
			return true;
		}
		return false;
	}

	/**
	 * Reverses the float scaling: a stored 125 with numDigits 2 is formatted as 1.25 with 2
	 * digits.
	 */
	public String getMinAsString() {
		if (var != null) {
			int num = getNumMin();
			return (var.type() == Variable.TYPE_FLOAT) 
				? Utils.FormatDouble(num / Math.pow(10, numDigits), numDigits)
				: Integer.toString(num);
		}
		return "";
	}

	public String getMaxAsString() {
		if (var != null) {
			int num = getNumMax();
			return (var.type() == Variable.TYPE_FLOAT) 
				? Utils.FormatDouble(num / Math.pow(10, numDigits), numDigits)
				: Integer.toString(num);
		}
		return "";
	}
	
	/**
	 * Text items show their labels, writable items their min ... max range, and the rest a zero
	 * formatted with the item's digits.
	 */
	public String getValueHint() {
		if (isText())
			return getStrings();
		else
			return (isWritable()) 
				? getMinAsString() + " ... " + getMaxAsString()
				: Utils.FormatDouble(0.0, getNumDigits());
	}

	/**
	 * With no variable, only the raw name is shown; otherwise an empty name falls back to the
	 * variable's short name with underscores turned into spaces.
	 */
	public String toString() {
		String s = super.getName();
		if (var != null) {
			if (Utils.strEmpty(s))
				s = var.shortName().replace('_', ' ');
			else
				s += " (" + var.shortName() + ")";
			s = (isWritable()) ? "[W]   " + s : "[R]   " + s;
			s += "    (" + getValueHint() + ")";
			s += (getAccess() > 0) ? "    *" + accessString() + "*" : "";
		}
		return s;
	}

	/**
	 * Copies the compiled item's settings and wraps its variable in a new reference.
	 */
	public void loadItem(MenuItemVariable item) {
		var = makeVarRef(item.getVariable());
		isText = item.isText;
		textStrings.clear();
		textStrings.addAll(item.textStrings);
		isWritable = item.isWritable();
		numDigits = item.getNumDigits();
		numMin = item.getNumMin();
		numMax = item.getNumMax();
	}

	/**
	 * Passes effective values rather than raw fields, so the compiled item gets clamped bounds and
	 * digits; labels are copied only when text display applies.
	 */
	public MenuItemVariable compileItem(MenuItemMenu parent) {
		Variable vv = null;
		if (getVisibleVar() != null)
			vv = getVisibleVar().getCompiledVar();
		MenuItemVariable item = new MenuItemVariable(parent, vv, getAccess(), getName(), isText());
		if (isText())
			item.textStrings.addAll(textStrings);
		item.setVariable((var != null) ? var.getCompiledVar() : null);
		item.setWritable(isWritable());
		item.setNumDigits(getNumDigits());
		item.setNumMin(getNumMin());
		item.setNumMax(getNumMax());
		return item;
	}
	
	@Override
	public void saveToJSON(JSONObject jso, ArrayList<VariableDef> vars) {
		super.saveToJSON(jso, vars);
		
		saveVar(var, JSON_VAR, jso, vars);
		
		jso.put(JSON_ISTEXT, isText);
		// Raw fields are saved, so settings that the current variable type overrides survive a
		// save and load.
		if (isText) {
			JSONArray jsa = new JSONArray();
			for (String s: textStrings)
				jsa.put(s);
			jso.put(JSON_STRINGS, jsa);
		}
		
		jso.put(JSON_ISWRITABLE, isWritable);
		jso.put(JSON_NUMDIGITS, numDigits);
		jso.put(JSON_NUMMIN, numMin);
		jso.put(JSON_NUMMAX, numMax);
	}
	
	@Override
	public void loadFromJSON(JSONObject jso) {
		super.loadFromJSON(jso);
		
		var = loadVar(JSON_VAR, jso);
		
		isText = jso.optBoolean(JSON_ISTEXT, false);
		// When the flag is false, the existing labels are kept; null entries default to their
		// index.
		if (isText) {
			textStrings.clear();
			JSONArray jsa = jso.optJSONArray(JSON_STRINGS);
			if (jsa != null) {
				for (int i = 0; i < jsa.length(); i++) {
					String s = jsa.optString(i, Integer.toString(i));
					textStrings.add(s);
				}
			}
		}
		
		isWritable = jso.optBoolean(JSON_ISWRITABLE, false);
		numDigits = jso.optInt(JSON_NUMDIGITS, 0);
		if (numDigits < 0) numDigits = 0;
		// Clamps digits to 0..MAX_DIGITS, while the bounds are read unclamped.
		if (numDigits >= MAX_DIGITS) numDigits = MAX_DIGITS;
		numMin = jso.optInt(JSON_NUMMIN, 0);
		numMax = jso.optInt(JSON_NUMMAX, 0);
	}

	@Override
	public void updateVarRefs() {
		super.updateVarRefs();
		// Registers the main variable with the raw writable flag, whereas isWritable() also checks
		// the definition.
		if (var != null)
			var.varDef.addMenuRef(this, isWritable);
	}

}
