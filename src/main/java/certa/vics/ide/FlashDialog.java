/*
 * Flashes the current project into a controller over Modbus, through one shared dialog that is
 * reused between calls. showDialog rebuilds the program's binary data and writes a text dump of
 * its source and binary into the application root directory. It then resets the dialog's controls
 * and shows it. The flash button checks the communication settings, runs a synchronous pre-check
 * against the controller, then hands the transfer to a FlashThread, which moves progressBar and
 * calls flashDone at the end. The dialog cannot be closed while pnlProgress is visible.
 */
package certa.vics.ide;

import certa.modbus.client.ModbusClient;
import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuOverMqttTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransportJSerialComm;
import certa.modbus.client.TcpTransport;
import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.util.ExportSource;
import certa.vics.util.Flash;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class FlashDialog extends IdeUtils.IdeDialog implements WindowListener
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Created lazily by showDialog and then reused; checkController reads the comm panel through
   * this field rather than through this, which is the same object when the dialog is the shared
   * instance.
   */
  private static FlashDialog dialog = null;
  private Program program;

  CommSettingsPanel pnlComm;
  JButton btnFlash;
  JPanel pnlProgress;
  JProgressBar progressBar;
  JPanel pnlError;
  JTextPane lblFlashError;
  
  public static void showDialog()
  {
    // Only the first call builds the window; later calls just reinitialise its controls before
    // showing it.
    if (dialog == null)
      dialog = new FlashDialog(MainFrame.instance);
    try {
      MainFrame.instance.updateProgram(null);
      Program program = MainFrame.instance.program;
      // makeBinaryData runs before dumpBinaryData below, which prints that data, and before the
      // dialog can start a flash.
      program.makeBinaryData();
      // A failure while writing the dump is only logged, and the dialog still opens.
      try {
        PrintWriter pw = new PrintWriter(Utils.RootDir + File.separatorChar + "flash_data.dump", "UTF-8");
        try {
          ExportSource.printSource(program, pw, false);
          pw.println("\n");
          program.dumpBinaryData(pw);
        }
        finally {
          // Closed in finally so the file is released even when printing throws.
          pw.close();
        }
      }
      catch (Exception ex) {
        Utils.ProcessException(ex, false);
      }
      dialog.program = program;
      dialog.initControls();
      dialog.setLocationRelativeTo(dialog.getParent());
      dialog.pnlComm.updatePortsList();
      dialog.setVisible(true);
    }
    catch (Throwable ex) {
      Utils.ProcessException(ex, false);
      JOptionPane.showMessageDialog(MainFrame.instance, ex.getMessage(), I18n.str(21), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Shared by the Esc key and the window close button. It is ignored while a flash runs (progress
   * panel visible); otherwise it saves the comm settings and only hides the dialog, so showDialog
   * can reuse it.
   */
  ActionListener close = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (!pnlProgress.isVisible()) {
        saveParams();
        setVisible(false);
      }
    }
  };
  
  /**
   * Given to the comm panel as its change listener; re-validating enables or disables the flash
   * button, then the dialog is resized.
   */
  ActionListener update = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      validData();
      pack();
    }
  };
  
  /**
   * Opens a short-lived Modbus connection with the selected transport and reads the controller's
   * identity in one request. Returns null when flashing may go ahead, otherwise a message for the
   * error panel. May show a yes/no prompt, and keeps a wait cursor while it runs.
   */
  private String checkController()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      ModbusClientTransport transport;
      CommSettingsPanel comm = dialog.pnlComm;
      if (comm.isRtu())
        transport = new RtuTransportJSerialComm(comm.getPortName(), comm.getBaudRate(), 8, comm.getParity(),
                                                comm.getStopBits(), 2000, 100);
      else if (comm.isTcp())
        transport = new TcpTransport(comm.getTcpHost(), comm.getTcpPort(), null, 0, 10000, 2000, 100, true);
      else if (comm.isRtuOverTcp())
        transport = new RtuOverTcpTransport(comm.getTcpHost(), comm.getTcpPort(), null, 0, 10000, 2000, 100, true);
      else if (comm.isRtuOverMqtt())
        transport = new RtuOverMqttTransport(comm.getMqttHost(), comm.getMqttPort(), comm.getMqttClientId(),
                                             comm.getMqttLogin(), comm.getMqttPassword(),
                                             comm.getMqttGateCID(), 8000, 100);
      else
        return "Unknown transport";
      int id = comm.getDeviceId();
      ModbusClient mc = new ModbusClient();
      try {
        mc.setTransport(transport);
        // Reads 18 input registers from 6000, so 6000 to 6017 arrive in one response: model id,
        // firmware, program name words (6004 to 6011) and state flags (6017) are taken from it
        // below.
        mc.InitReadAInputsRequest(id, 6000, 18);
        try {
          // A failed exchange returns the client's own result text, not an exception.
          if (!mc.execRequest())
            return mc.getResultAsString();
          if (mc.getResponseRegister(6000, false) != program.device.ModelId)  // wrong controller model?
            return I18n.str(113);
          // Firmware is major*100+minor: a value of 305 is compared as 3 against
          // program.device.Firmware and reported as "3.5".
          int fw = mc.getResponseRegister(6001, false);
          if (fw/100 != program.device.Firmware)
            return I18n.str(114) + " " + (fw/100) + "." + (fw%100);
          // program present in the device and its name doesn't match the project name - ask user
          int state = mc.getResponseRegister(6017, true);
          // Only when bit 0x20 of register 6017 is set is the stored name read and compared. On a
          // mismatch, any answer but Yes, including closing the prompt, cancels the flash.
          if ((state & 0x20) != 0) {
            String name = Program.regsToProgName(mc.getResponseRegister(6004, true), mc.getResponseRegister(6005, true),
                                                 mc.getResponseRegister(6006, true), mc.getResponseRegister(6007, true),
                                                 mc.getResponseRegister(6008, true), mc.getResponseRegister(6009, true),
                                                 mc.getResponseRegister(6010, true), mc.getResponseRegister(6011, true));
            if (!name.equals(program.getProgId())) {
              int n = JOptionPane.showOptionDialog(this, "<html>" + I18n.str(115) + " (<b>" + name + "</b>).<br>" + I18n.str(116) + "</html>",
                                                 I18n.str(0), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
              if (n != JOptionPane.YES_OPTION)
                return I18n.str(117);  // cancelled by user
            }
          }
          return null;  // everything is ok, flash
        }
        catch (Exception e) {
          Utils.ProcessException(e, "checkController()", false);
          return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
      }
      finally {
        // On every outcome the client is closed and the calling thread then pauses one second
        // before returning; an interrupt ends the pause early and is ignored.
        mc.close();
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException e) {
        }
      }
    }
    finally {
      // Restored in the outer finally, so the wait cursor is cleared even on the early "Unknown
      // transport" return.
      setCursor(null);
    }
  }
  
  /**
   * Order matters: validate, clear the old error, pre-check, then lock the UI (panel disabled,
   * progress shown, button disabled) before starting the worker; flashDone undoes each of these
   * steps.
   */
  ActionListener flash = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (!validData()) {
        setErrorMessage(I18n.str(112));
        return;
      }
      setErrorMessage(null);
      // check, if the controller can be flashed now
      String error = checkController();
      if (error != null) {
        setErrorMessage(error);
        return;
      }
      pnlComm.setEnabled(false);
      pnlProgress.setVisible(true);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      btnFlash.setEnabled(false);
      pack();
      // The FlashThread constructor can throw (unknown transport, progress setup); flashDone is
      // then called directly so the UI is unlocked again.
      Flash flash = new Flash(program);
      try {
        FlashThread t = new FlashThread(dialog, flash);
        t.execute();
      }
      catch (Throwable ex) {
        Utils.ProcessException(ex, false);
        flashDone(errorMessage(ex));
      }
    }
  };

  /**
   * Falls back to the exception's simple class name when Utils.strEmpty reports the message empty;
   * a NullPointerException without a message yields "NullPointerException".
   */
  static String errorMessage(Throwable ex)
  {
    String msg = ex.getMessage();
    if (Utils.strEmpty(msg))
      msg = ex.getClass().getSimpleName();
    return msg;
  }

  /**
   * Called from FlashThread.done on the event thread. A null result hides the error panel, and the
   * flash button comes back only if the comm settings are still valid.
   */
  public void flashDone(String result)
  {
    pnlComm.setEnabled(true);
    pnlProgress.setVisible(false);
    setCursor(null);
    setErrorMessage(result);
    btnFlash.setEnabled(pnlComm.isDataValid());
    pack();
  }
  
  public FlashDialog(JFrame parent)
  {
    super(parent, I18n.str(118));
    // Closing is routed through windowClosing and the close listener, which can refuse while a
    // flash runs.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(this);
    Container pane = getContentPane();
    pane.setLayout( new MigLayout("","","") );
    // components
    pnlComm = new CommSettingsPanel();
    pnlComm.setListener(update);
    btnFlash = new JButton(I18n.str(119));
    btnFlash.addActionListener(flash);
    JButton btnHelp = new JButton(MainFrame.instance.actions.flashHelp);
    btnHelp.setFocusable(false);
    // Clears the action's text on this button, leaving only what else the action supplies.
    btnHelp.setText("");
    pnlProgress = new JPanel(new MigLayout("", "[grow]", ""));
    pnlProgress.setBorder(BorderFactory.createTitledBorder(I18n.str(120)));
    // The range 0 to 100 is only initial; FlashThread replaces the maximum with the total step
    // count of the flash.
    progressBar = new JProgressBar(0, 100);
    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    pnlProgress.add(progressBar, "newline, growx, hidemode 3");
    pnlError = new JPanel(new MigLayout("","[]","[]"));
    pnlError.setBorder(BorderFactory.createTitledBorder(I18n.str(21)));
    lblFlashError = new JTextPane();
    lblFlashError.setForeground(Color.RED);
    lblFlashError.setEditable(false);
    pnlError.add(lblFlashError,"");
    // layout
    pane.add(pnlComm, "grow, span, wrap");
    pane.add(btnHelp, "newline, alignx left");
    pane.add(btnFlash, "span, alignx right");
    // MigLayout's hidemode 3 makes hidden panels take no space, so pack shrinks the dialog when
    // the progress or error panel is hidden.
    pane.add(pnlProgress, "grow, span, wrap, hidemode 3");
    pane.add(pnlError, "grow, span, hidemode 3");
    // esc key = close
    getRootPane().registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // compute suitable size
    pack();
    setResizable(false);
  }

  /**
   * A null or empty message hides the error panel. Otherwise the text pane gets the progress bar's
   * current width and its preferred height at that width, so the text follows the bar's width.
   */
  public void setErrorMessage(String msg)
  {
    if (!Utils.strEmpty(msg)) {
      int w = progressBar.getWidth();
      lblFlashError.setMaximumSize(new Dimension(w, 500));
      lblFlashError.setText(msg);
      int h = lblFlashError.getPreferredSize().height;
      lblFlashError.setSize(w, h);
      pnlError.setVisible(true);
    }
    else
      pnlError.setVisible(false);
    pack();
  }
  
  JLabel setupError(JLabel lbl)
  {
    // Colours the label red and returns the same label so the call can be nested inside an add.
    lbl.setForeground(Color.RED);
    return lbl;
  }

  /**
   * Run by showDialog on every opening: reloads the comm settings, hides the progress and error
   * panels, and sets the flash button from the settings' validity.
   */
  void initControls()
  {
    pnlComm.initControls();
    pnlProgress.setVisible(false);
    setErrorMessage(null);
    validData();
  }

  void saveParams()
  {
    pnlComm.saveParams();
  }

  /**
   * Packs first, then enables the flash button exactly when the comm panel reports valid data, and
   * returns that same flag.
   */
  boolean validData() {
    pack();
    boolean ok = pnlComm.isDataValid();
    btnFlash.setEnabled(ok);
    return ok;
  }

  @Override
  public void windowOpened(WindowEvent e) {
  }

  @Override
  public void windowClosing(WindowEvent e) {
    // Closing the window behaves exactly like pressing Esc, including the refusal while flashing.
    close.actionPerformed(null);
  }

  @Override
  public void windowClosed(WindowEvent e) {
  }

  @Override
  public void windowIconified(WindowEvent e) {
  }

  @Override
  public void windowDeiconified(WindowEvent e) {
  }

  @Override
  public void windowActivated(WindowEvent e) {
  }

  @Override
  public void windowDeactivated(WindowEvent e) {
  }
}
