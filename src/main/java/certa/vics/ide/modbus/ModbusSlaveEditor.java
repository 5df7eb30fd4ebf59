/*
 * Edits the Modbus register tables of every slave profile. The outer tabs are profiles, and each
 * holds four ModbusTableView tabs: discrete inputs, coils, input registers and holding registers.
 * buildLists copies each profile in mainFrame.program.slaveProfiles into its four views, and
 * updateProgram compiles the views back into the same profile objects. Profile index p ties
 * together the outer tab, the per-kind arrays and slaveProfiles[p]. The flat tabs list holds all
 * views for bulk operations: clearing, saved flags, variable lists and variable references.
 * exportText writes the four tables of one profile to an HTML file.
 */
package certa.vics.ide.modbus;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.ModbusSlaveProfile;
import certa.vics.compiler.SyntaxError;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.JSONObject;

/**
 * Редактор 4-х таблиц MODBUS для каждого профиля Modbus slave (program.slaveProfiles).
 *
 */
public class ModbusSlaveEditor extends IdeEditor {

	private static final long serialVersionUID = 1L;

	ModbusActions actions;

	protected final MainFrame mainFrame;	

	/** Профили Modbus slave (индекс = индекс в program.slaveProfiles) */
	public static String[] PROFILES = { I18n.str(418) + " 1", I18n.str(418) + " 2", I18n.str(418) + " 3" };

	// таблицы по профилям
	public final ModbusTableView[] inputs = new ModbusTableView[PROFILES.length];
	public final ModbusTableView[] coils = new ModbusTableView[PROFILES.length];
	public final ModbusTableView[] iregs = new ModbusTableView[PROFILES.length];
	public final ModbusTableView[] hregs = new ModbusTableView[PROFILES.length];
	
	/**
	 * Every view in creation order: for each profile its inputs, coils, input registers and
	 * holding registers, giving 12 entries for three profiles.
	 */
	final ArrayList<ModbusTableView> tabs = new ArrayList<ModbusTableView>();
	
	// вкладки профилей, в каждой - вкладки 4-х таблиц
	JTabbedPane tabbedPane;
	final JTabbedPane[] profilePanes = new JTabbedPane[PROFILES.length];
	
	/**
	 * Prefix of the property keys, such as "modbus.coils". All profiles use the same key for a
	 * given table kind.
	 */
	static final String PROP_KEY = "modbus";

	
	public ModbusSlaveEditor(MainFrame mainFrame, JMenu menu) {
		super(menu, I18n.str(417), false);
		this.mainFrame = mainFrame;
		// Shared by the outer pane and every inner pane. On any tab switch it moves focus to the
		// visible table and refreshes the actions created in createActions.
		ChangeListener tabChanged = new ChangeListener()
		{
            @Override
            public void stateChanged(ChangeEvent e) {
            	initFocus();
            	actions.update();
            }
		};
		tabbedPane = new JTabbedPane();
		for (int p = 0; p < PROFILES.length; p++) {
			// создаём виды для таблиц
			inputs[p] = new ModbusTableView(this, "INPUTS", true, false, PROP_KEY+".inputs", false);
			coils[p] = new ModbusTableView(this, "COILS", true, true, PROP_KEY+".coils", false);
			iregs[p] = new ModbusTableView(this, "INPUT REGS", false, false, PROP_KEY+".iregs", false);
			hregs[p] = new ModbusTableView(this, "HOLDING REGS", false, true, PROP_KEY+".hregs", false);
			// создаём вкладки
			JTabbedPane pane = profilePanes[p] = new JTabbedPane();
			addTab(pane, inputs[p], "Inputs", "Read only 1-bit discretes");
			addTab(pane, coils[p], "Coils", "Writable 1-bit discretes");
			addTab(pane, iregs[p], "Input registers", "Read only 16-bit registers");
			addTab(pane, hregs[p], "Holding registers", "Writable 16-bit registers");
			// Listeners are attached only after the four tabs are added, so the first-tab
			// selection that addTab makes does not fire them while the editor is still being
			// built. The same order is used for the outer pane below.
			pane.addChangeListener(tabChanged);
			pane.addMouseListener(focuser);
			// The outer tab index equals p, which getCurrentTable relies on to pick
			// profilePanes[p].
			tabbedPane.addTab(PROFILES[p], pane);
		}
		// загружаем настройки окна
		loadProps();
		// компонуем
		add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.addChangeListener(tabChanged);
		tabbedPane.addMouseListener(focuser);
	}

	/**
	 * Besides adding the tab, records the view in tabs, so the order of tabs is the order of the
	 * addTab calls.
	 */
	private void addTab(JTabbedPane pane, ModbusTableView table, String title, String hint) {
		pane.addTab(title, null, table, hint);
		tabs.add(table);
	}

	@Override
	protected ActionsBundle createActions() {
		actions = new ModbusActions(this);
		// The toolbar buttons are made non-focusable, so clicking them does not take keyboard
		// focus away from the table.
		toolBar.add(MainFrame.instance.actions.exportModbus).setFocusable(false);
		toolBar.add(MainFrame.instance.actions.connectModbus).setFocusable(false);
		return actions;
	}
	
	/** Индекс выбранного профиля, -1 - нет */
	public int getCurrentProfileIndex() {
		// Returns -1 when no outer tab is selected.
		return tabbedPane.getSelectedIndex();
	}

	/** Таблица на выбранной вкладке выбранного профиля */
	public ModbusTableView getCurrentTable() {
		// Returns null when no profile or no inner tab is selected. Otherwise the cast holds
		// because addTab puts only ModbusTableView components into the inner panes.
		int p = getCurrentProfileIndex();
		if (p < 0)
			return null;
		int i = profilePanes[p].getSelectedIndex();
		return i >= 0 ? (ModbusTableView) profilePanes[p].getComponentAt(i) : null;
	}

	@Override
	public void titleClicked() {
		ModbusTableView t = getCurrentTable();
		if (t != null) {
			t.table.requestFocusInWindow();
		}
	}

	@Override
	public void initFocus() {
		ModbusTableView t = getCurrentTable();
		if (t != null) {
			t.table.requestFocusInWindow();
			// Only the visible table has its variable list refreshed here; updateVarList refreshes
			// all of them.
			t.updateVarList(mainFrame.getVarsEditor());
		}
	}
	
	@Override
	public void clear() {
		// отцепляем таблицы от блока и обновляем вью
		for (ModbusTableView t : tabs)
			t.loadRegs(null, null, null);
	}
	
	@Override
	public void markSavedToDisk() {
		super.markSavedToDisk();
		// After the base state is marked saved, each view's own modified flag is cleared as well.
		for (ModbusTableView t : tabs) {
			t.isModified = false;
		}
	}

	/**
	 * Создаём списки и загружаем их в виды
	 */
	private void buildLists() {
		// Assumes slaveProfiles holds at least PROFILES.length entries. Each view is loaded from
		// the matching register list of slaveProfiles[p].
		VariablesEditor ved = mainFrame.getVarsEditor();
		// заполняем таблицы
		for (int p = 0; p < PROFILES.length; p++) {
			ModbusSlaveProfile mb = mainFrame.program.slaveProfiles[p];
			inputs[p].loadRegs(mb, mb.Inputs, ved);
			coils[p].loadRegs(mb, mb.Coils, ved);
			iregs[p].loadRegs(mb, mb.IRs, ved);
			hregs[p].loadRegs(mb, mb.HRs, ved);
		}
	}

	@Override
	public void initNewProgram() {
		// The view data comes from mainFrame.program.slaveProfiles, which buildLists reads, and
		// the variable references are then re-reported.
		buildLists();
		updateVarRefs();
	}

	@Override
	public void loadProgram(JSONObject json, int version) {
		buildLists();
		updateVarRefs();
		// Marking the editor saved right after loading keeps freshly loaded tables from appearing
		// modified.
		markSavedToDisk();
	}
	
	@Override
	public void updateProgram(JSONObject json) throws SyntaxError {
		// Each view writes into the same profile object it was loaded from, tagged with its
		// register kind. If a compileRegs call throws SyntaxError, the loop stops and later tables
		// are not compiled in this call.
		for (int p = 0; p < PROFILES.length; p++) {
			ModbusSlaveProfile mb = mainFrame.program.slaveProfiles[p];
			inputs[p].compileRegs(mb, ModbusSlaveProfile.REG_INPUT);
			coils[p].compileRegs(mb, ModbusSlaveProfile.REG_COIL);
			iregs[p].compileRegs(mb, ModbusSlaveProfile.REG_IR);
			hregs[p].compileRegs(mb, ModbusSlaveProfile.REG_HR);
		}
	}
	
	private void loadProps() {
	}
	
	@Override
	public void saveProps() {
		// The property keys are shared by all profiles, so saving profile 0's four views stores
		// each key once.
		inputs[0].saveProps();
		coils[0].saveProps();
		iregs[0].saveProps();
		hregs[0].saveProps();
	}

	/**
	 * Сообщает в VarDef свои ссылки на переменные и ссылки запросов портов (Modbus master)
	 */
	public void updateVarRefs() {
		mainFrame.getPortsEditor().updateVarRefs();
	}

	/**
	 * Добавляет в VarDef ссылки таблиц всех профилей
	 */
	public void updateSlaveVarRefs() {
		// Walks the rows of all 12 views, skips rows with no variable, and adds a reference that
		// carries the view's writability.
		for (ModbusTableView t : tabs) {
			for (RegView r : t.list) {
				if (r.var != null) {
					r.var.varDef.addModbusRef(r, t.isWritable);
				}
			}
		}
	}

	@Override
	public void updateVarList() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		for (ModbusTableView t : tabs) {
			// Each view rebuilds its variable list from the variables editor and then redraws all
			// its rows.
			t.updateVarList(ved);
			t.model.fireTableDataChanged();
		}
	}

	/**
	 * Экспорт 4-х таблиц профиля в HTML-файл
	 * @param file - файл
	 * @param p - индекс профиля
	 */
	public void exportText(File file, int p) {
		// The wait cursor is shown for the whole export and always removed in the outer finally
		// block, even when writing fails. p must be a valid profile index, from 0 to
		// PROFILES.length - 1.
		MainFrame.instance.startWaitCursor();
		try {
			// The file is written as UTF-8. The inner finally block closes the writer whether or
			// not printing succeeds.
			PrintWriter pw = new PrintWriter(file, "UTF-8");
			try {
				File prgFile = MainFrame.instance.getCurrentFile();
				// The page title is the program file name, or the program id when there is no
				// file, followed by " - " and the profile label.
				String prgName = (prgFile != null ? prgFile.getName() : MainFrame.instance.program.getProgId()) + " - " + PROFILES[p];
				pw.println("<!DOCTYPE html>");
				pw.println("<head>");
				pw.println("<meta charset=\"utf-8\" />");
				pw.println("<title>" + prgName + "</title>");
				pw.println("<style>");
				pw.println("body {padding: 1em;}");
				pw.println("table {border-collapse: collapse;}");
				pw.println("table, th, td {border: 1px solid black;}");
				pw.println("th, td {padding: 0.2em 0.6em; vertical-align: middle;}");
				pw.println("</style>");
				pw.println("</head>");
				pw.println("<body>");
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				pw.println("<h1>" + prgName + "</h1>");
				pw.println("<p>" + dateFormat.format(new Date()));
				// Line breaks in the program comment become <br> so they stay visible in the page.
				pw.println("<p style='font-family:monospace'>" + MainFrame.instance.program.comment.replace("\n", "<br>"));

				pw.println("<h2>Discrete inputs <small>(read function - 2)</small></h2>");
				// The first printData flag is false for the two bit tables and true for the two
				// register tables, and the second flag is true in every call.
				inputs[p].printData(pw, false, true);

				pw.println("<h2>Coils <small>(read function: 1, write function: 5)</small></h2>");
				coils[p].printData(pw, false, true);
				
				pw.println("<h2>Input registers <small>(read function: 4)</small></h2>");
				iregs[p].printData(pw, true, true);

				pw.println("<h2>Holding registers <small>(read function: 3, write function: 6)</small></h2>");
				hregs[p].printData(pw, true, true);

				pw.println("</body>");
				pw.println("</html>");
			}
			finally {
				pw.close();
			}
		}
		catch (Exception e) {
			// Any failure, such as a file that cannot be created, is passed to
			// Utils.ProcessException and also shown in a message box with the exception's class
			// name as the title.
			Utils.ProcessException(e, false);
			JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
		}
		finally {
			MainFrame.instance.stopWaitCursor();
		}
	}

}
