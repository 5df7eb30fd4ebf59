/*
 * USB port tab holding one slave settings panel that fills the tab; load and update calls go to
 * that panel, and the master-related calls do nothing.
 */
package certa.vics.ide.ports;

import certa.vics.compiler.Port;

import java.awt.BorderLayout;

public class UsbPortView extends APortView {
	private static final long serialVersionUID = 1L;
	final Port port;
	UsbSlaveParamsPanel slaveParams;

	public UsbPortView(PortsEditor editor, String name, Port port) {
		super(editor, name);
		this.port = port;

		slaveParams = new UsbSlaveParamsPanel(editor, port);

		setLayout(new BorderLayout());
		add(slaveParams, BorderLayout.CENTER);
	}

	@Override
	void updateData() {
		if (inUpdate) {
			return;
		}
		slaveParams.updateData();
	}

	@Override
	public void loadData(Port portToSkip) {
		// Skipped when this port's own change started the reload, so its controls keep the user's
		// input.
		if (port != portToSkip) {
			slaveParams.loadData(editor.mainFrame.program);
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
