/*
 * Ethernet tab that stacks one TCP slave settings panel per TCP slave port, in array order,
 * passing each panel its index i. Load and update calls are passed on to every panel; on load, the
 * panel whose port is being skipped is left alone. Master references, variable lists and saving to
 * the program do nothing for this tab, since those panels write their choices to the ports as they
 * are made.
 */
package certa.vics.ide.ports;

import certa.vics.compiler.Port;

import net.miginfocom.swing.MigLayout;

public class EthernetPortView extends APortView {
	private static final long serialVersionUID = 1L;

	final TcpSlaveParamsPanel[] slaveParams;
	final Port[] ports;

	public EthernetPortView(PortsEditor editor, String name, Port[] ports) {
		super(editor, name);
		this.ports = ports;
		slaveParams = new TcpSlaveParamsPanel[ports.length];
		for (int i = 0; i < slaveParams.length; i++) {
			slaveParams[i] = new TcpSlaveParamsPanel(editor, ports[i], i);
		}

		setLayout(new MigLayout());
		for (int i = 0; i < slaveParams.length; i++) {
			add(slaveParams[i], "wrap");
		}
	}

	@Override
	void updateData() {
		if (inUpdate) {
			return;
		}
		for (TcpSlaveParamsPanel p : slaveParams) {
			p.updateData();
		}
	}

	@Override
	public void loadData(Port portToSkip) {
		for (TcpSlaveParamsPanel p : slaveParams) {
			// Skips the panel whose own change started the reload, so its controls keep what the
			// user just set.
			if (p.port != portToSkip) {
				p.loadData(editor.mainFrame.program);
			}
		}
	}

	@Override
	public void updateMasterVarRefs() {
	}

	@Override
	public void updateVarList() {
	}

	@Override
	public void updateProgram() {
	}

}
