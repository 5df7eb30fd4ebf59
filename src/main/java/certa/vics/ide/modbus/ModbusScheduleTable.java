/*
 * Shows one controller schedule as a read-only Swing table of 7 day columns by 13 rows. A header
 * above it shows the schedule variable name, its enable name and a type label. The cells grid
 * holds raw register values, and ScheduleModel asks cellText for the text of every cell. cellText
 * formats the values using the digits setting of the ScheduleTableView. The table shows whatever
 * is in cells whenever it repaints or its model reports a data change.
 */
package certa.vics.ide.modbus;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.IdeTableHeaderRender;
import certa.vics.ide.schedule.ScheduleEditor;
import certa.vics.ide.schedule.ScheduleTableView;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Monitor of one schedule of the controller (holding registers 1000 + 260 * (number - 1)):
 * 7 day columns, row 0 = the day's mode, rows 1..12 = events (time, value). PollDialog fills the cells.
 */
public class ModbusScheduleTable extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Registers of one cell: row 0 - i1 = mode; events - i1 = time (hhmm), i2 = address, i3 = value */
    static class Cell {
        int i1, i2, i3;
    }

    final ScheduleTableView tableView;
    /**
     * Indexed as [day][row], so the first dimension gives the 7 columns and the second the 13
     * rows. Every entry is created in the constructor, so cellText never meets a null cell.
     */
    final Cell[][] cells = new Cell[7][13];
    final AbstractTableModel model = new ScheduleModel();
    final JLabel lblType = new JLabel("");
    final JTable table;

    public ModbusScheduleTable(PollDialog dialog, ScheduleEditor editor, ScheduleTableView tableView) {
        this.tableView = tableView;
        for (Cell[] day : cells)
            for (int k = 0; k < day.length; k++)
                day[k] = new Cell();
        setLayout(new BorderLayout());
        // The first layout column holds the right-aligned captions and the second, growing column
        // holds the values. "wrap" ends each caption/value row.
        JPanel header = new JPanel(new MigLayout("", "[][grow]", ""));
        header.add(new JLabel(I18n.str(394)), "al right");
        header.add(new JLabel("<html><b>" + tableView.getVarName() + "</b></html>"), "wrap");
        header.add(new JLabel(I18n.str(395)), "al right");
        header.add(new JLabel(tableView.getEnableName()), "wrap");
        header.add(new JLabel(I18n.str(396)), "al right");
        header.add(lblType, "wrap");
        add(header, BorderLayout.NORTH);
        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setDefaultRenderer(new IdeTableHeaderRender());
        table.setDefaultRenderer(Object.class, new IdeTableCellRenderer(SwingConstants.CENTER, 4));
        table.setFillsViewportHeight(true);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** Cell text: the day's mode or the event's time and value (scaled by the schedule's digits) */
    String cellText(int row, int day) {
        // The arguments come in as (row, day), but the array is indexed [day][row].
        Cell c = cells[day][row];
        if (row == 0)
            return I18n.str(397) + " " + c.i1;
        int digits = tableView.getDigits();
        // i3 is read as a signed 16-bit value and divided by 10 to the power of digits. For
        // example, i3 = 65526 with 1 digit gives (short) -10, which becomes -1.0.
        double value = (short) c.i3 / Math.pow(10, digits);
        // i1 holds the time as hhmm, so 730 becomes "07:30". i2 is not used for the text.
        return String.format("%02d:%02d", c.i1 / 100, c.i1 % 100) + "   " + Utils.FormatDouble(value, digits);
    }

    class ScheduleModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            // Must match the second dimension of cells, which is 13.
            return 13;
        }

        @Override
        public int getColumnCount() {
            return cells.length;
        }

        @Override
        public String getColumnName(int column) {
            // The column titles are the consecutive strings 272 to 278, one per day column from 0
            // to 6.
            return I18n.str(272 + column);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return cellText(rowIndex, columnIndex);
        }
    }
}
