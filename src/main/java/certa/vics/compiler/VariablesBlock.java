/*
 * Holds the variables of one memory area in declaration order, keyed case-insensitively by their
 * upper-cased names, and lays them out by offset. Each new variable goes at getSize(), the end of
 * the most recently placed one, so creation order fixes the layout until reallocAlarms reassigns
 * every offset.
 */
package certa.vics.compiler;

import certa.vics.AlphanumComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VariablesBlock {

	public final String name;						// key name
	public final String memType;					// name of memory type
	public final boolean readOnly;					// read-only
	public int startAddress;
	public final Map<String, Variable> map = new LinkedHashMap<String, Variable>();
	/**
	 * Last variable laid out; getSize() treats its end as the next free offset.
	 */
	private Variable lastVar;
	
	public static final int MAX_ARCHIVED_ALARMS = 255;
	
	public VariablesBlock(String name, String memType, boolean readOnly) {
		this.name = name;
		this.memType = memType;
		this.readOnly = readOnly;
	}	
	
	// all variables are deleted, but startAddress remains the same
	public void clear() {
		map.clear();
		lastVar = null;
	}
	
	protected void registerVariable(Variable var) throws SyntaxError {
		String up = var.name.toUpperCase();				// block is "case insensitive"
		if(map.containsKey(up))
			throw new SyntaxError("Duplicate variable \"" + var.name + "\" in \"" + name + "\"");
		map.put(up, var);
		lastVar = var;
	}	
	
	/**
	 * Rebuilds the layout with no gaps: archived alarms first, then other alarms, each group
	 * sorted alphanumerically, then the remaining variables in declaration order. Example:
	 * archived bool alarms A10 and A2 plus an int n give A2 at 0, A10 at 1 and n at 2, so
	 * getSize() becomes 4. Returns the alarms in that same order.
	 */
	public List<Variable> reallocAlarms() throws CompilerError {
		ArrayList<Variable> archivedAlarms = new ArrayList<Variable>();
		ArrayList<Variable> plainAlarms = new ArrayList<Variable>();
		ArrayList<Variable> vars = new ArrayList<Variable>();
		for(Variable var : map.values()) {
			if(var.alarm) {
				if(var.archived)
					archivedAlarms.add(var);
				else					
					plainAlarms.add(var);
			} else	
				vars.add(var);
		}
		if(archivedAlarms.size() > MAX_ARCHIVED_ALARMS)
			throw new CompilerError("Too much archived alarms (" + archivedAlarms.size() + "). Maximum is " + MAX_ARCHIVED_ALARMS);
		Collections.sort(archivedAlarms, new AlphanumComparator());
		Collections.sort(plainAlarms, new AlphanumComparator());
		int offset = 0;
		for(Variable var : archivedAlarms) {
			var.offset = offset;
			offset += var.getSize();
			lastVar = var;
		}
		for(Variable var : plainAlarms) {
			var.offset = offset;
			offset += var.getSize();
			lastVar = var;
		}
		for(Variable var : vars) {			
			var.offset = offset;
			offset += var.getSize();
			lastVar = var;
		}
		archivedAlarms.addAll(plainAlarms);
		return archivedAlarms;
	}
	
	/**
	 * Uses the given offset instead of appending, so afterwards getSize() ends at this variable.
	 */
	public Variable createDeviceVar(String name, int type, int offset) throws SyntaxError {
		return new Variable(false, name, type, false, false, offset, this, null, 0, 0, null);
	}	
	
	public Variable createSimpleVar(String name, int type, boolean alarm, boolean archived, boolean hidden) throws SyntaxError {
		return new Variable(hidden, name, type, alarm, archived, getSize(), this, null, 0, 0, null);
	}
	
	public Variable createArrayVar(String name, int type, int arraySize, VariablesBlock constBlock) throws SyntaxError {
		return new Variable(false, name, type, false, false, getSize(), this, null, 0, arraySize, constBlock);
	}
	
	public Variable createArrayItemVar(Variable arrayStart, int index) throws SyntaxError {
		return new Variable(true, arrayStart.arrayName + "[" + index + "]", arrayStart.type, false, false, getSize(), this, arrayStart, index, 0, null);
	}
	
	public Variable locateVar(String name, int type) {
		// For arr.size the lookup goes to arr[0] and, if the types match, returns its size
		// variable. A non-array entry has no size variable, so the result is null.
		int i = name.indexOf(".size");						// if read array size, name = "arrayName.size" 
		if(i > 0)
			name = name.substring(0, i) + "[0]";
		Variable var = map.get(name.toUpperCase());			// block is "case insensitive"
		if( (var != null) && (var.type == type) ) {
			if(i > 0)
				return var.arraySizeVar;
			else
				return var;
		} else
			return null;
	}
	
	public int getSize() {
		if(lastVar != null)
			return (lastVar.offset + lastVar.getSize());
		else
			return 0;
	}
	
	@Override
	public String toString() {
		return memType;
	}	
}
