/*
 * Runs the flash transfer off the event thread as a SwingWorker. The constructor runs on the
 * caller's thread: it sizes the progress bar from the Flash object and builds a transport from the
 * dialog's comm settings, with longer timeouts than the pre-check uses. doInBackground flashes
 * with this worker registered as progress listener. Steps travel through publish to process, and
 * done hands the collected error text to the dialog's flashDone.
 */
package certa.vics.ide;

import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuOverMqttTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransportJSerialComm;
import certa.modbus.client.TcpTransport;
import certa.vics.Utils;
import certa.vics.util.Flash;

import java.util.List;

import javax.swing.SwingWorker;

class FlashThread extends SwingWorker<Void, Integer> implements Flash.ProgressListener
{
  private final FlashDialog dialog;
  private final Flash program;
  ModbusClientTransport transport;
  int id;
  /**
   * Stays null on success; otherwise holds the message shown by flashDone.
   */
  private String result = null;
  
  public FlashThread(FlashDialog dialog, Flash program) throws Exception
  {
    this.dialog = dialog;
    this.program = program;
    // The total returned by initWriteProgress becomes the bar's maximum, so the steps published
    // later map onto it.
    dialog.progressBar.setMaximum(program.initWriteProgress());
    dialog.progressBar.setValue(0);
    CommSettingsPanel comm = dialog.pnlComm;
    if (comm.isRtu())
      transport = new RtuTransportJSerialComm(comm.getPortName(), comm.getBaudRate(), 8, comm.getParity(),
                                              comm.getStopBits(), 10000, 100);
    else if (comm.isTcp())
      transport = new TcpTransport(comm.getTcpHost(), comm.getTcpPort(), null, 0, 10000, 10000, 100, true);
    else if (comm.isRtuOverTcp())
      transport = new RtuOverTcpTransport(comm.getTcpHost(), comm.getTcpPort(), null, 0, 10000, 10000, 100, true);
    else if (comm.isRtuOverMqtt())
      transport = new RtuOverMqttTransport(comm.getMqttHost(), comm.getMqttPort(), comm.getMqttClientId(),
                                           comm.getMqttLogin(), comm.getMqttPassword(),
                                           comm.getMqttGateCID(), 15000, 100);
    else
      throw new Exception("Unknown transport");
    id = comm.getDeviceId();
  }

  @Override
  protected Void doInBackground() throws Exception
  {
    program.registerProgListener(this);
    try {
      // Errors are caught here instead of escaping the worker, so done always receives either null
      // or a readable message.
      program.flashBinaryData(transport, id);
    }
    catch (Throwable ex) {
      Utils.ProcessException(ex, false);
      result = FlashDialog.errorMessage(ex);
    }
    finally {
      // Unregistered in finally so the Flash object keeps no reference to this worker after the
      // transfer.
      program.registerProgListener(null);
    }
    return null;
  }
  
  @Override
  public void done()
  {
    dialog.flashDone(result);
  }

  @Override
  protected void process(List<Integer> steps)
  {
    // publish may merge several steps into one batch; only the last matters because the bar shows
    // the current position.
    Integer step = steps.get(steps.size()-1);
    dialog.progressBar.setValue(step);
  }

  // Flash.ProgressListener
  @Override
  public void updateStep(int step)
  {
    // Called on the worker thread; publish hands the value over to process on the event thread.
    publish(step);
  }

}
