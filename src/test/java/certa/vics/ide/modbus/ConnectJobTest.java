/*
 * Runs the Modbus connect and poll jobs against an in-process StandIn server. The test fills the
 * server's register tables, writes a .vics program with a slave profile, an alarm and a schedule,
 * opens it, and connects through ConnectDialog using TCP settings stored in Main.props.
 * PollDialog.dialog is the shared handle: connect waits until it exists with its status panel
 * visible, and close sends a window-closing event and waits until it is null again. Table values
 * are read from the models and awaited with until, because polling runs on its own schedule.
 */
package certa.vics.ide.modbus;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.find;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.window;
import static certa.vics.ide.modbus.ModbusDriver.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.modbus.client.StandIn;
import certa.modbus.server.RegistersTable;
import certa.vics.I18n;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectJobTest {

	/**
	 * The profile maps input 0 to Pump, coil 1 to Cmd, input register 0 to Level (+), and holding
	 * registers 0 and 1 to Count and Temp. Temp carries "$ 1" and is shown with one decimal, so
	 * 215 reads as 21.5.
	 */
	static final String PROGRAM = "FileVersion 600\nID Pumps_2\nTarget mentor30.devprops\nRam\n  A b.Overheat\n  b.Pump\n"
			+ "  b.Cmd\n  i.Count = 5\n  i.Level(+)\n  f.Temp\n  b.En\nEndRam\nStore\n  f.SetPoint = 21.5\nEndStore\n"
			+ "ModbusSlave 1\n  input0 Ram.b.Pump\n  coil0 0\n  coil1 Ram.b.Cmd\n  ir0 Ram.i.Level(+)\n  hr0 Ram.i.Count\n"
			+ "  hr1 Ram.f.Temp $ 1\nEndModbusSlave\nSchedule 1\n  strict 1\n  var Store.f.SetPoint\n  digits 1\n  min 5.0\n"
			+ "  max 30.0\n  enable Ram.b.En\n  day1 800:21.5\nEndSchedule\nMain\nEndMain\nEnd\n";

	/** Connect as the user does: the settings saved last time, Start in the connect dialog. */
	static void start(int port) throws Exception {
		// The settings are stored before the action so the connect dialog opens with them, as it
		// would after an earlier session.
		Main.props.saveInt("comm.type", 1); // Modbus TCP
		Main.props.saveString("comm.host", "127.0.0.1");
		Main.props.saveString("comm.tcpport", "" + port);
		Main.props.saveString("comm.id", "1");
		// The action does not return until ConnectDialog closes, and the poll window may still be
		// starting when await returns, so connect then waits with until.
		var done = later(() -> MainFrame.instance.actions.connectModbus.actionPerformed(null));
		ConnectDialog d = window(ConnectDialog.class);
		edt(() -> d.btnStart.doClick());
		await(done);
	}

	static PollDialog connect(int port) throws Exception {
		start(port);
		until(() -> PollDialog.dialog != null && PollDialog.dialog.pnlStatusStats.isVisible());
		return PollDialog.dialog;
	}

	static String value(ModbusRegsTable t, int row) {
		return (String) t.model.getValueAt(row, ModbusRegsTable.COL_VALUE);
	}

	/** Job: the poll window shows the profile's registers, writes a coil and a holding register; archive, schedule; reconnect. */
	@Test
	void connectPollWriteReconnect(@TempDir Path dir) throws Exception {
		// The first port that StandIn returns is used.
		int port = StandIn.start()[0];
		RegistersTable di = StandIn.table("dInputs"), coils = StandIn.table("coils"), hr = StandIn.table("hRegs");
		RegistersTable ir = StandIn.table("aInputs");
		di.setBool(0, true);
		// 0xFFF6 is 65526; Level is marked (+), so the table must show the unsigned value.
		ir.setInt(0, 0xFFF6);
		hr.setInt(0, 7);
		hr.setInt(1, 215);
		ir.setInt(16000, 0); // archive: record 0 = alarm 0 (Overheat) at 2024-03-05 06:07:08
		long ts = 24 * 32140800L + 2 * 2678400 + 4 * 86400 + 6 * 3600 + 7 * 60 + 8;
		// The seconds count is split across two registers: the low 16-bit word at 16001 and the
		// high word at 16002.
		ir.setInt(16001, (int) ts & 0xFFFF);
		ir.setInt(16002, (int) (ts >> 16));
		hr.setInt(1000, 1); // schedule 1: weekly, Monday mode 2, event 08:00 21.5
		hr.setInt(1001, 2);
		hr.setInt(1002, 800);
		hr.setInt(1004, 215);

		Path file = dir.resolve("pumps.vics");
		Files.writeString(file, PROGRAM);
		MainFrame mf = ModbusDriver.open(file);
		edt(() -> mf.setEditor(MainFrame.MB_PROFILES_EDITOR));
		PollDialog pd = connect(port);
		try {
			// The first poll must deliver input 0 as 1, from di.setBool(0, true).
			until(() -> "1".equals(value(pd.inputs, 0)));
			assertEquals("127.0.0.1:" + port, pd.lblStatusPort.getText());
			edt(() -> pd.tabbedPane.setSelectedIndex(2));
			until(() -> "65526".equals(value(pd.iregs, 0))); // "(+)": unsigned

			edt(() -> pd.tabbedPane.setSelectedIndex(1));
			until(() -> "0".equals(value(pd.coils, 1)));
			// Editing coil 1 in the table writes it to the server; the poll then shows 1, and the
			// server's coil is set.
			edt(() -> pd.coils.model.setValueAt("1", 1, ModbusRegsTable.COL_VALUE));
			until(() -> "1".equals(value(pd.coils, 1)));
			assertTrue(coils.getBool(1));
			edt(() -> pd.tabbedPane.setSelectedIndex(3));
			until(() -> "21.5".equals(value(pd.hregs, 1)));
			edt(() -> pd.hregs.model.setValueAt("-3.5", 1, ModbusRegsTable.COL_VALUE));
			until(() -> "-3.5".equals(value(pd.hregs, 1)));
			// -3.5 with one decimal is stored as -35, which as an unsigned 16-bit word is 65536 -
			// 35 = 65501, or 0xFFDD. Register 0 keeps 7.
			assertEquals(0xFFDD, hr.getInt(1));
			assertEquals("7", value(pd.hregs, 0));

			edt(() -> pd.tabbedPane.setSelectedIndex(4));
			// Column 2 of an archive row holds the alarm name and column 1 the time; row 1 has no
			// time, because only one record is shown.
			until(() -> "Overheat".equals(pd.archive.model.getValueAt(0, 2)));
			assertEquals("2024-03-05 06:07:08", pd.archive.model.getValueAt(0, 1));
			assertNull(pd.archive.model.getValueAt(1, 1));
			edt(() -> pd.tabbedPane.setSelectedIndex(5));
			ModbusScheduleTable st = pd.schedules.get(0);
			// cells[0][1] holds the 800 event time from register 1002, and cells[0][0] holds mode
			// 2 from register 1001.
			until(() -> st.cells[0][1].i1 == 800);
			assertEquals("08:00   21.5", st.cellText(1, 0));
			assertEquals(2, st.cells[0][0].i1);
			assertEquals(I18n.str(388), st.lblType.getText());
		} finally {
			close();
		}
		// pd still refers to the closed window, so its Refresh button can be clicked after the
		// disconnect.
		edt(() -> pd.archive.btnRefresh.doClick()); // after the disconnect: nothing to refresh
		// The value changes while disconnected, so the second connection must read 8, not the 7 it
		// showed before.
		hr.setInt(0, 8);
		PollDialog again = connect(port);
		try {
			edt(() -> again.tabbedPane.setSelectedIndex(3));
			until(() -> "8".equals(value(again.hregs, 0)));
		} finally {
			close();
		}
	}

	/** Closes the poll window as the user does: the connection stops */
	static void close() throws Exception {
		// With no window open there is nothing to close, and until returns once the handle is
		// null.
		PollDialog pd = PollDialog.dialog;
		if (pd != null)
			edt(() -> pd.dispatchEvent(new WindowEvent(pd, WindowEvent.WINDOW_CLOSING)));
		until(() -> PollDialog.dialog == null);
	}

	/** A controller that does not answer: the error is shown, the window stays without a connection. */
	@Test
	void noController(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("pumps.vics");
		Files.writeString(file, PROGRAM);
		ModbusDriver.open(file);
		int port;
		// The socket binds a free port and is closed right away, so nothing listens there and the
		// connection attempt fails.
		try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		start(port);
		// The error box is answered with OK. The poll window stays open with no connection, and
		// Refresh in the archive tab must then run without one.
		JOptionPane error = find(window(JDialog.class), JOptionPane.class);
		edt(() -> error.setValue(JOptionPane.OK_OPTION));
		PollDialog pd = PollDialog.dialog;
		assertNull(pd.connection);
		edt(() -> {
			pd.tabbedPane.setSelectedIndex(4);
			pd.archive.btnRefresh.doClick();
		});
		close();
	}

}
