/*
 * Slave-side settings of one RS485 port: a Modbus slave profile chooser and an optional redirect
 * to another RS485 port that is in master mode. Each control's listener writes the choice straight
 * into the Port and marks the editor modified; redirect changes also reload the other port views.
 * loadData fills the controls with inUpdate set, so the listeners ignore the events it causes.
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
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class Rs485SlaveParamsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	final PortsEditor editor;
	final Port port;

	JComboBox<String> cbxSlaveProfile;
	JCheckBox cbRedirect;
	JPanel pnlRedirect;
	JComboBox<Port> cbxRedirectTarget;

	boolean isModified;

	boolean inUpdate = false;

	public Rs485SlaveParamsPanel(PortsEditor editor, Port port, int portIndex) {
		this.editor = editor;
		this.port = port;

		cbxSlaveProfile = new JComboBox<String>(
				new DefaultComboBoxModel<String>(ModbusSlaveEditor.PROFILES));
		cbxSlaveProfile.setFocusable(false);
		cbxSlaveProfile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateSlaveProfile();
			}
		});

		// Label is the localized prefix, the 1-based port number and "_Slave_ID"; portIndex 0
		// gives the prefix followed by "1_Slave_ID".
		cbRedirect = new JCheckBox("<html>" + I18n.str(342) + (portIndex + 1)
				+ "_Slave_ID" + "</html>");
		cbRedirect.setFocusable(false);
		cbRedirect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateRedirectCheck();
			}
		});

		cbxRedirectTarget = new JComboBox<Port>();
		cbxRedirectTarget.setFocusable(false);
		cbxRedirectTarget.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateRedirectList();
			}
		});

		setLayout(new MigLayout(""));
		add(new JLabel(I18n.str(338)), "");
		add(cbxSlaveProfile, "wrap");
		add(cbRedirect, "spanx, wrap");

		pnlRedirect = new JPanel(new MigLayout(""));
		pnlRedirect.add(new JLabel(I18n.str(343)), "");
		pnlRedirect.add(cbxRedirectTarget, "");

		// hidemode 3 makes the hidden redirect panel take no space in the layout.
		add(pnlRedirect, "spanx, " + "hidemode 3, " + "gap 0px 0px");
	}

	private void updateSlaveProfile() {
		if (inUpdate) {
			return;
		}
		int index = cbxSlaveProfile.getSelectedIndex();
		ModbusSlaveProfile p = null;
		// Index -1 means no profile; otherwise the combo position is used directly as an index
		// into the program's slaveProfiles.
		if (index >= 0) {
			p = editor.mainFrame.program.slaveProfiles[index];
		}
		if (p != port.slaveProfile) {
			port.slaveProfile = p;
			markModified();
		}
		editor.updateControls();
		MainFrame.instance.actions.update();
	}

	private void updateRedirectCheck() {
		if (inUpdate) {
			return;
		}
		boolean redirect = cbRedirect.isSelected();
		pnlRedirect.setVisible(redirect);
		// Unticking clears only a redirect that is set; ticking just shows the target list, and
		// the port changes once a target is picked.
		if (port.gatewayTargetRS485index >= 0 && !redirect) {
			markModified();
			port.gatewayTargetRS485index = -1;
			editor.reloadPorts(port);
		}
		editor.updateControls();
		MainFrame.instance.actions.update();
	}

	private void updateRedirectList() {
		if (inUpdate)
			return;
		Port target = (Port) cbxRedirectTarget.getSelectedItem();
		// The leading null entry stands for no target and maps to -1.
		int ri = target != null ? target.index : -1;
		if (ri != port.gatewayTargetRS485index) {
			markModified();
			port.gatewayTargetRS485index = ri;
			editor.reloadPorts(port);
		}
		editor.updateControls();
		MainFrame.instance.actions.update();
	}

	/**
	 * Nothing to copy back: each control already writes to the port in its listener.
	 */
	void updateData() {
		if (inUpdate) {
			return;
		}
	}

	protected void markModified() {
		isModified = true;
		editor.markModified();
	}

	public void loadData(Program prg) {
		inUpdate = true;
		try {
			int index = -1;
			// Profiles are matched by identity; with no match, index stays -1 and the combo shows
			// no selection.
			for (int i = 0; i < prg.slaveProfiles.length; ++i) {
				if (prg.slaveProfiles[i] == port.slaveProfile) {
					index = i;
					break;
				}
			}
			cbxSlaveProfile.setSelectedIndex(index);
			Port target = null;
			int ri = port.gatewayTargetRS485index;
			// A stored target that is no longer a master shows as no redirect, though the stored
			// index itself is left unchanged.
			if (ri >= 0 && prg.rs485Ports[ri].isRs485Master) {
				target = prg.rs485Ports[ri];
			}

			boolean mastersPresent = false;
			// The checkbox is offered only when at least one RS485 port, this one included, is a
			// master.
			for (int j = 0; j < prg.rs485Ports.length && !mastersPresent; j++) {
				if (prg.rs485Ports[j].isRs485Master) {
					mastersPresent = true;
				}
			}
			cbRedirect.setSelected(target != null);
			cbRedirect.setVisible(mastersPresent);
			pnlRedirect.setVisible(target != null);

			Vector<Port> vector = new Vector<Port>();
			// The null entry lets the user choose no target; after it come all other master ports.
			vector.add(null);
			for (int j = 0; j < prg.rs485Ports.length; j++) {
				Port p = prg.rs485Ports[j];
				if (p != port && p.isRs485Master) {
					vector.add(p);
				}
			}
			cbxRedirectTarget
					.setModel(new DefaultComboBoxModel<Port>(vector));
			// Still inside inUpdate, so this selection does not write back to the port.
			cbxRedirectTarget.setSelectedItem(target);
		} finally {
			inUpdate = false;
		}
	}

	public void compileData(Schedule sch, Program prg) throws SyntaxError {
	}
}
