/*
 * Action bundle for the block library tree panel with one help action on F1. The action can run
 * only while the tree has a selected block definition. It opens the shared help dialog on that
 * block's class without an owner component.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

class BlocksActions extends ActionsBundle {
	BlocksTree blocks;
	
	public BlocksActions(BlocksTree blocks, IdeUtils.BorderedPanel owner) {
		super(owner);
		this.blocks = blocks;
	}

	public final Action itemHelp = new ItemHelp(this, I18n.str(448), "item_help.png", I18n.str(449), 0, KeyStroke.getKeyStroke("F1"));

	public class ItemHelp extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public ItemHelp(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		@Override
		public boolean canExec() {
			return blocks.getSelectedBlockDef() != null;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			BlockDef bd = blocks.getSelectedBlockDef();
			// The selection is checked again here because it may have changed since canExec was
			// evaluated.
			if( bd != null )
				BlockCreateDialog.showHelpDialog(bd.blockClass, null);
		}
	}
}
