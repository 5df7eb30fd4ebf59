/*
 * Edits all schedules of the program, one ScheduleTableView tab per ScheduleBlock item, numbered
 * from 1. Loading or creating a program fills each tab from program.Schedules and then rebuilds
 * the schedule references held by the variables editor. updateProgram replaces every Schedule in
 * the block with a fresh one that its tab compiles. Each time the selected tab changes, the lists
 * of variables a schedule may use are rebuilt and pushed to that tab. The actions and the popup
 * menu built in createActions act on the selected tab.
 */
package certa.vics.ide.schedule;

import certa.vics.I18n;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.ScheduleBlock;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.JSONObject;

public class ScheduleEditor extends IdeEditor {

	private static final long serialVersionUID = 1L;

	JPopupMenu popupMenu;
	ScheduleActions actions;
	
	protected final MainFrame mainFrame;
	/**
	 * tabs[i] holds schedule number i+1; getVarList, updateProgram and isCorrect rely on this
	 * mapping.
	 */
	public final ScheduleTableView[] tabs = new ScheduleTableView[ScheduleBlock.ITEMS_COUNT];
	JTabbedPane tabbedPane;
	ArrayList<VariableRef> varList;
	ArrayList<VariableRef> enableList;

	/**********************
	 * CONSTRUCTOR
	 **********************/
	public ScheduleEditor(MainFrame mainFrame, JMenu menu) {
		
		super(menu, I18n.str(279), false);
		this.mainFrame = mainFrame;
		
		tabbedPane = new JTabbedPane();
		for (int i = 0; i < ScheduleBlock.ITEMS_COUNT; i++) {
			ScheduleTableView t = new ScheduleTableView(this, i+1);
			tabbedPane.addTab(t.getTitle(), null, t, null);
			tabs[i] = t;
		}
				
		loadProps();
		
		add(tabbedPane, BorderLayout.CENTER);                
		
		// Switching tabs refocuses the new table and refreshes its variable lists.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				initFocus();
			}
		});

		tabbedPane.addMouseListener(focuser);
	}

	/**********************
	 * ACTIONS & MENU
	 **********************/

	@Override
	protected ActionsBundle createActions() {
		actions = new ScheduleActions(this);

		popupMenu = new JPopupMenu();
		popupMenu.add(new JMenuItem(actions.editProps));
		popupMenu.addSeparator();  
		popupMenu.add(new JMenuItem(actions.clearEvents));
		
		return actions;
	}
	
	/**
	 * Returns null when no tab is selected.
	 */
	ScheduleTableView activeTable() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0)
			return tabs[i];
		else
			return null;
	}

	List<ScheduleCell> getSelectedCells() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0)
			return tabs[i].getSelectedCells();
		else
			return null;
	}

	@Override
	public void titleClicked() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0) {
			tabs[i].table.requestFocusInWindow();
		}
	}

	@Override
	public void initFocus() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0) {
			ScheduleTableView t = tabs[i];
			t.table.requestFocusInWindow();
			refreshVarLists();
			t.updateVarList(varList, enableList);
		}
	}	

	@Override
	public void clear() {
		
		for (ScheduleTableView t : tabs) {
			t.loadData(null, null);
		}
	}

	@Override
	public void markSavedToDisk() {
		
		super.markSavedToDisk();
		// After the base class records the save, each tab's own modified flag is reset as well.
		for (ScheduleTableView t : tabs) {
			t.isModified = false;
		}
	}
	
	private void buildLists() {
		ScheduleBlock sb = mainFrame.program.Schedules;
		VariablesEditor ved = mainFrame.getVarsEditor();

		for (int i = 0; i < tabs.length; i++) {
			// Tab i is loaded from items[i], so items must have at least as many entries as there
			// are tabs.
			tabs[i].loadData(sb.items[i], ved);
		}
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
		// Unlike initNewProgram, the loaded state is marked saved so it starts out unmodified.
		markSavedToDisk();
	}

	public VariableRef[] getVarList() {
		VariableRef[] vl = new VariableRef[ScheduleBlock.ITEMS_COUNT];
		for (ScheduleTableView t : tabs) {
			// Indexed by number-1, so entry 0 is schedule 1's variable, and null where a tab has
			// none.
			vl[t.number-1] = t.var;
		}
		return vl;
	}
	
	@Override
	public void updateProgram(JSONObject json) throws SyntaxError {
		ScheduleBlock sb = mainFrame.program.Schedules;
		for (ScheduleTableView t : tabs) {
			int n = t.number;
			// Each compile gets a new Schedule that replaces the old item, so compileData always
			// fills an empty object.
			Schedule s = sb.items[n-1] = new Schedule(n);
			t.compileData(s, mainFrame.program);
		}
	}
	
	private void loadProps() {
	}
	
	@Override
	public void saveProps() {	
	}
	
	/**
	 * Обновить ссылки переменных на расписания
	 */
	@Override
	public void updateVarRefs() {

		VariablesEditor ved = mainFrame.getVarsEditor(); 
		// All schedule references are cleared before they are re-added, so links from variables no
		// longer used do not remain; true marks the main variable and false the enable variable.
		ved.clearScheduleRefs();
		for (ScheduleTableView t : tabs) {
			if (t.var != null) t.var.varDef.addScheduleRef(t, true);
			if (t.varEnable != null) t.varEnable.varDef.addScheduleRef(t, false);
		}
		ved.updateTable();
	}

	void refreshVarLists() {
		
		VariablesEditor ved = mainFrame.getVarsEditor();
		// Without a variables editor both lists are empty and have no leading null entry.
		if (ved == null) {
			varList = new ArrayList<>(0);
			enableList = new ArrayList<>(0);
			return;
		}
		
		enableList = ved.getAllVariables(true, Variable.TYPE_BOOL);		
		// A null entry is placed at index 0 of each list, ahead of the variables.
		enableList.add(0,  null);

		varList = ved.getAllVariables(true, 0);		
		Iterator<VariableRef> it = varList.iterator();
		while (it.hasNext()) {
			// Only writable variables are kept as schedule targets.
			if (!it.next().isWritable()) it.remove();
		}
		varList.add(0,  null);
	}
	
	@Override
	public void updateVarList() {
		refreshVarLists();
		for (ScheduleTableView t : tabs) {
			t.updateVarList(varList, enableList);
		}
	}

	public boolean isCorrect(int schedule) {
		int i = schedule-1;
		// schedule is 1-based: isCorrect(1) checks tabs[0], 0 or a number past the tab count gives
		// false, and otherwise the result is true only when that tab has a variable assigned.
		return (i >= 0) && (i < tabs.length) && (tabs[schedule-1].var != null);
	}
}
