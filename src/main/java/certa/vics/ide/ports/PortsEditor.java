/*
 * Tabbed editor for the program's communication ports: it builds one tab per RS485 port, at most
 * one Ethernet tab for all TCP slave ports, and a USB tab when the program has one. Load, save and
 * variable-reference calls are then fanned out to each tab. The tabs array follows the tabbed
 * pane's tab order, so a selected pane index maps straight to its view. A new or loaded program
 * runs loadData and then updateVarRefs; loading also marks everything as saved.
 */
package certa.vics.ide.ports;

import certa.vics.I18n;
import certa.vics.compiler.Port;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;

import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.JSONObject;

public class PortsEditor extends IdeEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared zero-length array, so loops over tabs do nothing before a program is loaded or after
	 * clear.
	 */
	static final APortView[] EMPTY_TABS = new APortView[0];

	PortsActions actions;
	final MainFrame mainFrame;
	JTabbedPane tabbedPane;
	private APortView[] tabs = EMPTY_TABS;

	public PortsEditor(MainFrame mainFrame, JMenu menu) {
		super(menu, I18n.str(379), false);
		this.mainFrame = mainFrame;
		tabbedPane = new JTabbedPane();
		add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				initFocus();
			}
		});
		tabbedPane.addMouseListener(focuser);
		loadProps();
	}

	@Override
	protected ActionsBundle createActions() {
		actions = new PortsActions(this);
		return actions;
	}

	@Override
	public void initFocus() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0) {
			// Relies on tabs matching the pane's order; index -1 means no tab is selected.
			APortView t = tabs[i];
			if (t != null) {
				t.updateVarList();
			}
		}
	}

	@Override
	public void clear() {
		tabbedPane.removeAll();
		tabs = EMPTY_TABS;
	}

	@Override
	public void markSavedToDisk() {
		super.markSavedToDisk();
		// Also resets the per-tab flag that APortView.markModified sets.
		for (APortView t : tabs)
			t.isModified = false;
	}

	private void loadData() {
		Program prg = mainFrame.program;
		// Size example: 2 RS485 ports, 3 TCP slave ports and a USB port give 2 + 1 + 1 = 4 tabs;
		// RS485 takes 0 and 1, Ethernet index 2, USB the last index 3.
		tabs = new APortView[prg.rs485Ports.length
				+ (prg.tcpSlavePorts.length > 0 ? 1 : 0)
				+ (prg.usbPort != null ? 1 : 0)];
		for (int i = 0; i < prg.rs485Ports.length; ++i) {
			Rs485PortView t = new Rs485PortView(this, "RS485_" + (i + 1),
					prg.rs485Ports[i], i);
			tabbedPane.addTab(t.getTitle(), null, t, null);
			tabs[i] = t;
		}
		if (prg.tcpSlavePorts.length > 0) {
			EthernetPortView t = new EthernetPortView(this, "Ethernet",
					prg.tcpSlavePorts);
			tabbedPane.addTab(t.getTitle(), null, t, null);
			tabs[prg.rs485Ports.length] = t;
		}
		if (prg.usbPort != null) {
			UsbPortView t = new UsbPortView(this, "USB", prg.usbPort);
			tabbedPane.addTab(t.getTitle(), null, t, null);
			tabs[tabs.length - 1] = t;
		}
		// Null skips no port, so every tab fills its controls from the program only after all tabs
		// exist, which lets views read each other's ports.
		reloadPorts(null);
	}

	/**
	 * Reload all port views except the given port.
	 * 
	 * @param portToSkip
	 *            Port which will not be reloaded.
	 */
	void reloadPorts(Port portToSkip) {
		for (APortView p : tabs)
			p.loadData(portToSkip);
	}

	@Override
	public void initNewProgram() {
		loadData();
		updateVarRefs();
	}

	@Override
	public void loadProgram(JSONObject json, int version) {
		loadData();
		updateVarRefs();
		// The freshly filled views match what was loaded, so modified flags are reset last.
		markSavedToDisk();
	}

	@Override
	public void updateProgram(JSONObject json) throws SyntaxError {
		for (APortView p : tabs)
			p.updateProgram();
	}

	@Override
	public void saveProps() {
	}

	private void loadProps() {
	}

	@Override
	public void updateVarRefs() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		// References are rebuilt from scratch: cleared first, then the Modbus slave editor and
		// each port's master requests add theirs, and only then is the variables table redrawn.
		ved.clearModbusRefs();
		mainFrame.getModbusEditor().updateSlaveVarRefs();
		for (APortView p : tabs)
			p.updateMasterVarRefs();
		ved.updateTable();
	}

	@Override
	public void updateVarList() {
		for (APortView p : tabs)
			p.updateVarList();
	}
}
