/*
 * Shows a live Modbus poll window for the profile currently selected in the slave editor. It holds
 * one tab per register kind, an archive tab and one tab per schedule present in the schedule
 * editor. Only one window exists at a time, kept in the static dialog field. Tab selection tells
 * the ConnectionThread what to read. updateData copies the thread's register, archive and schedule
 * values into the tables while holding the connection's lock, the same lock Register.writeValue
 * takes. Closing the window stops the thread and clears the static field so that a new window can
 * be opened.
 */
package certa.vics.ide.modbus;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.CompilerError;
import certa.vics.compiler.Variable;
import certa.vics.ide.CommSettingsPanel;
import certa.vics.ide.MainFrame;
import certa.vics.ide.schedule.ScheduleEditor;
import certa.vics.ide.schedule.ScheduleTableView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PollDialog extends JFrame implements WindowListener {
    private static final long serialVersionUID = 1L;

    /**
     * The single open window, or null; set in showDialog and cleared in windowClosed or when
     * showDialog fails, and used by Register.writeValue to find the connection lock.
     */
    static PollDialog dialog;
    protected ModbusSlaveEditor editor;
    protected CommSettingsPanel comm;

    ModbusRegsTable inputs, coils, iregs, hregs;
    ModbusArchiveTable archive;
    ArrayList<ModbusScheduleTable> schedules = new ArrayList<ModbusScheduleTable>();
    JTabbedPane tabbedPane;
    JPanel pnlStatus, pnlStatusStats;
    JLabel lblStatusNotConnected, lblStatusPort, lblStatusRequests, lblStatusErrors;
    /**
     * Null when the thread could not start or after disconnected(); updateData and the tab
     * listener do nothing while it is null.
     */
    protected ConnectionThread connection;
    /**
     * The schedule tab being viewed, or null when a register or archive tab is selected;
     * updateSchedule only fills this one table.
     */
    ModbusScheduleTable scheduleTable;
    List<Variable> alarmVars;

    /**
     * Create and show Poll window for current profile, unless it is already shown
     */
    public static void showDialog(ModbusSlaveEditor editor, CommSettingsPanel comm, Component owner) {
        // A second call while the window is open does nothing, so at most one poll window and one
        // connection thread exist.
        if (dialog != null)
            return;
        dialog = new PollDialog();
        try {
            dialog.editor = editor;
            dialog.comm = comm;
            // Registers must be loaded before the thread is created, since the thread is built
            // from this dialog.
            dialog.loadRegs();
            ConnectionThread connection = new ConnectionThread(dialog);
            if (connection.transport != null) // else it failed to start and is done
                dialog.connection = connection;
            // Shows "not connected" until the thread calls connected(); a null error means no
            // message box.
            dialog.setDisconnectedStatus(null);
            Point p = MainFrame.instance.getClientLocation();
            Dimension d = MainFrame.instance.getClientSize();
            // Takes the right half of the main frame's client area at full height, e.g. a 1200x800
            // client at (0,0) gives a 600x800 window at (600,0).
            dialog.setSize(new Dimension(d.width / 2, d.height));
            dialog.setLocation(p.x + d.width / 2, p.y);
            dialog.setVisible(true);
        } catch (Throwable ex) {
            Utils.ProcessException(ex, false);
            // On any failure the thread is stopped and the window discarded, so a later showDialog
            // call can try again.
            if (dialog.connection != null)
                dialog.connection.stop();
            dialog.dispose();
            dialog = null;
            JOptionPane.showMessageDialog(MainFrame.instance, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public PollDialog() {
        super("");
        setLayout(new BorderLayout());
        addWindowListener(this);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // tabs
        inputs = new ModbusRegsTable(this, "INPUTS", true, false);
        coils = new ModbusRegsTable(this, "COILS", true, true);
        iregs = new ModbusRegsTable(this, "INPUT REGS", false, false);
        hregs = new ModbusRegsTable(this, "HOLDING REGS", false, true);
        archive = new ModbusArchiveTable(this);
        tabbedPane = new JTabbedPane();
        // The order of these tabs is fixed: indexes 0-3 are the register tables, 4 is the archive
        // and 5 onward are schedules, which is what the change listener relies on.
        addTab(inputs, "Inputs", "Read only 1-bit discretes");
        addTab(coils, "Coils", "Writable 1-bit discretes");
        addTab(iregs, "Input registers", "Read only 16-bit registers");
        addTab(hregs, "Holding registers", "Writable 16-bit registers");
        addTab(archive, I18n.str(380), I18n.str(381));
        ScheduleEditor sed = MainFrame.instance.getScheduleEditor();
        for (ScheduleTableView stv : sed.tabs)
            if (stv.isPresent()) {
                ModbusScheduleTable t = new ModbusScheduleTable(this, sed, stv);
                schedules.add(t);
                addTab(t, I18n.str(382) + " " + stv.number, stv.getTitle());
            }
        try {
            // Alarm variables give names to the alarm numbers read from the archive; if compiling
            // fails the list is empty and alarms are shown as plain numbers.
            alarmVars = MainFrame.instance.program.RamVars.reallocAlarms();
        } catch (CompilerError e1) {
            alarmVars = new ArrayList<Variable>();
        }
        // handler for tab selection
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Selecting a tab chooses what the thread reads: only one register kind, the
                // archive or one schedule at a time.
                int tab = tabbedPane.getSelectedIndex();
                if (connection != null) {
                    if (tab >= 0 && tab < 4) {
                        // Tab 0 gives type 1 (inputs) up to tab 3 giving type 4 (holding
                        // registers).
                        connection.setRegType(tab + 1);
                        connection.setArchiveActive(false);
                        connection.setScheduleNumber(0);
                        scheduleTable = null;
                    } else if (tab == 4) {
                        connection.setRegType(0);
                        connection.setArchiveActive(true);
                        // Clearing the archive arrays leaves the rows blank until updateArchive
                        // sees a fully loaded archive.
                        Arrays.fill(archive.timestamps, null);
                        Arrays.fill(archive.alarms, null);
                        connection.setScheduleNumber(0);
                        scheduleTable = null;
                    } else if (tab > 4) {
                        connection.setRegType(0);
                        connection.setArchiveActive(false);
                        // Schedule tabs follow the 5 fixed tabs, so tab 6 maps to the second entry
                        // in schedules.
                        scheduleTable = schedules.get(tab - 5);
                        connection.setScheduleNumber(scheduleTable.tableView.number);
                        // The type label stays empty until updateSchedule reads the schedule
                        // header.
                        scheduleTable.lblType.setText("");
                    }
                }
            }
        });
        add(tabbedPane, BorderLayout.CENTER);
        // status line
        pnlStatus = new JPanel();
        pnlStatus.setLayout(new BoxLayout(pnlStatus, BoxLayout.X_AXIS));
        pnlStatus.setBorder(BorderFactory.createSoftBevelBorder(SoftBevelBorder.LOWERED));
        // connected
        pnlStatusStats = new JPanel();
        pnlStatusStats.setLayout(new BoxLayout(pnlStatusStats, BoxLayout.X_AXIS));
        lblStatusNotConnected = new JLabel(I18n.str(383));
        lblStatusPort = new JLabel("");
        lblStatusRequests = new JLabel("");
        lblStatusErrors = new JLabel("");
        pnlStatusStats.add(lblStatusPort);
        pnlStatusStats.add(new JLabel("      " + I18n.str(384) + " "));
        pnlStatusStats.add(lblStatusRequests);
        pnlStatusStats.add(new JLabel("    " + I18n.str(385) + " "));
        pnlStatusStats.add(lblStatusErrors);
        pnlStatus.add(lblStatusNotConnected);
        pnlStatus.add(pnlStatusStats);
        // add status line to dialog
        add(pnlStatus, BorderLayout.SOUTH);

        pack();
        setLocationByPlatform(false);
        setResizable(true);
    }

    /**
     * The four register tables take the lists of the editor's current profile; the title shows the
     * profile as 1-based, e.g. index 0 shows 1.
     */
    public void loadRegs() {
        int i = editor.getCurrentProfileIndex();
        inputs.setRegList(editor.inputs[i].list);
        coils.setRegList(editor.coils[i].list);
        iregs.setRegList(editor.iregs[i].list);
        hregs.setRegList(editor.hregs[i].list);
        setTitle(I18n.str(386) + " " + (i + 1));
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Stops the thread before the window is disposed; windowClosed then frees the singleton.
        if (connection != null)
            connection.stop();
    }

    @Override
    public void windowClosed(WindowEvent e) {
        dialog = null;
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

    public void initFocus() {
    }

    private void addTab(JPanel panel, String title, String hint) {
        tabbedPane.addTab(title, null, panel, hint);
    }

    public void connected() {
        // The status line shows the serial port for RTU, broker host:port plus gate id for RTU
        // over MQTT, and host:port for TCP otherwise.
        lblStatusPort.setText(comm.isRtu() ? comm.getPortName()
                : comm.isRtuOverMqtt() ? comm.getMqttHost() + ":" + comm.getMqttPort() + " " + comm.getMqttGateCID()
                : comm.getTcpHost() + ":" + comm.getTcpPort());
        pnlStatusStats.setVisible(true);
        lblStatusNotConnected.setVisible(false);
        repaint();
    }

    void setDisconnectedStatus(String error) {
        pnlStatusStats.setVisible(false);
        lblStatusNotConnected.setVisible(true);
        if (error != null)
            JOptionPane.showMessageDialog(this, error, I18n.str(21), JOptionPane.ERROR_MESSAGE);
        repaint();
    }

    public void disconnected(String error) {
        // Dropping the reference stops updateData and the tab listener from using a thread that
        // has ended.
        connection = null;
        setDisconnectedStatus(error);
    }

    private void updateRegsValues(ModbusRegsTable table, Register[] regs) {
        // Assumes the table arrays hold at least regs.length entries; only the value column is
        // repainted, row by row.
        for (int i = 0; i < regs.length; i++) {
            table.values[i] = regs[i].getValue();
            table.bad[i] = !regs[i].isGood();
            table.writing[i] = regs[i].isWriting();
            table.model.fireTableCellUpdated(i, ModbusRegsTable.COL_VALUE);
        }
    }

    private void updateSchedule() {
        if (scheduleTable == null)
            return; // not displaying schedules now
        // An empty schedule clears the type label and the mode cell of each day, leaving the other
        // cells as they were.
        if (connection.isScheduleEmpty()) {
            scheduleTable.lblType.setText("");
            for (int day = 0; day < scheduleTable.cells.length; ++day) {
                scheduleTable.cells[day][0].i1 = 0;
                scheduleTable.model.fireTableCellUpdated(0, day);
            }
            return;
        }
        // Register 0 holds the schedule type; 0 and 1 have their own labels, any other value is
        // shown with its number.
        int t = connection.schedule[0].getValue();
        if (t == 0) // periodic
            scheduleTable.lblType.setText(I18n.str(387));
        else if (t == 1) // weekly
            scheduleTable.lblType.setText(I18n.str(388));
        else
            scheduleTable.lblType.setText(I18n.str(389) + " " + t);
        // Each day uses 37 registers after the header: one mode, then 12 entries of three
        // registers (minute, address, value). For example, day 2, entry 3 has its minute at 2 + 9
        // + 74 = 85.
        for (int day = 0; day < scheduleTable.cells.length; ++day) {
            scheduleTable.cells[day][0].i1 = connection.schedule[1 + 37 * day].getValue(); // mode
            scheduleTable.model.fireTableCellUpdated(0, day);
            for (int i = 0; i < 12; ++i) {
                scheduleTable.cells[day][i + 1].i1 = connection.schedule[2 + 3 * i + 37 * day].getValue(); // min
                scheduleTable.cells[day][i + 1].i2 = connection.schedule[3 + 3 * i + 37 * day].getValue(); // addr
                scheduleTable.cells[day][i + 1].i3 = connection.schedule[4 + 3 * i + 37 * day].getValue(); // val
                scheduleTable.model.fireTableCellUpdated(i + 1, day);
            }
        }
    }

    private String decodeTimeStamp(long ts) {
        if (ts == 0xFFFFFFFFL)
            return null; // sign of "no record"
        // Treats each month as 31 days and each year as 12 such months (32140800 = 12 x 2678400,
        // 2678400 = 31 x 86400). For example, ts = 2682061 gives 2000-02-01 01:01:01.
        return String.format("%04d-%02d-%02d %02d:%02d:%02d",
                2000 + (ts / 32140800) % 100, (ts / 2678400) % 12 + 1, (ts / 86400) % 31 + 1,
                (ts / 3600) % 24, (ts / 60) % 60, ts % 60);
    }

    private String decodeAlarm(int alarm) {
        if (alarm == 0xFF)
            return null; // sign of "no record"
        // Alarm numbers index into the list from reallocAlarms; values outside it, including
        // negatives, are shown as numbers.
        if (alarm >= 0 && alarm < alarmVars.size())
            return alarmVars.get(alarm).name;
        return Integer.toString(alarm);
    }

    private void updateArchive() {
        // Nothing is copied until the whole archive is loaded. Each record takes three registers:
        // the alarm, then the low and high 16-bit halves of the timestamp.
        if (connection.isArchiveLoaded()) {
            for (int i = 0; i < ModbusArchiveTable.ARCHIVE_SIZE; ++i) {
                archive.alarms[i] = decodeAlarm(connection.archive[i * 3 + 0].getValue());
                archive.timestamps[i] = decodeTimeStamp((((long) connection.archive[i * 3 + 2].getValue()) << 16) | connection.archive[i * 3 + 1].getValue());
            }
            archive.model.fireTableDataChanged();
        }
    }

    public void updateData() {
        if (connection != null)
            synchronized (connection) {
                lblStatusRequests.setText(Integer.toString(connection.requestsCount));
                lblStatusErrors.setText(Integer.toString(connection.errorsCount));
                updateRegsValues(inputs, connection.inputs);
                updateRegsValues(coils, connection.coils);
                updateRegsValues(iregs, connection.iregs);
                updateRegsValues(hregs, connection.hregs);
                updateArchive();
                updateSchedule();
            }
    }

}
