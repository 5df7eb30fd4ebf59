/*
 * Shows one reusable dialog where the user picks communication settings for a Modbus slave and
 * starts polling it. The static showDialog either brings an already open PollDialog to the front
 * or fills and shows this dialog. The Start button saves the settings, hides the dialog and opens
 * PollDialog with the same settings panel. Escape, the window's close button and Start all go
 * through the close listener, so settings are saved before the dialog hides.
 */
package certa.vics.ide.modbus;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.ide.CommSettingsPanel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ConnectDialog extends IdeUtils.IdeDialog implements WindowListener {
  private static final long serialVersionUID = 1L;
  /**
   * Created lazily on first use and afterwards only hidden, so later calls reuse the same instance
   * and its controls.
   */
  private static ConnectDialog dialog = null;
  ModbusSlaveEditor modbus;
  CommSettingsPanel pnlComm;
  JButton btnStart;
  JTextPane lblFlashError;

  public static void showDialog (ModbusSlaveEditor modbus) {
    // While a poll window exists, it is restored if minimised and focused instead of opening this
    // dialog.
    if (PollDialog.dialog != null) {
      if ((PollDialog.dialog.getExtendedState() & Frame.ICONIFIED) != 0) {
        PollDialog.dialog.setExtendedState (Frame.NORMAL);
      }
      PollDialog.dialog.requestFocus();
    } else {
      if (dialog == null) {
        dialog = new ConnectDialog (MainFrame.instance);
      }
      try {
        // The target editor is replaced on each call because the dialog instance is shared.
        dialog.modbus = modbus;
        dialog.initControls();
        dialog.setLocationRelativeTo (dialog.getParent());
        dialog.pnlComm.updatePortsList();
        dialog.setVisible (true);
      } catch (Throwable ex) {
        Utils.ProcessException (ex, false);
        JOptionPane.showMessageDialog (MainFrame.instance, ex.getMessage(), I18n.str (21), JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * True while PollDialog.dialog is set, whether or not this dialog is visible.
   */
  public static boolean isDialogOpen () {
    return (PollDialog.dialog != null);
  }

  ActionListener close = new ActionListener() { @Override public void actionPerformed (ActionEvent e) {
    saveParams();
    setVisible (false);
  }};

  ActionListener update = new ActionListener() { @Override public void actionPerformed (ActionEvent e) {
    validData();
    pack();
  }};

  ActionListener start = new ActionListener() { @Override public void actionPerformed (ActionEvent e) {
    ConnectDialog.this.close.actionPerformed (null);
    PollDialog.showDialog (modbus, pnlComm, MainFrame.instance);
  }};

  public ConnectDialog (JFrame parent) {
    super(parent, I18n.str (419));
    // The close button does nothing by itself; windowClosing routes it through the close listener
    // so settings are saved.
    setDefaultCloseOperation (JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener (this);
    Container pane = getContentPane();
    pane.setLayout (new MigLayout("", "", ""));
    pnlComm = new CommSettingsPanel();
    pnlComm.setListener (update);
    btnStart = new JButton (I18n.str (420));
    btnStart.addActionListener(start);
    pane.add (pnlComm, "grow, span, wrap");
    pane.add (btnStart, "newline, span, alignx center");
    getRootPane().registerKeyboardAction (close, KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    pack();
    setResizable (false);
  }

  void initControls () {
    pnlComm.initControls();
    validData();
  }

  void saveParams () {
    pnlComm.saveParams();
  }

  boolean validData () {
    // Start is enabled only when the settings panel reports valid data; the update listener
    // registered on the panel calls this and then repacks.
    pack();
    boolean ok = pnlComm.isDataValid();
    btnStart.setEnabled (ok);
    return ok;
  }

  @Override public void windowOpened (WindowEvent e) {}
  @Override public void windowClosing (WindowEvent e) { close.actionPerformed (null); }
  @Override public void windowClosed (WindowEvent e) {}
  @Override public void windowIconified (WindowEvent e) {}
  @Override public void windowDeiconified (WindowEvent e) {}
  @Override public void windowActivated (WindowEvent e) {}
  @Override public void windowDeactivated (WindowEvent e) {}
}
