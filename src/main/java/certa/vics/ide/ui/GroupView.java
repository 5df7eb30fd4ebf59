/*
 * Lays out, draws, edits, saves and compiles one horizontal row of window views in the UI editor
 * grid. A group can hang under an owner window as its nested group, so groups and windows form a
 * tree that groupAt, windowAt, arrange, selection and cloning walk recursively. Cell coordinates
 * x, y and width are turned into pixel bounds by updateSelfBounds, and arrange places the whole
 * tree using one static array of per-row limits. Each window's position is its cell offset inside
 * the group, and updatePreview resets it to the window's list index. An optional password level
 * adds a PASSWORD window before the group's windows when compiling.
 */
package certa.vics.ide.ui;

import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Window;
import certa.vics.compiler.WindowString;
import certa.vics.ide.variables.VariableDef;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupView extends AView
{
    public static final int RESIZE_HANDLE_WIDTH = 8;

    protected ArrayList<WindowView> windows = new ArrayList<>();

    protected WindowView ownerWindow;
    protected int x, y, width;
    protected boolean looped;

    protected int pwdLevel = -1;
    protected String pwdTitle = "Пароль:";

    /**
     * Builds the password window name from the owner's name, e.g. owner "2.1" gives "2.1pwd"; a
     * group without an owner gets "0pwd".
     */
    public String getPwdWindowName()
    {
        if (ownerWindow != null)
            return ownerWindow.getName() + "pwd";
        else
            return "0pwd";
    }

    public GroupView(UiEditor editor, WindowView ownerWindow)
    {
        super(editor);
        // Registers this group as the owner's nested group, which is how the tree is linked.
        if (ownerWindow != null)
            ownerWindow.setNestedGroup(this);
    }
    public WindowView getOwnerWnd()
    {
        return ownerWindow;
    }

    public void setLooped(boolean loop)
    {
        this.looped = loop;
    }
    public void setPwdLevel(int level)
    {
        this.pwdLevel = level;
    }
    public void setpwdTitle(String pt)
    {
        this.pwdTitle = pt;
    }

    public boolean isMain()
    {
        return this == editor.mainGroup;
    }

    /**
     * Returns the live list, so changes made by callers alter this group directly.
     */
    public ArrayList<WindowView> getList()
    {
        return windows;
    }

    public GroupView groupAt(int x, int y)
    {
        // Pixel hit test that checks this group's own bounds before searching the nested groups
        // under each window in list order.
        if (bounds.contains(x, y))
            return this;
        for (WindowView w: windows)
        {
            GroupView g = w.getNestedGroup();
            if (g != null)
            {
                g = g.groupAt(x, y);
                if (g != null)
                    return g;
            }
        }
        return null;
    }

    public WindowView windowAt(int x, int y)
    {
        // Depth-first search: each window is tested before its nested subtree, and only then is
        // the next window tested.
        for (WindowView w: windows)
        {
            if (w.isHovered(x, y))
                return w;

            GroupView g = w.getNestedGroup();
            if (g != null)
            {
                WindowView w1 = g.windowAt(x, y);
                if (w1 != null) return w1;
            }
        }
        return null;
    }

    public WindowView windowAtPos(int pos)
    {
        if ((pos >= 0) && (pos < windows.size()))
            return windows.get(pos);
        else
            return null;
    }

    public void updateWidth()
    {
        // Width in cells equals the window count, but is at least 1, so an empty group still takes
        // one cell.
        width = windows.size();
        if (width <= 0)
            width = 1;
    }
    void updateSelfBounds()
    {
        // Negative cells are clamped and written back into x and y before being converted.
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;

        // Cells become pixels with a 30 px left margin and a 20 px top offset, and the height is
        // 20 px less than a cell, e.g. x=2, y=1 gives bounds.x = 2*CELL_WIDTH+30 and bounds.y =
        // CELL_HEIGHT+20.
        bounds.x = x*UiEditor.CELL_WIDTH + 0 + 30;
        bounds.y = y*UiEditor.CELL_HEIGHT + 10 + 10;
        bounds.width = width*UiEditor.CELL_WIDTH - 0;
        bounds.height = UiEditor.CELL_HEIGHT - 20;
    }
    @Override
    void updateBounds()
    {
        updateSelfBounds();
        for (WindowView w: windows)
            w.updateBounds();
    }
    public static final Stroke LOOP_STROKE = new java.awt.BasicStroke(1);
    public static final Font PASSWORD_FONT = new Font("Sans", Font.PLAIN, 11);

    /**
     * 30% opacity, used while this group is being moved with a relocation.
     */
    AlphaComposite RELOCATE_ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

    Color FORBIDDEN_TARGET = new Color(255,0,0, 128);
    Color ALLOWED_TARGET = new Color(0,255,0, 64);
    Color SELECT_BORDER = new Color(0,0,255);
    Color HOVER_BORDER = new Color(0,255,255);
    Color MAINGROUP_FILL = new Color(210,210,250);
    Color NORMAL_FILL = new Color(220,220,220);
    Color FOCUS_FILL = new Color(0,180,220);

    @Override
    void paintSelf(Graphics2D g2d)
    {
        // The composite is saved here and restored in the finally block, so later painting does
        // not stay translucent.
        Composite comp = g2d.getComposite();
        boolean reloc = isRelocating();
        boolean export = editor.exportPaint;
        if (reloc && !export)
            g2d.setComposite(RELOCATE_ALPHA);
        try {
            // Export painting skips the editor-only fill, the selection borders and the
            // drop-target overlay, and keeps only the loop outline and the password label.
            if (!export)
            {
                g2d.setColor((focused)?FOCUS_FILL:
                    (isMain())?MAINGROUP_FILL:NORMAL_FILL);
                g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
            if (looped)
            {
                g2d.setColor(Color.BLACK);
                g2d.setStroke(LOOP_STROKE);
                // The loop outline extends 20 px past each side and covers the top half of the
                // group plus 4 px.
                g2d.drawRoundRect(bounds.x - 20, bounds.y - 4, bounds.width + 40, 4 +
                                  bounds.height/2, 15, 15);
            }
            if (!export)
            {
                if (isSelected()) {
                    g2d.setStroke(THICK_STROKE);
                    g2d.setColor(SELECT_BORDER);
                    g2d.draw(bounds);
                } else if (parentSelected) {
                    g2d.setStroke(THIN_STROKE);
                    g2d.setColor(SELECT_BORDER);
                    g2d.draw(bounds);
                }
                // Drop feedback appears only while something else is relocating and the mouse is
                // over this group; the group being moved shows none.
                if (hovered && !reloc && editor.isRelocating())
                {
                    if (canInsertWindow())
                    {
                        g2d.setColor(ALLOWED_TARGET);
                        g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    } else {
                        g2d.setColor(FORBIDDEN_TARGET);
                        g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                        g2d.setStroke(AView.THICK_STROKE);
                        g2d.setColor(Color.WHITE);
                        g2d.drawLine(bounds.x, bounds.y, bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
                        g2d.drawLine(bounds.x, bounds.y + bounds.height - 1, bounds.x + bounds.width - 1, bounds.y);
                    }
                }
            }
            if (pwdLevel >= 0)
            {
                g2d.setColor((export)?Color.BLACK:Color.BLUE);
                g2d.setFont(PASSWORD_FONT);
                // The label shows level + 1, so a stored level 0 is drawn as number 1, 7 px above
                // the group.
                g2d.drawString("Пароль " + (pwdLevel + 1), bounds.x, bounds.y - 7);
            }
        } finally {
            g2d.setComposite(comp);
        }
    }
    // 0 - outside, 1 - move, 2 - resize left edge, 3 - resize right edge
    int getDragMode(int x, int y)
    {
        if (bounds.contains(x, y)) {
            // The left and right 8 px strips are resize handles, and the left one is tested first,
            // e.g. bounds.x=100, width=50: x=105 resizes left, x=145 resizes right, x=120 moves.
            if (x - bounds.x <= RESIZE_HANDLE_WIDTH)
                return DRAG_RESIZE_LEFT;
            else
            if (bounds.x + bounds.width - x <= RESIZE_HANDLE_WIDTH)
                return DRAG_RESIZE_RIGHT;
            else
                return DRAG_MOVE;
        } else
            return DRAG_NONE;
    }
    public boolean leftHalf(int x)
    {
        return x < bounds.x + bounds.width / 2;
    }
    private int firstWindowPos()
    {
        // Returns the position of the first window in the list, or 0 when the group is empty.
        if (windows.size() > 0) {
            WindowView w = windows.get(0);
            return w.position;
        } else
            return 0;
    }
    private int lastWindowPos()
    {
        if (windows.size() > 0) {
            WindowView w = windows.get(windows.size() - 1);
            return w.position;
        } else
            return 0;
    }
    public boolean growLeft(int delta)
    {
        // A positive delta widens the group to the left; it cannot shrink past the first window or
        // move beyond column 0, e.g. x=3, first position 0: growLeft(5) becomes 3, giving x=0,
        // width+3, while growLeft(-1) becomes 0 and returns false.
        delta = Math.max(delta, -firstWindowPos());
        delta = Math.min(delta, x);
        if (delta != 0) {
            x -= delta;
            width += delta;
            // Windows shift by the same delta so they keep their absolute cells while x moves.
            for (WindowView w: windows)
                w.position += delta;
            updateBounds();
            return true;
        } else
            return false;
    }
    public boolean growRight(int delta)
    {
        // Shrinking stops at the last window, e.g. width 4 with the last window at position 1
        // allows at most -2; growing has no limit here.
        delta = Math.max(delta, -(width - lastWindowPos() - 1));
        if (delta != 0) {
            width += delta;
            updateBounds();
            return true;
        } else
            return false;
    }
    /**
     * Geometry snapshot taken when a drag starts.
     */
    int x0, y0, width0;

    @Override
    void startDrag(int mode, int x, int y)
    {
        super.startDrag(mode, x, y);
        x0 = this.x;
        y0 = this.y;
        width0 = width;
    }
    public GroupView makeClone(WindowView owner)
    {
        // Passing the owner to the constructor links the clone under the new owner; each window
        // then clones itself into the clone.
        GroupView g = new GroupView(editor, owner);
        g.x = x;
        g.y = y;
        g.width = width;
        g.focused = this.focused;
        g.setLooped(looped);
        g.setPwdLevel(pwdLevel);
        g.setpwdTitle(pwdTitle);
        g.updateSelfBounds();

        for (WindowView w: windows)
            w.makeClone(g);

        return g;
    }
    @Override
    public void clearStoredFlag()
    {
        // Clears the save marker through the whole subtree so the next save can write every node
        // again.
        super.clearStoredFlag();
        for (WindowView w: windows)
            w.clearStoredFlag();
    }
    public boolean hasSelWindows()
    {
        for (WindowView w: windows)
            if (w.isSelected())
                return true;
        return false;
    }
    static final String JSON_LOOPED = "looped";
    static final String JSON_PWDLEVEL = "pwdlevel";
    static final String JSON_PWDTITLE = "pwdtitle";
    static final String JSON_WINDOWS = "windows";

    boolean saveToJSON(JSONObject jso, List<VariableDef> vars, boolean selectedOnly)
    {
        // The stored flag keeps a group from being written twice in one save; with selectedOnly,
        // the group is written only if it or one of its direct windows is selected.
        if (!stored && (!selectedOnly || isSelected() || hasSelWindows()))
        {
            stored = true;
            jso.put(JSON_LOOPED, looped);
            jso.put(JSON_PWDLEVEL, pwdLevel);
            jso.put(JSON_PWDTITLE, pwdTitle);

            JSONArray jsa = new JSONArray();
            for (WindowView w: windows)
            {
                JSONObject t = new JSONObject();
                // Windows whose own save reports false are left out of the array.
                if (w.saveToJSON(t, vars, selectedOnly))
                    jsa.put(t);
            }
            jso.put(JSON_WINDOWS, jsa);
            return true;
        } else
            return false;
    }
    void loadFromJSON(JSONObject src)
    {
        // Missing keys take the JSON defaults: false, 0 and empty string, so a missing pwdlevel
        // reads as level 0 rather than -1.
        this.looped = src.optBoolean(JSON_LOOPED);
        this.pwdLevel = src.optInt(JSON_PWDLEVEL);
        this.pwdTitle = src.optString(JSON_PWDTITLE);

        JSONArray jsa = src.optJSONArray(JSON_WINDOWS);
        if (jsa != null)
        {
            for (int i = 0; i < jsa.length(); i++)
            {
                WindowView w = new WindowView(this);
                w.loadFromJSON(jsa.getJSONObject(i));
            }
        }
        // Renumbers window positions to match the loaded order.
        updatePreview();
    }
    public boolean sameAs(GroupView g)
    {
        // Structural comparison: cell geometry, window count, loop and password settings, then
        // each window pairwise in list order.
        if (g == null)
            return false;
        else
        if ((x == g.x) && (y == g.y) && (width == g.width) &&
            (windows.size() == g.windows.size()))
        {
            if (looped != g.looped)
                return false;
            if (pwdLevel != g.pwdLevel)
                return false;
            if (!Objects.equals(pwdTitle, g.pwdTitle))
                return false;
            for (int i = 0; i < windows.size(); i++)
            {
                WindowView w = windows.get(i);
                if (!w.sameAs(g.windows.get(i)))
                    return false;
            }
            return true;
        } else
            return false;
    }
    public boolean containsCell(int cellX, int cellY)
    {
        // A group covers one row and the columns x to x+width-1, e.g. x=2, width=3 covers columns
        // 2, 3 and 4.
        return (y == cellY) && (cellX >= x) && (cellX < x + width);
    }
    public void updateNames(String root)
    {
        // Names are 1-based and prefixed by root, e.g. root "2" gives "2.1", "2.2"; a null root
        // gives "1", "2".
        int i = 1;
        for (WindowView w: windows)
        {
            if (root != null)
            {
                w.setName(root + "." + i);
            } else
                w.setName(Integer.toString(i));
            i++;
        }
    }
    public void compileWindows(Program prg)
    throws SyntaxError
    {
        // The password window is registered before the group's own windows. It links left to the
        // owner window and right to the leftmost window, and spaces in its title become
        // underscores.
        if (pwdLevel >= 0)
        {
            Window wnd = new Window(Window.WindowType.PASSWORD, getPwdWindowName(), prg);
            String s = (pwdTitle != null)?pwdTitle.replace(' ', '_'):null;
            wnd.title = new WindowString(s, prg.device.FONT, 8);
            wnd.leftStr = (ownerWindow != null)?ownerWindow.getName():null;
            WindowView entry = this.getLeftmostWindow();
            wnd.rightStr = (entry != null)?entry.getName():null;
            wnd.level = this.pwdLevel;
            prg.registerWindow(wnd);
        }
        for (WindowView w: windows)
            w.compileWindow(prg);
    }
    public WindowView getLeftmostWindow()
    {
        // Uses <= so that among equal positions the last one in the list wins; returns null for an
        // empty group.
        WindowView w1 = null;
        int p = Integer.MAX_VALUE;
        for (WindowView w: windows)
            if (w.position <= p) {
                p = w.position;
                w1 = w;
            }
        return w1;
    }
    public WindowView getRightmostWindow(WindowView exclude)
    {
        // Chooses by list order from the end, not by position, skipping only the excluded window.
        int i = windows.size();
        while (--i >= 0) {
            WindowView w = windows.get(i);
            if (w != exclude)
                return w;
        }
        return null;
    }
    public void loadWindows(Program prg, Window start)
    {
        Window w = start;
        // A leading PASSWORD window gives the level and title and is then skipped, so it never
        // becomes a window view.
        if ((w != null) && (w.type == Window.WindowType.PASSWORD)) {
            pwdLevel = w.level;
            pwdTitle = (w.title != null)?w.title.Source:null;
            w = w.rightLink;
        }
        while (w != null)
        {
            WindowView wv = new WindowView(this);
            wv.name = w.Name;
            wv.loadWindow(prg, w);
            // A window linked to itself ends the chain; otherwise a link to a name already in this
            // group's list (case-insensitive) means the chain wraps around, which sets looped.
            if (w.rightLink != w) {
                w = w.rightLink;
                for (WindowView win: windows)
                    if (win.name.equalsIgnoreCase(w.Name))
                    {
                        this.looped = true;
                        w = null;
                        break;
                    }
            } else
                w = null;
        }
        updateWidth();
        updatePreview();
        updateBounds();
    }
    // rightmost free cell per row, used while arranging nested groups
    private static int[] _xMax = new int[1024];

    public void arrange(int x0, int y0)
    {
        // Every row limit is reset before each layout, because the array is static and shared by
        // all groups.
        Arrays.fill(_xMax, Integer.MAX_VALUE);

        internalArrange(x0, y0);
    }
    private void internalArrange(int x, int y)
    {
        updateWidth();

        this.x = x;
        // xMax is the last column this group covers.
        int xMax = x + width - 1;

        // Moves down row by row while the group's right end would reach a column that an
        // earlier-placed group has reserved.
        for (; (y < _xMax.length) && (xMax > _xMax[y]); y++);
        this.y = y;

        // Keeps one empty column left of this group on its own row, and reserves its columns on
        // all rows above, e.g. placed at x=5: row y is limited to 3 and the rows above to 4.
        _xMax[y] = Math.min(x - 2, _xMax[y]);
        for (int i = 0; i < y; i++) {
            _xMax[i] = Math.min(x - 1, _xMax[i]);
        }
        for (int i = 0; i < windows.size(); i++)
        {
            WindowView w = windows.get(i);
            w.setPosition(i);
        }
        updatePreview();
        updateBounds();

        // Nested groups are placed from the rightmost window to the leftmost, each one row lower
        // under its owner at column x+i, so the right subtrees reserve space first and the left
        // ones must end before them.
        for (int i = windows.size() - 1; i >= 0; i--)
        {
            WindowView w = windows.get(i);
            GroupView g = w.getNestedGroup();
            if (g != null)
                g.internalArrange(x + i, y + 1);
        }
    }

    public void moveRight(int windowPos)
    {
        // Swaps with the neighbour and does nothing at the ends; positions are not renumbered
        // here.
        if (windowPos < windows.size() - 1) {
            WindowView w = windows.remove(windowPos);
            windows.add(windowPos + 1, w);
        }
    }
    public void moveLeft(int windowPos)
    {
        if (windowPos > 0) {
            WindowView w = windows.remove(windowPos);
            windows.add(windowPos - 1, w);
        }
    }
    public void removeWindow(WindowView w)
    {
        windows.remove(w);
    }
    public boolean canInsertWindow()
    {
        // An empty group always accepts a window; otherwise the leftmost window decides.
        WindowView w = getLeftmostWindow();
        return (w == null) || w.canHaveSiblings();
    }
    boolean isSelectedAnyWay()
    {
        // True when this group or any owner window up the tree is selected.
        if (isSelected())
            return true;
        else
        if (ownerWindow != null)
            return ownerWindow.isSelectedAnyWay();
        else
            return false;
    }
    boolean isRelocating()
    {
        if (editor.isRelocating())
            return isSelectedAnyWay();
        else
            return false;
    }
    @Override
    void updateSelection()
    {
        // Pushes selection down so every window knows whether an ancestor is selected.
        for (WindowView w : windows)
        {
            w.parentSelected = this.parentSelected || isSelected();
            w.updateSelection();
        }
    }
    public void relocateTo(WindowView target)
    {
        // Detaches from the current owner before attaching to the target.
        if (ownerWindow != null)
            ownerWindow.setNestedGroup(null);
        target.setNestedGroup(this);
    }
    protected void updatePreview()
    {
        // Positions are renumbered first so each window's preview sees its final position.
        for (int i = 0; i < windows.size(); i++)
            windows.get(i).position = i;
        for (WindowView w: windows)
            w.updatePreview();
    }
}
