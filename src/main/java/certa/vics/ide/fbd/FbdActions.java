/*
 * Builds one Swing action per command of the diagram editor, each with a localized label, an icon
 * file name and an optional key stroke. Each action's canExec checks the editor's selection or
 * focused item, and actionPerformed forwards to an editor method or opens a dialog. Dialogs are
 * placed at the focused item's top-left corner, converted to screen coordinates. Actions that
 * change the diagram usually end with editor.commitAction(). All inner actions reach the diagram
 * through the shared editor field of this bundle.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * {@link IdeAction}s used by {@link FbdEditor}.
 */
public class FbdActions extends ActionsBundle {
	/**
	 * Inner actions read this field only when they run, not when they are built. The action fields
	 * below are initialized before the constructor body assigns it, so no action constructor may
	 * use editor.
	 */
	final FbdEditor editor;
	
	public FbdActions(FbdEditor editor) {
		super(editor);
		this.editor = editor;
	}

	//// EDIT 
	public final Action delete = new Delete(this, I18n.str(286), "delete.png", I18n.str(287), 0, KeyStroke.getKeyStroke("DELETE"));
	public final Action selectAll = new SelectAll(this, I18n.str(288), null, I18n.str(289), 0, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
	public final Action itemHelp = new ItemHelp(this, I18n.str(290), "item_help.png", I18n.str(291), 0, KeyStroke.getKeyStroke("F1"));
	/**
	 * editProps, editOrder and editComment keep their concrete types so callers can reach their
	 * perform methods, not only actionPerformed.
	 */
	public final EditProps editProps = new EditProps(this, I18n.str(292), "props.png", I18n.str(293), 0, KeyStroke.getKeyStroke("ENTER"));
	public final IdeAction duplicate = new CreateVarCopy(this, I18n.str(294), "duplicate.png", I18n.str(295), 0, KeyStroke.getKeyStroke(KeyEvent.VK_D, UNI_CTRL_MASK));
	public final ChangeVar changeVar = new ChangeVar(this, I18n.str(296), "editor_vars.png", I18n.str(297), 0, null);
	public final EditOrder editOrder = new EditOrder(this, I18n.str(298), "order.png", I18n.str(299), 0, KeyStroke.getKeyStroke("SPACE"));
	
	//// COPY
	public final Action copy = new Copy(this, I18n.str(179), "copy.png", I18n.str(180), 0, KeyStroke.getKeyStroke(KeyEvent.VK_C, UNI_CTRL_MASK), false);
	/**
	 * One Copy class serves both copy and cut; its last argument, true here, makes copyToClipboard
	 * cut.
	 */
	public final Action cut = new Copy(this, I18n.str(181), "cut.png", I18n.str(182), 0, KeyStroke.getKeyStroke(KeyEvent.VK_X, UNI_CTRL_MASK), true);
	public final Action paste = new Paste(this, I18n.str(183), "paste.png", I18n.str(184), 0, KeyStroke.getKeyStroke(KeyEvent.VK_V, UNI_CTRL_MASK));
	
	//// MOVE
	public final Action moveRight = new Move(this, I18n.str(300), "right.png", I18n.str(301), 0, KeyStroke.getKeyStroke("control RIGHT"), true, true);
	/**
	 * The two booleans pick the axis (true for X) and the direction (true adds one cell, as for
	 * right and down).
	 */
	public final Action moveLeft = new Move(this, I18n.str(302), "left.png", I18n.str(303), 0, KeyStroke.getKeyStroke("control LEFT"), true, false);
	public final Action moveDown = new Move(this, I18n.str(304), "down.png", I18n.str(305), 0, KeyStroke.getKeyStroke("control DOWN"), false, true);
	public final Action moveUp = new Move(this, I18n.str(306), "up.png", I18n.str(307), 0, KeyStroke.getKeyStroke("control UP"), false, false);
	
	//// ITEMS
	public final Action addNumber = new AddNumber(this, I18n.str(308), null, I18n.str(309), 0, KeyStroke.getKeyStroke(KeyEvent.VK_N, 0));
	public final Action addVariable = new AddVariable(this, I18n.str(310), null, I18n.str(311), 0, KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
	public final Action addBlock = new AddBlock(this, I18n.str(312), null, I18n.str(313), 0, KeyStroke.getKeyStroke(KeyEvent.VK_B, 0));
	/**
	 * The flag handed to createComment is true here and false for addCommentR.
	 */
	public final Action addCommentT = new AddComment(this, I18n.str(314), null, I18n.str(315), 0, KeyStroke.getKeyStroke(KeyEvent.VK_T, 0), true);
	public final Action addCommentR = new AddComment(this, I18n.str(316), null, I18n.str(317), 0, KeyStroke.getKeyStroke(KeyEvent.VK_F, 0), false);
	/**
	 * Must stay declared after the five add actions. Its constructor puts them into its popup, and
	 * field initializers run in textual order, so any of them declared later would still be null
	 * at that point.
	 */
	public final Action addPopup = new AddPopup(this, I18n.str(318), "add_item.png", I18n.str(319), 0, null);
	public final EditComment editComment = new EditComment(this, I18n.str(320), null, I18n.str(321), 0, null);
	
	//// VIEW
	public final Action connectNum = new ConnectNum(this, I18n.str(322), null, I18n.str(323), 0, null);
	public final Action connectVar = new ConnectVar(this, I18n.str(324), null, I18n.str(325), 0, null);
	
	public class Delete extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public Delete(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * Delete, Copy and Move are enabled only while the editor has a selection.
		 */
		public boolean canExec() { return editor.hasSelection(); }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.deleteSelected();
			editor.commitAction();
		}
	}

	public class SelectAll extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public SelectAll(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.selectAll();
		}
	}

	public class ItemHelp extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public ItemHelp(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() { 
			// Help exists only for blocks and variables; for any other focused item the action is
			// disabled.
			return editor.focusedItem instanceof AFbdBlock || editor.focusedItem instanceof FbdVariable;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (editor.focusedItem instanceof AFbdBlock ) {
				AFbdBlock b = (AFbdBlock)editor.focusedItem;
				// Block help is chosen by the block's runtime class, not by the instance.
				BlockCreateDialog.showHelpDialog(b.getClass(), editor.paneScroll);
			} else if (editor.focusedItem instanceof FbdVariable ) {
				// Variables get the main frame's general variables help, run with a null event.
				MainFrame.instance.actions.varsHelp.actionPerformed(null);
			}
		}
	}

	public class UndoRedo extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public UndoRedo(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean redo) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() {
			return false;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
		}
	}
	
	public class EditProps extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public EditProps(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * The first matching instanceof test wins. Dialog-edited items are followed by
		 * commitAction whatever the user did in the dialog. A variable instead selects its
		 * definition in the variables editor, and nothing happens when it has no variable
		 * reference.
		 */
		public void perform(Component dlgOwner, int screenX, int screenY) {
			AFbdItem item = editor.focusedItem;
			if (item == null) return;
			// pxBounds is in pane pixels; convertPointToScreen rewrites p in place with screen
			// coordinates.
			Point p = new Point(item.pxBounds.x, item.pxBounds.y);
			SwingUtilities.convertPointToScreen(p, editor.pane);
			if (item instanceof ADynInputsOperation) {
				InputsEditDialog.showDialog((ADynInputsOperation)item, dlgOwner, p.x, p.y);
				editor.commitAction();
			} else if (item instanceof ADynOutputsOperation) {
				OutputsEditDialog.showDialog((ADynOutputsOperation)item, dlgOwner, p.x, p.y);
				editor.commitAction();
			} else if (item instanceof FbdNumber) {
				NumberEditDialog.showDialog((FbdNumber)item, dlgOwner, p.x, p.y);
				editor.commitAction();
			} else if (item instanceof FbdVariable) {
				VariableRef vr = ((FbdVariable)item).getVariable();
				if (vr != null) MainFrame.instance.getVarsEditor().selectAndEditVar(vr.varDef);
			}
		}

		public boolean canExec() {
			AFbdItem item = editor.focusedItem;
			// Accepts exactly the four types that perform handles, so the action is never enabled
			// for an item that perform would ignore.
			return item instanceof ADynInputsOperation || item instanceof ADynOutputsOperation || item instanceof FbdNumber || item instanceof FbdVariable;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			perform(editor.paneScroll, -1, -1);
		}
	}

	public class CreateVarCopy extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public CreateVarCopy(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() { 
			AFbdItem item = editor.focusedItem;
			// System variables cannot be duplicated.
			return (item instanceof FbdVariable) && !((FbdVariable)item).getVariable().varDef.isSystem();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			AFbdItem item = editor.focusedItem;
			if (item == null) return;
			if (item instanceof FbdVariable) {
				VariableRef vr = ((FbdVariable)item).getVariable();
				if (vr == null) return;
				VariablesEditor ved = MainFrame.instance.getVarsEditor();
				// duplicateVariable may return null. Then no item is created and focus goes back
				// to the original variable item; otherwise a new variable item is created for the
				// copy.
				VariableDef newVar = ved.duplicateVariable(vr.varDef);
				if (newVar != null) editor.createVariable(newVar);
				else editor.focusView(item);
			}
		}
	}
	
	public class ChangeVar extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public ChangeVar(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() { 
			AFbdItem item = editor.focusedItem; 
			return item instanceof FbdVariable;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			AFbdItem item = editor.focusedItem;
			if (item == null) return;
			Point p = new Point(item.pxBounds.x, item.pxBounds.y);
			SwingUtilities.convertPointToScreen(p, editor.pane);
			if (item instanceof FbdVariable) {
				// The dialog works on the variable item itself. commitAction runs afterwards
				// whether or not anything changed.
				VariableSelectDialog.showDialog((FbdVariable)item, 0, editor.paneScroll, p.x, p.y);
				editor.commitAction();
			}
		}
	}

	public class EditOrder extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public EditOrder(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * Only a focused block opens the order dialog, placed at the block's screen position; any
		 * other item leaves the diagram untouched.
		 */
		public void perform(int x, int y) {
			AFbdItem item = editor.focusedItem;
			if (item instanceof AFbdBlock) {
				AFbdBlock b = (AFbdBlock)item;
				Point p = new Point(b.pxBounds.x, b.pxBounds.y);
				SwingUtilities.convertPointToScreen(p, editor.pane);
				OrderEditDialog.showDialog(b, editor.paneScroll, p.x, p.y);
				editor.commitAction();
			}
		}
		
		public boolean canExec() { 
			return (editor.focusedItem instanceof AFbdBlock);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			perform(-1, -1);
		}
	}

	/** Copy/cut items to clipboard */
	public class Copy extends IdeAction {
		private static final long serialVersionUID = 1L;
		final boolean cut; 
		
		public Copy(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean cut) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.cut = cut;
		}
		
		public boolean canExec() { 
			return (editor.hasSelection());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.copyToClipboard(cut);
		}
	}

	/** Paste items from clipboard */
	public class Paste extends IdeAction {
		private static final long serialVersionUID = 1L;

		public Paste(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * Always enabled, whatever the clipboard holds.
		 */
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.pasteFromClipboard();
		}
	}

	public class Move extends IdeAction {
		private static final long serialVersionUID = 1L;
		/**
		 * onX picks the axis and incr the sign of the one-cell step.
		 */
		private final boolean onX, incr;
		
		public Move(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean X, boolean incr) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.onX= X;
			this.incr = incr;
		}
		
		public boolean canExec() { 
			return (editor.hasSelection());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (editor.hasSelection()) {
				// check first that every selected item can be moved
				for (AFbdView view : editor.page.selectedList) {
					if (view instanceof AFbdItem) {
						// Each item is first asked with a final true argument. Any false result
						// returns before the second pass, so the selection moves as a whole or not
						// at all.
						if (onX) { if (!((AFbdItem)view).pushX(incr, true, true)) return; }
						else { if (!((AFbdItem)view).pushY(incr, true, true)) return; }
					}
				}
				for (AFbdView view : editor.page.selectedList) {
					if (view instanceof AFbdItem) {
						// The second pass repeats the same calls with a final false argument.
						if (onX) ((AFbdItem)view).pushX(incr, true, false);
						else ((AFbdItem)view).pushY(incr, true, false);
					} else {
						// Views that are not AFbdItem are shifted here by one grid cell and
						// clamped to at least 1 px, for example x = 20 moving left gives 20 - 27 =
						// -7, clamped to 1. The first pass never vetoes them.
						if (onX) {
							view.pxBounds.x += (incr ? 1 : -1) * FbdConstants.CELL_SIZE;
							view.pxBounds.x = Math.max(1, view.pxBounds.x);
						} else {
							view.pxBounds.y += (incr ? 1 : -1) * FbdConstants.CELL_SIZE;
							view.pxBounds.y = Math.max(1, view.pxBounds.y);
						}
						// These views bypass pushX/pushY, so the editor is marked modified here
						// for each one.
						editor.markModified();
					}
				}
				// Scrolling and commitAction run once for the whole selection, after every view
				// has moved.
				editor.scrollToFocused();
				editor.commitAction();
			}
		}
	}

	public class AddNumber extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public AddNumber(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.createNumber();
		}
	}
	
	public class AddVariable extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public AddVariable(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.createVariable();
		}
	}
	
	public class AddBlock extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public AddBlock(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.createBlock();
		}
	}

	public class AddComment extends IdeAction {
		private static final long serialVersionUID = 1L;
		private final boolean isText;
		
		public AddComment(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean isText) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.isText = isText;
		}
		
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			int x = -1, y = -1;
			// The stored popupX/popupY are used only when the source is a menu item inside
			// popupEmpty. Shortcuts and other menus pass -1, -1 to createComment.
			if (e != null && (e.getSource() instanceof JMenuItem) && ((JMenuItem)e.getSource()).getParent() == editor.popupEmpty) {
				x = editor.popupX;
				y = editor.popupY;
			}
			editor.createComment(isText, x, y);
		}
	}
	
	public class AddPopup extends IdeAction {
		private static final long serialVersionUID = 1L;
		private final JPopupMenu popup = new JPopupMenu();
		
		public AddPopup(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
			popup.add(addNumber);
			popup.add(addVariable);
			popup.add(addBlock);
			popup.add(addCommentT);
			popup.add(addCommentR);
		}
		
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the add menu just below the component that fired the event. A null event or a
			// source that is not a component shows nothing.
			if (e != null && (e.getSource() instanceof Component)) {
				Component c = (Component)e.getSource();
				popup.show(c, 0, c.getHeight());
			}
		}
	}

	public class EditComment extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public EditComment(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public void perform(Component dlgOwner, int screenX, int screenY) {
			if (editor.focusedView instanceof FbdCommentText) {
				FbdCommentText ct = (FbdCommentText)editor.focusedView;
				// A null result leaves the text unchanged, but commitAction still runs.
				String s = TextEditDialog.showDialog(ct.getText(), dlgOwner, screenX, screenY);
				if (s != null) ct.setText(s);
				editor.commitAction();
			}
		}
		
		public boolean canExec() { 
			return (editor.focusedView instanceof FbdCommentText);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			perform(editor.paneScroll, -1, -1);
		}
	}
	
	public class ConnectNum extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public ConnectNum(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * Both connect actions are always enabled and leave all checks to the editor.
		 */
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.connectNumber();
		}
	}
	
	public class ConnectVar extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public ConnectVar(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) { 
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() { return true; }
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.connectVariable();
		}
	}
}
