/*
 * Edits the Modbus master settings of one RS485 port: the poll timeout and pause, the Vx module
 * count, and an ordered list of requests, each with its registers and command, result and
 * error-counter variables. loadData copies the port's profile into RequestView objects, and
 * updateVarList then refills the variable combos and calls setControls, which fills the fields and
 * hands off to setRequestControls for the selected request. Every edit reaches updateData through
 * the listeners: master values are written straight into port.masterProfile, and request values
 * into the selected RequestView. saveData rebuilds the profile's request list from masterRequests.
 * The inUpdate flag keeps updateData from reading fields while they are being filled in code.
 */
package certa.vics.ide.ports;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.ModbusMasterProfile;
import certa.vics.compiler.ModbusMasterRequest;
import certa.vics.compiler.ModbusReg;
import certa.vics.compiler.Port;
import certa.vics.compiler.Variable;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.modbus.ModbusTableView;
import certa.vics.ide.modbus.RegView;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class Rs485MasterParamsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	final PortsEditor editor;
	final Port port;
	final int portIndex;
	
	JPanel pnlMasterProps;
	JTextField tfTimeout;
	JTextField tfPause;
	JLabel lblGateways; 
	
	/**
	 * Working copy of the requests, in the order saveData writes them; the list model reads this
	 * list directly.
	 */
	final ArrayList<RequestView> masterRequests = new ArrayList<RequestView>();
	/**
	 * Register table for the selected request only; setRequestControls reloads it whenever the
	 * selection changes.
	 */
	final ModbusTableView requestRegisters;

	RequestsListModel requestsModel;
	JList<RequestView> requestsList;	
	JScrollPane requestsScroll;	
	IdeUtils.BorderedPanel pnlReqList;
	JToolBar reqListToolBar;
	JSplitPane masterSplitter;
	IdeUtils.BorderedPanel pnlReqProps;	
	JPanel pnlReqPropsTop;
	JComboBox<String> cbxFunction;
	static final String[] FUNCTIONS = new String[] { "1 (Read Coils)", "2 (Read Discrete Inputs)",
			"3 (Read Holding Registers)", "4 (Read Input Registers)", "5 (Write Single Coil)",
			"6 (Write Single Register)", "15 (Write Multiple Coils)", "16 (Write Multiple Registers)"
	};
	/**
	 * Parallel to FUNCTIONS by index, so combo index 6 maps to code 15 and index 7 to code 16.
	 */
	static final int FUNCTION_CODES[] = {1, 2, 3, 4, 5, 6, 15, 16};
	
	JTextField tfSlaveId;
	DialogErrorLabel lblSlaveIdError;
	JTextField tfStartAddr;
	DialogErrorLabel lblStartAddrError;
	
	JComboBox<VariableRef> cbxCmdVar;
	JComboBox<VariableRef> cbxResultVar;
	JComboBox<VariableRef> cbxErrCountVar;
	
	JComboBox<String> cbxVxModulesCount;
	JLabel lblVxCountError;
	
	boolean isModified;
	/**
	 * True while controls are being filled in code; updateData returns at once while it is set, so
	 * setText and setSelectedItem calls do not write half-filled values back.
	 */
	boolean inUpdate=false;
	
	public Rs485MasterParamsPanel(PortsEditor editor, Port port, int portIndex) {
		this.editor = editor;
		
		this.port = port;
		this.portIndex = portIndex;
		// Every other method dereferences port.masterProfile without a null check, so an empty
		// profile is created here.
		if(port.masterProfile==null)
			port.masterProfile = new ModbusMasterProfile();
		
		ActionListener update = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateData();
			}			
		};
		
		pnlMasterProps = new JPanel(new MigLayout(""));
		JLabel lbl = new JLabel(I18n.str(345));
		lbl.setToolTipText(I18n.str(346));
		pnlMasterProps.add(lbl, ""); 
		tfTimeout = new JTextField(6);
		// masterEditUpdate, inputVerifier and the IdeAction fields are instance field
		// initializers, which Java runs before this constructor body, so they are already set
		// here.
		tfTimeout.getDocument().addDocumentListener(masterEditUpdate);
		tfTimeout.setInputVerifier(inputVerifier);
		pnlMasterProps.add(tfTimeout, "");
		lbl = new JLabel(I18n.str(347));
		lbl.setToolTipText(I18n.str(348));		
		pnlMasterProps.add(lbl, "gap 20px");
		tfPause = new JTextField(6);
		tfPause.getDocument().addDocumentListener(masterEditUpdate);
		tfPause.setInputVerifier(inputVerifier);
		pnlMasterProps.add(tfPause, "");
		lbl = new JLabel(I18n.str(349));
		lbl.setToolTipText(I18n.str(350));
		lblVxCountError = new DialogErrorLabel(I18n.str(351));
		lblVxCountError.setToolTipText(lbl.getToolTipText());
		pnlMasterProps.add(lbl, "gap 20px");
		cbxVxModulesCount = new JComboBox<String>();
		// One entry per possible count, from "0" to MaxVxModules, so the selected index equals the
		// module count; with MaxVxModules 4 there are five entries.
		String[] s = new String[editor.mainFrame.program.device.MaxVxModules+1];
		for(int i=0; i<s.length; i++)
			s[i] = Integer.toString(i);
		cbxVxModulesCount.setModel(new DefaultComboBoxModel<String>(s));
		cbxVxModulesCount.setMaximumRowCount(20);
		cbxVxModulesCount.addActionListener(updateVxModulesCount);
		pnlMasterProps.add(cbxVxModulesCount,"");
		pnlMasterProps.add(lblVxCountError, "hidemode 3");
		lblGateways = new JLabel("");
		pnlMasterProps.add(lblGateways, "gap 20px");
	
		pnlReqList = new IdeUtils.BorderedPanel(new JPanel(new BorderLayout()), I18n.str(352)) {
			private static final long serialVersionUID = 1L;
			@Override
			public void titleClicked() {
				pnlReqList.requestFocusInWindow();
			}
			@Override
			protected void focusChanged() {
				editor.actions.update();
			}
		};
		reqListToolBar = IdeUtils.newToolBar();
		reqListToolBar.add(addRequest).setFocusable(false);
		reqListToolBar.add(moveRequestUp).setFocusable(false);
		reqListToolBar.add(moveRequestDown).setFocusable(false);
		reqListToolBar.addSeparator();
		reqListToolBar.add(deleteRequest).setFocusable(false);
		requestsModel = new RequestsListModel();
		requestsList = new JList<RequestView>(requestsModel);
		requestsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		requestsList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				setRequestControls();
			}		
		});
		MouseListener ml = IdeUtils.createOnClickFocuser(requestsList);
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(requestsList);
		pnl.addMouseListener(ml);
		pnl.setBackground(requestsList.getBackground());
		JScrollPane scroll = new JScrollPane(pnl);
		pnlReqList.addMouseListener(ml);
		pnlReqList.add(reqListToolBar, BorderLayout.NORTH);
		pnlReqList.add(scroll, BorderLayout.CENTER);
		
		pnlReqProps = new IdeUtils.BorderedPanel(new JPanel(new BorderLayout()), I18n.str(353)) {
			private static final long serialVersionUID = 1L;
			@Override
			public void titleClicked() {
				pnlReqProps.requestFocusInWindow();
			}
			@Override
			protected void focusChanged() {
				editor.actions.update();
			}
		};

		requestRegisters = new ModbusTableView(editor, "Registers", false, false, null, true);

		pnlReqPropsTop = new JPanel(new MigLayout("insets 8 8 8 8", "", ""));
		JLabel lbl0 = new JLabel(I18n.str(354));
		lbl0.setToolTipText(I18n.str(355));
		cbxFunction = new JComboBox<String>(new DefaultComboBoxModel<String>(FUNCTIONS));
		cbxFunction.addActionListener(update);
		JLabel lbl1 = new JLabel(I18n.str(356));
		lbl1.setToolTipText(I18n.str(357));
		tfSlaveId = new JTextField(6);
		tfSlaveId.getDocument().addDocumentListener(masterEditUpdate);
		tfSlaveId.setInputVerifier(inputVerifier);
		lblSlaveIdError = new DialogErrorLabel(I18n.str(358));
		JLabel lbl2 = new JLabel(I18n.str(359));
		lbl2.setToolTipText(I18n.str(360));		
		tfStartAddr = new JTextField(6);
		tfStartAddr.getDocument().addDocumentListener(masterEditUpdate);
		tfStartAddr.setInputVerifier(inputVerifier);		
		lblStartAddrError = new DialogErrorLabel(I18n.str(361));
		JLabel lbl3 = new JLabel(I18n.str(362));
		lbl3.setToolTipText(I18n.str(363));
		cbxCmdVar = new JComboBox<VariableRef>();
		cbxCmdVar.addActionListener(update);
		JLabel lbl4 = new JLabel(I18n.str(364));
		lbl4.setToolTipText(I18n.str(365));		
		cbxResultVar = new JComboBox<VariableRef>();
		cbxResultVar.addActionListener(update);
		JLabel lbl5 = new JLabel(I18n.str(366));
		lbl5.setToolTipText(I18n.str(367));		
		cbxErrCountVar = new JComboBox<VariableRef>();
		cbxErrCountVar.addActionListener(update);
		pnlReqPropsTop.add(lbl1,"alignx right");
		pnlReqPropsTop.add(tfSlaveId,"");
		pnlReqPropsTop.add(lblSlaveIdError,"");
		pnlReqPropsTop.add(lbl0, "newline, alignx right");
		pnlReqPropsTop.add(cbxFunction,"span");		
		pnlReqPropsTop.add(lbl2, "newline, alignx right");
		pnlReqPropsTop.add(tfStartAddr, "");
		pnlReqPropsTop.add(lblStartAddrError,"");
		pnlReqPropsTop.add(lbl3, "newline, alignx right");
		pnlReqPropsTop.add(cbxCmdVar, "span");		
		pnlReqPropsTop.add(lbl4, "newline, alignx right");
		pnlReqPropsTop.add(cbxResultVar, "span");		
		pnlReqPropsTop.add(lbl5, "newline, alignx right");
		pnlReqPropsTop.add(cbxErrCountVar, "span");
		pnlReqProps.add(pnlReqPropsTop, BorderLayout.NORTH);
		pnlReqProps.add(requestRegisters, BorderLayout.CENTER);

		// layout
		masterSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,  pnlReqList, pnlReqProps);
		IdeUtils.setupDivider(masterSplitter);
		setLayout(new BorderLayout());
		add(pnlMasterProps, BorderLayout.NORTH);
		add(masterSplitter, BorderLayout.CENTER);
	}
	
	ActionListener updateVxModulesCount = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateData();
		}
	};
	
	final IdeAction addRequest = new IdeAction(null, I18n.str(368),
			"add_item.png", I18n.str(369), 0, null) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean canExec() {
			return true;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Argument order matches loadData, so a new request starts as function 1 (Read Coils),
			// slave id 1, start address 0 and no variables; selecting it fills the property
			// controls.
			RequestView r = new RequestView(1, 1, 0, null, null, null);
			masterRequests.add(r);
			markModified();
			requestsModel.update();
			requestsList.setSelectedValue(r, true);
		}
	};

	final IdeAction deleteRequest = new IdeAction(null, I18n.str(370),
			"delete.png", I18n.str(371), 0, null) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean canExec() {
			return requestsList.getSelectedValue()!=null;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			RequestView rv = requestsList.getSelectedValue();
			if(rv==null)
				return;
			// Nothing is removed unless the user confirms.
			if(!IdeUtils.confirmDialog(I18n.str(372)+" '"+rv.toString()+"'?"))
				return;
			// setRequestControls afterwards re-reads whatever is selected now and hides the
			// property panel if nothing is.
			masterRequests.remove(rv);
			markModified();
			requestsModel.update();
			setRequestControls();
		}
	};

	final IdeAction moveRequestUp = new IdeAction(null, I18n.str(373),
			"up.png", I18n.str(374), 0, null) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean canExec() {
			int i = requestsList.getSelectedIndex();
			return i > 0;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			int i = requestsList.getSelectedIndex();
			if (i > 0) {
				// Swaps the selected request with the one above it and moves the selection with
				// it; for example, with index 2 selected, items 1 and 2 trade places and index 1
				// becomes selected.
				RequestView r = masterRequests.get(i-1);
				masterRequests.set(i-1, masterRequests.get(i));
				masterRequests.set(i, r);
				markModified();
				requestsModel.update();
				requestsList.setSelectedIndex(i - 1);
			}
		}
	};

	final IdeAction moveRequestDown = new IdeAction(null, I18n.str(375),
			"down.png", I18n.str(376), 0, null) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean canExec() {
			int i = requestsList.getSelectedIndex();
			// Enabled only for indexes 0 to size-2, because the last request has no item below it
			// to swap with.
			return i >= 0 && i < masterRequests.size()-1;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			int i = requestsList.getSelectedIndex();
			if (i >= 0 && i < masterRequests.size()-1) {
				RequestView r = masterRequests.get(i+1);
				masterRequests.set(i+1, masterRequests.get(i));
				masterRequests.set(i, r);
				markModified();
				requestsModel.update();
				requestsList.setSelectedIndex(i + 1);
			}
		}
	};
	
	void setControls() {
		inUpdate = true;
		ModbusMasterProfile profile = port.masterProfile;
		tfTimeout.setText(Integer.toString(profile.timeout));
		tfPause.setText(Integer.toString(profile.pause));
		// Relies on the combo index equaling the module count, as set up in the constructor.
		cbxVxModulesCount.setSelectedIndex(profile.vxModules);
		Port[] tcpPorts = editor.mainFrame.program.tcpSlavePorts;
		Port[] rs485Ports = editor.mainFrame.program.rs485Ports;

		String s = I18n.str(377)+" ";
		boolean gw = false;
		// The TCP name is added only if a TCP slave port exists at the same index as this port and
		// this port acts as a TCP gateway. Example: portIndex 0 with rs485Ports[2] a slave
		// targeting index 0 gives the prefix followed by "Modbus_TCP_1, RS485_3".
		if (tcpPorts.length > portIndex && port.isRs485TcpGateway) {
			s += "Modbus_TCP_" + (portIndex + 1);
			gw = true;
		}
		for (int i = 0; i < rs485Ports.length; i++) {
			Port p = rs485Ports[i];
			// Only non-master RS485 ports whose gateway target is this port are listed; gw both
			// records that one was found and decides whether a comma separator is needed.
			if (!p.isRs485Master && p.gatewayTargetRS485index == portIndex) {
				s += (gw ? ", " : "") + "RS485_" + (i+1);
				gw = true;
			}
		}		
		// The label stays empty when no gateway points at this port.
		lblGateways.setText(gw?s:"");
		// Selects the first request when nothing is selected, so the property panel shows data
		// after a load.
		if (requestsList.getSelectedIndex()<0 && requestsList.getModel().getSize()>0) {
			requestsList.setSelectedIndex(0);
		}
		// The flag is cleared before setRequestControls, which sets and clears it again itself.
		inUpdate = false;
		setRequestControls();
	}

	void setRequestControls() {
		inUpdate = true;
		RequestView rq = requestsList.getSelectedValue();
		// Hides the request property controls when no request is selected.
		pnlReqProps.setContentsVisible(rq!=null);
		if(rq!=null) {
			int t = rq.function;
			// Maps a function code to its combo index: codes 1 to 6 go to indexes 0 to 5, and 15
			// and 16 go to 6 and 7 (15-9=6).
			if(t>=1 && t<=6) 
				cbxFunction.setSelectedIndex(t-1);
			else if (t==15 || t==16)  
				cbxFunction.setSelectedIndex(t-9);
			else // function not from the list - incorrect - set to "Read coils"
				cbxFunction.setSelectedIndex(0);
			tfSlaveId.setText(Integer.toString(rq.id));
			tfStartAddr.setText(Integer.toString(rq.address));
			setVarInCombo(cbxCmdVar, rq.varCmd);
			setVarInCombo(cbxResultVar, rq.varResult);
			setVarInCombo(cbxErrCountVar, rq.varErrorCounter);
			// Register rows depend on the start address, whether the function is discrete and
			// whether its variables are writable.
			requestRegisters.setRegList(rq.address, rq.regs, rq.isDiscrete(), rq.varsWritable(), editor.mainFrame.getVarsEditor());
		}
		else {
			// With no selection, the register table is emptied.
			requestRegisters.loadRegs(null, null, null);
		}
		inUpdate = false;
		addRequest.update();
		deleteRequest.update();
		moveRequestUp.update();
		moveRequestDown.update();
		// Runs with inUpdate cleared, so the just-filled values are checked: the error labels are
		// updated and any changed value is written back.
		updateData();
	}

	void updateVxError() {
		lblVxCountError.setVisible(false);
		// Reads the combo, not the profile, so the warning reflects the current, unsaved choice.
		int t = cbxVxModulesCount.getSelectedIndex();
		if(t<=0)
			return;
		for(Port p : editor.mainFrame.program.rs485Ports)
			if(p.hasMasterProfile() && p.masterProfile.vxModules>0 && p!=port) {
				lblVxCountError.setVisible(true);
				return;
			}
	}
	
	void updateData() {
		if (inUpdate)
			return;
		// -1 is the default for unparsable text and fails the 0 to 65535 range test, so invalid
		// timeout text leaves the stored value unchanged.
		int t = Utils.StringToIntDef(tfTimeout.getText(), -1);
		if (t >= 0 && t<=0xFFFF) {
			if (port.masterProfile.timeout != t) {
				markModified();								
				port.masterProfile.timeout = t;
			}
		}
		t = Utils.StringToIntDef(tfPause.getText(), -1);
		if (t >= 0 && t<=0xFFFF) {
			if (port.masterProfile.pause != t) {
				markModified();								
				port.masterProfile.pause = t;
			}
		}
		t = cbxVxModulesCount.getSelectedIndex();
		// The index is range-checked against MaxVxModules before being stored; -1, meaning no
		// selection, is ignored.
		if(t>=0 && t<=editor.mainFrame.program.device.MaxVxModules && port.masterProfile.vxModules!=t) {
			markModified();
			port.masterProfile.vxModules = t;
		}
		// Refreshed on every call so the warning follows changes to the module count.
		updateVxError();
		RequestView rq = requestsList.getSelectedValue();
		if (rq != null) {
			t = cbxFunction.getSelectedIndex();
			boolean ok = t >= 0;
			if(ok)
				rq.function = updateInt(rq.function, FUNCTION_CODES[t]);
			t = Utils.StringToIntDef(tfSlaveId.getText(), -1);
			ok = RequestView.correctId(t);
			lblSlaveIdError.setVisible(!ok);
			if (ok)
				rq.id = updateInt(rq.id, t);
			t = Utils.StringToIntDef(tfStartAddr.getText(), -1);
			// The start address is checked together with the number of registers in the table, and
			// the register table is re-addressed only when the check passes.
			ok = RequestView.correctAddress(t, requestRegisters.list.size());
			lblStartAddrError.setVisible(!ok);
			if (ok) {
				rq.address = updateInt(rq.address, t);
				// Keeps register addresses in the table in step with the new start address.
				requestRegisters.setStartAddress(t, rq.isDiscrete(), rq.varsWritable(), editor.mainFrame.getVarsEditor());
			}
			rq.varCmd = updateVar(rq.varCmd, (VariableRef)cbxCmdVar.getSelectedItem());
			rq.varResult = updateVar(rq.varResult, (VariableRef)cbxResultVar.getSelectedItem());
			rq.varErrorCounter = updateVar(rq.varErrorCounter, (VariableRef)cbxErrCountVar.getSelectedItem());
		}
		// Variable references are rebuilt after every edit, so variable usage elsewhere reflects
		// the current selections.
		editor.updateVarRefs();
	}
		
	void setVarInCombo(JComboBox<VariableRef> combo, VariableRef var) {
		// A non-editable JComboBox keeps its old selection when given an item not in its model;
		// clearing it first makes an absent variable show as the empty entry instead of the
		// previous request's variable.
		combo.setSelectedItem(null);
		combo.setSelectedItem(var);
	}

	private int updateInt(int oldValue, int newValue) {
		if(oldValue!=newValue)
			markModified();
		return newValue;
	}

	private VariableRef updateVar(VariableRef oldValue, VariableRef newValue) {
		// Uses equals when both references exist; otherwise a null on either side is compared by
		// reference, so null to null counts as unchanged.
		if (oldValue!=null && newValue!=null) {
			if(!oldValue.equals(newValue))
				markModified();
		} else {
			if (newValue!=oldValue)
				markModified();
		}
		return newValue;
	}
	
	ActionListener update = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateData();
		}		
	};

	DocumentListener masterEditUpdate = new DocumentListener() {
		@Override
		public void changedUpdate(DocumentEvent e) {
			updateData();
		}
		@Override
		public void removeUpdate(DocumentEvent e) {
			updateData();
		}
		@Override
		public void insertUpdate(DocumentEvent e) {
			updateData();
		}
	};
	
	InputVerifier inputVerifier = new InputVerifier() {
		@Override
		public boolean shouldYieldFocus(JComponent input) {
			// Commits the field on focus loss and always allows focus to move; invalid input is
			// signalled by the error labels rather than by holding focus.
			updateData();
			return true;
		}
		@Override
		public boolean verify(JComponent input) {
			return true;
		}
	};
	
	protected void markModified() {
		isModified = true;
		// Sets the panel's own flag and also flags the owning editor.
		editor.markModified();
	}

	
	public void loadData(VariablesEditor ved) {
		// setControls, reached through updateVarList, clears inUpdate before it returns, so
		// updateData still runs once at the end of the load.
		inUpdate = true;
		ModbusMasterProfile profile = port.masterProfile;		
		masterRequests.clear();
		for(int i=0; i<profile.requests.size(); i++) {
			ModbusMasterRequest src = profile.requests.get(i);
			// Variables are turned into editor references through the VariablesEditor passed in,
			// in the same argument order that addRequest uses.
			RequestView rq = new RequestView(src.func, src.id, src.addr, ved.makeRef(src.varCmd),
					ved.makeRef(src.varResult), ved.makeRef(src.varErrCount));
			masterRequests.add(rq);
			for(int j=0; j<src.registers.size(); j++) {
				ModbusReg sr = src.registers.get(j);
				rq.regs.add(new RegView(ved.makeRef(sr.var), sr.digits));
			}
		}
		// Refills the combo models and controls from the newly loaded requests.
		updateVarList();
		inUpdate = false;
	}

	void saveData() {
		// The profile is rebuilt from scratch, so a request that was deleted in the panel
		// disappears from it.
		port.masterProfile.clear();
		for(int i=0; i<masterRequests.size(); i++) {
			RequestView rq = masterRequests.get(i);
			// The command variable must be boolean; the result must be a writable boolean; the
			// error counter must be a writable integer; any variable failing its test is stored as
			// null.
			port.masterProfile.allocRequest(rq.function, rq.id, rq.address,
					getCompiledVar(rq.varCmd, false, true, false, false), 
					getCompiledVar(rq.varResult, true, true, false, false),
					getCompiledVar(rq.varErrorCounter, true, false, true, false));
			for(int j=0; j<rq.regs.size(); j++) {
				RegView reg = rq.regs.get(j);
				// Register variables may be boolean, integer or float, and must be writable only
				// when the request writes its variables.
				Variable v = getCompiledVar(reg.var, rq.varsWritable(), true, true, true);
				port.masterProfile.allocVar(v, reg.digits);
			}
		}
	}


	class RequestsListModel extends AbstractListModel<RequestView> {
		private static final long serialVersionUID = 1L;
		@Override
		public int getSize() {
			return masterRequests.size();
		}
		@Override
		public RequestView getElementAt(int index) {
			// Returns null for an index outside the list instead of throwing.
			if (index >= 0 && index < masterRequests.size())
				return masterRequests.get(index);
			return null;
		}
		void update() {
			// The model keeps no copy of masterRequests, so this must be called after every change
			// to that list for the JList to show the change.
			fireContentsChanged(this, 0, masterRequests.size());
		}
	}

	/******************** update variable links ********************/

	public void updateVarRefs() {		
	
		for(RequestView rq : masterRequests) {
			// Command, error-counter and result variables are always registered with true;
			// register variables pass the request's varsWritable flag.
			if(rq.varCmd!=null) rq.varCmd.varDef.addModbusRef(rq, true);
			if(rq.varErrorCounter!=null) rq.varErrorCounter.varDef.addModbusRef(rq, true);
			if(rq.varResult!=null) rq.varResult.varDef.addModbusRef(rq, true);
			for(RegView r : rq.regs)
				if(r.var!=null) r.var.varDef.addModbusRef(r, rq.varsWritable());
		}				
		// The list is repainted once the references have been registered.
		requestsModel.update();
	}
	
	public void updateVarList() {
		VariablesEditor ved = editor.mainFrame.getVarsEditor();
		// update variables list in register table
		requestRegisters.updateVarList(ved);
		// The table model is told its data changed so the rows are repainted.
		requestRegisters.model.fireTableDataChanged();
		
		// update commands variables list
		ArrayList<VariableRef> vars = ved.getAllVariables(true, 0);
		Vector<VariableRef> vector = new Vector<VariableRef>();
		// A leading null entry lets the user choose no variable.
		vector.add(null);
		for(VariableRef v : vars)
			if (v != null && v.type() == Variable.TYPE_BOOL && v.isWritableInFbd())
				vector.add(v);
		cbxCmdVar.setModel(new DefaultComboBoxModel<VariableRef>(vector));
		
		// update result variables list
		vector = new Vector<VariableRef>();
		vector.add(null);
		// Result combo: writable booleans only, the same filter as the command combo.
		for(VariableRef v : vars)
			if (v != null && v.type() == Variable.TYPE_BOOL && v.isWritableInFbd())
				vector.add(v);
		cbxResultVar.setModel(new DefaultComboBoxModel<VariableRef>(vector));		

		// update error counter variables list
		vector = new Vector<VariableRef>();
		vector.add(null);
		// Error-counter combo: writable integers only.
		for(VariableRef v : vars)
			if (v != null && v.type() == Variable.TYPE_INT && v.isWritableInFbd())
				vector.add(v);
		cbxErrCountVar.setModel(new DefaultComboBoxModel<VariableRef>(vector));		

		// update selected variable
		setControls();
	}

	/**
	 * Returns compiled variable or null if the variable is not suitable
	 * 
	 * @param vr IDE variable reference
	 * @param writable true if variable need to be writable
	 * @param needBool true if need to compile boolean variable
	 * @param needInt true if need to compile integer variable
	 * @param needFloat true if need to compile float variable 
	 */
	Variable getCompiledVar(VariableRef vr, boolean writable, boolean needBool,
			boolean needInt, boolean needFloat) {
		// Tests run in order: null, then writability when required, then whether the variable's
		// type is allowed.
		if(vr==null)
			return null;
		if(writable && !vr.isWritableInFbd())
			return null;
		if(vr.type()==Variable.TYPE_BOOL && !needBool)
			return null;
		if(vr.type()==Variable.TYPE_INT && !needInt)
			return null;
		if(vr.type()==Variable.TYPE_FLOAT && !needFloat)
			return null;
		// Reached for a writable-enough variable whose type is allowed, or whose type is none of
		// boolean, integer and float.
		return vr.getCompiledVar();
	}
}
