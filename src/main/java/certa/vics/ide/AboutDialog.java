/*
 * Builds a modal information dialog that shows the program title, localized labels, the version
 * and its date, and details of the running JVM and operating system read from the management
 * beans, all in one HTML label. Clicking anywhere or pressing Escape, Enter or Space hides it.
 */
package certa.vics.ide;

import certa.vics.I18n;
import certa.vics.Version;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import javax.swing.JLabel;

public class AboutDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;

	public AboutDialog() {
		super(MainFrame.instance, I18n.str(43));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// shown.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		RuntimeMXBean rtb = ManagementFactory.getRuntimeMXBean();
		OperatingSystemMXBean osb = ManagementFactory.getOperatingSystemMXBean();
		add(new JLabel("<html><div style=\"text-align:center;padding:20px;\">" + 
						"<h1>ViCS</h1>" + 
						"(Virtual Commands System)<br><br>" + 
						"<h3>" + I18n.str(88) + "</h3><br><br>" + 
						I18n.str(89) + " <b>" + Version.version + "</b><br>(" + Version.date + ")<br><br>" + 
						"www.plc-tools.example<br>" + 
						"</div><div style=\"text-align:left;padding:10px;\">" + 
						"Java:<br>" + 
						rtb.getVmName() + " " + rtb.getSpecVersion() + " (" + rtb.getVmVersion() + ") by " + rtb.getVmVendor() + 
						"<br><br>" + 
						I18n.str(90) + "<br>" + 
						osb.getName() + " (" + osb.getVersion() + "), " + osb.getArch() + 
						"<br></div></html>"), BorderLayout.CENTER);
		// Packed after the label is added so the window fits the HTML content.
		pack();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// This only hides the dialog; DISPOSE_ON_CLOSE applies when the window is closed
				// through its frame.
				AboutDialog.this.setVisible(false);
			}
		});			
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				if( (key == KeyEvent.VK_ESCAPE) || (key == KeyEvent.VK_ENTER) || (key == KeyEvent.VK_SPACE) )				
					AboutDialog.this.setVisible(false);
			}
		});		
	}
}
