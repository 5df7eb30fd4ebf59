/*
 * Describes one display window of a program: its type, texts, linked variables, value limits,
 * links to neighbouring windows and the bytes it occupies. A window is made from a "<type>.<name>"
 * string or from a type and a name, and then setParam stores its parameters, keeping variable and
 * window links as names. resolveLinks turns those names into objects through the program, clears
 * the names and validates the result. getSize reads the resolved variable for the edit types, so
 * it needs resolveLinks to have run first.
 */
package certa.vics.compiler;

public class Window {
    // window types
    public enum WindowType {
        STATIC("static"),
        DISP_NUM("dispNum"),
        DISP_TEXT("dispText"),
        EDIT_NUM("editNum"),
        EDIT_TEXT("editText"),
        INST_EDIT("instEdit"),
        PASSWORD("password"),
        TABLEEDIT("tableEdit"),
        SCHEDULE("schedule"),
        ARCHIVE("archive");


        private final String syntax;

        WindowType(String name) {
            this.syntax = name;
        }

        @Override
        public String toString() {
            return syntax;
        }

        public static WindowType fromString(String typeName) {
            for (WindowType t : WindowType.values()) {
                if (typeName.equalsIgnoreCase(t.toString()))
                    return t;
            }

            return null;
        }

        /**
         * Gives the spellings in declaration order joined by ", ", for use in error messages.
         */
        public static String getList() {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (WindowType t : WindowType.values()){
                if (count++ > 0) { sb.append(", "); }
                sb.append(t.toString());
            }
            return sb.toString();
        }
    }

    private Program program;
    public final String Name;
    public WindowType type;

    public int startAddress; // first window address


    /**
     * Title and text are 8-byte strings set by setParam; level, digits and limits stay 0 unless
     * set.
     */
    public WindowString title = null;
    public WindowString text = null;
    public StringList strings = null;
    public int level = 0;
    public int titleDigits = 0;
    public int digits = 0;
    public int min = 0;
    public int max = 0;
    public int schedule = 0;

    // resolved variables and linked windows
    public Variable titleVar = null;
    public Variable var = null;
    public Variable visible = null;
    public Window upLink = null;
    public Window downLink = null;
    public Window leftLink = null;
    public Window rightLink = null;


    // links...
    public String upStr = null;
    public String downStr = null;
    public String leftStr = null;
    public String rightStr = null;
    /**
     * Names waiting for resolveLinks; each is null when its parameter is unset or given as "0".
     */
    private String varStr = null;
    private String titleVarStr = null;
    private String visibleStr = null;

    // parse window from "<type>.<name>"
    public Window(String fullName, Program program) throws SyntaxError {
        this.program = program;

        fullName = fullName.trim();

        // Splits at the first dot and rejects a leading dot, a trailing dot or no dot at all;
        // "editNum.Temp" gives type EDIT_NUM and name Temp, while "static.a.b" gives name a.b.
        int p = fullName.indexOf('.');
        if (p <= 0 || p >= (fullName.length() - 1)) {
            throw new SyntaxError("Invalid window name: \"" + fullName + "\". Must be <type>.<name>");
        }
        String typeName = fullName.substring(0, p);
        type = WindowType.fromString(typeName);
        if (type == null) {
            throw new SyntaxError("Invalid window type: " + typeName + ". Must be: " + WindowType.getList());
        }
        Name = fullName.substring(p + 1, fullName.length());
    }

    // --- CREATE NEW WINDOW ---
    public Window(WindowType type, String name, Program program) {
        this.type = type;
        this.Name = name;
        this.program = program;
    }

    //================================================================================================
    private Window locateWindow(String name, String place) throws SyntaxError {
        // A missing link name makes the window link to itself.
        return (name != null) ? program.locateWindow(name, place) : this;
    }

    private Variable locateVar(String name, Variable def) throws SyntaxError {
        // A missing name keeps the current value instead of clearing it.
        return (name != null) ? program.locateVar(name) : def;
    }

    public void resolveLinks() throws SyntaxError {
        upLink = locateWindow(upStr, fullName() + " -> up");
        downLink = locateWindow(downStr, fullName() + " -> down");
        leftLink = locateWindow(leftStr, fullName() + " -> left");
        rightLink = locateWindow(rightStr, fullName() + " -> right");

        var = locateVar(varStr, var);
        titleVar = locateVar(titleVarStr, titleVar);
        visible = locateVar(visibleStr, visible);
        if (visible != null) {
            if (visible.type != Variable.TYPE_BOOL) {
                throw new SyntaxError("Variable must be boolean (" + visible.fullName() + ")");
            }
        }

        // The names are cleared once they are resolved, so later calls of locateVar keep the
        // resolved variables.
        upStr = null;
        downStr = null;
        leftStr = null;
        rightStr = null;
        varStr = null;
        titleVarStr = null;
        visibleStr = null;

        // Validation comes last because it checks the resolved variables.
        validate();
    }


    //=== GENERIC ==========
    public String fullName() {
        return type.toString() + "." + Name;
    }

    /**
     * Only display, static and password windows allow a down link.
     */
    public boolean canLinkDown() {
        return
                (type == WindowType.DISP_NUM)
                || (type == WindowType.DISP_TEXT)
                || (type == WindowType.STATIC)
                || (type == WindowType.PASSWORD);
    }

    /**
     * Left and right links are allowed for every type except password windows and table editors.
     */
    public boolean canLinkLeftRight() {
        return
                (type != WindowType.PASSWORD)
                        && (type != WindowType.TABLEEDIT);
    }

    //=== PARAMS ===============

    private int decodeDigits(String s) throws SyntaxError {
        // After parsing, only 0 to 3 digits are accepted; anything else fails.
        int d = Program.decodeInt(s, "Invalid number");
        if ((d < 0) || (d > 3))
            throw new SyntaxError("Invalid digits count: " + d + ". Must be 0, 1, 2, 3");
        return d;
    }

    private void validateLevel() throws SyntaxError {
        if (level < 0 || level > 2) {
            throw new SyntaxError("Invalid password level: " + level + ". Must be 0, 1, 2");
        }
    }


    public void setPwdLevel(int level) throws SyntaxError {
        this.level = level;
        validateLevel();
    }

    public static String PAR_TITLE = "title";
    public static String PAR_TEXT = "text";
    public static String PAR_VAR = "var";
    public static String PAR_TITLE_VAR = "titlevar";
    public static String PAR_VISIBLE_VAR = "visible";
    public static String PAR_STRINGS = "strings";
    public static String PAR_PWD_LEVEL = "level";
    public static String PAR_DIGITS = "digits";
    public static String PAR_TITLE_DIGITS = "titledigits";
    public static String PAR_MIN = "min";
    public static String PAR_MAX = "max";
    public static String PAR_SCHEDULE = "schedindex";
    public static String PAR_UP = "up";
    public static String PAR_DOWN = "down";
    public static String PAR_LEFT = "left";
    public static String PAR_RIGHT = "right";

   
    public void setParam(String paramName, String value) throws SyntaxError {
        // Names are matched ignoring case, and an unknown name is ignored without error. For links
        // and variables the value "0" means none; title and text are encoded into 8 bytes each.
        if (paramName.equalsIgnoreCase(PAR_TITLE)) {
            title = new WindowString(value, program.device.FONT, 8);
        } else if (paramName.equalsIgnoreCase(PAR_TEXT)) {
            text = new WindowString(value, program.device.FONT, 8);
        } else if (paramName.equalsIgnoreCase(PAR_VAR)) {
            // store the variable name only, it is resolved later; table editors link to the first array item
            varStr = value.equals("0") ? null : (value + ((type == WindowType.TABLEEDIT) ? "[0]" : ""));
        } else if (paramName.equalsIgnoreCase(PAR_TITLE_VAR)) {
            // As with var, a table editor links to the first array item, so "tbl" becomes
            // "tbl[0]".
            titleVarStr = value.equals("0") ? null : (value + ((type == WindowType.TABLEEDIT) ? "[0]" : ""));
        } else if (paramName.equalsIgnoreCase(PAR_VISIBLE_VAR)) {
            visibleStr = value.equals("0") ? null : value;
        } else if (paramName.equalsIgnoreCase(PAR_STRINGS)) {
            // The string list is looked up at once, unlike variables and windows, which wait for
            // resolveLinks.
            strings = value.equals("0") ? null : program.locateStrings(value);
        } else if (paramName.equalsIgnoreCase(PAR_PWD_LEVEL)) {
            setPwdLevel(Program.decodeInt(value, "Invalid number"));
        } else if (paramName.equalsIgnoreCase(PAR_DIGITS)) {
            digits = decodeDigits(value);
        } else if (paramName.equalsIgnoreCase(PAR_TITLE_DIGITS)) {
            titleDigits = decodeDigits(value);
        } else if (paramName.equalsIgnoreCase(PAR_MIN)) {
            min = Program.decodeInt(value, "Invalid number");
        } else if (paramName.equalsIgnoreCase(PAR_MAX)) {
            max = Program.decodeInt(value, "Invalid number");
        } else if (paramName.equalsIgnoreCase(PAR_SCHEDULE)) {
            schedule = Program.decodeInt(value, "Invalid number");
        } else if (paramName.equalsIgnoreCase(PAR_UP)) {
            upStr = value.equals("0") ? null : value;
        } else if (paramName.equalsIgnoreCase(PAR_DOWN)) {
            downStr = value.equals("0") ? null : value;
        } else if (paramName.equalsIgnoreCase(PAR_LEFT)) {
            leftStr = value.equals("0") ? null : value;
        } else if (paramName.equalsIgnoreCase(PAR_RIGHT)) {
            rightStr = value.equals("0") ? null : value;
        }
    }

    public void validate() throws SyntaxError {
        // if window type with value...
        if ((type != WindowType.STATIC) && (type != WindowType.SCHEDULE) && (type != WindowType.ARCHIVE) && (type != WindowType.PASSWORD)) {
            if (var == null) {
                throw new SyntaxError(Name + ": Var is empty");
            }
        }

        if (type == WindowType.TABLEEDIT) {
            if (titleVar == null) {
                throw new SyntaxError(Name + ": TitleVar is empty");
            }

            // both variables must be float arrays with the same size
            if ((var.type != Variable.TYPE_FLOAT) || (var.arrayItems == null)) {
                throw new SyntaxError(Name + ": Var must be float array");
            }
            if ((titleVar.type != Variable.TYPE_FLOAT) || (titleVar.arrayItems == null)) {
                throw new SyntaxError(Name + ": TitleVar must be float array");
            }
            // Both arrays must have the same item count, for example 10 titles for 10 values.
            if (titleVar.arrayItems.length != var.arrayItems.length) {
                throw new SyntaxError(Name + ": Sizes of Var and TitleVar must be equal");
            }

        } else if (title == null) { // non table editor
            // Every type except the table editor needs a title.
            throw new SyntaxError(Name + ": Title is empty");
        }
    }

    //=================================================================================
    public int getSize() {
        // Byte size for each type; the edit types are smaller for a bool variable, which must
        // already be resolved.
        if (type == WindowType.STATIC) {
            return 27;
        } else if (type == WindowType.DISP_NUM) {
            return 22;
        } else if (type == WindowType.DISP_TEXT) {
            return 24;
        } else if (type == WindowType.EDIT_NUM) {
            return var.type==Variable.TYPE_BOOL ? 20 : 24;
        } else if (type == WindowType.EDIT_TEXT) {
            return var.type==Variable.TYPE_BOOL ? 22 : 23;
        } else if (type == WindowType.INST_EDIT) {
            return var.type==Variable.TYPE_BOOL ? 20 : 24;
        } else if (type == WindowType.PASSWORD) {
            return 16;
        } else if (type == WindowType.TABLEEDIT) {
            return 17;
        } else if (type == WindowType.SCHEDULE) {
            // schedindex is 1-based, and 0 or an out-of-range index adds nothing; for schedule 2
            // with an int variable items[1] is used and the size is 27 + 8 = 35, or 27 + 6 = 33
            // with a float variable.
            int si = schedule - 1;
            Variable var = ((si >= 0) && (si < program.Schedules.items.length) && (program.Schedules.items[si] != null)) ? program.Schedules.items[si].var : null ;
            int ss = (var != null) ? ((var.type != Variable.TYPE_FLOAT) ? 8 : 6) : 0;
            return 27 + ss;
        } else if (type == WindowType.ARCHIVE) {
            return 34;
        } else {
            // Every enum constant has a branch above, so only a null type reaches this point.
            throw new IllegalStateException("Invalid window type: " + type);
        }
    }
}
