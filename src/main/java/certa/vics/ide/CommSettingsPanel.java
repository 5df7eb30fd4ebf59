/*
 * Builds the connection-settings form and keeps it in step with ide.properties. The type combo
 * picks one of four modes, and updatePanels shows only the sub-panel whose fields that mode uses.
 * Every control reports edits to fireChanged through the shared listeners that addRow wires up.
 * fireChanged refreshes the panels and notifies the one registered listener. The inUpdate flag
 * mutes this while initControls or updatePortsList set many controls, and each of them then fires
 * once at the end. Values are loaded with initControls, checked with isDataValid, stored with
 * saveParams and read through the typed getters.
 */
package certa.vics.ide;

import certa.vics.I18n;
import certa.vics.Utils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Settings of the connection to a controller (Flash and Connect dialogs): Modbus RTU over a serial port,
 * Modbus TCP, RTU over TCP, RTU over MQTT; the controller's Modbus id. The values are kept in ide.properties.
 */
public class CommSettingsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * These are the indexes of cbxType's items, in the order the constructor lists them.
	 * updatePanels, the is... getters and the clamp in initControls all depend on this order.
	 */
	static final int RTU = 0, TCP = 1, RTU_OVER_TCP = 2, RTU_OVER_MQTT = 3;
	static final String[] BAUD_RATES = { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200" };
	static final String[] PARITY = { "N", "O", "E" };
	static final String[] STOP_BITS = { "1", "2" };
	/**
	 * Prefix of every property key, so "type" is stored as "comm.type".
	 */
	static final String PROP_KEY = "comm.";

	private final JComboBox<String> cbxType;
	private final JComboBox<String> cbxPort = new JComboBox<String>();
	private final JComboBox<String> cbxBaud = new JComboBox<String>(BAUD_RATES);
	private final JComboBox<String> cbxParity = new JComboBox<String>(PARITY);
	private final JComboBox<String> cbxStopBits = new JComboBox<String>(STOP_BITS);
	private final JTextField tfTcpHost = new JTextField(15);
	private final JTextField tfTcpPort = new JTextField(6);
	private final JTextField tfMqttHost = new JTextField(15);
	private final JTextField tfMqttPort = new JTextField(6);
	private final JTextField tfMqttClientId = new JTextField(15);
	private final JTextField tfMqttLogin = new JTextField(15);
	private final JPasswordField tfMqttPassword = new JPasswordField(15);
	private final JTextField tfMqttGateCID = new JTextField(15);
	private final JTextField tfDeviceId = new JTextField(4);
	private final JPanel pnlSerial, pnlTcp, pnlMqtt;
	private final JLabel lblError = new DialogErrorLabel("");
	private ActionListener listener;
	/**
	 * True while code is filling the controls, so fireChanged drops the listener events that this
	 * causes.
	 */
	private boolean inUpdate;

	public CommSettingsPanel()
	{
		// With hidemode 3, hidden sub-panels take no space, so switching the type collapses the
		// rows that are not used.
		super(new MigLayout("insets n n n n, hidemode 3", "[][grow]", ""));
		setBorder(BorderFactory.createTitledBorder(I18n.str(91)));
		cbxType = new JComboBox<String>(new String[] { I18n.str(93), I18n.str(94), I18n.str(95), I18n.str(96) });
		// This must come before addRow for cbxPort. addRow attaches the document listener to the
		// editor only when the combo is already editable, so otherwise typing a port name would
		// notify nobody.
		cbxPort.setEditable(true);

		pnlSerial = new JPanel(new MigLayout("insets 0", "[][grow]", ""));
		addRow(pnlSerial, 97, cbxPort);
		addRow(pnlSerial, 98, cbxBaud);
		addRow(pnlSerial, 99, cbxParity);
		addRow(pnlSerial, 100, cbxStopBits);

		pnlTcp = new JPanel(new MigLayout("insets 0", "[][grow]", ""));
		addRow(pnlTcp, 101, tfTcpHost);
		addRow(pnlTcp, 102, tfTcpPort);

		pnlMqtt = new JPanel(new MigLayout("insets 0", "[][grow]", ""));
		addRow(pnlMqtt, 103, tfMqttHost);
		addRow(pnlMqtt, 104, tfMqttPort);
		addRow(pnlMqtt, 105, tfMqttClientId);
		addRow(pnlMqtt, 106, tfMqttLogin);
		addRow(pnlMqtt, 107, tfMqttPassword);
		addRow(pnlMqtt, 108, tfMqttGateCID);

		addRow(this, 92, cbxType);
		add(pnlSerial, "span, growx, wrap");
		add(pnlTcp, "span, growx, wrap");
		add(pnlMqtt, "span, growx, wrap");
		addRow(this, 109, tfDeviceId);
		add(lblError, "span, wrap");
		// Shows the sub-panel for the initial selection, index 0, which is the serial mode.
		updatePanels();
	}

	/**
	 * Field initializers run before the constructor body, so both listeners already exist when the
	 * constructor's addRow calls attach them.
	 */
	private final ActionListener changed = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			fireChanged();
		}
	};

	private final DocumentListener edited = new DocumentListener()
	{
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			fireChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			fireChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			fireChanged();
		}
	};

	/**
	 * Adds a right-aligned localized label and the control as one row, then hooks the control into
	 * fireChanged. Combos report selection changes, and an editable combo also reports each
	 * keystroke in its editor. Text and password fields report changes to their document.
	 */
	private void addRow(JPanel pnl, int label, Component c)
	{
		pnl.add(new JLabel(I18n.str(label)), "al right");
		pnl.add(c, "growx, wrap");
		if (c instanceof JComboBox)
		{
			((JComboBox<?>) c).addActionListener(changed);
			if (((JComboBox<?>) c).isEditable())
				((JTextComponent) ((JComboBox<?>) c).getEditor().getEditorComponent()).getDocument().addDocumentListener(edited);
		}
		else
			((JTextComponent) c).getDocument().addDocumentListener(edited);
	}

	private void fireChanged()
	{
		if (inUpdate)
			return;
		// The panels are refreshed before the listener runs, so the listener sees the layout of
		// the current type.
		updatePanels();
		if (listener != null)
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "changed"));
	}

	private void updatePanels()
	{
		int type = cbxType.getSelectedIndex();
		pnlSerial.setVisible(type == RTU);
		pnlTcp.setVisible(type == TCP || type == RTU_OVER_TCP);
		pnlMqtt.setVisible(type == RTU_OVER_MQTT);
	}

	/** Called on every change of a value */
	public void setListener(ActionListener listener)
	{
		this.listener = listener;
	}

	/** Refresh the list of the serial ports of this computer; the entered port name stays */
	public void updatePortsList()
	{
		// The name is read before clearing, because removeAllItems drops the selection and with it
		// the typed name.
		String port = getPortName();
		inUpdate = true;
		try
		{
			cbxPort.removeAllItems();
			for (SerialPort p : SerialPort.getCommPorts())
				cbxPort.addItem(p.getSystemPortName());
			// On an editable combo this restores the name even when no current port has it.
			cbxPort.setSelectedItem(port);
		}
		finally
		{
			inUpdate = false;
		}
		// Sends one notification for the whole refresh instead of one per added item.
		fireChanged();
	}

	/** Set the controls to the last saved values */
	public void initControls()
	{
		inUpdate = true;
		try
		{
			// Clamps the stored type into 0..3. A stored 7 gives min(max(7,0),3) = 3, RTU over
			// MQTT, and a stored -2 gives 0, serial.
			cbxType.setSelectedIndex(Math.min(Math.max(Main.props.getInt(PROP_KEY + "type", RTU), 0), RTU_OVER_MQTT));
			cbxPort.setSelectedItem(Main.props.getString(PROP_KEY + "port", ""));
			// The baud combo is not editable, so a stored value that is not in BAUD_RATES leaves
			// the current selection as it is.
			cbxBaud.setSelectedItem(Main.props.getString(PROP_KEY + "baud", "9600"));
			// Parity is stored as its index rather than as text, and it is clamped to 0..2 in the
			// same way as the type.
			cbxParity.setSelectedIndex(Math.min(Math.max(Main.props.getInt(PROP_KEY + "parity", 0), 0), 2));
			cbxStopBits.setSelectedItem(Main.props.getString(PROP_KEY + "stopbits", "1"));
			tfTcpHost.setText(Main.props.getString(PROP_KEY + "host", ""));
			tfTcpPort.setText(Main.props.getString(PROP_KEY + "tcpport", "502"));
			tfMqttHost.setText(Main.props.getString(PROP_KEY + "mqtt.host", ""));
			tfMqttPort.setText(Main.props.getString(PROP_KEY + "mqtt.port", "1883"));
			tfMqttClientId.setText(Main.props.getString(PROP_KEY + "mqtt.clientid", "vics"));
			tfMqttLogin.setText(Main.props.getString(PROP_KEY + "mqtt.login", ""));
			tfMqttPassword.setText(Main.props.getString(PROP_KEY + "mqtt.password", ""));
			tfMqttGateCID.setText(Main.props.getString(PROP_KEY + "mqtt.gate", ""));
			tfDeviceId.setText(Main.props.getString(PROP_KEY + "id", "1"));
		}
		finally
		{
			inUpdate = false;
		}
		fireChanged();
	}

	/** Save the values to ide.properties */
	public void saveParams()
	{
		// Saves the controls as they stand, whether valid or not. Ports and the id are saved as
		// trimmed text, not as checked numbers.
		Main.props.saveInt(PROP_KEY + "type", cbxType.getSelectedIndex());
		Main.props.saveString(PROP_KEY + "port", getPortName());
		Main.props.saveString(PROP_KEY + "baud", (String) cbxBaud.getSelectedItem());
		Main.props.saveInt(PROP_KEY + "parity", getParity());
		Main.props.saveString(PROP_KEY + "stopbits", (String) cbxStopBits.getSelectedItem());
		Main.props.saveString(PROP_KEY + "host", getTcpHost());
		Main.props.saveString(PROP_KEY + "tcpport", tfTcpPort.getText().trim());
		Main.props.saveString(PROP_KEY + "mqtt.host", getMqttHost());
		Main.props.saveString(PROP_KEY + "mqtt.port", tfMqttPort.getText().trim());
		Main.props.saveString(PROP_KEY + "mqtt.clientid", getMqttClientId());
		Main.props.saveString(PROP_KEY + "mqtt.login", getMqttLogin());
		Main.props.saveString(PROP_KEY + "mqtt.password", getMqttPassword());
		Main.props.saveString(PROP_KEY + "mqtt.gate", getMqttGateCID());
		Main.props.saveString(PROP_KEY + "id", tfDeviceId.getText().trim());
	}

	private static int parseInt(JTextField tf, int min, int max)
	{
		// Unparsable text falls back to min - 1, which lies just below the range, so it fails the
		// check like any out-of-range value. With a range of 1..65535, "abc" gives 0 and "70000"
		// stays 70000, and both return -1.
		int i = Utils.StringToIntDef(tf.getText().trim(), min - 1);
		return i >= min && i <= max ? i : -1;
	}

	private static String invalid(int label)
	{
		// The message is string 111, then ": ", then the field's label with its colons removed.
		return I18n.str(111) + ": " + I18n.str(label).replace(":", "");
	}

	/** Check the values; the first error is shown under the controls */
	public boolean isDataValid()
	{
		// The checks run in order and stop at the first failure. Only the fields of the selected
		// type are checked, but the device id is checked for every type.
		String error = null;
		if (isRtu() && Utils.strEmpty(getPortName()))
			error = I18n.str(110);
		else if ((isTcp() || isRtuOverTcp()) && Utils.strEmpty(getTcpHost()))
			error = invalid(101);
		else if ((isTcp() || isRtuOverTcp()) && getTcpPort() < 0)
			error = invalid(102);
		else if (isRtuOverMqtt() && Utils.strEmpty(getMqttHost()))
			error = invalid(103);
		else if (isRtuOverMqtt() && getMqttPort() < 0)
			error = invalid(104);
		else if (isRtuOverMqtt() && Utils.strEmpty(getMqttGateCID()))
			error = invalid(108);
		else if (getDeviceId() < 0)
			error = invalid(109);
		// A null error clears the text and hides the label.
		lblError.setText(error);
		lblError.setVisible(error != null);
		return error == null;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Enables or disables the labels and controls of the form and of all three sub-panels,
		// whether visible or not. The sub-panels themselves are skipped, so their own enabled
		// state does not change.
		for (JPanel pnl : new JPanel[] { this, pnlSerial, pnlTcp, pnlMqtt })
			for (Component c : pnl.getComponents())
				if (!(c instanceof JPanel))
					c.setEnabled(enabled);
	}

	public boolean isRtu()
	{
		return cbxType.getSelectedIndex() == RTU;
	}

	public boolean isTcp()
	{
		return cbxType.getSelectedIndex() == TCP;
	}

	public boolean isRtuOverTcp()
	{
		return cbxType.getSelectedIndex() == RTU_OVER_TCP;
	}

	public boolean isRtuOverMqtt()
	{
		return cbxType.getSelectedIndex() == RTU_OVER_MQTT;
	}

	public String getPortName()
	{
		// For the editable combo this reads the editor's text, so a name that is still being typed
		// counts before it becomes the selection.
		Object item = cbxPort.isEditable() ? cbxPort.getEditor().getItem() : cbxPort.getSelectedItem();
		return item != null ? item.toString().trim() : "";
	}

	public int getBaudRate()
	{
		// Every item of BAUD_RATES is numeric, so parsing succeeds whenever an item is selected.
		return Integer.parseInt((String) cbxBaud.getSelectedItem());
	}

	/** 0 - none, 1 - odd, 2 - even */
	public int getParity()
	{
		return cbxParity.getSelectedIndex();
	}

	/** 1 or 2 */
	public int getStopBits()
	{
		// Index 0 or 1 of STOP_BITS becomes 1 or 2.
		return cbxStopBits.getSelectedIndex() + 1;
	}

	public String getTcpHost()
	{
		return tfTcpHost.getText().trim();
	}

	public int getTcpPort()
	{
		return parseInt(tfTcpPort, 1, 65535);
	}

	public String getMqttHost()
	{
		return tfMqttHost.getText().trim();
	}

	public int getMqttPort()
	{
		return parseInt(tfMqttPort, 1, 65535);
	}

	public String getMqttClientId()
	{
		return tfMqttClientId.getText().trim();
	}

	public String getMqttLogin()
	{
		return tfMqttLogin.getText().trim();
	}

	public String getMqttPassword()
	{
		// Unlike the other text getters, this one does not trim the password.
		return new String(tfMqttPassword.getPassword());
	}

	public String getMqttGateCID()
	{
		return tfMqttGateCID.getText().trim();
	}

	/** Modbus id of the controller */
	public int getDeviceId()
	{
		// Accepts 1..247 and returns -1 for anything else, which isDataValid reports as an error.
		return parseInt(tfDeviceId, 1, 247);
	}
}
