/*
 * Describes one compiled variable: its type, its offset inside a VariablesBlock and the absolute
 * address derived from it, its dotted full name, and an optional initial value that fillInitValue
 * writes into a code array. Constructing a variable also registers it in its block. An array
 * declaration registers its first element, then has the block create the other elements at
 * consecutive offsets, and adds a hidden integer size variable to a separate constants block.
 * NameParser splits a textual domain.type.name back into its parts.
 */
package certa.vics.compiler;

public class Variable {
	public static final int TYPE_BOOL = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_FLOAT = 3;
	
	public final boolean hidden;
	public final String name;
	public final String arrayName;
	public final int type;
	public final boolean alarm;
	public final boolean archived;
	/**
	 * Relative to block.startAddress; VariablesBlock.reallocAlarms rewrites it, so it is not
	 * final.
	 */
	protected int offset;
	public final VariablesBlock block;
	public final Variable arrayItems[];	
	public final Variable arraySizeVar;	
	public final Variable arrayStart;
	public final int indexInArray;
	public String comment = "";
	/**
	 * NaN means no initial value was given.
	 */
	public double initValue = Double.NaN;
	
	private String fullName;
	private String fullArrayName;			// name without [index]
	private String fullArrayNameSize;		// name without [index], but with {size}
	
	/**
	 * Shared by all instances and never reset, so each hidden size variable gets a distinct name
	 * such as __arraySize0 or __arraySize1 and passes the duplicate check in the constants block.
	 */
	private static int sizeCounter = 0;
	
	/**
	 * A positive arraySize makes this the first element of an array and needs a non-null
	 * constBlock. Otherwise an arrayStart with indexInArray below zero marks an array size
	 * variable.
	 */
	public Variable(boolean hidden, String name, int type, boolean alarm, boolean archived, int offset, VariablesBlock block, Variable arrayStart, int indexInArray, int arraySize, VariablesBlock constBlock) throws SyntaxError {
		this.hidden = hidden;
		this.type = type;
		this.alarm = alarm;
		this.archived = archived;
		this.offset = offset;
		this.block = block;
		if(arraySize > 0) {
			this.name = name + "[0]";
			this.arrayName = name;
			this.fullName = block.name + "." + typeToString(type) + "." + this.name;
			this.fullArrayName = block.name + "." + typeToString(type) + "." + arrayName;
			this.fullArrayNameSize = block.name + "." + typeToString(type) + "." + arrayName + "{" + arraySize + "}";
			// Registering before creating the other elements makes the block's getSize end at this
			// element, so element 1 is placed right after it. Example: int array x of size 3 in
			// block M gives M.i.x[0], then x[1] and x[2], and the size variable M.i.x.size with
			// value 3.
			block.registerVariable(this);
			arrayItems = new Variable[arraySize];
			arrayItems[0] = this;
			for(int i = 1; i < arraySize; i++)
				arrayItems[i] = block.createArrayItemVar(this, i);
			// fullArrayName is already set at this point, and the size variable's constructor
			// reads it to build its name.
			arraySizeVar = new Variable(true, "__arraySize" + (sizeCounter++), Variable.TYPE_INT, false, false, constBlock.getSize(), constBlock, this, -1, 0, null);
			arraySizeVar.initValue = arraySize;
			this.arrayStart = this;
			this.indexInArray = 0;
		} else {
			this.name = name;
			this.arrayName = name;
			if(arrayStart != null && indexInArray < 0)								// array size variable
				this.fullName = arrayStart.fullArrayName + ".size";
			else
				this.fullName = block.name + "." + typeToString(type) + "." + this.name;
			this.fullArrayName = fullName;
			this.fullArrayNameSize = fullName;
			block.registerVariable(this);
			arrayItems = null;
			arraySizeVar = null;
			this.arrayStart = arrayStart;
			this.indexInArray = indexInArray;
		}
	}

	public String fullName() {
		return fullName;
	}
	
	public String arrayName() {
		return arrayName;
	}
	
	public String fullArrayName() {
		return fullArrayName;
	}
	
	public String fullArrayNameSize() {
		return fullArrayNameSize;
	}
	
	public boolean hasInitValue() {
		// Infinity counts as unset, like NaN.
		return !Double.isNaN(initValue) && !Double.isInfinite(initValue);
	}
	
	public boolean hasRamInitValue() {			// if has a non-zero value
		return !Double.isNaN(initValue) && !Double.isInfinite(initValue) && (initValue != 0.0);
	}
	
	public boolean isArray() {
		return arrayItems != null;
	}
	
	public int arraySize() {
		if(arrayItems != null)
			return arrayItems.length;
		else
			return 0;
	}
	
	@Override
	public String toString() {
		if(arrayItems != null)
			return fullName + " (size: " + arrayItems.length + ")";
		else
			return fullName;
	}
	
	public static String typeToString(int type) {
		if(type == TYPE_BOOL)
			return "b";
		else if(type == TYPE_INT)
			return "i";
		else if(type == TYPE_FLOAT)
			return "f";
		else
			return "?";
	}
	
	public static String typeToUpperString(int type) {
		if(type == TYPE_BOOL)
			return "B";
		else if(type == TYPE_INT)
			return "I";
		else if(type == TYPE_FLOAT)
			return "F";
		else
			return "?";
	}	
	
	public static int stringToType(String str) {
		if(str.equalsIgnoreCase("b"))
			return TYPE_BOOL;
		else if(str.equalsIgnoreCase("i"))
			return TYPE_INT;
		else if(str.equalsIgnoreCase("f"))
			return TYPE_FLOAT;
		else
			return 0;
	}
	
	/**
	 * Space this variable takes in its block, which the block adds to the offset to place the next
	 * variable. Any type other than bool or int gets 4.
	 */
	public int getSize() {
		if(type == TYPE_BOOL)
			return 1;
		else if(type == TYPE_INT)
			return 2;
		else						// TYPE_FLOAT
			return 4;
	}
		
	public int getAddress() {
		return offset + block.startAddress;
	}
	
	public int fillInitValue(byte code[], int index) {
		// The helper's return value becomes the next write position, which is passed back to the
		// caller.
		double value = hasInitValue() ? initValue : 0.0;		// initial value is 0.0 (if not set)
		if(type == TYPE_FLOAT)
			index = Program.fillWord32(Float.floatToIntBits((float)value), code, index);
		else if(type == TYPE_INT)
			index = Program.fillWord((int)Math.round(value), code, index);
		else
			index = Program.fillByte((int)Math.round(value), code, index);
		return index;
	}
	
	public static class NameParser {
		public final String domain;
		public final int type;
		public final String name;
		
		public NameParser(String fullName) throws SyntaxError {
			int i1 = fullName.indexOf('.');
			int i2 = fullName.indexOf('.', i1 + 1);
			// Requires a non-empty domain, exactly one type character between the two dots and at
			// least one character after them. Example: M.i.count gives i1 = 1 and i2 = 3, so
			// domain M, type int and name count. Without a second dot, i2 is -1 and the check
			// fails.
			if( (i1 <= 0) || (i2 != i1 + 2) || (i2 > (fullName.length() - 2)) )
				throw new SyntaxError("Invalid variable name: \"" + fullName + "\"");
			domain = fullName.substring(0, i1);
			type = Variable.stringToType(fullName.substring(i1 + 1, i2));
			if(type == 0)
				throw new SyntaxError("Invalid variable type: \"" + fullName + "\"");
			name = fullName.substring(i2 + 1);
			if(name.contains(" "))
				throw new SyntaxError("Variable name contains spaces: \"" + fullName + "\"");
		}
	}
	
}
