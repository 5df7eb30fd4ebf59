/*
 * Gives the variables editor its Add, Duplicate, Delete, Edit, Copy, Cut and Paste actions. Each
 * inner class decides in canExec whether it is enabled, using the editor's current selection, and
 * in actionPerformed hands the work to the same editor. The public fields at the end build one
 * instance of each action with its localized text, icon and keyboard shortcut; Copy is built
 * twice, once as copy and once as cut.
 */
package certa.vics.ide.variables;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public
class VariablesActions extends ActionsBundle
{
  /**
   * Java runs the action field initializers below right after super(editor) returns, so they exist
   * before this assignment. The inner classes read editor only inside canExec and actionPerformed.
   */
  final VariablesEditor editor;
  
  public VariablesActions(VariablesEditor editor) { super(editor); this.editor = editor; }
  
  public class AddVar extends IdeAction
  {
    private static final long serialVersionUID = 1L;
    public AddVar(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
      {
      super(bundle, text, image, desc, mnemonic, accelerator);
      }
    protected boolean canExec()
      {
      return true;
      }
    /**
     * Builds the new variable from the current selection, then clears the selection while the
     * properties dialog is open. On OK the variable is added, committed and announced to
     * listeners; on cancel nothing is added and the earlier selection is restored.
     */
    public void actionPerformed(ActionEvent e)
      {
      VariableDef sel = editor.getSelectedVariable();
      VariableDef vd = editor.createVariable(sel);
      editor.selectVariable(null);
      if(VariablePropsDialog.showDialog(vd, VariablesEditor.COL_NAME, true))
        {
        editor.addVariable(vd);
        editor.commitAction(true);
        editor.notifyChanged();
        }
      else editor.selectVariable(sel);
      }
    }
  
  public class CreateCopy extends IdeAction
  {
    private static final long serialVersionUID = 1L;
    public CreateCopy(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
      {
      super(bundle, text, image, desc, mnemonic, accelerator);
      }
    protected boolean canExec()
      {
      // Enabled only when a variable is selected and it is not a system variable.
      VariableDef vd = editor.getSelectedVariable();
      return vd != null && !vd.isSystem();
      }
    public void actionPerformed(ActionEvent e)
      {
      editor.duplicateVariable(editor.getSelectedVariable());
      }
    }
    
  public class Delete extends IdeAction
  {
    private static final long serialVersionUID = 1L;
    public Delete(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
      {
      super(bundle, text, image, desc, mnemonic, accelerator);
      }
    protected boolean canExec()
      {
      VariableDef vd = editor.getSelectedVariable();
      // Stricter than duplicate: a selected non-system variable also has to be unused, so anything
      // still referenced can't be removed from here.
      return vd != null && !vd.isSystem() && !vd.isUsed();
      }
    public void actionPerformed(ActionEvent e)
      {
      editor.deleteSelected();
      editor.commitAction(false);
      }
    }
  
  
  public class EditProps extends IdeAction
  {
    private static final long serialVersionUID = 1L;
    public EditProps(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
      {
      super(bundle, text, image, desc, mnemonic, accelerator);
      }
    protected boolean canExec()
      {
      VariableDef vd = editor.getSelectedVariable();
      // System variables reach the properties dialog only if they are writable; ordinary variables
      // always do.
      return vd != null && (!vd.isSystem() || vd.isWritable());
      }
    public void actionPerformed(ActionEvent e)
      {
      VariableDef vd = editor.getSelectedVariable();
      if(vd != null) editor.editProperties(vd);
      }
    }
  
  public class Copy extends IdeAction
  {
    private static final long serialVersionUID = 1L;
    /**
     * True makes this instance cut the selection instead of copying it; the copy and cut fields
     * share this class.
     */
    final boolean cut;
    public Copy(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean cut)
      {
      super(bundle, text, image, desc, mnemonic, accelerator);
      this.cut = cut;
      }
    
    protected boolean canExec()
      {
      VariableDef vd = editor.getSelectedVariable();
      return vd != null && !vd.isSystem();
      }
    public void actionPerformed(ActionEvent e)
      {
      editor.copyToClipboard(cut);
      }
    }
  
  public class Paste extends IdeAction
  {
    private static final long serialVersionUID = 1L;
    public Paste(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
      {
      super(bundle, text, image, desc, mnemonic, accelerator);
      }
    /**
     * Always enabled, whatever is on the clipboard; pasteFromClipboard receives the call even when
     * there is nothing to paste.
     */
    protected boolean canExec()
      {
      return true;
      }
    public void actionPerformed(ActionEvent e)
      {
      editor.pasteFromClipboard();
      }
    }
  
  /**
   * Arguments: text, icon file, description, mnemonic (left undefined), accelerator. Insert adds,
   * Delete removes, Enter edits, and Ctrl-based shortcuts built from UNI_CTRL_MASK handle
   * duplicate, copy, cut and paste.
   */
  public final IdeAction add        = new AddVar    (this, I18n.str( 171), "add_var.png", I18n.str( 172), KeyEvent.VK_UNDEFINED, KeyStroke.getKeyStroke("INSERT"));
  public final IdeAction duplicate  = new CreateCopy(this, I18n.str( 173), null         , I18n.str( 174), KeyEvent.VK_UNDEFINED, KeyStroke.getKeyStroke(KeyEvent.VK_D, UNI_CTRL_MASK));
  public final IdeAction delete     = new Delete    (this, I18n.str( 175), "delete.png" , I18n.str( 176), KeyEvent.VK_UNDEFINED, KeyStroke.getKeyStroke("DELETE"));
  public final IdeAction editProps  = new EditProps (this, I18n.str( 177), "props.png"  , I18n.str( 178), KeyEvent.VK_UNDEFINED, KeyStroke.getKeyStroke("ENTER" ));
  
  public final IdeAction copy       = new Copy      (this, I18n.str( 179), "copy.png"   , I18n.str( 180), KeyEvent.VK_UNDEFINED, KeyStroke.getKeyStroke(KeyEvent.VK_C, UNI_CTRL_MASK), false);
  public final IdeAction cut        = new Copy      (this, I18n.str( 181), "cut.png"    , I18n.str( 182), KeyEvent.VK_UNDEFINED, KeyStroke.getKeyStroke(KeyEvent.VK_X, UNI_CTRL_MASK), true );
  public final IdeAction paste      = new Paste     (this, I18n.str( 183), "paste.png"  , I18n.str( 184), KeyEvent.VK_UNDEFINED, KeyStroke.getKeyStroke(KeyEvent.VK_V, UNI_CTRL_MASK));
  
}
