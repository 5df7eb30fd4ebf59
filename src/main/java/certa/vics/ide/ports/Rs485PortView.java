/*
 * RS485 port tab with a Slave/Master selector that switches a card panel between slave and master
 * settings panels. Changing the mode writes isRs485Master to the port and reloads every other port
 * view, whose redirect and gateway controls depend on which ports are masters. Calls about master
 * references, the variable list and saving to the program go only to the master panel.
 */
package certa.vics.ide.ports;

import certa.vics.I18n;
import certa.vics.compiler.Port;
import certa.vics.ide.MainFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class Rs485PortView extends APortView {
	private static final long serialVersionUID = 1L;

	JPanel pnlModeSelect;
	JComboBox<String> cbxMode;
	final static String[] MODE = { "Slave", "Master" };
	JPanel cardPanel;
	Rs485SlaveParamsPanel slaveParams;
	Rs485MasterParamsPanel masterParams;

	final int portIndex;
	final Port port;

	private void updateMode() {
		if (inUpdate) {
			return;
		}
		String mode = (String) cbxMode.getSelectedItem();
		boolean wasMaster = port.isRs485Master;
		// Identity comparison works because the combo's items are the MODE strings themselves.
		boolean masterMode = mode == MODE[1];
		CardLayout cardLayout = (CardLayout) (cardPanel.getLayout());
		// Cards were added under the MODE strings, so the selected text names the card to show.
		cardLayout.show(cardPanel, mode);
		if (wasMaster != masterMode) {
			port.isRs485Master = masterMode;
			markModified();
		}
		// The reload runs even when the mode is unchanged; this port is skipped so its own
		// controls are not reset.
		editor.reloadPorts(port);
		editor.updateControls();
		MainFrame.instance.actions.update();
	}

	public Rs485PortView(PortsEditor editor, String name, Port port, int portIndex) {
		super(editor, name);
		this.portIndex = portIndex;
		this.port = port;

		pnlModeSelect = new JPanel(new MigLayout());
		cbxMode = new JComboBox<String>(new DefaultComboBoxModel<String>(MODE));
		cbxMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateMode();
			}
		});
		pnlModeSelect.add(new JLabel(I18n.str(344)), "");
		pnlModeSelect.add(cbxMode, "");
		pnlModeSelect.setFocusable(false);

		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());

		slaveParams = new Rs485SlaveParamsPanel(editor, port, portIndex);
		masterParams = new Rs485MasterParamsPanel(editor, port, portIndex);

		setLayout(new BorderLayout());
		add(pnlModeSelect, BorderLayout.NORTH);
		cardPanel.add(slaveParams, MODE[0]);
		cardPanel.add(masterParams, MODE[1]);
		add(cardPanel, BorderLayout.CENTER);
	}

	@Override
	void updateData() {
		if (inUpdate) {
			return;
		}
		masterParams.updateData();
		slaveParams.updateData();
	}

	@Override
	public void loadData(Port portToSkip) {
		if (port != portToSkip) {
			// Programmatic selection also fires the combo's listener, which shows the matching
			// card through updateMode.
			cbxMode.setSelectedIndex(port.isRs485Master ? 1 : 0);
			if (portToSkip == null) // program loaded; else the requests being edited stay
				masterParams.loadData(editor.mainFrame.getVarsEditor());
			else
				masterParams.setControls();
			slaveParams.loadData(editor.mainFrame.program);
		}
	}

	@Override
	public void updateMasterVarRefs() {
		masterParams.updateVarRefs();
	}

	@Override
	public void updateVarList() {
		masterParams.updateVarList();
	}

	@Override
	public void updateProgram() {
		// Only the master panel has pending edits; the slave panel writes to the port as each
		// choice is made.
		masterParams.saveData();
	}
}
