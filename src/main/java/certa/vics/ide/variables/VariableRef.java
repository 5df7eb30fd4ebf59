/*
 * Identifies one value inside a VariableDef: the whole scalar, one array element, or, with index
 * -1, the array's size. Type, names, compiled variable, initial value and writability all come
 * from the def plus that index. Equality compares the def by identity and the index, and hashCode
 * uses the def's identity hash so it agrees with equals.
 */
package certa.vics.ide.variables;

import certa.vics.compiler.Variable;

/**
 * Reference to a variable definition: index = element of an array (0 for a scalar),
 * -1 = the array's ".size" pseudo variable.
 */
public class VariableRef {
	public final VariableDef varDef;
	public final int index;

	public VariableRef(VariableDef varDef, int index) {
		this.varDef = varDef;
		this.index = index;
	}

	public int type() {
		// The size pseudo variable is always an int, whatever the element type.
		return index == -1 ? Variable.TYPE_INT : varDef.getValueType();
	}

	private String suffix() {
		if (index == -1)
			return ".size";
		// For an array T, index 3 gives "T[3]" and -1 gives "T.size"; a def with array size 0 or
		// less gets no suffix.
		return varDef.getArraySize() > 0 ? "[" + index + "]" : "";
	}

	public String shortName() {
		return varDef.getName() + suffix();
	}

	public String fullName() {
		return varDef.getFullName() + suffix();
	}

	public Variable getCompiledVar() {
		Variable v = varDef.compiledVar;
		if (v == null || varDef.getArraySize() <= 0)
			return v;
		return index == -1 ? v.arraySizeVar : v.arrayItems[index];
	}

	public double getInitValue() {
		if (index == -1)
			return varDef.getArraySize();
		return varDef.getInitValuesArray().get(index).doubleValue();
	}

	public int arraySize() {
		return varDef.getArraySize();
	}

	public boolean isWritable() {
		// The size pseudo variable is never writable, whatever the def allows.
		return index != -1 && varDef.isWritable();
	}

	public boolean isWritableInFbd() {
		return index != -1 && varDef.isWritableInFbd();
	}

	public static boolean sameVar(VariableRef a, VariableRef b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VariableRef))
			return false;
		VariableRef r = (VariableRef) o;
		return r.varDef == varDef && r.index == index;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(varDef) * 31 + index;
	}

	@Override
	public String toString() {
		return shortName();
	}
}
