/*
 * Runs the Modbus polling loop for PollDialog on a SwingWorker background thread. The constructor
 * sizes register tables from the dialog's lists, builds a transport for the chosen connection kind
 * and starts the worker. Each pass optionally reloads the archive, services the selected schedule,
 * reads the table chosen by regType (first writing pending values for coils and holding
 * registers), then publishes so the dialog refreshes on the event thread. The UI steers it through
 * synchronized setters and volatile flags; stop ends the loop after the current pass, and done
 * reports disconnection with any error text.
 */
package certa.vics.ide.modbus;

import certa.modbus.client.ModbusClient;
import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuOverMqttTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransportJSerialComm;
import certa.modbus.client.TcpTransport;
import certa.vics.Utils;
import certa.vics.ide.CommSettingsPanel;

import java.util.List;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConnectionThread extends SwingWorker<Void, Void> {
  private static final Logger log = LoggerFactory.getLogger (ConnectionThread.class);
  ModbusClientTransport transport;
  int id;
  PollDialog dialog;
  volatile boolean done;
  public int requestsCount;
  public int errorsCount;

  public ConnectionThread (PollDialog dialog) {
    this.dialog = dialog;
    inputs = createRegs (dialog.inputs.list.size());
    coils = createRegs (dialog.coils.list.size());
    iregs = createRegs (dialog.iregs.list.size());
    hregs = createRegs (dialog.hregs.list.size());
    schedule = createRegs (260);
    archive = createRegs (768);

    try {
      CommSettingsPanel comm = dialog.comm;
      if (comm.isRtu()) {
        transport = new RtuTransportJSerialComm (comm.getPortName(), comm.getBaudRate(),
          8,
          comm.getParity(), comm.getStopBits(), 2000, 50);
      } else if (comm.isTcp()) {
        transport = new TcpTransport (comm.getTcpHost(), comm.getTcpPort(),
          null, 0, 5000, 2000, 50, true);
      } else if (comm.isRtuOverTcp()) {
        transport = new RtuOverTcpTransport(comm.getTcpHost(), comm.getTcpPort(),
          null, 0, 5000, 2000, 50, true);
      } else if (comm.isRtuOverMqtt()) {
        transport = new RtuOverMqttTransport (comm.getMqttHost(), comm.getMqttPort(),
          comm.getMqttClientId(), comm.getMqttLogin(), comm.getMqttPassword(), comm.getMqttGateCID(),
          6000, 100);
      } else {
        // Lands in the catch below, like a failing transport constructor, so the dialog learns of
        // it.
        throw new Exception ("Unknown transport");
      }
      id = dialog.comm.getDeviceId();

      execute();
    } catch (Throwable e) {
      Utils.ProcessException (e, false);
      error = e.getMessage();
      if (Utils.strEmpty (error)) error = e.getClass().getSimpleName();
      // done is called directly because the worker was not started; modbus is still null, so only
      // the dialog is notified, with the error text or the exception's class name when it has no
      // message.
      done();
    }
  }

  /**
   * The loop checks this flag only between passes, so a pass in progress finishes its requests
   * first.
   */
  public void stop () {
    done = true;
  }

  private static Register[] createRegs (int count) {
    Register[] regs = new Register [count];
    for (int i = 0; i < regs.length; i++) regs[i] = new Register();
    return regs;
  }

  private volatile int regType = 1; // 1 - DI, 2 - DO, 3 - AI, 4 - AO
  public final Register[] inputs;
  public final Register[] coils;
  public final Register[] iregs;
  public final Register[] hregs;
  private volatile boolean archiveActive = false;
  private volatile boolean needReloadArchive = false;
  private volatile boolean archiveLoaded = false;
  private volatile int scheduleNumber = 0;
  public final Register[] schedule;
  public final Register[] archive;
  private int prevScheduleNumber = 0;
  private volatile boolean scheduleEmpty = true;
  private String error = null;
  private ModbusClient modbus;

  private synchronized void incRequestsCount () {
    requestsCount++;
  }

  private synchronized void incErrorsCount () {
    errorsCount++;
  }

  synchronized void setArchiveActive (boolean active) {
    archiveActive = active;
    if (active) reloadArchive();
  }

  synchronized boolean isArchiveLoaded () {
    return archiveActive && archiveLoaded;
  }

  synchronized void reloadArchive () {
    needReloadArchive = true;
    archiveLoaded = false;
  }

  synchronized void setScheduleNumber (int num) {
    scheduleNumber = num;
  }

  boolean isScheduleEmpty () {
    return scheduleEmpty;
  }

  synchronized void setRegType (int t) {
    regType = t;
  }

  private void writeReg (Register reg, int addr, boolean analog) throws Exception {
    boolean write = false;
    int value = 0;
    // The pending value is taken and its flag cleared under this object's lock, so a value marked
    // for writing after this point stays pending for the next pass.
    synchronized (this) {
      write = reg.needWrite;
      value = reg.valueToWrite;
      reg.needWrite = false;
    }
    if (write) {
      log.trace ("Write {} at {}", (analog ? "HR" : "coil"), addr);
      if (analog) {
        modbus.InitWriteRegisterRequest (id, addr, value);
      } else {
        modbus.InitWriteCoilRequest (id, addr, (value != 0));
      }
      // A failed request is counted both as an error and as a request.
      if (!modbus.execRequest()) incErrorsCount();
      incRequestsCount();
    }
  }

  private void processRegArray (Register[] regs, boolean write, boolean analog) throws Exception {
    int count = regs.length;
    if (count == 0) return;
    // Writable tables (coils, holding registers) send pending writes first, one request per
    // register at its array index, then read back.
    if (write) {
      for (int i = 0; i < count; i++) writeReg (regs[i], i, analog);
    }
    if (analog) {
      int i = 0, addr = 0;
      while (i < count) {
        // Reads are split into blocks of at most 125 registers, the Modbus limit for one read; 300
        // registers take requests at 0, 125 and 250 for 125, 125 and 50.
        int c = Math.min (count - i, 125);
        if (write) {
          modbus.InitReadHoldingsRequest(id, addr, c);
        } else {
          modbus.InitReadAInputsRequest(id, addr, c);
        }
        if (!modbus.execRequest()) incErrorsCount();
        incRequestsCount();
        for (int j = addr; j < addr + c; j++) {
          // Address and array index coincide here because both start at zero.
          regs[j].updateValue (modbus, j, false);
        }
        i += c;
        addr += c;
      }
    } else {
      if (write) {
        modbus.InitReadCoilsRequest (id, 0, count);
      } else {
        modbus.InitReadDInputsRequest (id, 0, count);
      }
      if (!modbus.execRequest()) incErrorsCount();
      incRequestsCount();
      for (int i = 0; i < count; i++) {
        regs[i].updateValue (modbus, i, false);
      }
    }
  }

  private void processArchive () throws Exception {
    synchronized (this) {
      // The flag is cleared before reading, so a reloadArchive call made during the read schedules
      // another full pass.
      if (!archiveActive || !needReloadArchive) return;
      needReloadArchive = false;
    }
    // 768 input registers from 16000 take seven reads, six of 125 and one of 18, ending at 16767.
    int addr = 16000;
    for (int i = 0, count = archive.length; i < count;) {
      int c = Math.min (count - i, 125);
      modbus.InitReadAInputsRequest (id, addr, c);
      if (!modbus.execRequest()) incErrorsCount();
      incRequestsCount();
      for (int j = 0; j < c; j++) {
        archive [i + j].updateValue (modbus, addr + j, true);
      }
      i += c;
      addr += c;
    }
    synchronized (this) {
      archiveLoaded = true;
    }
  } 

  private void processSchedule () throws Exception {
    int num = scheduleNumber;
    // After a change of number, or one outside 1 to 12, pending writes are dropped and no I/O
    // happens this pass; writing and reading start on the next pass if the number stays the same.
    if (num < 1 || num > 12 || num != prevScheduleNumber) {
      synchronized (this) {
        for (Register reg : schedule) reg.needWrite = false;
        scheduleEmpty = true;
        prevScheduleNumber = num;
      }
      return;
    }
    // Each schedule occupies 260 registers; number 3 starts at 1000 + 260 * 2 = 1520 and ends at
    // 1779.
    int addr = 1000 + 260 * (num - 1);

    // write data
    for (int i = 0; i < schedule.length; i++) {
      writeReg (schedule [i], addr + i, true);
    }

    // read data back
    for (int i = 0, count = schedule.length; i < count;) {
      int c = Math.min (count - i, 125);
      modbus.InitReadHoldingsRequest (id, addr, c);
      if (!modbus.execRequest()) incErrorsCount();
      incRequestsCount();
      for (int j = 0; j < c; j++) {
        schedule [i + j].updateValue (modbus, addr + j, false);
      }
      i += c;
      addr += c;
    }

    // Reads the volatile field again, so data just read is reported as empty if the number changed
    // while this pass ran.
    scheduleEmpty = (scheduleNumber != prevScheduleNumber);
  }

  /**
   * Used only in process, on the event thread, so connected is called once, on the first published
   * update.
   */
  private boolean notify = true;

  @Override protected Void doInBackground () throws Exception {
    try {
      modbus = new ModbusClient();
      try {
        modbus.setTransport (transport);
        while (!done) {
          processArchive();
          processSchedule();
          if (regType == 1) {
            processRegArray (inputs, false, false);
          } else if (regType == 2) {
            processRegArray (coils, true, false);
          } else if (regType == 3) {
            processRegArray (iregs, false, true);
          } else if (regType == 4) {
            processRegArray (hregs, true, true);
          }
          publish();
          // The 100 ms sleep limits the loop to about ten passes per second.
          Thread.sleep (100);
        }
      } finally {
        log.debug ("DONE");
        modbus.close();
      }
    } catch (InterruptedException e) {
      log.debug ("Interrupted");
    } catch (Throwable e) {
      Utils.ProcessException (e, false);
      error = e.getMessage();
      // The message, or the class name when it is empty, reaches the dialog through done.
      if (Utils.strEmpty (error)) error = e.getClass().getSimpleName();
    }
    return null;
  }

  @Override public void done () {
    if (modbus != null) modbus.close();
    dialog.disconnected(error);
  }

  @Override protected void process (List<Void> chunks) {
    if (notify) {
      dialog.connected();
      notify = false;
    }
    // publish carries no data; each batch of coalesced publishes just triggers one updateData
    // call.
    dialog.updateData();
  }
}
