package certa.vics.ide;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.find;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.window;
import static certa.vics.ide.modbus.ModbusDriver.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.modbus.client.StandIn;
import certa.modbus.client.TcpTransport;
import certa.vics.I18n;
import certa.vics.ide.modbus.ModbusDriver;
import certa.vics.modbus.VicsModbusClient;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlashJobTest {

	/**
	 * %s takes the program ID. The same text with another ID is another program for the
	 * controller.
	 */
	static final String PROGRAM = "FileVersion 600\nID %s\nTarget mentor30.devprops\nRam\n  b.Pump\n  i.Count = 5\nEndRam\n"
			+ "Store\n  f.SetPoint = 21.5\nEndStore\nModbusSlave 1\n  hr0 Store.f.SetPoint $ 1\nEndModbusSlave\nMain\nEndMain\nEnd\n";

	static MainFrame open(Path dir, String id) throws Exception {
		Path file = dir.resolve(id + ".vics");
		// The ID is also the file name.
		Files.writeString(file, String.format(PROGRAM, id));
		return ModbusDriver.open(file);
	}

	/** The question the IDE asks (a modal option pane), if one shows within the time */
	static JOptionPane question(int ms) throws Exception {
		// Polls every 50 ms, ms/50 times. With ms 0 it does not look at all and returns null.
		for (int i = 0; i < ms / 50; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && find(w, JOptionPane.class) != null)
					return find(w, JOptionPane.class);
		return null;
	}

	/**
	 * File > Write with these connection settings (saved as the last ones used); the question, if asked, gets the answer.
	 * @return the error the dialog shows, null if written
	 */
	static String write(Map<String, String> comm, int answer) throws Exception {
		// The settings are merged into the saved ones, so a later call can pass only comm.tcpport
		// and keep the type and host from before.
		comm.forEach(Main.props::saveString);
		// The flash action opens a modal dialog, so it runs without blocking this thread, which
		// must drive the dialog.
		var done = later(() -> MainFrame.instance.actions.flash.actionPerformed(null));
		FlashDialog d = window(FlashDialog.class);
		var click = later(() -> d.btnFlash.doClick());
		// A negative answer means no question is expected, so nothing is waited for.
		JOptionPane q = question(answer < 0 ? 0 : 5000);
		if (q != null)
			edt(() -> q.setValue(answer));
		await(click);
		// The write has finished once the progress panel is hidden.
		until(() -> !d.pnlProgress.isVisible());
		String error = d.pnlError.isVisible() ? d.lblFlashError.getText() : null;
		// Read before the dialog is closed.
		int[] progress = {d.progressBar.getValue(), d.progressBar.getMaximum()};
		edt(() -> d.close.actionPerformed(null));
		await(done);
		if (error == null)
			assertEquals(progress[1], progress[0], Arrays.toString(progress));
		return error;
	}

	/** What the stand-in on that TCP port holds: its flash (function 101, as MemoryTool reads it) */
	static byte[] flash(int port, int size) throws Exception {
		VicsModbusClient mc = new VicsModbusClient();
		mc.setTransport(new TcpTransport("127.0.0.1", port, null, 0, 2000, 2000, 0, true));
		byte[] b = new byte[size];
		// Reads in chunks of at most 200 bytes. For size 450 that is 200, 200 and 50.
		for (int a = 0; a < size; a += 200) {
			mc.InitReadMemRequest(1, 49, 6, VicsModbusClient.MEM_TYPE_FLASH, a, Math.min(200, size - a));
			assertTrue(mc.execRequest(), mc.getResultAsString());
			// The data starts at offset 2 of the response PDU.
			mc.readFromPdu(2, Math.min(200, size - a), b, a);
		}
		mc.close();
		return b;
	}

	/** Job: write the program over TCP, RTU over TCP, RTU (a pty bridged by socat, its path typed) and RTU over MQTT */
	@Test
	void writeOverEachConnection(@TempDir Path dir) throws Exception {
		try (StandIn.Broker broker = StandIn.broker()) {
			// ports[0] is used for TCP. ports[1] serves RTU over TCP and is what the tty bridge
			// connects to.
			int[] ports = StandIn.start("--mqtt", "127.0.0.1:" + broker.port(), "--gate", "GATE9");
			// Makes the device path dir/tty used by the RTU write.
			Process socat = StandIn.bridge(dir.resolve("tty"), ports[1]);
			try {
				MainFrame mf = open(dir, "Pumps_A");
				assertNull(write(Map.of("comm.type", "1", "comm.host", "127.0.0.1", "comm.tcpport", "" + ports[0],
						"comm.id", "1"), -1));
				byte[] image = mf.program.flash;
				assertArrayEquals(image, flash(ports[0], image.length));
				assertEquals(0x20, StandIn.table("aInputs").getInt(6017));
				// Cleared so the next three writes must each set it again before the final check.
				StandIn.table("aInputs").setInt(6017, 0); // as if cleared: each connection writes it anew
				assertNull(write(Map.of("comm.type", "2", "comm.tcpport", "" + ports[1]), -1));
				assertNull(write(Map.of("comm.type", "0", "comm.port", dir.resolve("tty").toString()), -1));
				assertNull(write(Map.of("comm.type", "3", "comm.mqtt.host", "127.0.0.1", "comm.mqtt.port", "" + broker.port(),
						"comm.mqtt.gate", "GATE9"), -1));
				assertArrayEquals(image, flash(ports[0], image.length));
				assertEquals(0x20, StandIn.table("aInputs").getInt(6017));
			} finally {
				// socat is stopped even when a write fails.
				socat.destroy();
			}
		}
	}

	/** The dialog checks model and firmware, and asks before it writes over another program */
	@Test
	void checksTheControllerFirst(@TempDir Path dir) throws Exception {
		// A controller of another model is refused before anything is written.
		int port = StandIn.start("--model", "50")[0];
		open(dir, "Pumps_A");
		Map<String, String> tcp = Map.of("comm.type", "1", "comm.host", "127.0.0.1", "comm.tcpport", "" + port);
		assertEquals(I18n.str(113), write(tcp, -1));
		port = StandIn.start("--firmware", "512")[0];
		// The firmware version is shown with two decimals: 512 appears as "5.12".
		assertEquals(I18n.str(114) + " 5.12", write(Map.of("comm.tcpport", "" + port), -1));

		port = StandIn.start()[0];
		tcp = Map.of("comm.tcpport", "" + port);
		assertNull(write(tcp, -1));
		// Keeps the head of the flash as written by Pumps_A.
		byte[] a = flash(port, 64);
		// Another program ID, so writing it over Pumps_A must ask first.
		open(dir, "Pumps_B");
		assertEquals(I18n.str(117), write(tcp, JOptionPane.NO_OPTION));
		// Answering No must leave the flash untouched.
		assertArrayEquals(a, flash(port, 64));
		assertNull(write(tcp, JOptionPane.YES_OPTION));
		// The program ID sits at flash bytes 15..30, 16 bytes in CP866, padded with spaces, and
		// with the underscore shown as a space.
		assertEquals("Pumps B         ", new String(flash(port, 31), 15, 16, "CP866"));
		// The controller already holds this ID, so no question is asked.
		assertNull(write(tcp, -1)); // the same program again: no question
	}

}
