/*
 * Settings for one TCP slave port: its Modbus slave profile and a gateway checkbox tied to the
 * RS485 port with the same index. The checkbox is shown only when that RS485 port exists and is a
 * master, and ticking it sets that RS485 port's isRs485TcpGateway flag. Listeners write to the
 * model at once, and loadData fills the controls with inUpdate set so their events are ignored.
 */
package certa.vics.ide.ports;

import certa.vics.I18n;
import certa.vics.compiler.ModbusSlaveProfile;
import certa.vics.compiler.Port;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.SyntaxError;
import certa.vics.ide.MainFrame;
import certa.vics.ide.modbus.ModbusSlaveEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TcpSlaveParamsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final PortsEditor editor;
	final Port port;
	final int portIndex;

	final JComboBox<String> cbxSlaveProfile;
	final JCheckBox cbGateway;

	boolean isModified;

	boolean inUpdate = false;

	public TcpSlaveParamsPanel(PortsEditor editor, Port port, int portIndex) {
		this.editor = editor;
		this.port = port;
		this.portIndex = portIndex;

		cbxSlaveProfile = new JComboBox<String>(
				new DefaultComboBoxModel<String>(ModbusSlaveEditor.PROFILES));
		cbxSlaveProfile.setFocusable(false);
		cbxSlaveProfile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateSlaveProfile();
			}
		});

		// Example: portIndex 0 labels the box with the localized text followed by 1, the 1-based
		// number of the paired RS485 port.
		cbGateway = new JCheckBox(I18n.str(340) + (portIndex + 1));
		cbGateway.setFocusable(false);
		cbGateway.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateGateway();
			}
		});

		setLayout(new MigLayout(""));

		setBorder(BorderFactory.createTitledBorder(I18n.str(341)
				+ (portIndex + 1)));
		add(new JLabel(I18n.str(338)), "");
		add(cbxSlaveProfile, "");

		add(cbGateway, "gap 20px, " + "hidemode 3");
	}

	private void updateSlaveProfile() {
		if (inUpdate) {
			return;
		}
		int index = cbxSlaveProfile.getSelectedIndex();
		ModbusSlaveProfile p = null;
		if (index >= 0) {
			// The combo position is used directly as an index into the program's slaveProfiles; -1
			// means no profile.
			p = editor.mainFrame.program.slaveProfiles[index];
		}
		if (p != port.slaveProfile) {
			port.slaveProfile = p;
			markModified();
		}
		editor.updateControls();
		MainFrame.instance.actions.update();
	}

	private void updateGateway() {
		if (inUpdate) {
			return;
		}
		Port[] rs485Ports = editor.mainFrame.program.rs485Ports;
		// TCP slave port i pairs with RS485 port i; if that port is missing or not a master, the
		// click changes nothing.
		if (rs485Ports.length > portIndex
				&& rs485Ports[portIndex].isRs485Master) {
			boolean oldGw = rs485Ports[portIndex].isRs485TcpGateway;
			boolean newGw = cbGateway.isSelected();
			if (newGw != oldGw) {
				rs485Ports[portIndex].isRs485TcpGateway = newGw;
				markModified();
				// This TCP port is skipped; every other view reloads so controls that read the
				// gateway flag catch up.
				editor.reloadPorts(port);
			}
		}
		editor.updateControls();
		MainFrame.instance.actions.update();
	}

	void updateData() {
		// Nothing to copy back: both controls write to the model in their listeners.
		if (inUpdate)
			return;
	}

	protected void markModified() {
		isModified = true;
		editor.markModified();
	}

	public void loadData(Program prg) {
		inUpdate = true;
		try {
			int index = -1;
			for (int i = 0; i < prg.slaveProfiles.length; ++i) {
				if (prg.slaveProfiles[i] == port.slaveProfile) {
					index = i;
					break;
				}
			}
			cbxSlaveProfile.setSelectedIndex(index);
			// Same test as updateGateway, so the box is visible exactly when a click can take
			// effect.
			if (prg.rs485Ports.length > portIndex
					&& prg.rs485Ports[portIndex].isRs485Master) {
				cbGateway.setVisible(true);
				cbGateway
						.setSelected(prg.rs485Ports[portIndex].isRs485TcpGateway);
			} else {
				cbGateway.setVisible(false);
			}
		} finally {
			inUpdate = false;
		}
	}

	public void compileData(Schedule sch, Program prg) throws SyntaxError {
	}
}
