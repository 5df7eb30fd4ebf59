/*
 * Wraps an RSyntaxTextArea that holds the program's code and highlights it through the token maker
 * registered under "text/vics". Text moves from mainFrame.program.codeSource into the area in
 * loadProgram, and back into program.loadCode in updateProgram. After each of these, updateVarRefs
 * records in the variables editor which source lines read or write each variable. Modification
 * tracking compares the text's hashCode against savedHash, which markSavedToDisk captures. The
 * internalUpdate flag keeps programmatic setText calls from marking the frame modified. checkCode
 * re-parses the variables and then the code, and on failure shows the message and selects the
 * offending line.
 */
package certa.vics.ide.code;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Argument;
import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.Command;
import certa.vics.compiler.ErrorInFile;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.TextAction;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.json.JSONObject;

public class CodeEditor extends IdeEditor implements DocumentListener {
        private static final long serialVersionUID = 1L;

        CodeActions actions;
        protected final MainFrame mainFrame;
        RSyntaxTextArea textArea;
        VicsCodeTokenMaker tokenMaker;

        TextAction copyAction, cutAction, pasteAction, undoAction, redoAction;

        /**
         * Hash of the text at the last save or reset. While the current text hashes to this value,
         * edits do not call markModified.
         */
        int savedHash;

        /**
         * True only while setEditText replaces the text, so the insert and remove events fired by
         * setText skip checkModified.
         */
        boolean internalUpdate;

        public CodeEditor(MainFrame mainFrame, JMenu menu) {
                super(menu, I18n.str(132), false);

                this.mainFrame = mainFrame;

                textArea = new RSyntaxTextArea();
                textArea.setMarkOccurrences(true);

                try {
                        Theme.load(Utils.getResource("code_theme.xml").openStream()).apply(textArea);
                } catch (IOException e) {
                        Utils.ProcessException(e, false);
                }

                textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));

                // Remove last two items from popup context menu
                final JPopupMenu m = textArea.getPopupMenu();
                // getComponentCount is read again before each removal, so the two calls drop the
                // last item and then the new last item. The popup must hold at least two items.
                m.remove(m.getComponentCount() - 1);
                m.remove(m.getComponentCount() - 1);

                AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance();
                atmf.putMapping("text/vics", "certa.vics.ide.code.VicsCodeTokenMaker");
                textArea.setSyntaxEditingStyle("text/vics");

                // Must follow setSyntaxEditingStyle, which makes the factory instantiate
                // VicsCodeTokenMaker. That constructor stores the new instance in lastInstance,
                // which is picked up here.
                tokenMaker = VicsCodeTokenMaker.lastInstance;

                textArea.getDocument().addDocumentListener(this);

                final RTextScrollPane scroll = new RTextScrollPane(textArea);

                add(scroll, BorderLayout.CENTER);

                buildMenu();
        }

        /**
         * Uses actions.check, so createActions must already have set actions. The clipboard and
         * undo actions are fetched through RTextArea's static getAction rather than from this text
         * area.
         */
        private void buildMenu() {
                copyAction = RTextArea.getAction(RTextArea.COPY_ACTION);
                copyAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("copy.png"));

                cutAction = RTextArea.getAction(RTextArea.CUT_ACTION);
                cutAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("cut.png"));

                pasteAction = RTextArea.getAction(RTextArea.PASTE_ACTION);
                pasteAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("paste.png"));

                undoAction = RTextArea.getAction(RTextArea.UNDO_ACTION);
                undoAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("undo.png"));

                redoAction = RTextArea.getAction(RTextArea.REDO_ACTION);
                redoAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("redo.png"));

                menu.add(new JMenuItem(undoAction));
                menu.add(new JMenuItem(redoAction));

                menu.addSeparator();

                menu.add(new JMenuItem(copyAction));
                menu.add(new JMenuItem(cutAction));
                menu.add(new JMenuItem(pasteAction));

                menu.addSeparator();

                menu.add(new JMenuItem(actions.check));

                toolBar.add(actions.check).setFocusable(false);
        }

        @Override
        protected ActionsBundle createActions() {
                actions = new CodeActions(this);
                return actions;
        }

        /**
         * Drops the undo history so undo cannot bring back the text that was there before a load
         * or new program. It then re-captures savedHash, so callers must run it after the new text
         * is in place.
         */
        protected void resetEditor() {
                textArea.discardAllEdits();
                textArea.setCaretPosition(0);
                markSavedToDisk();
        }

        public boolean canUndo() {
                return textArea.canUndo();
        }

        public boolean canRedo() {
                return textArea.canRedo();
        }

        public void undo() {
                textArea.undoLastAction();
        }

        public void redo() {
                textArea.redoLastAction();
        }

        /**
         * Clears the program's variables and rebuilds them from the variables editor before
         * parsing the code. The code can then resolve names against the fresh variables. A
         * SyntaxError from the variables is rethrown as an ErrorInFile tagged "Variables", so both
         * failure paths end in the same handler below.
         */
        public void checkCode() {
                try {
                        mainFrame.program.clearVars();

                        try {
                                mainFrame.getVarsEditor().updateProgram(null);
                        } catch (SyntaxError e) {
                                throw new ErrorInFile("Variables", e.getMessage());
                        }

                        updateProgram(null);

                        // Refreshes label and sub names only after a successful parse. The repaint
                        // re-tokenizes the visible lines with those names.
                        tokenMaker.updateIdentifiers(mainFrame.program);
                        textArea.repaint();

                } catch (ErrorInFile ex) {
                        JOptionPane.showMessageDialog(mainFrame, ex.getMessage(), I18n.str(21), JOptionPane.ERROR_MESSAGE);

                        int line = ex.line - 1;

                        Element e = textArea.getDocument().getDefaultRootElement();
                        if (line >= e.getElementCount())
                                line = e.getElementCount() - 1;
                        if (line < 0)
                                line = 0;

                        e = e.getElement(line);

                        int start = e.getStartOffset();
                        int end = e.getEndOffset();

                        textArea.setCaretPosition(start);
                        textArea.setSelectionStart(start);
                        // getEndOffset points past the line's newline, so end - 1 leaves the
                        // newline out of the selection. For "abc\n" starting at offset 10, the
                        // selection covers 10 to 13. Math.max keeps the selection end from falling
                        // before the start.
                        textArea.setSelectionEnd(Math.max(start, end - 1));
                }
        }

        @Override
        public void titleClicked() {
                initFocus();
        }

        @Override
        public void initFocus() {
                textArea.requestFocusInWindow();
        }

        /**
         * Does nothing while there is no program. Otherwise it loads variables and identifiers
         * into the token maker before setText, so the new text is highlighted with current names.
         * A null text leaves the document empty.
         */
        private void setEditText(String text) {
                if (mainFrame.program == null)
                        return;

                tokenMaker.updateVariables(mainFrame.getVarsEditor());
                tokenMaker.updateIdentifiers(mainFrame.program);

                internalUpdate = true;
                try {
                        textArea.setText(text);
                } finally {
                        internalUpdate = false;
                }
        }

        @Override
        public void clear() {
                setEditText(null);
        }

        @Override
        public void markSavedToDisk() {
                super.markSavedToDisk();
                savedHash = textArea.getText().hashCode();
        }

        @Override
        public void initNewProgram() {
                // When no program exists, setEditText leaves the text unchanged, yet the code
                // references are still cleared and the editor is still reset.
                setEditText("Main\n" + "  #Put your code here\n" + "EndMain");

                mainFrame.getVarsEditor().clearCodeRefs();

                resetEditor();
        }

        /**
         * Appends "\n" after every entry, so ["Main", "EndMain"] gives "Main\nEndMain\n", and an
         * empty list gives "".
         */
        String listToString(ArrayList<String> list) {
                StringBuilder sb = new StringBuilder();

                for (String s : list) {
                        sb.append(s);
                        sb.append("\n");
                }

                return sb.toString();
        }

        @Override
        public void loadProgram(JSONObject json, int version) {
                // The json and version arguments are not used here; the text comes from the
                // program's already loaded codeSource.
                setEditText(listToString(mainFrame.program.codeSource));

                updateVarRefs();

                resetEditor();
        }

        @Override
        public void updateProgram(JSONObject json) throws ErrorInFile {
                // The regex accepts both LF and CRLF endings. String.split drops trailing empty
                // strings, so blank lines at the end are not passed to loadCode. If loadCode
                // throws, updateVarRefs is skipped and the previous references stay in place.
                mainFrame.program.loadCode(textArea.getText().split("\\r?\\n"));
                updateVarRefs();
        }

        @Override
        public void saveProps() {
                // no props to save
        }

        /**
         * Only marks the frame as modified and never clears that mark. Editing back to the saved
         * text therefore leaves an earlier mark in place.
         */
        private void checkModified() {
                if (savedHash != textArea.getText().hashCode()) {
                        mainFrame.markModified();
                }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
                if (!internalUpdate)
                        checkModified();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
                if (!internalUpdate)
                        checkModified();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
                // plain text - no style
        }

        /**
         * Records a reference on the command's source line for each variable argument whose
         * definition the variables editor can locate. The reference counts as a write when the
         * argument's definition is not read-only. Variables with no matching definition are
         * skipped.
         */
        private void updateCodeVarRefs(CodeBlock cb, VariablesEditor ved) {
                for (Command cmd : cb.Items) {
                        for (Argument arg : cmd.Args) {
                                // argument type 2 holds a Variable
                                if (arg.Type == Argument.TYPE_VAR) {
                                        VariableDef vd = ved.locateVarDef((Variable) arg.Value);
                                        if (vd != null)
                                                vd.addCodeLineRef(cmd.srcLine, !arg.def.IsReadOnly);
                                }
                        }
                }
        }

        @Override
        public void updateVarRefs() {
                VariablesEditor ved = mainFrame.getVarsEditor();

                ved.clearCodeRefs();

                Program prg = mainFrame.program;
                updateCodeVarRefs(prg.MainCode, ved);

                for (CodeBlock sub : prg.Subs.values()) {
                        updateCodeVarRefs(sub, ved);
                }
        }

        @Override
        public void updateVarList() {
                tokenMaker.updateVariables(mainFrame.getVarsEditor());
        }

}
