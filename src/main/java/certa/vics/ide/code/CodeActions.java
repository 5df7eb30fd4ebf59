/*
 * Defines the code editor's action set, which holds a single action bound to F9 that asks the
 * owning CodeEditor to check the program text.
 */
package certa.vics.ide.code;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CodeActions extends ActionsBundle {
        final CodeEditor editor;

        /**
         * This field initializer runs after super(editor) but before the constructor assigns
         * editor. That order is harmless because CheckCode reads editor only when the action
         * fires, not when it is built.
         */
        public final Action check = new CheckCode(this, I18n.str(130), "check.png", I18n.str(131), 0,
                        KeyStroke.getKeyStroke("F9"));

        public CodeActions(CodeEditor editor) {
                super(editor);
                this.editor = editor;
        }

        public class CheckCode extends IdeAction {
                private static final long serialVersionUID = 1L;

                public CheckCode(ActionsBundle bundle, String text, String image, String desc, int mnemonic,
                                KeyStroke accelerator) {
                        super(bundle, text, image, desc, mnemonic, accelerator);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                        // Reaches the enclosing bundle's editor field, so the action always acts
                        // on the CodeEditor passed to this bundle's constructor.
                        editor.checkCode();
                }
        }
}
