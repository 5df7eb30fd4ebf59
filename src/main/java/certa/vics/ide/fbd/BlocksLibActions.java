/*
 * Action bundle for the FBD editor's blocks panel with one help action on F1, which applies to the
 * editor's focused item. The action is enabled only when that item is a block. It opens the shared
 * help dialog for the block's runtime class, positioned relative to the editor's scroll pane.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class BlocksLibActions extends ActionsBundle {
	final FbdEditor editor;
	
	public BlocksLibActions(FbdEditor editor) {
		super(editor.pnlBlocks);
		this.editor = editor;
	}

	public final Action itemHelp = new ItemHelp(this, I18n.str(336), "item_help.png", I18n.str(337), 0, KeyStroke.getKeyStroke("F1"));

	public class ItemHelp extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public ItemHelp(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		@Override
		public boolean canExec() {
			return editor.focusedItem instanceof AFbdBlock;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// The type is checked again here because focus can move after canExec was evaluated.
			if( editor.focusedItem instanceof AFbdBlock ) {
				AFbdBlock b = (AFbdBlock) editor.focusedItem;
				BlockCreateDialog.showHelpDialog(b.getClass(), editor.paneScroll);
			}
		}
	}

}
