/*
 * Models one LCD screen window on the menu editor grid. It holds the window's settings: title or
 * text, bound variables, number format, edit mode, schedule and archive flags. It renders a
 * two-row LCD preview with link lines and link markers. It converts to and from compiled Window
 * objects and JSON. Bounds come from the window's column `position` inside its parent GroupView.
 * Left and right links are found by scanning sibling positions, and the down link goes through
 * `nestedGroup`. `initLcd` must run before any view is built, because `updateBounds` reads
 * WIN_WIDTH/WIN_HEIGHT and the previews use `LCD.font`.
 */
package certa.vics.ide.ui;

import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.compiler.StringList;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.compiler.Window;
import certa.vics.compiler.WindowString;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;
import certa.vics.lcd.LcdDisplay;
import certa.vics.lcd.LcdFont;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowView extends AView {

    /**
     * Padding in pixels between the window border and the LCD area on each side, so the window
     * size adds it twice.
     */
    public final static int LCD_MARGIN = 2;
    /**
     * Window size in pixels, computed by initLcd from the LCD geometry; it stays 0 until initLcd
     * runs.
     */
    public static int WIN_WIDTH;
    public static int WIN_HEIGHT;

    public final static Font FONT = new Font("Sans", Font.PLAIN, 12);
    /**
     * LCD geometry and colours shared by every window; paintSelf temporarily swaps `pixelOnColor`
     * on this shared object, so painting must restore it.
     */
    public final static LcdDisplay.LcdParams LCD = new LcdDisplay.LcdParams();
    /**
     * Pixel extent of the whole character grid, set by initLcd and passed to
     * LcdDisplay.paintChars.
     */
    private static int lcdWidth;
    private static int lcdHeight;

    // parameters
    protected String title = null;
    /**
     * Visibility condition; validateVars drops it unless the variable is boolean.
     */
    protected VariableRef visibleVar = null;
    protected String text = null;
    protected VariableRef var = null;
    /**
     * Text choices for a non-float variable; a non-null list makes getTargetType pick a text
     * window type.
     */
    protected StringList strings = null;
    /**
     * Decimal places for float values; formatDigits clamps it to 0..3 for the preview.
     */
    protected int digits = 0;
    protected boolean editable = false;
    protected boolean instEdit = false;
    protected int min = 0;
    protected int max = 0;
    /**
     * Schedule number; any value above 0 makes a window without a variable a schedule window and
     * shows a label under it.
     */
    protected int schedule = 0;
    protected boolean archive = false;
    /**
     * Title variable; together with an array `var` it turns the window into a table.
     */
    protected VariableRef titleVar = null;
    protected int titleDigits = 0;

    /**
     * Encoded preview: row 0 holds the title, row 1 holds the text or value placeholder, 8 bytes
     * each.
     */
    private final byte[][] lcdChars;
    private GroupView parentGroup;
    /**
     * Group reached by this window's down link; setNestedGroup keeps its `ownerWindow`
     * back-pointer in step.
     */
    private GroupView nestedGroup;
    protected String name;
    /**
     * Column index inside the parent group, not the list index; updateBounds derives the x
     * coordinate from it.
     */
    public int position;

    /**
     * Fixes 2x2 pixels, a 2-pixel character gap and no off/background colours. It then takes the
     * LCD size as the origin of the character one past the last column and row, which is the full
     * extent of the grid.
     */
    public static void initLcd(LcdFont font, int columns, int rows)
    {
        LCD.font = font;
        LCD.rowsCount = rows;
        LCD.columnsCount = columns;
        LCD.pixelHeight = 2;
        LCD.pixelWidth = 2;
        LCD.pixelGap = 0;
        LCD.charGap = 2;
        LCD.pixelOffColor = null;
        LCD.backgroundColor = null;
        lcdWidth = LcdDisplay.getCharX0(LCD, LCD.columnsCount);
        lcdHeight = LcdDisplay.getCharY0(LCD, LCD.rowsCount);
        WIN_WIDTH = lcdWidth + 2 * LCD_MARGIN;
        WIN_HEIGHT = lcdHeight + 2 * LCD_MARGIN;
    }

    /**
     * Inserts this view into the parent's window list. The index is clamped so that a large column
     * still works: position 5 in a list of 2 windows lands at list index 2.
     */
    public WindowView(GroupView group, int position)
    {
        super(group.editor);
        parentGroup = group;
        this.position = position;
        group.getList().add(Math.min(position, group.getList().size()), this); // before updateBounds()
        updateBounds();
        lcdChars = new byte[2][8]; // will be updated in updatePreview()
    }

    /**
     * Builds the view at column 0, then moves it to the end of the list. It places the view one
     * column right of the rightmost other window. With no other window, it stays at column 0.
     */
    public WindowView(GroupView group)
    {
        this(group, 0);
        group.getList().remove(this);
        group.getList().add(this);
        // put at the end
        WindowView w = group.getRightmostWindow(this);
        if (w != null)
            setPosition(w.position + 1);
    }

    /**
     * Returns the bound variable's name, plus an HTML line with the condition variable's name. It
     * returns null when neither variable is set.
     */
    @Override
    public String getTipText()
    {
        String tip = null;
        if (var != null)
            tip = var.varDef.getName();
        if (visibleVar != null)
            tip = (tip != null ? tip + "<br>" : "") + "<b>Условие:</b> " +
                    visibleVar.varDef.getName();
        return tip;
    }

    /**
     * Moves this view into `group` at list index `pos`. A window that cannot have siblings (an
     * editable table) may only enter an empty group. `position` itself is left unchanged here.
     */
    public boolean relocateTo(GroupView group, int pos)
    {
        if (group.canInsertWindow() && (canHaveSiblings() || group.getList().isEmpty())) {
            GroupView oldGroup = parentGroup;
            parentGroup = group;
            // adjust target position
            if (oldGroup == parentGroup && position <= pos)
                pos--;
            oldGroup.getList().remove(this);
            parentGroup.getList().add(pos, this);
            // Both groups are refreshed so their previews and markers match the new membership;
            // the old group only when it differs.
            parentGroup.updatePreview();
            if (oldGroup != parentGroup) {
                oldGroup.updatePreview();
            }
            return true;
        } else {
            return false;
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * Renaming is pushed into the nested group through updateNames, so its windows can follow this
     * window's name.
     */
    public void setName(String name)
    {
        this.name = name;
        if (nestedGroup != null)
            nestedGroup.updateNames(name);
    }

    /**
     * Bounds and markers are recomputed at once. Marker existence is only re-evaluated by
     * updatePreview.
     */
    public void setPosition(int pos)
    {
        position = pos;
        updateBounds();
    }

    public GroupView getParentGroup()
    {
        return parentGroup;
    }

    public GroupView getNestedGroup()
    {
        return nestedGroup;
    }

    /**
     * Clears the back-pointer of the group being replaced and sets it on the new one, so no group
     * keeps pointing at a window that no longer owns it.
     */
    public void setNestedGroup(GroupView g)
    {
        if (nestedGroup != null)
            nestedGroup.ownerWindow = null;
        if (g != null)
            g.ownerWindow = this;
        nestedGroup = g;
    }

    public static void buildTextPreview(byte[][] chars, String title, String text)
    {
        LCD.font.encodeString(title, chars[0]);
        LCD.font.encodeString(text, chars[1]);
    }

    /**
     * Value placeholders, 8 characters wide to fill one LCD row. Indexes 0..3 hold 0..3 decimals
     * for display, 4..7 the same inside '<' '>' for normal edit, and 8..11 inside '[' ']' for
     * instant edit.
     */
    final static String[] fmtDigits = new String[]{
            "      0 ",
            "    0.0 ",
            "   0.00 ",
            "  0.000 ",
            "<     0>",
            "<   0.0>",
            "<  0.00>",
            "< 0.000>",
            "[     0]",
            "[   0.0]",
            "[  0.00]",
            "[ 0.000]",
    };

    /**
     * Clamps `digits` to 0..3, then adds 4 for edit or 8 for instant edit to pick a pattern. For
     * example, digits 2 with edit and not inst gives index 6, "<  0.00>". Digits 7 with inst gives
     * 3+8=11, "[ 0.000]". It returns null without a variable.
     */
    static String formatDigits(VariableRef var, int digits, boolean edit, boolean inst)
    {
        if (var == null)
            return null;
        if (digits > 3)
            digits = 3;
        if (digits < 0)
            digits = 0;
        if (edit)
            digits += inst ? 8 : 4;
        return fmtDigits[digits];
    }

    /**
     * Row 0 always holds the title. Row 1 holds either the first text choice or a numeric
     * placeholder; decimals are forced to 0 for non-float variables.
     */
    public static void buildVarPreview(byte[][] chars, String title, VariableRef var, int digits,
                                       StringList strings, boolean edit, boolean inst)
    {
        LCD.font.encodeString(title, chars[0]);
        if (var == null) {
            LCD.font.encodeString(null, chars[1]);
        } else {
            if (var.type() != Variable.TYPE_FLOAT)
                digits = 0;
            // Text choices only apply to non-float variables; a float variable with strings still
            // shows the numeric pattern.
            if (!StringList.isEmpty(strings) && var.type() != Variable.TYPE_FLOAT) {
                // Row 1 is blanked first, then the first string is copied into cells 1..length-2.
                // Cell 0 and the last cell get the edit brackets or spaces. With an 8-byte row, at
                // most 6 bytes are copied, so a 10-byte string shows only its first 6.
                LCD.font.encodeString(null, chars[1]);
                byte[] s = strings.Strings.get(0).Bytes;
                for (int i = 1; i <= Math.min(s.length, chars[1].length - 2); ++i)
                    chars[1][i] = s[i - 1];
                chars[1][0] = LCD.font.utf8CharToByte(edit ? (inst ? '[' : '<') : ' ');
                chars[1][chars[1].length - 1] = LCD.font.utf8CharToByte(edit ? (inst ? ']' : '>') : ' ');
            } else {
                LCD.font.encodeString(formatDigits(var, digits, edit, inst), chars[1]);
            }
        }
    }

    /**
     * Table preview: row 0 shows a display placeholder for the title variable, and row 1 a
     * normal-edit placeholder for the value. The text title is not shown.
     */
    public static void buildTablePreview(byte[][] chars, VariableRef titleVar, int titleDigits,
                                         VariableRef var, int varDigits)
    {
        LCD.font.encodeString(formatDigits(titleVar, titleDigits, false, false), chars[0]);
        LCD.font.encodeString(formatDigits(var, varDigits, true, false), chars[1]);
    }

    /**
     * Keeps an existing rectangle so it is reused. It returns null when the marker should not
     * exist. Coordinates are filled later by updateBounds.
     */
    private Rectangle initMarker(Rectangle old, boolean exists)
    {
        if (exists)
            return old != null ? old : new Rectangle();
        else
            return null;
    }

    /**
     * Picks the preview: plain text when there is no variable, a table when a title variable and
     * an array variable are both set, otherwise a variable preview. It then decides which link
     * markers exist.
     */
    public void updatePreview()
    {
        if (var == null) {
            buildTextPreview(lcdChars, title, text);
        } else if (titleVar != null && var.isArray()) {
            buildTablePreview(lcdChars, titleVar, titleDigits, var, digits);
        } else {
            buildVarPreview(lcdChars, title, var, digits, strings, editable, instEdit);
        }
        // Only the window at column 0 gets a left marker, and only if it can have siblings.
        leftMarker = initMarker(leftMarker, canHaveSiblings() && position == 0);
        // `markerMiddle` is true when `position` is below the window count minus one; it makes
        // updateMarker shift and widen the right marker.
        markerMiddle = position < parentGroup.windows.size() - 1;
        rightMarker = initMarker(rightMarker, canHaveSiblings());
        downMarker = initMarker(downMarker, canHaveNestedGroup());
        updateBounds(); // update markers
    }

    /**
     * Sets a square of MARKER_SIZE at (x, y). The middle variant is moved right by MARKER_SHIFT+1
     * and is one pixel wider, so x+5 and width 10 instead of x and 9.
     */
    private void updateMarker(Rectangle r, int x, int y, boolean middle)
    {
        if (r != null) {
            r.x = middle ? x + MARKER_SHIFT + 1 : x;
            r.y = y;
            r.width = middle ? MARKER_SIZE + 1 : MARKER_SIZE;
            r.height = MARKER_SIZE;
        }
    }

    @Override
    void updateBounds()
    {
        // Grid cell to pixels: (group x + column) cells plus a fixed 40-pixel offset. For example,
        // group x 2 and position 1 give 3*CELL_WIDTH+40.
        bounds.x = (parentGroup.x + position) * UiEditor.CELL_WIDTH +
                40;
        bounds.y = parentGroup.y * UiEditor.CELL_HEIGHT +
                35;
        bounds.width = WIN_WIDTH;
        bounds.height = WIN_HEIGHT;
        // update markers
        final int y = bounds.y + bounds.height / 2 - MARKER_SIZE / 2;
        // The left marker sits just left of the window, the right marker just right of it, and the
        // down marker is centred under the bottom edge.
        updateMarker(leftMarker, bounds.x - MARKER_SIZE, y, false);
        updateMarker(rightMarker, bounds.x + bounds.width, y, markerMiddle);
        updateMarker(downMarker, bounds.x + bounds.width / 2 - MARKER_SIZE / 2,
                bounds.y + bounds.height, false);
    }

    public final static Stroke LINK_STROKE = new BasicStroke(1);
    public final static Stroke EXPORT_STROKE = new BasicStroke(1);
    /**
     * Dragged windows are painted at 30% opacity.
     */
    final static AlphaComposite RELOCATE_ALPHA = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, (float) 0.3);
    final static Color FORBIDDEN_TARGET = new Color(0xFF, 0, 0, 128);
    final static Color ALLOWED_TARGET = new Color(0, 0xFF, 0, 64);
    final static int MARKER_SIZE = 9;
    final static int MARKER_SHIFT = 4;
    final static Color LINK_MARKER = new Color(0, 128, 0);
    final static Color LINK_MARKER_HOVER = new Color(0, 255, 0);
    final static Color SELECT_BORDER = new Color(0, 0, 255);
    final static Color HOVER_BORDER = new Color(0, 255, 255);
    final static Color NORMAL_FILL = new Color(180, 180, 180);
    final static Color FOCUS_FILL = new Color(0, 210, 80);
    final static Color EXPORT_FILL = new Color(230, 230, 230);
    /**
     * Key-combination labels; index i matches `editor.keyWindows[i]` and `prg.keyWindows[i]`.
     */
    static final String[] KEYS = new String[] {"⇧ + ⇩", "⇦ + ⇨", "⇩ + ⇦", "⇧ + ⇨"};

    /**
     * Set by isHovered and read by paintSelf to highlight a marker and to suppress the drop-target
     * mark while over a marker.
     */
    boolean leftLinkHover = false;
    boolean rightLinkHover = false;
    boolean downLinkHover = false;
    boolean markerMiddle;
    Rectangle leftMarker;
    Rectangle rightMarker;
    Rectangle downMarker;

    /**
     * Null rectangles mean the marker does not exist, so nothing is drawn.
     */
    void paintLinkMarker(Graphics2D g2d, Rectangle r, boolean hovered)
    {
        if (r != null) {
            g2d.setColor(hovered ? LINK_MARKER_HOVER : LINK_MARKER);
            g2d.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * Paints in layers: body, link lines and markers, focus fill, LCD, border, drop-target mark,
     * then labels. The LCD comes after the focus fill so it stays visible. Export mode skips the
     * markers, focus, selection, hover and condition marks, and outlines the body in black.
     */
    @Override
    void paintSelf(Graphics2D g2d)
    {
        // save
        Composite comp = g2d.getComposite();
        final boolean reloc = isRelocating();
        final boolean export = editor.exportPaint;
        // Highlighted when the editor's selected variable is the value variable or the condition
        // variable; the title variable is not checked.
        final boolean selVar = (var != null && editor.selVar == var.varDef) ||
                               (visibleVar != null && editor.selVar == visibleVar.varDef);
        if (reloc && !export)
            g2d.setComposite(RELOCATE_ALPHA);
        // The try/finally restores the composite so the relocation alpha does not leak into views
        // painted afterwards.
        try {
            // body
            if (!export) {
                g2d.setColor(NORMAL_FILL);
                g2d.fill(bounds);
            } else {
                g2d.setColor(EXPORT_FILL);
                g2d.fill(bounds);
                g2d.setStroke(EXPORT_STROKE);
                g2d.setColor(Color.BLACK);
                g2d.draw(bounds);
            }
            // link to downlevel
            if (canHaveNestedGroup()) {
                int x = bounds.x + bounds.width / 2;
                int y = bounds.y + bounds.height;
                // With a nested group, a line runs from the bottom centre down to that group's top
                // edge. Without one, the down marker is offered instead, except in export.
                if (nestedGroup != null) {
                    g2d.setStroke(LINK_STROKE);
                    g2d.setColor(Color.BLACK);
                    g2d.drawLine(x, y, x, nestedGroup.bounds.y);
                } else if (!export) {
                    paintLinkMarker(g2d, downMarker, downLinkHover);
                }
            }
            // link to uplevel
            if (position == 0 && parentGroup.ownerWindow != null) {
                g2d.setStroke(LINK_STROKE);
                g2d.setColor(Color.BLACK);
                int x = bounds.x + bounds.width / 2;
                g2d.drawLine(x, bounds.y, x, parentGroup.bounds.y);
            }
            // link to next window
            if (canHaveSiblings()) {
                WindowView rw = getRightLink();
                if (rw != null) {
                    g2d.setStroke(LINK_STROKE);
                    g2d.setColor(Color.BLACK);
                    int x1 = bounds.x + bounds.width;
                    int y1 = bounds.y + bounds.height / 2;
                    int x2 = rw.bounds.x;
                    int y2 = rw.bounds.y + rw.bounds.height / 2;
                    // The line is only drawn to a window further right; the wrap-around link of a
                    // looped group gets no line.
                    if (rw.position > position)
                        g2d.drawLine(x1, y1, x2, y2);
                }
                if (!export) {
                    paintLinkMarker(g2d, leftMarker, leftLinkHover);
                    paintLinkMarker(g2d, rightMarker, rightLinkHover);
                }
            }
            if (focused && !export) {
                g2d.setColor(Color.GREEN);
                g2d.fill(bounds);
            }
            if (selVar && !export) {
                // highlight windows bound to the selected variable
                g2d.setColor(SystemColor.textHighlight);
                // Highlight is inset by two margins; the LCD is drawn on top with the highlight
                // text colour.
                g2d.fillRect(bounds.x + 2 * LCD_MARGIN, bounds.y + 2 * LCD_MARGIN,
                        bounds.width - 4 * LCD_MARGIN, bounds.height - 4 * LCD_MARGIN);
                // LCD is shared by all windows, so its on-colour is swapped only for this call and
                // put back right after.
                Color color = LCD.pixelOnColor;
                LCD.pixelOnColor = SystemColor.textHighlightText;
                LcdDisplay.paintChars(LCD, lcdChars, bounds.x + LCD_MARGIN, bounds.y + LCD_MARGIN,
                        lcdWidth, lcdHeight, g2d);
                LCD.pixelOnColor = color;
            } else {
                LcdDisplay.paintChars(LCD, lcdChars, bounds.x + LCD_MARGIN, bounds.y + LCD_MARGIN,
                        lcdWidth, lcdHeight, g2d);
            }
            if (!export) {
                // border
                if (isSelected()) {
                    g2d.setStroke(THICK_STROKE);
                    g2d.setColor(SELECT_BORDER);
                    g2d.drawRect(bounds.x, bounds.y,
                            bounds.width - 1, bounds.height - 1);
                } else if (parentSelected) {
                    g2d.setStroke(THIN_STROKE);
                    g2d.setColor(SELECT_BORDER);
                    g2d.draw(bounds);
                }
                // target mark
                if (hovered && !reloc && editor.isRelocating() &&
                    !leftLinkHover && !rightLinkHover && !downLinkHover) {
                    if (canAddNestedWindow()) {
                        g2d.setColor(ALLOWED_TARGET);
                        g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    } else {
                        g2d.setColor(FORBIDDEN_TARGET);
                        g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                        g2d.setStroke(THICK_STROKE);
                        g2d.setColor(Color.WHITE);
                        g2d.drawLine(bounds.x, bounds.y,
                                bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
                        g2d.drawLine(bounds.x, bounds.y + bounds.height - 1,
                                bounds.x + bounds.width - 1, bounds.y);
                    }
                }
            }
            // The name is drawn just above the window's top edge.
            if (name != null) {
                g2d.setColor(Color.BLACK);
                g2d.setFont(FONT);
                g2d.drawString(name, bounds.x, bounds.y - 2);
            }
            // A '#' to the right marks a window with a visibility condition.
            if (visibleVar != null && !export) {
                String s = "#";
                g2d.setColor(Color.BLUE);
                g2d.setFont(FONT);
                g2d.drawString(s, bounds.x + bounds.width + 1, bounds.y + 10);
            }
            // One label per key bound to this window. Every label is drawn at the same spot, so
            // several bindings overlap.
            for (int i = 0; i < editor.keyWindows.length; i++)
                if (editor.keyWindows[i] == this) {
                    g2d.setColor(export ? Color.BLACK : Color.BLUE);
                    g2d.setFont(FONT);
                    g2d.drawString(KEYS[i], bounds.x, bounds.y + bounds.height + 10);
                }

            // Schedule label, right-aligned under the window; drawn red when the schedule editor
            // reports this schedule number as not correct.
            if (schedule > 0) {
                String s = "расп. " + schedule;
                g2d.setFont(FONT);
                FontMetrics fm = g2d.getFontMetrics();
                Rectangle2D rect = fm.getStringBounds(s, g2d);
                if (MainFrame.instance.getScheduleEditor().isCorrect(schedule))
                    g2d.setColor(export ? Color.BLACK : Color.BLUE);
                else
                    g2d.setColor(Color.RED);
                g2d.drawString(s, bounds.x + bounds.width -
                        (int)rect.getWidth(), bounds.y + bounds.height + 11);
            }
            // Archive label drawn at the same right-aligned spot as the schedule label.
            if (archive) {
                String s = "Архив";
                g2d.setColor(export ? Color.BLACK : Color.BLUE);
                g2d.setFont(FONT);
                FontMetrics fm = g2d.getFontMetrics();
                Rectangle2D rect = fm.getStringBounds(s, g2d);
                g2d.drawString(s, bounds.x + bounds.width -
                        (int)rect.getWidth(), bounds.y + bounds.height + 11);
            }

        } finally {
            // restore
            g2d.setComposite(comp);
        }
    }

    /**
     * A column is free when no window occupies it or when this window itself does.
     */
    private boolean positionAllowed(int pos)
    {
        WindowView w = parentGroup.windowAtPos(pos);
        return w == null || w == this;
    }

    /**
     * Moves to column `pos`, growing the group when needed. For pos -2 it asks growLeft(2) and
     * then sits at column 0. With width 4 and pos 5 it asks growRight(2). It returns false for the
     * current column, an occupied column or a refused growth.
     */
    public boolean moveTo(int pos)
    {
        if (pos != position) {
            if (pos < 0) {
                if (parentGroup.growLeft(-pos)) {
                    setPosition(0);
                    return true;
                } else {
                    return false;
                }
            } else if (pos >= parentGroup.width) {
                if (parentGroup.growRight(pos - parentGroup.width + 1)) {
                    setPosition(pos);
                    return true;
                } else {
                    return false;
                }
            } else if (positionAllowed(pos)) {
                setPosition(pos);
                return true;
            }
        }
        return false;
    }

    /**
     * The constructor already inserts the clone into `clonedParent` at the same column. Variable
     * refs and the string list are shared as references. The nested group is cloned recursively
     * with the clone as its owner. updatePreview rebuilds the LCD bytes and markers.
     */
    public WindowView makeClone(GroupView clonedParent)
    {
        WindowView w = new WindowView(clonedParent, position);
        w.focused = focused;
        w.title = title;
        w.visibleVar = visibleVar;
        w.text = text;
        w.var = var;
        w.strings = strings;
        w.digits = digits;
        w.editable = editable;
        w.instEdit = instEdit;
        w.min = min;
        w.max = max;
        w.schedule = schedule;
        w.archive = archive;
        w.titleVar = titleVar;
        w.titleDigits = titleDigits;
        if (nestedGroup != null)
            w.nestedGroup = nestedGroup.makeClone(w);
        w.name = name;
        w.updatePreview();
        return w;
    }

    /**
     * Compares settings and column recursively through nested groups. The string list is compared
     * by identity and variables through sameVar. Name and focus are not compared.
     */
    public boolean sameAs(WindowView w)
    {
        if (w == null) return false;
        if (position != w.position) return false;
        if (!Objects.equals(title, w.title)) return false;
        if (!VariableRef.sameVar(visibleVar, w.visibleVar)) return false;
        if (!Objects.equals(text, w.text)) return false;
        if (!VariableRef.sameVar(var, w.var)) return false;
        if (strings != w.strings) return false;
        if (digits != w.digits) return false;
        if (editable != w.editable) return false;
        if (instEdit != w.instEdit) return false;
        if (min != w.min) return false;
        if (max != w.max) return false;
        if (schedule != w.schedule) return false;
        if (archive != w.archive) return false;
        if (!VariableRef.sameVar(titleVar, w.titleVar)) return false;
        if (titleDigits != w.titleDigits) return false;
        if (nestedGroup != null)
            return nestedGroup.sameAs(w.nestedGroup);
        else
            return w.nestedGroup == null;
    }

    /**
     * With a variable, an editable window becomes a table when the title and value are float
     * arrays of equal size. Otherwise it becomes text edit when a non-float variable has strings,
     * then instant edit, then numeric edit. Without a variable, schedule wins over archive, then
     * static. An editable float variable with strings gives numeric edit, or instant edit if
     * `instEdit` is set.
     */
    public Window.WindowType getTargetType()
    {
        if (var != null) {
            if (editable) {
                if (titleVar != null && var.isArray() &&
                    titleVar.arraySize() == var.arraySize() &&
                    var.type() == Variable.TYPE_FLOAT &&
                    titleVar.type() == var.type())
                {
                    return Window.WindowType.TABLEEDIT;
                } else if (var.type() != Variable.TYPE_FLOAT && strings != null) {
                    return Window.WindowType.EDIT_TEXT;
                } else if (instEdit) {
                    return Window.WindowType.INST_EDIT;
                } else {
                    return Window.WindowType.EDIT_NUM;
                }
            } else {
                if (var.type() != Variable.TYPE_FLOAT && strings != null) {
                    return Window.WindowType.DISP_TEXT;
                } else {
                    return Window.WindowType.DISP_NUM;
                }
            }
        } else if (schedule > 0) {
            return Window.WindowType.SCHEDULE;
        } else if (archive) {
            return Window.WindowType.ARCHIVE;
        } else {
            return Window.WindowType.STATIC;
        }
    }

    private String getWndName(WindowView w)
    {
        return w != null ? w.getName() : null;
    }

    /**
     * Reverse of compileWindow: underscores in compiled strings become spaces, and `editable` is
     * derived from the four edit types. `strings` is only replaced when the compiled list is
     * non-empty.
     */
    public void loadWindow(Program prg, Window wnd)
    {
        VariablesEditor ved = MainFrame.instance.getVarsEditor();
        title = wnd.title != null ? wnd.title.Source.replace('_', ' ') : null;
        text = wnd.text != null ? wnd.text.Source.replace('_', ' ') : null;
        editable =
                wnd.type == Window.WindowType.EDIT_NUM ||
                wnd.type == Window.WindowType.EDIT_TEXT ||
                wnd.type == Window.WindowType.INST_EDIT ||
                wnd.type == Window.WindowType.TABLEEDIT;
        instEdit = wnd.type == Window.WindowType.INST_EDIT;
        var = ved.makeRef(wnd.var);
        titleVar = ved.makeRef(wnd.titleVar);
        visibleVar = ved.makeRef(wnd.visible);
        if (!StringList.isEmpty(wnd.strings))
            strings = new StringList(wnd.strings, prg);
        digits = wnd.digits;
        titleDigits = wnd.titleDigits;
        min = wnd.min;
        max = wnd.max;
        schedule = wnd.schedule;
        archive = wnd.type == Window.WindowType.ARCHIVE;
        // A down link pointing back at this same window is not treated as a nested level.
        if (wnd.canLinkDown() && wnd.downLink != wnd) {
            // the new group attaches itself as this window's nested group
            new GroupView(editor, this);
            // nestedGroup is non-null here only because the GroupView constructor above attached
            // itself.
            nestedGroup.loadWindows(prg, wnd.downLink);
        }
        // пам'ятаємо вікно, до якого прив'язана кнопка
        for (int i = 0; i < prg.keyWindows.length; i++)
            if (prg.keyWindows[i] == wnd)
                editor.keyWindows[i] = this;
        // Runs after every field is set so the preview and markers reflect the loaded settings.
        updatePreview();
    }

    /**
     * Builds the compiled Window. Spaces become underscores in 8-wide strings. Links are stored as
     * window names: up is the owner, and down is the nested group's password window when its
     * pwdLevel is at least 0, else its leftmost window. Left and right are set only for types that
     * allow them.
     */
    public void compileWindow(Program prg) throws SyntaxError
    {
        Window wnd = new Window(getTargetType(), name, prg);
        String titleStr = title != null ? title.replace(' ', '_') : null;
        wnd.title = new WindowString(titleStr, prg.device.FONT,
                8);
        String textStr = text != null ? text.replace(' ', '_') : null;
        wnd.text = new WindowString(textStr, prg.device.FONT,
                8);
        wnd.var = var != null ? var.getCompiledVar() : null;
        wnd.titleVar = titleVar != null ? titleVar.getCompiledVar() : null;
        wnd.visible = visibleVar != null ? visibleVar.getCompiledVar() : null;
        if (!StringList.isEmpty(strings)) {
            prg.registerStrings(strings);
            wnd.strings = strings;
        }
        wnd.digits = digits;
        wnd.titleDigits = titleDigits;
        wnd.min = min;
        wnd.max = max;
        wnd.schedule = schedule;
        wnd.upStr = getWndName(parentGroup.ownerWindow);
        if (nestedGroup != null && wnd.canLinkDown()) {
            if (nestedGroup.pwdLevel >= 0)
                wnd.downStr = nestedGroup.getPwdWindowName();
            else
                wnd.downStr = getWndName(nestedGroup.getLeftmostWindow());
        }
        if (wnd.canLinkLeftRight()) {
            wnd.leftStr = getWndName(getLeftLink());
            wnd.rightStr = getWndName(getRightLink());
        }
        // This window is registered before its nested group is compiled, so windows are registered
        // parent first.
        prg.registerWindow(wnd);
        if (wnd.canLinkDown() && nestedGroup != null)
            nestedGroup.compileWindows(prg);
        // зв'язок клавіші з компільованим вікном
        for (int i = 0; i < editor.keyWindows.length; i++)
            if (editor.keyWindows[i] == this)
                prg.keyWindows[i] = wnd;

    }

    /**
     * Picks the sibling with the largest column below this one; with equal columns the later one
     * in the list wins because of >=. For columns 0, 2 and 5, the window at 5 gets 2. With none
     * found in a looped group, it wraps to the rightmost window.
     */
    public WindowView getLeftLink()
    {
        int p = 0;
        WindowView w1 = null;
        for (WindowView w : parentGroup.windows)
            if (w != this && w.position >= p && w.position < position) {
                p = w.position;
                w1 = w;
            }
        if (w1 == null && parentGroup.looped)
            w1 = parentGroup.getRightmostWindow(null);
        return w1;
    }

    /**
     * Picks the sibling with the smallest column above this one; with none found in a looped
     * group, it wraps to the leftmost window.
     */
    public WindowView getRightLink()
    {
        int p = Integer.MAX_VALUE;
        WindowView w1 = null;
        for (WindowView w : parentGroup.windows)
            if (w != this && w.position <= p && w.position > position) {
                p = w.position;
                w1 = w;
            }
        if (w1 == null && parentGroup.looped)
            w1 = parentGroup.getLeftmostWindow();
        return w1;
    }

    public WindowView getUpLink()
    {
        return parentGroup.ownerWindow;
    }

    public WindowView getDownLink()
    {
        if (nestedGroup != null)
            return nestedGroup.getLeftmostWindow();
        else
            return null;
    }

    /**
     * Only non-editable windows that are neither schedule nor archive windows may lead to a nested
     * group.
     */
    public boolean canHaveNestedGroup()
    {
        return !editable && schedule == 0 && !archive;
    }

    /**
     * An editable window with a title variable (a table editor) stands alone in its group.
     */
    public boolean canHaveSiblings()
    {
        return !editable || titleVar == null;
    }

    public boolean canAddNestedWindow()
    {
        return canHaveNestedGroup() && (nestedGroup == null || nestedGroup.canInsertWindow());
    }

    public boolean canInsertGroup()
    {
        return canHaveNestedGroup() && nestedGroup == null;
    }

    /**
     * True when this view is selected, or when the parent group reports itself selected through
     * its own isSelectedAnyWay.
     */
    boolean isSelectedAnyWay()
    {
        if (isSelected())
            return true;
        else
            return parentGroup.isSelectedAnyWay();
    }

    /**
     * A view moves with the drag when the editor is relocating and it is selected directly or
     * through its group.
     */
    boolean isRelocating()
    {
        if (editor.isRelocating())
            return isSelectedAnyWay();
        else
            return false;
    }

    /**
     * Pushes the selected state down so the nested group, and through it deeper levels, paint the
     * thin parent-selection border.
     */
    @Override
    void updateSelection()
    {
        if (nestedGroup != null) {
            nestedGroup.parentSelected = parentSelected || isSelected();
            nestedGroup.updateSelection();
        }
    }

    //======================================================================================

    static final String JSON_TITLE = "title";
    /**
     * Keys shared by saveToJSON and loadFromJSON; renaming one makes previously saved data load
     * with defaults.
     */
    static final String JSON_VISVAR = "visvar";
    static final String JSON_TEXT = "text";
    static final String JSON_VAR = "var";
    static final String JSON_STRINGS = "strings";
    static final String JSON_DIGITS = "digits";
    static final String JSON_EDITABLE = "editable";
    static final String JSON_INSTEDIT = "instedit";
    static final String JSON_MIN = "min";
    static final String JSON_MAX = "max";
    static final String JSON_SCHEDULE = "schedule";
    static final String JSON_ARCHIVE = "archive";
    static final String JSON_TITLEVAR = "titlevar";
    static final String JSON_TITLEDIGITS = "titledigits";
    static final String JSON_NESTEDGROUP = "nestedgroup";

    /**
     * Writes the variable's full name and, when a list is given, adds its definition so the caller
     * collects every referenced variable. A null ref writes no key, which loadVar reads back as
     * null.
     */
    void saveVar(VariableRef vr, String key, JSONObject jso, List<VariableDef> vars)
    {
        if (vr != null) {
            jso.put(key, vr.fullName());
            if (vars != null)
                vars.add(vr.varDef);
        }
    }

    /**
     * Resets the stored flag recursively so the next save pass can write this window and its
     * nested windows again.
     */
    @Override
    public void clearStoredFlag()
    {
        super.clearStoredFlag();
        if (nestedGroup != null)
            nestedGroup.clearStoredFlag();
    }

    /**
     * The stored flag makes each window write at most once per pass. With `selectedOnly`, only
     * windows selected themselves or through their group are written. The nested group is attached
     * only when it reports that it wrote something. It returns whether this window was written.
     */
    boolean saveToJSON(JSONObject jso, List<VariableDef> vars, boolean selectedOnly)
    {
        if (!stored && (!selectedOnly || (isSelected() || parentGroup.isSelected()))) {
            stored = true;

            jso.put(JSON_TITLE, title);
            saveVar(visibleVar, JSON_VISVAR, jso, vars);
            jso.put(JSON_TEXT, text);
            saveVar(var, JSON_VAR, jso, vars);
            if (strings != null) {
                JSONArray t = new JSONArray();
                strings.saveToJSON(t);
                jso.put(JSON_STRINGS, t);
            }
            jso.put(JSON_DIGITS, digits);
            jso.put(JSON_EDITABLE, editable);
            jso.put(JSON_INSTEDIT, instEdit);
            jso.put(JSON_MIN, min);
            jso.put(JSON_MAX, max);
            jso.put(JSON_SCHEDULE, schedule);
            jso.put(JSON_ARCHIVE, archive);
            saveVar(titleVar, JSON_TITLEVAR, jso, vars);
            jso.put(JSON_TITLEDIGITS, titleDigits);

            if (nestedGroup != null) {
                JSONObject g = new JSONObject();
                if (nestedGroup.saveToJSON(g, vars, selectedOnly))
                    jso.put(JSON_NESTEDGROUP, g);
            }

            return true;
        } else {
            return false;
        }
    }

    VariableRef loadVar(String key, JSONObject jso)
    {
        // optString yields an empty string for a missing key, which is mapped to null.
        String s = jso.optString(key);
        if (!Utils.strEmpty(s))
            return editor.mainFrame.getVarsEditor().locateVar(s);
        else
            return null;
    }

    /**
     * Missing keys give defaults: an empty string for title and text, 0 for numbers, false for
     * flags. validateVars runs after all refs are resolved and before the nested group is loaded.
     */
    void loadFromJSON(JSONObject src)
    {
        title = src.optString(JSON_TITLE);
        visibleVar = loadVar(JSON_VISVAR, src);
        text = src.optString(JSON_TEXT);
        var = loadVar(JSON_VAR, src);
        JSONArray t = src.optJSONArray(JSON_STRINGS);
        if (t != null)
            strings = new StringList(t, editor.mainFrame.program);
        else
            strings = null;
        digits = src.optInt(JSON_DIGITS);
        editable = src.optBoolean(JSON_EDITABLE);
        instEdit = src.optBoolean(JSON_INSTEDIT);
        min = src.optInt(JSON_MIN);
        max = src.optInt(JSON_MAX);
        schedule = src.optInt(JSON_SCHEDULE);
        archive = src.optBoolean(JSON_ARCHIVE);
        titleVar = loadVar(JSON_TITLEVAR, src);
        titleDigits = src.optInt(JSON_TITLEDIGITS);
        validateVars();
        JSONObject g = src.optJSONObject(JSON_NESTEDGROUP);
        if (g != null) {
            nestedGroup = new GroupView(editor, this);
            nestedGroup.loadFromJSON(g);
        } else {
            nestedGroup = null;
        }
    }

    /**
     * Drops a non-boolean condition variable. It also drops the title variable unless it and the
     * value are float arrays of equal size. It returns false when either is dropped.
     */
    boolean validateVars()
    {
        boolean res = true;
        if (visibleVar != null) {
            if (visibleVar.type() != Variable.TYPE_BOOL) {
                visibleVar = null;
                res = false;
            }
        }
        if (var != null && titleVar != null) {
            if (var.type() != Variable.TYPE_FLOAT ||
                    titleVar.type() != Variable.TYPE_FLOAT ||
                    var.arraySize() != titleVar.arraySize() ||
                    !var.isArray())
            {
                titleVar = null;
                return false;
            }
        }
        return res;
    }

    /**
     * Updates all three marker hover flags as a side effect, so paintSelf shows the state from the
     * last call. It returns true over the body or any marker.
     */
    boolean isHovered(int x, int y)
    {
        boolean body = bounds.contains(x, y);
        leftLinkHover = leftMarker != null && leftMarker.contains(x, y);
        rightLinkHover = rightMarker != null && rightMarker.contains(x, y);
        downLinkHover = downMarker != null && downMarker.contains(x, y);
        return body || leftLinkHover || rightLinkHover || downLinkHover;
    }

}
