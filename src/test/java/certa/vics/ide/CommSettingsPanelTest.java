/*
 * Checks what CommSettingsPanel accepts for each connection kind, and that saveParams stores the
 * values for a new panel to restore. Fields are found by the translated text of the label just
 * before them.
 */
package certa.vics.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.I18n;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Connection settings: what each kind of connection needs, and the values kept in ide.properties */
public class CommSettingsPanelTest {

	@Test
	void validatesEachKindAndRestoresTheSavedValues() throws Exception {
		I18n.init();
		CommSettingsPanel p = new CommSettingsPanel();
		// A one-element array, so the listener lambda can count the events.
		int[] events = { 0 };
		p.setListener(e -> events[0]++);
		p.initControls();
		JComboBox<?> type = IdeDriver.find(p, JComboBox.class);
		type.setSelectedIndex(CommSettingsPanel.TCP);
		// Choosing a kind in the combo box must notify the listener.
		assertTrue(p.isTcp() && events[0] > 0);
		set(p, 101, "");
		set(p, 102, "502");
		set(p, 109, "1");
		assertFalse(p.isDataValid()); // no host
		set(p, 101, "127.0.0.1");
		set(p, 102, "70000");
		assertFalse(p.isDataValid()); // port out of range
		set(p, 102, "5020");
		set(p, 109, "0");
		assertFalse(p.isDataValid()); // Modbus ids are 1..247
		set(p, 109, "17");
		assertTrue(p.isDataValid());

		// Switching the kind keeps the TCP fields typed above; only the MQTT fields are filled in
		// here.
		type.setSelectedIndex(CommSettingsPanel.RTU_OVER_MQTT);
		set(p, 103, "127.0.0.1");
		set(p, 108, "");
		assertFalse(p.isDataValid()); // no gate
		set(p, 104, "1883");
		set(p, 108, "gate-1");
		assertTrue(p.isDataValid() && p.isRtuOverMqtt());
		assertEquals(1883, p.getMqttPort());

		// The kind is changed after the MQTT values were typed, so the restored panel must still
		// return both the TCP and the MQTT values.
		type.setSelectedIndex(CommSettingsPanel.RTU_OVER_TCP);
		p.saveParams();
		CommSettingsPanel q = new CommSettingsPanel();
		q.initControls();
		assertTrue(q.isRtuOverTcp());
		assertEquals("127.0.0.1", q.getTcpHost());
		assertEquals(5020, q.getTcpPort());
		assertEquals(17, q.getDeviceId());
		assertEquals("gate-1", q.getMqttGateCID());
	}

	/** Types into the text field that follows the label with that text key */
	static void set(CommSettingsPanel p, int label, String text) {
		JTextField tf = find(p, I18n.str(label));
		tf.setText(text);
	}

	/**
	 * Searches depth first for a JLabel with that text and returns the JTextField right after it
	 * in the same container, or null if there is none.
	 */
	static JTextField find(java.awt.Container c, String label) {
		java.awt.Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof javax.swing.JLabel && label.equals(((javax.swing.JLabel) cs[i]).getText()) && cs[i + 1] instanceof JTextField)
				return (JTextField) cs[i + 1];
			if (cs[i] instanceof java.awt.Container) {
				JTextField tf = find((java.awt.Container) cs[i], label);
				if (tf != null)
					return tf;
			}
		}
		return null;
	}
}
