/*
 * Runs a whole user job on a program written from the PROGRAM text: it fills slave-profile
 * register tables, sets up an RS485 master with one request, assigns profiles to RS485, TCP and
 * USB slave ports, then saves. The saved text is checked for expected fragments and the flash
 * image for two byte runs. The file is then loaded again and every table and port control is read
 * back. A second save is compared with the first apart from the version line, and the Modbus map
 * export of the first profile is checked.
 */
package certa.vics.ide.ports;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.find;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.ide.MainFrame;
import certa.vics.ide.modbus.ModbusDriver;
import certa.vics.ide.modbus.ModbusSlaveEditor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortsJobTest {

	/**
	 * The declared RAM and Store variables are picked by short name below; Level(+) keeps its
	 * suffix as part of that name.
	 */
	public static final String PROGRAM = "FileVersion 600\nID Pumps_1\nTarget mentor30.devprops\nRam\n  b.Pump\n  b.Cmd\n"
			+ "  b.Done\n  i.Count = 5\n  i.Level(+)\n  i.Errors\n  f.Temp\nEndRam\nStore\n  f.SetPoint = 21.5 # room set point\n"
			+ "EndStore\nMain\nEndMain\nEnd\n";

	/** Job: map variables in two profiles, give the profiles to the ports, an RS485 master with a request; save, open. */
	@Test
	void mapPortsSaveOpen(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("pumps.vics");
		Files.writeString(file, PROGRAM);
		MainFrame mf = ModbusDriver.open(file);
		ModbusSlaveEditor me = mf.getModbusEditor();
		edt(() -> {
			mf.setEditor(MainFrame.MB_PROFILES_EDITOR);
			// Index n of a size combo gives n registers; after size 2 on the coils only row 1 gets
			// Cmd, and the empty row 0 is saved as coil0 0.
			ModbusDriver.setSize(me.inputs[0], 1);
			ModbusDriver.setVar(me.inputs[0], 0, "Pump");
			ModbusDriver.setSize(me.coils[0], 2);
			ModbusDriver.setVar(me.coils[0], 1, "Cmd");
			ModbusDriver.setSize(me.iregs[0], 1);
			ModbusDriver.setVar(me.iregs[0], 0, "Level(+)");
			ModbusDriver.setSize(me.hregs[0], 2);
			ModbusDriver.setVar(me.hregs[0], 0, "Count");
			ModbusDriver.setVar(me.hregs[0], 1, "Temp");
			// Digits 0.1 is saved as $ 1 and reads back as Temp/1; 0.01 on SetPoint gives $ 2.
			ModbusDriver.setDigits(me.hregs[0], 1, "0.1");
			ModbusDriver.setSize(me.coils[1], 1);
			ModbusDriver.setVar(me.coils[1], 0, "Done");
			ModbusDriver.setSize(me.hregs[1], 1);
			ModbusDriver.setVar(me.hregs[1], 0, "SetPoint");
			ModbusDriver.setDigits(me.hregs[1], 0, "0.01");

			mf.setEditor(MainFrame.PORTS_EDITOR);
			PortsEditor pe = mf.getPortsEditor();
			Rs485PortView rs1 = (Rs485PortView) pe.tabbedPane.getComponentAt(0);
			// Mode index 1 makes the first RS485 port a master, as the saved text and the reopened
			// combo show.
			rs1.cbxMode.setSelectedIndex(1);
			Rs485MasterParamsPanel m = rs1.masterParams;
			m.tfTimeout.setText("500");
			m.tfPause.setText("50");
			m.cbxVxModulesCount.setSelectedIndex(2);
			// addRequest creates the request that the following fields edit; function index 2 is
			// saved as function code 3, and start 100 over three registers reads back as addr
			// 100...102.
			m.addRequest.actionPerformed(null);
			m.cbxFunction.setSelectedIndex(2);
			m.tfSlaveId.setText("7");
			m.tfStartAddr.setText("100");
			m.cbxCmdVar.setSelectedItem(ModbusDriver.ref(m.cbxCmdVar.getModel(), "Cmd"));
			m.cbxResultVar.setSelectedItem(ModbusDriver.ref(m.cbxResultVar.getModel(), "Done"));
			m.cbxErrCountVar.setSelectedItem(ModbusDriver.ref(m.cbxErrCountVar.getModel(), "Errors"));
			// Row 1 of the request stays empty and is saved as a bare 0 between Temp and Count;
			// Temp is saved with $ 1 here too, though no digits are set in the request.
			ModbusDriver.setSize(m.requestRegisters, 3);
			ModbusDriver.setVar(m.requestRegisters, 0, "Temp");
			ModbusDriver.setVar(m.requestRegisters, 2, "Count");

			Rs485SlaveParamsPanel s2 = ((Rs485PortView) pe.tabbedPane.getComponentAt(1)).slaveParams;
			// Profile index 1 is saved as SLAVE 2 and index 2 as SLAVE 3; the redirect to the
			// first RS485 port adds the second number in SLAVE 2 1.
			s2.cbxSlaveProfile.setSelectedIndex(1);
			assertTrue(s2.cbRedirect.isVisible());
			s2.cbRedirect.doClick();
			s2.cbxRedirectTarget.setSelectedIndex(1);
			EthernetPortView eth = (EthernetPortView) pe.tabbedPane.getComponentAt(2);
			eth.slaveParams[0].cbxSlaveProfile.setSelectedIndex(1);
			// With this gateway box ticked, the saved RS485 1 line is expected to carry TCPGW; the
			// second TCP slave shows no such box after loading.
			eth.slaveParams[0].cbGateway.doClick();
			eth.slaveParams[1].cbxSlaveProfile.setSelectedIndex(2);
			((UsbPortView) pe.tabbedPane.getComponentAt(3)).slaveParams.cbxSlaveProfile.setSelectedIndex(2);
			mf.actions.save.actionPerformed(null);
		});
		String saved = Files.readString(file, StandardCharsets.UTF_8);
		// Each fragment is matched as a substring, so the blank lines between blocks and the order
		// within each block are part of the expectation.
		for (String s : new String[] {"ModbusSlave 1\n  input0 Ram.b.Pump\n  coil0 0\n  coil1 Ram.b.Cmd\n  ir0 Ram.i.Level(+)\n"
				+ "  hr0 Ram.i.Count\n  hr1 Ram.f.Temp $ 1\nEndModbusSlave\n\nModbusSlave 2\n  coil0 Ram.b.Done\n"
				+ "  hr0 Store.f.SetPoint $ 2\nEndModbusSlave\n",
				"Port RS485 1 TCPGW\n  MASTER 500 50 2\n  REQUEST 3 7 100 Ram.b.Cmd Ram.b.Done Ram.i.Errors\n"
				+ "    Ram.f.Temp $ 1\n    0\n    Ram.i.Count\nEndPort\n",
				"Port RS485 2\n  SLAVE 2 1\nEndPort\n\nPort TCP 1\n  SLAVE 2\nEndPort\n\nPort TCP 2\n  SLAVE 3\nEndPort\n"
				+ "\nPort USB\n  SLAVE 3\nEndPort\n"})
			assertTrue(saved.contains(s), saved);

		// in the image: the master profile (gateway + 2 modules, 1 request, timeout, pause), its request
		String flash = new String(mf.program.flash, StandardCharsets.ISO_8859_1);
		// Reading the image as ISO-8859-1 maps each byte to one char, so the byte runs can be
		// found with contains.
		assertTrue(flash.contains("\1\5\1\0\u00F4\1\62\0"));
		assertTrue(flash.contains("\3\7\144\0\3\0"));

		// open loads into the frame fetched again from the driver; the checks below keep using me,
		// the editor taken before the load.
		ModbusDriver.open(file);
		edt(() -> {
			assertEquals("Pump", ModbusDriver.names(me.inputs[0]));
			assertEquals("- Cmd", ModbusDriver.names(me.coils[0]));
			assertEquals("Level(+)", ModbusDriver.names(me.iregs[0]));
			assertEquals("Count Temp/1", ModbusDriver.names(me.hregs[0]));
			assertEquals("Done", ModbusDriver.names(me.coils[1]));
			assertEquals("SetPoint/2", ModbusDriver.names(me.hregs[1]));
			// The third profile was never filled, so its table has no rows and names returns an
			// empty string.
			assertEquals("", ModbusDriver.names(me.inputs[2]));
			PortsEditor pe = mf.getPortsEditor();
			Rs485PortView rs1 = (Rs485PortView) pe.tabbedPane.getComponentAt(0);
			assertEquals(1, rs1.cbxMode.getSelectedIndex());
			Rs485MasterParamsPanel m = rs1.masterParams;
			assertEquals("500", m.tfTimeout.getText());
			assertEquals("50", m.tfPause.getText());
			assertEquals(2, m.cbxVxModulesCount.getSelectedIndex());
			assertEquals(1, m.masterRequests.size());
			assertEquals("ID: 7, fn: 3, addr: 100...102", m.requestsList.getSelectedValue().toString());
			assertEquals("Cmd", m.cbxCmdVar.getSelectedItem().toString());
			assertEquals("Done", m.cbxResultVar.getSelectedItem().toString());
			assertEquals("Errors", m.cbxErrCountVar.getSelectedItem().toString());
			assertEquals("Temp/1 - Count", ModbusDriver.names(m.requestRegisters));
			Rs485SlaveParamsPanel s2 = ((Rs485PortView) pe.tabbedPane.getComponentAt(1)).slaveParams;
			assertEquals(1, s2.cbxSlaveProfile.getSelectedIndex());
			assertTrue(s2.cbRedirect.isSelected());
			// The redirect target is held as the port object itself, here the first RS485 port.
			assertEquals(mf.program.rs485Ports[0], s2.cbxRedirectTarget.getSelectedItem());
			EthernetPortView eth = (EthernetPortView) pe.tabbedPane.getComponentAt(2);
			assertEquals(1, eth.slaveParams[0].cbxSlaveProfile.getSelectedIndex());
			assertTrue(eth.slaveParams[0].cbGateway.isSelected());
			assertFalse(eth.slaveParams[1].cbGateway.isVisible());
			assertEquals(2, eth.slaveParams[1].cbxSlaveProfile.getSelectedIndex());
			assertEquals(2, ((UsbPortView) pe.tabbedPane.getComponentAt(3)).slaveParams.cbxSlaveProfile.getSelectedIndex());
			mf.saveVics(dir.resolve("again.vics").toFile(), true);
		});
		// Saving the reopened program must reproduce the first file; both sides drop the version
		// comment line before comparing.
		assertEquals(saved.replaceAll("# ViCS version.*\n", ""),
				Files.readString(dir.resolve("again.vics"), StandardCharsets.UTF_8).replaceAll("# ViCS version.*\n", ""));

		Path html = dir.resolve("map.html");
		edt(() -> mf.setEditor(MainFrame.MB_PROFILES_EDITOR));
		// The export blocks on the modal file chooser, so it runs through later; the chooser is
		// then filled and approved on the event thread before await.
		var done = later(() -> mf.actions.exportModbus.actionPerformed(null));
		JFileChooser fc = find(window(JDialog.class), JFileChooser.class);
		edt(() -> {
			fc.setSelectedFile(html.toFile());
			fc.approveSelection();
		});
		await(done);
		String doc = Files.readString(html, StandardCharsets.UTF_8);
		// Only the first profile, shown after open, is exported: the heading names file and
		// profile, x10 is expected for the one-digit Temp, and SetPoint from the second profile is
		// absent.
		assertTrue(doc.contains("<h1>pumps.vics - " + ModbusSlaveEditor.PROFILES[0]), doc);
		for (String s : new String[] {"Pump", "Cmd", "Level(+)", "Count", "x10"})
			assertTrue(doc.contains(s), s);
		assertFalse(doc.contains("SetPoint"));
	}

}
