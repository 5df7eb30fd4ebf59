/*
 * Holds one variable definition for the IDE's variables editor: its block, type, name, comment,
 * alarm and archive flags, initial values, and the places that reference it. An instance is built
 * from explicit arguments, from an already compiled Variable, or from a JSON object, and
 * saveToJson writes the same keys back. compileVar turns the definition into a compiler Variable
 * inside its block and copies the initial values into it. The setters return true only when a
 * value actually changed, and those guarded by checkNotSystem throw IllegalStateException for
 * variables in the device's system blocks. Renaming, retyping or moving a variable recomputes
 * fullName, the "block.type.name" string used as the JSON name.
 */
package certa.vics.ide.variables;

import certa.vics.compiler.Device;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.FbdVariable;
import certa.vics.ide.schedule.ScheduleTableView;

import java.awt.Color;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariableDef {
    public final VariablesEditor editor;
    
    private String name;
    private String fullName;
    private String comment = "";
    private VariablesBlock block;
    private int valueType;
    private boolean isAlarm, isArchived;
    private int arraySize;
    /**
     * For an array this holds arraySize entries, one per item; for a single variable it holds
     * exactly one. NaN marks an initial value that was never set.
     */
    private ArrayList<Double> initValues = new ArrayList<Double>(1); // first element is always single var value
    
    /**
     * Each list records a referencing object together with a write flag; isUsed and isWritten OR
     * the answers of all five lists.
     */
    protected RefList<Object> refMenu = new RefList<Object>();
    protected RefList<Integer> refCodeLines = new RefList<Integer>();
    protected RefList<Object> refModbusRegs = new RefList<Object>();
    protected RefList<FbdVariable> refFbdVars = new RefList<FbdVariable>();
    protected RefList<ScheduleTableView> refSchedTables = new RefList<ScheduleTableView>();
    
    /**
     * Stays null until compileVar runs, unless the instance was built from a compiled Variable;
     * updateInit dereferences it.
     */
    protected Variable compiledVar;
    
    public VariableDef(VariablesEditor editor, VariablesBlock block, String name, int type, boolean isAlarm, boolean isAlarmArchived, int arraySize) {
        this.editor = editor;
        this.name = name;
        this.block = block;
        this.valueType = type;
        // Only bool variables can be alarms, and archiving requires an alarm. For example,
        // TYPE_BOOL with isAlarm false and isAlarmArchived true gives isArchived false.
        this.isAlarm = (valueType == Variable.TYPE_BOOL) && isAlarm;
        this.isArchived = this.isAlarm && isAlarmArchived;
        this.arraySize = arraySize;
        this.compiledVar = null;
        // A positive arraySize means an array with that many NaN entries; zero or a negative size
        // keeps a single NaN slot.
        if (arraySize > 0) {
            initValues.ensureCapacity(arraySize);
            for (int i=0; i<arraySize; i++) initValues.add(new Double(Double.NaN));
        } else {
            initValues.add(new Double(Double.NaN)); // single
        }
        updateFullName();
    }

    public VariableDef(VariablesEditor editor, VariablesBlock block, Variable var) {
        this.editor = editor;
        this.name = var.arrayName();
        this.comment = var.comment;
        this.block = block;
        this.valueType = var.type;
        this.isAlarm = (valueType == Variable.TYPE_BOOL) && var.alarm;
        this.isArchived = isAlarm && var.archived;
        this.arraySize = var.arraySize();
        this.compiledVar = var;
        if (arraySize > 0) {
            initValues.ensureCapacity(arraySize);
            // Copies each item's initValue by index, so var.arrayItems must have at least
            // arraySize elements.
            for (int i=0; i<arraySize; i++) initValues.add(Double.valueOf(var.arrayItems[i].initValue));
        } else {
            initValues.add(Double.valueOf(var.initValue)); // single
        }
        updateFullName();
    }
    
    // Для создания поддельных переменных, например в Alias. Например, такая переменная не "используется". 
    public VariableDef(VariablesEditor editor, String fullName, VariableDef aliasSrc) {
        // Only editor and name are set here: block, fullName and valueType keep their defaults and
        // initValues stays empty.
        this.editor = editor;
        this.name = fullName;
    }
    
    public static final Color EEPROM_COLOR = new Color(0xCEB49C),
        RAM_COLOR = new Color(0xAFEEEE),
        RO_RAM_COLOR = RAM_COLOR,
        FLASH_COLOR = new Color(0xFFFF99),
        NVRAM_COLOR = new Color(0xDDA0DD),
        ALARM_COLOR = new Color(0xFF7070);
    
    public Color getMemColor() {
        Program prg = editor.mainFrame.program;
        Device dev = prg.device;

        // Archived alarms are checked first, so they show the EEPROM colour whatever their block.
        // Any block not listed below falls through to the flash colour.
        if (isAlarm && isArchived) return EEPROM_COLOR;
        
        if (block==dev.SysInVars) return RO_RAM_COLOR;
        else if (block==dev.SysOutVars || block==prg.RamVars) return RAM_COLOR;
        else if (block==dev.SysStoreVars || block==prg.EepromVars) return EEPROM_COLOR;
        else if (block==dev.SysExtVars || block==prg.NvramVars) return NVRAM_COLOR;
        else return FLASH_COLOR;
    }
    
    /**
     * The name string is split by Variable.NameParser into domain, type and name. The domain must
     * name a user block, otherwise FbdLoadError is thrown. With checkName set, a name that already
     * exists in that block is rejected. The array key is required, and getInt throws JSONException
     * if it is missing.
     */
    public VariableDef(VariablesEditor editor, JSONObject src, boolean checkName) throws FbdLoadError, JSONException {
        this.editor = editor;
        try {
            String s = src.getString(JSON_NAME);
            Variable.NameParser vn = new Variable.NameParser(s);
            block = locateBlock(editor.mainFrame.program, vn.domain);
            valueType = vn.type;
            name = vn.name;
            if (checkName && editor.locateVar(name, block)!=null) throw new FbdLoadError("Duplicate variable: \""+s+"\"");
            comment = src.optString(JSON_COMMENT, "");
            arraySize = src.getInt(JSON_ARRAYSIZE);
            isAlarm = (valueType==Variable.TYPE_BOOL) && src.optBoolean(JSON_ALARM);
            isArchived = isAlarm && src.optBoolean(JSON_ARCHIVED);
            compiledVar = null;
            if (arraySize>0) {
                // If present, the init array must hold at least arraySize numbers or getDouble
                // throws; without it every item starts as NaN.
                JSONArray inArray = src.optJSONArray(JSON_INIT);
                initValues.ensureCapacity(arraySize);
                if (inArray!=null) 
                    for (int i=0; i<arraySize; i++) initValues.add(Double.valueOf(inArray.getDouble(i)));
                else
                    for (int i=0; i<arraySize; i++) initValues.add(Double.valueOf(Double.NaN));
            } else {
                // optDouble without a default yields NaN when the key is absent, which keeps the
                // value unset.
                initValues.add(Double.valueOf(src.optDouble(JSON_INIT)));
            }
        } catch (SyntaxError e) {
            // Parser syntax errors are rethrown as load errors so callers handle a single
            // exception type.
            throw new FbdLoadError(e.getMessage());
        }
        updateFullName();
    }
    
    /**
     * Looks only among user blocks, so a JSON name cannot place a variable in a system domain
     * through this path.
     */
    static VariablesBlock locateBlock(Program prg, String blockName) throws FbdLoadError {
        VariablesBlock b = prg.locateUserBlock(blockName);
        if (b==null) throw new FbdLoadError("Unknown user variable domain: "+blockName);
        return b;
    }
    
    static VariablesBlock locateSysBlock(Program prg, String blockName) throws FbdLoadError {
        VariablesBlock b = prg.locateSysBlock(blockName);
        if (b==null) throw new FbdLoadError("Unknown system variable domain: "+blockName);
        return b;
    }    
    
    final static String JSON_NAME = "name", JSON_COMMENT = "comment",
        JSON_ARRAYSIZE = "array", JSON_ALARM = "alarm", JSON_ARCHIVED = "archived",
        JSON_INIT = "init", JSON_WRITTEN = "written", JSON_WRITTENFBD = "writtenfbd", JSON_MODBUS = "modbus";
    
    /**
     * An array's init values are written only when its first element is set, and later NaN entries
     * become 0. For example, [1, NaN, 3] saves as [1, 0, 3], while [NaN, 5] saves no init at all.
     * Alarm flags are written only for single variables that canBeAlarm still allows. The written
     * flags come from the current reference lists.
     */
    public void saveToJson(JSONObject jso) throws JSONException {
        jso.put(JSON_NAME, fullName);
        jso.put(JSON_ARRAYSIZE, arraySize);
        if (arraySize > 0)
        {
            if (!initValues.get(0).isNaN()) {
                JSONArray arr = new JSONArray();
                for (Double d : initValues) {
                    arr.put(d.isNaN()?0d:d.doubleValue());
                }
                jso.put(JSON_INIT, arr);
            }
        } else {
            Double d = initValues.get(0);
            if (!d.isNaN()) jso.put(JSON_INIT, d);
            if (isAlarm && canBeAlarm()) {
                jso.put(JSON_ALARM, true);
                if (isArchived) jso.put(JSON_ARCHIVED, true);
            }
        }
        jso.putOpt(JSON_COMMENT, comment);
        jso.put(JSON_WRITTEN, isWritten());
        jso.put(JSON_WRITTENFBD, isWrittenInFbd());
    }
    
    public void addMenuRef(Object obj, boolean write) { refMenu.add(obj, write); }
    public void addCodeLineRef(int line, boolean write) { refCodeLines.add(line, write); }
    public void addModbusRef(Object reg, boolean write) { refModbusRegs.add(reg, write); }
    public void addFbdRef(FbdVariable var, boolean write) {refFbdVars.add(var, write);}
    public void addScheduleRef(ScheduleTableView table, boolean write) {refSchedTables.add(table, write);}

    public boolean isUsed() {
        return refMenu.isUsed() || refCodeLines.isUsed() || refFbdVars.isUsed() || refModbusRegs.isUsed() || refSchedTables.isUsed();
    }
    
    public boolean isWritten() {
        return refMenu.isWritten() || refCodeLines.isWritten() || refFbdVars.isWritten() || refModbusRegs.isWritten() || refSchedTables.isWritten();
    }

    public boolean isWrittenInFbd() {
        return refFbdVars.isWritten();
    }
    
    /**
     * Ampersands are escaped first so that the entities added afterwards are not escaped again.
     * For example, "a<b\nc" becomes "a&lt;b<br>c".
     */
    public static String encodeLF(String s) {
        if (s==null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
    
    public static String decodeLF(String s) {
        if (s==null) return null;
        // &amp; is decoded last, so "&amp;lt;" comes back as "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("<br>", "\n").replace("&amp;", "&");
    }
    
    public void compileVar() throws SyntaxError {
        Program prg = editor.mainFrame.program;
        Device dev = prg.device;
        // Do not compile system in vars
        if (block==dev.SysInVars) return;
        // The compiledVar of these system blocks must already exist, as with the Variable
        // constructor, because only updateInit runs for them.
        if (block==dev.SysStoreVars || block==dev.SysExtVars || block==dev.SysOutVars) {
            // other system vars: only update their initial values
            updateInit();
        } else {
            // Array sizes are resolved against the program's constants; only single variables
            // carry the alarm and archive flags.
            if (arraySize>0) compiledVar = block.createArrayVar(name, valueType, arraySize, prg.Constants);
            else compiledVar = block.createSimpleVar(name, valueType, isAlarm, isArchived, false);
            updateInit();
            compiledVar.comment = comment;
        }
    }
    private void updateInit() {
        // Copies values by index, so initValues needs at least as many entries as
        // compiledVar.arrayItems.
        if (compiledVar.isArray()) {
            int i=0;
            for (Variable v: compiledVar.arrayItems) v.initValue = initValues.get(i++);
        } else {
            compiledVar.initValue = initValues.get(0);
        }
    }
    
    // System variable can not be modified by user
    public boolean isSystem() {
        Device dev = editor.mainFrame.program.device;
        return block==dev.SysInVars || block==dev.SysOutVars || block==dev.SysStoreVars || block==dev.SysExtVars;
    }
    
    // Writable by user
    public boolean isWritable() {
        Program prg = editor.mainFrame.program;
        return block!=prg.Constants && block!=prg.device.SysInVars;
    }
    
    public boolean canBeAlarm() {
        Program prg = editor.mainFrame.program;
        // Any other block, type or array size makes this false, and setIsAlarm and setIsArchived
        // then force their flag to false.
        return block==prg.RamVars && valueType==Variable.TYPE_BOOL && arraySize == 0; // Можно сделать только bool RAM с index == 0
    }
    
    // Writable by user and in FBD (this includes arrays!)
    public boolean isWritableInFbd() {
        // EEPROM and system store variables are excluded even though isWritable accepts them.
        return isWritable() && !hasLimitedWrites();
    }
    
    // Cannot be written directly from the FBD, e.g. EEPROM
    public boolean hasLimitedWrites() {
        Program prg = editor.mainFrame.program;
        return block==prg.EepromVars || block==prg.device.SysStoreVars;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    public String getName() { return name; }
    private void updateFullName() {
        // For a block named "B", a type that typeToString renders as "T" and a name "x", this
        // gives "B.T.x".
        fullName = block.name + "." + Variable.typeToString(valueType) + "." + name;
    }
    public String getFullName() { return fullName; }
    public String getMemTypeShort() {
        Program prg = editor.mainFrame.program;
        // RAM, EEPROM and NVRAM each include their matching system blocks; every other block
        // reports "F".
        if (block == prg.RamVars || block == prg.device.SysInVars || block==prg.device.SysOutVars) return "R";
        if (block == prg.EepromVars || block==prg.device.SysStoreVars) return "E";
        if (block == prg.NvramVars || block==prg.device.SysExtVars) return "N";
        return "F";
    }
    public String getMemTypeLong() {
        Program prg = editor.mainFrame.program;
        Device dev = prg.device;
        // An archived alarm outside an EEPROM block also needs EEPROM storage, so that is appended
        // to the block's own memory type.
        if (isAlarm && isArchived && block!=dev.SysStoreVars && block!=prg.EepromVars) return block.memType + " + EEPROM";
        return block.memType;
    }
    /**
     * The comment is stored in the encodeLF form; getCommentStr decodes it back to plain text with
     * line breaks.
     */
    public String getCommentHtml() { return comment; }
    public String getCommentStr() { return decodeLF(comment); }
    public VariablesBlock getBlock() { return block; }
    public int getValueType() { return valueType; }
    public boolean isAlarm() { return isAlarm; }
    public boolean isArchived() { return isArchived; }
    
    public boolean setValueType(int t) {
        // For a system variable checkNotSystem throws rather than returning false, so callers get
        // an exception instead of a no-change result.
        if (checkNotSystem() && valueType != t) {
            valueType = t;
            updateFullName();
            return true;
        }
        return false;
    }

    public boolean setIsAlarm(boolean alarm) {
        if (!canBeAlarm()) alarm = false;
        // isArchived is not touched here; it is changed only through setIsArchived.
        if (this.isAlarm != alarm) {
            this.isAlarm = alarm;
            return true;
        }
        return false;
    }

    public boolean setIsArchived(boolean archived) {
        if (!canBeAlarm()) archived = false;
        if (this.isArchived != archived) {
            this.isArchived = archived;
            return true;
        }
        return false;
    }
    
    public double getInitValue() { return initValues.get(0).doubleValue(); }
    public boolean setInitValue(double v) { 
        double t = initValues.get(0).doubleValue();
        // NaN never equals NaN, so the explicit check keeps two unset values from counting as a
        // change.
        if (t == v || (Double.isNaN(t) && Double.isNaN(v))) return false; // equal or both NaN
        initValues.set(0, Double.valueOf(v));
        return true;
    }

    public int getArraySize() { return arraySize; }
    protected ArrayList<Double> getInitValuesArray() { return initValues; }
    
    /**
     * Returns true when either the size or the list contents differ.
     */
    public boolean setInitArray(int size, ArrayList<Double> init) {
        if (checkNotSystem() && (size!=arraySize || !initValues.equals(init))) {
            // The length check applies only to sizes above one, so a size of 0 or 1 accepts a list
            // of any length.
            if (size > 1 && size != init.size()) throw new IllegalArgumentException("Invalid init array size");
            arraySize = size;
            // The caller's list object itself becomes the stored list.
            initValues = init;
            return true;
        }
        return false;
    }
    
    private boolean checkNotSystem() {
        if (isSystem()) {
            throw new IllegalStateException("Trying to modify system variable!");
        } else return true;
    }
    public boolean setName(String name) { 
        if (checkNotSystem() && !this.name.equals(name)) {
            this.name = name;
            updateFullName();
            return true;
        }
        return false;
    }
    
    public boolean setComment(String c) {
        if (checkNotSystem()) {
            // The text is trimmed and encoded before the comparison, so equality is tested on the
            // encoded form. A null argument stays null through encodeLF and is stored, and putOpt
            // later leaves it out of the JSON.
            if (c!=null) c = c.trim();
            String s = encodeLF(c);
            if (!comment.equals(s)) {
                comment = s;
                return true;
            }
        }
        return false;
    }
    
    public boolean setBlock(VariablesBlock b) { 
        // Blocks are compared by reference.
        if (checkNotSystem() && block != b) {
            block = b;
            updateFullName();
            return true;
        }
        return false;
    }

}
