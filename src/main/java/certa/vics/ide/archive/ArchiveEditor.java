/*
 * Hosts the event-archive table as an IDE editor tab and keeps it in step with the program and the
 * variables editor. Creating or loading a program rebuilds the table rows from mainFrame.program
 * and then recounts which variables the archive uses. Compiling writes the rows back into the
 * program's archive. markSavedToDisk clears both the editor's and the table's modified flags.
 */
package certa.vics.ide.archive;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;

import javax.swing.JMenu;

import org.json.JSONObject;

public class ArchiveEditor extends IdeEditor {
	private static final long serialVersionUID = 1L;

	ArchiveActions actions;
	protected final MainFrame mainFrame;
    final ArchiveTableView table;
    static final String PROP_KEY = "archive";


    public ArchiveEditor(MainFrame mf, JMenu editMenu) {
        super(editMenu, "Архив событий");
        mainFrame = mf;

        // The table constructor reads actions.editText, so actions must already be assigned by
        // createActions before this line runs.
        table = new ArchiveTableView(this);

        loadProps();

        add(table, BorderLayout.CENTER);
    }

    @Override
    protected ActionsBundle createActions() {
        actions = new ArchiveActions(this);
        return actions;
    }

    @Override
    public void titleClicked() {
        table.requestFocusInWindow();
    }

    @Override
    public void initFocus() {
        table.updateVarList(mainFrame.getVarsEditor());
        table.requestFocusInWindow();
    }

    @Override
    public void clear() {
        // A null program leaves every row slot null, and a null variables editor leaves the combo
        // list as it was.
        table.load(null, null);
    }

    @Override
    public void markSavedToDisk() {
        super.markSavedToDisk();
        table.isModified = false;
    }

    private void buildLists() {
    	table.load(mainFrame.program, mainFrame.getVarsEditor());
    }

    @Override
    public void initNewProgram() {
        buildLists();
        updateVarRefs();
    }

    @Override
    public void loadProgram(JSONObject json, int version) {
    	buildLists();
        updateVarRefs();
        // Ends in the saved state, so a freshly loaded program starts unmodified even though its
        // rows were rebuilt.
        markSavedToDisk();
    }

    @Override
    public void updateProgram(JSONObject json) throws SyntaxError {
    	table.compile(mainFrame.program);
    }

    private void loadProps() {
    }

    @Override
    public void saveProps() {
    	table.saveProps();
    }

    /**
     * Resets all archive references in the variables editor, then calls addArchiveRef once for
     * each row bound to a variable. A variable used in two rows is therefore reported twice. The
     * variables table is redrawn at the end.
     */
    public void updateVarRefs() {
        VariablesEditor ved = mainFrame.getVarsEditor();
        ved.clearArchiveRefs();
        for (ArchiveItemView ai : table.list) {
            if (ai.var != null) {
            	ai.var.varDef.addArchiveRef();
            }
        }
        ved.updateTable();
    }

    @Override
    public void updateVarList() {
        VariablesEditor ved = mainFrame.getVarsEditor();
        table.updateVarList(ved);
    }
}
