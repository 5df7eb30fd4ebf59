/*
 * Supplies the archive editor's single action, which edits the message of the selected table row.
 * The action is enabled only while the selected row is bound to a variable. Running it opens the
 * two-line message editor for that row. If the editor reports a change, the row is marked
 * modified, which recounts variable references and refreshes the table.
 */
package certa.vics.ide.archive;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class ArchiveActions extends ActionsBundle {
    final ArchiveEditor editor;

    public final IdeAction editText = new EditText(this, "Редактировать", "props.png", "Редактировать сообщение", 0, null);

    public ArchiveActions(ArchiveEditor editor) {
        super(editor);
        this.editor = editor;
    }

    public class EditText extends IdeAction {
		private static final long serialVersionUID = 1L;

		public EditText(ActionsBundle bnd, String text, String imgName, String toolTipText, int mnemonic, KeyStroke shortcut) {
            super(bnd, text, imgName, toolTipText, mnemonic, shortcut);
        }

        @Override
        protected boolean canExec() {
            ArchiveItemView ai = editor.table.getSelectedItem();
            return ai != null && ai.var != null;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ArchiveItemView ai = editor.table.getSelectedItem();
            if (ai != null) {
            	// editLcdText returns false for a row without a variable, so the row is then left
            	// untouched.
            	if (editor.table.editLcdText(ai)) {
            		editor.table.markModifiedRow(editor.table.getSelectedIndex());
            	}
            }
        }
    }
}
