/*
 * Base for IDE editor panels, each owning a menu, a toolbar and an action bundle built by
 * createActions during construction. The active and available flags decide whether the menu shows
 * and where the toolbar lives. With the editor available, visible and active, and alwaysOwnToolBar
 * false, the toolbar is handed to the main frame; otherwise it sits at the top of the editor's own
 * contents. Marking the editor modified also notifies the main frame.
 */
package certa.vics.ide;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.json.JSONObject;

public abstract class IdeEditor extends IdeUtils.BorderedPanel
{
  private static final long serialVersionUID = 1L;

  public final ActionsBundle actions;
  public final JMenu menu;
  public final JToolBar toolBar;
  final boolean alwaysOwnToolBar;
  protected boolean active;
  // whether this editor is accessible or not
  protected boolean available = true;
  private boolean modified;
  
  public IdeEditor(JMenu menu, String title, boolean alwaysOwnToolBar)
  {
    super(new JPanel(new BorderLayout()), title);
    setOpaque(false);
    this.menu = menu;
    this.alwaysOwnToolBar = alwaysOwnToolBar;
    toolBar = IdeUtils.newToolBar();
    // Called from this base constructor, before subclass field initialisers run, so
    // implementations must not depend on their own fields.
    actions = createActions();
    toolBar.addMouseListener(focuser);
  }

  @Override
  protected void focusChanged()
  {
    actions.update();
  }

  public void setActive(boolean active, boolean focus)
  {
    this.active = active;
    updateControls();
    if (active && focus)
      initFocus();
  }
  
  // request focus on the component that must have it for the shortcuts to operate
  public void initFocus() {}
  
  public boolean isActive()
  {
    return active;
  }

  public void setAvailable(boolean avail)
  {
    available = avail;
    updateControls();
  }
  
  public boolean isAvailable()
  {
    return available;
  }

  /**
   * The menu shows only when the editor is both available and active. If the toolbar has no parent
   * afterwards, it goes back into the editor.
   */
  public void updateControls()
  {
    menu.setVisible(available && active);
    actions.update();
    updateToolbar();
    if (toolBar.getParent() == null)
      showToolBar();
  }

  private void showToolBar()
  {
    contents.add(toolBar, BorderLayout.PAGE_START);
    contents.validate();
    contents.repaint();
  }
  
  private void hideToolBar()
  {
    contents.remove(toolBar);
    contents.validate();
    contents.repaint();
  }

  public void updateToolbar()
  {
    if (available && isVisible() && active && !alwaysOwnToolBar) {
      hideToolBar();
      MainFrame.instance.registerToolBar(toolBar);
      // When the toolbar's vertical position after registration is above 15 px (20, say), the main
      // frame gives it back and the editor shows it itself; at 15 or below it stays in the main
      // frame.
      int y = toolBar.getLocation().y;
      if (y > 15) {
        MainFrame.instance.unregisterToolBar(toolBar);
        showToolBar();
      }
    }
    else if (MainFrame.instance != null)
      MainFrame.instance.unregisterToolBar(toolBar);
  }
  
  public boolean isModified()
  {
    return modified;
  }
  
  public void markModified()
  {
    // Sets this editor's flag and tells the main frame; markSavedToDisk clears only this editor's
    // own flag.
    modified = true;
    if (MainFrame.instance != null)
      MainFrame.instance.markModified();
  }
  
  public void markSavedToDisk()
  {
    modified = false;
  }
  
  public abstract void initNewProgram();
  
  public abstract void loadProgram(JSONObject data, int version) throws FbdLoadError;

  public abstract void updateProgram(JSONObject data) throws Exception;

  public abstract void clear();

  protected abstract ActionsBundle createActions();

  public abstract void saveProps();

  public abstract void updateVarList();

  /**
   * Default zoom is 100, and setZoom ignores changes unless overridden.
   */
  public int getZoom()
  {
    return 100;
  }
  
  public void setZoom(int zoom) {}

  // optional pane shown at the left side; none by default
  public JComponent getLeftPane() {
    return null;
  }
  // If the variable is modified somewhere - updates these changes in all places when this variable is used
  public void updateVarRefs() {}
}
