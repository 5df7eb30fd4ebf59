/*
 * Defines the UI editor's commands: moving, deleting, duplicating, copying, cutting and pasting
 * items, and adding menus and variables. Each command is an inner class. It reads the enclosing
 * bundle's editor only when its enabled state is checked or it fires. It passes the work to editor
 * methods or to the parent of editor.focusedItem. The public Action fields at the end build one
 * instance per command, each bound to its text, icon, description and key stroke.
 */
package certa.vics.ide.ui;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Holds one Action field per command for a single UiEditor. Those fields are filled by their
 * initializers while the bundle is being constructed.
 */
public class UiActions extends ActionsBundle {

	/**
	 * The field initializers below run after super(editor) but before this field is assigned. That
	 * works only because the actions read editor when invoked, not when built.
	 */
	final UiEditor editor;

	public UiActions(UiEditor editor) {
		super(editor);
		this.editor = editor;
	}

	/**
	 * Moves the focused item among its parent's children. Which of the four moves it makes is
	 * fixed at construction by one of the MOVE_ constants.
	 */
	public class Move extends IdeAction {
		public Move(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator, int direction) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.dir = direction;
		}

		private static final long serialVersionUID = 1L;

		public static final int MOVE_UP = 0;

		public static final int MOVE_DOWN = 1;

		public static final int MOVE_LEFT = 2;

		public static final int MOVE_RIGHT = 3;

		private final int dir;

		/**
		 * Asks the focused item's parent whether the chosen move is allowed. With no focused item,
		 * or a direction outside the four constants, it reports false.
		 */
		@Override
		public boolean canExec() {
			if (editor.focusedItem != null)
				switch (dir) {
				case MOVE_UP:
					return editor.focusedItem.getParent().canMoveChildUp(
							editor.focusedItem);

				case MOVE_DOWN:
					return editor.focusedItem.getParent().canMoveChildDown(
							editor.focusedItem);

				case MOVE_LEFT:
					return editor.focusedItem.getParent().canMoveChildOut(
							editor.focusedItem);

				case MOVE_RIGHT:
					return editor.focusedItem.getParent().canMoveChildDeeper(
							editor.focusedItem);
				}

			return false;
		}

		/**
		 * Does nothing without a focused item. It does not recheck canExec, so it relies on the
		 * caller having honoured the enabled state.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (editor.focusedItem != null) {
				switch (dir) {
				case MOVE_UP:
					editor.focusedItem.getParent().moveChildUp(
							editor.focusedItem);
					break;

				case MOVE_DOWN:
					editor.focusedItem.getParent().moveChildDown(
							editor.focusedItem);
					break;

				case MOVE_LEFT:
					editor.focusedItem.getParent()
							.moveChildOut(editor.focusedItem);
					break;

				case MOVE_RIGHT:
					editor.focusedItem.getParent().moveChildDeeper(
							editor.focusedItem);
					break;
				}
				// Called once after the switch, whichever direction was taken.
				editor.updateVarRefs();
			}
		}

	}

	/**
	 * Enabled only while the editor has a selection; deleting is left entirely to deleteSelected.
	 */
	public class Delete extends IdeAction {

		public Delete(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		private static final long serialVersionUID = 1L;

		@Override
		public boolean canExec() {
			return editor.hasSelection();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.deleteSelected();
		}

	}

	/**
	 * Serves both copy and cut. The flag given at construction is passed unchanged to
	 * copyToClipboard, and the action is enabled only with a selection.
	 */
	public class Copy extends IdeAction {
		public Copy(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator, boolean cut) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.cut = cut;
		}

		final boolean cut;

		private static final long serialVersionUID = 1L;

		@Override
		public boolean canExec() {
			return editor.hasSelection();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.copyToClipboard(cut);
		}

	}

	/**
	 * Always reports itself executable; whether there is anything to paste is left to
	 * pasteFromClipboard.
	 */
	public class Paste extends IdeAction {

		public Paste(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		private static final long serialVersionUID = 1L;

		@Override
		public boolean canExec() {
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.pasteFromClipboard();
		}

	}

	/**
	 * Always executable; the new menu is made by createItemMenu.
	 */
	public class AddMenu extends IdeAction {

		public AddMenu(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		private static final long serialVersionUID = 1L;

		@Override
		public boolean canExec() {
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.createItemMenu();
		}

	}

	/**
	 * Always executable; the new variable is made by createItemVar.
	 */
	public class AddVar extends IdeAction {

		public AddVar(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		private static final long serialVersionUID = 1L;

		@Override
		public boolean canExec() {
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.createItemVar();
		}

	}

	/**
	 * Enabled only with a selection, like Delete, Copy and Cut.
	 */
	public class Duplicate extends IdeAction {

		public Duplicate(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		private static final long serialVersionUID = 1L;

		@Override
		public boolean canExec() {
			return editor.hasSelection();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.duplicateItem();
		}
	}

	// DECLARE ACTIONS
	public final Action moveRight = new Move(this, I18n.str(241),
			"right.png", I18n.str(242), 0, KeyStroke
					.getKeyStroke("control RIGHT"), Move.MOVE_RIGHT);

	public final Action moveLeft = new Move(this, I18n.str(243),
			"left.png", I18n.str(244), 0, KeyStroke
					.getKeyStroke("control LEFT"), Move.MOVE_LEFT);

	public final Action moveUp = new Move(this, I18n.str(245),
			"up.png", I18n.str(246), 0, KeyStroke
					.getKeyStroke("control UP"), Move.MOVE_UP);

	public final Action moveDown = new Move(this, I18n.str(247),
			"down.png", I18n.str(248), 0, KeyStroke
					.getKeyStroke("control DOWN"), Move.MOVE_DOWN);

	public final Action delete = new Delete(this, I18n.str(249),
			"delete.png", I18n.str(250), 0, KeyStroke
					.getKeyStroke("DELETE"));

	/**
	 * The two add actions pass a null accelerator, so they have no key binding.
	 */
	public final Action addVar = new AddVar(this, I18n.str(251),
			"add_ui_var.png", I18n.str(252), 0, null);

	public final Action addMenu = new AddMenu(this, I18n.str(253),
			"add_ui_menu.png", I18n.str(254), 0, null);

	public final Action duplicate = new Duplicate(this, I18n.str(255),
			"duplicate.png", I18n.str(256), 0, KeyStroke
					.getKeyStroke("control D"));

	/**
	 * Copy and cut share the Copy class and differ only in the cut flag. Their keys combine a
	 * virtual key code with the bundle's UNI_CTRL_MASK, while the move, delete and duplicate keys
	 * are parsed from key-stroke strings.
	 */
	public final Action copy = new Copy(this, I18n.str(179),
			"copy.png", I18n.str(180), 0, KeyStroke.getKeyStroke(
			KeyEvent.VK_C, UNI_CTRL_MASK), false);
	
	public final Action cut = new Copy(this, I18n.str(181),
			"cut.png", I18n.str(182), 0, KeyStroke.getKeyStroke(
			KeyEvent.VK_X, UNI_CTRL_MASK), true);
	
	public final Action paste = new Paste(this, I18n.str(183),
			"paste.png", I18n.str(184), 0, KeyStroke.getKeyStroke(
			KeyEvent.VK_V, UNI_CTRL_MASK));
}
