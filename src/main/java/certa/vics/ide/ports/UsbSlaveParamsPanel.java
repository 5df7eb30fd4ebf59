/*
 * Lets the user pick a Modbus slave profile for one port from a combo box and stores the choice on
 * that Port. The combo lists ModbusSlaveEditor.PROFILES, and the selected index is read as an
 * index into the program's slaveProfiles array. loadData sets the combo from the port's current
 * profile while inUpdate is raised, so the combo's own action event does not write back. A real
 * change marks this panel and the owning PortsEditor as modified, then refreshes the editor
 * controls and the main frame's actions.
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class UsbSlaveParamsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final PortsEditor editor;
	final Port port;
	JComboBox<String> cbxSlaveProfile;
	boolean isModified;

	/**
	 * Raised by loadData while it sets the selection, because setSelectedIndex fires the action
	 * listener and updateSlaveProfile must not treat that as a user edit.
	 */
	boolean inUpdate = false;

	private void updateSlaveProfile() {
		if (inUpdate)
			return;
		int index = cbxSlaveProfile.getSelectedIndex();
		ModbusSlaveProfile p = null;
		if (index>=0) {
			// The combo index is used directly on program.slaveProfiles, so the combo entries and
			// that array must match in order and count.
			p = editor.mainFrame.program.slaveProfiles[index];
		}
		// Compares references, so only choosing a different profile object marks the panel
		// modified; the controls are refreshed either way.
		if (p != port.slaveProfile) {
			port.slaveProfile = p;
			markModified();
		}
		editor.updateControls();
		MainFrame.instance.actions.update();
	}

	public UsbSlaveParamsPanel(PortsEditor editor, Port port) {
		this.editor = editor;
		this.port = port;

		cbxSlaveProfile = new JComboBox<>(new DefaultComboBoxModel(ModbusSlaveEditor.PROFILES));
		cbxSlaveProfile.setFocusable(false);
		
		cbxSlaveProfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSlaveProfile();
			}
		});

		setLayout(new MigLayout(""));
		add(new JLabel(I18n.str(338)), "");
		add(cbxSlaveProfile, "wrap");
		add(new JLabel(I18n.str(339)), "spanx");
	}

	void updateData() {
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
			for (int i = 0; i < prg.slaveProfiles.length; i++) {
				if (prg.slaveProfiles[i] == port.slaveProfile) {
					index = i;
					break;
				}
			}
			// If the port's profile is not in the program, or is null, index stays -1 and the
			// selection is cleared.
			cbxSlaveProfile.setSelectedIndex(index);
		} finally {
			inUpdate = false;
		}
	}

	public void compileData(Schedule sch, Program prg) throws SyntaxError {
	}
}
