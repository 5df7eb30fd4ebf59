package certa.vics.ide.modbus;

import certa.vics.Utils;
import certa.vics.compiler.ModbusBlock;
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
 * Редактор 4-х таблиц MODBUS.
 *
 */
public class ModbusEditor extends IdeEditor {

	private static final long serialVersionUID = 1L;

	ModbusActions actions;

	protected final MainFrame mainFrame;	

	final ModbusTableView inputs;
	final ModbusTableView coils;
	final ModbusTableView iregs;
	final ModbusTableView hregs;
	
	final ArrayList<ModbusTableView> tabs = new ArrayList<ModbusTableView>();
	
	JTabbedPane tabbedPane;
	
	static final String PROP_KEY = "modbus";

	
	public ModbusEditor(MainFrame mainFrame, JMenu menu) {
		super(menu, "Таблицы MODBUS");
		this.mainFrame = mainFrame;
		// создаём виды для таблиц
		inputs = new ModbusTableView(this, "INPUTS", false, false, PROP_KEY+".inputs");
		coils = new ModbusTableView(this, "COILS", false, true, PROP_KEY+".coils");
		iregs = new ModbusTableView(this, "INPUT REGS", true, false, PROP_KEY+".iregs");
		hregs = new ModbusTableView(this, "HOLDING REGS", true, true, PROP_KEY+".hregs");
		// создаём вкладки
		tabbedPane = new JTabbedPane();
		addTab(inputs, "Inputs", "Read only 1-bit discretes");
		addTab(coils, "Coils", "Writable 1-bit discretes");
		addTab(iregs, "Input registers", "Read only 16-bit registers");
		addTab(hregs, "Holding registers", "Writable 16-bit registers");
		// загружаем настройки окна
		loadProps();
		// компонуем
		add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.addChangeListener(new ChangeListener()
		{
            @Override
            public void stateChanged(ChangeEvent e) {
            	initFocus();
            }
		});
		tabbedPane.addMouseListener(focuser);
	}

	private void addTab(ModbusTableView table, String title, String hint) {
		tabbedPane.addTab(title, null, table, hint);
		tabs.add(table);
	}

	@Override
	protected ActionsBundle createActions() {
		actions = new ModbusActions(this);
		toolBar.add(MainFrame.instance.actions.exportModbus).setFocusable(false);
		return actions;
	}
	
	@Override
	public void titleClicked() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0) {
			tabs.get(i).table.requestFocusInWindow();
		}
	}

	@Override
	public void initFocus() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0) {
			ModbusTableView t = tabs.get(i);
			t.table.requestFocusInWindow();
			t.updateVarList(mainFrame.getVarsEditor());
		}
	}
	
	@Override
	public void clear() {
		// отцепляем таблицы от блока и обновляем вью
		inputs.loadRegs(null, null, null);
		coils.loadRegs(null, null, null);
		iregs.loadRegs(null, null, null);
		hregs.loadRegs(null, null, null);
	}
	
	@Override
	public void markSavedToDisk() {
		super.markSavedToDisk();
		for (ModbusTableView t : tabs) {
			t.isModified = false;
		}
	}

	/**
	 * Создаём списки и загружаем их в виды
	 */
	private void buildLists() {
		ModbusBlock mb = mainFrame.program.Modbus;
		VariablesEditor ved = mainFrame.getVarsEditor();
		// заполняем таблицы
		inputs.loadRegs(mb, mb.Inputs, ved);
		coils.loadRegs(mb, mb.Coils, ved);
		iregs.loadRegs(mb, mb.IRs, ved);
		hregs.loadRegs(mb, mb.HRs, ved);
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
		markSavedToDisk();
	}
	
	@Override
	public void updateProgram(JSONObject json) throws SyntaxError {
		ModbusBlock mb = mainFrame.program.Modbus;
		inputs.compileRegs(mb, 1);
		coils.compileRegs(mb, 2);
		iregs.compileRegs(mb, 3);
		hregs.compileRegs(mb, 4);
	}
	
	private void loadProps() {
	}
	
	@Override
	public void saveProps() {
		inputs.saveProps();
		coils.saveProps();
		iregs.saveProps();
		hregs.saveProps();
	}

	/**
	 * Сообщает в VarDef свои ссылки на переменные
	 */
	public void updateVarRefs() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		ved.clearModbusRefs();
		for (ModbusTableView t : tabs) {
			for (RegView r : t.list) {
				if (r.var != null) {
					r.var.varDef.addModbusRef(r, t.isWritable);
				}
			}
		}
		ved.updateTable();
	}

	@Override
	public void updateVarList() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		for (ModbusTableView t : tabs) {
			t.updateVarList(ved);
			t.model.fireTableDataChanged();
		}
	}

	/**
	 * Экспорт 4-х таблиц в HTML-файл
	 * @param file - файл
	 */
	public void exportText(File file) {
		MainFrame.instance.startWaitCursor();
		try {
			PrintWriter pw = new PrintWriter(file, "UTF-8");
			try {
				String prgName = MainFrame.instance.getCurrentFile().getName();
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
				pw.println("<p style='font-family:monospace'>" + MainFrame.instance.program.comment.replace("\n", "<br>"));

				pw.println("<h2>Discrete inputs <small>(read function - 2)</small></h2>");
				inputs.printData(pw, false);

				pw.println("<h2>Coils <small>(read function: 1, write function: 5)</small></h2>");
				coils.printData(pw, false);
				
				pw.println("<h2>Input registers <small>(read function: 4)</small></h2>");
				iregs.printData(pw, true);

				pw.println("<h2>Holding registers <small>(read function: 3, write function: 6)</small></h2>");
				hregs.printData(pw, true);

				pw.println("</body>");
				pw.println("</html>");
			}
			finally {
				pw.close();
			}
		}
		catch (Exception e) {
			Utils.ProcessException(e, false);
			JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
		}
		finally {
			MainFrame.instance.stopWaitCursor();
		}
	}

}
