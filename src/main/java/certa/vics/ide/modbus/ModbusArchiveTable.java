/*
 * Shows a fixed-size alarm archive as a read-only table of index, timestamp and alarm text, with a
 * Refresh button above it. Rows come from the parallel timestamps and alarms arrays, which the
 * model reads whenever cells are painted, so null slots show as empty cells. Refresh asks the
 * owning PollDialog's connection, when one exists, to reload the archive.
 */
package certa.vics.ide.modbus;

import certa.vics.I18n;
import certa.vics.ide.IdeTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

class ModbusArchiveTable extends JPanel {
	private static final long serialVersionUID= 1;
	
	/**
	 * Number of archive slots; it sets both the array lengths and the row count, so every slot is
	 * shown whether filled or not.
	 */
	final static int ARCHIVE_SIZE=256;
	
	final static int
		COL_INDEX=0,
		COL_TIMESTAMP=1,
		COL_ALARM=2;
	
	final static String[] COLUMNS={
		I18n.str(400),
		I18n.str(401),
		I18n.str(402),
		};	
	
	final static int[] DEF_COLUMNS_W={
		50, 
		140, 
		250
		};
		
	/**
	 * Parallel arrays: slot i holds the timestamp and the alarm text shown in row i.
	 */
	final String[] timestamps=new String[ARCHIVE_SIZE];
	final String[] alarms=new String[ARCHIVE_SIZE];
	final JTable table;
	final ArchiveTableModel model;
	final PollDialog dialog;
	
	JPanel pnlParams;
	JButton btnRefresh;
	
	public ModbusArchiveTable(PollDialog dialog) {
		super();
		this.dialog=dialog;
		model=new ArchiveTableModel();
		table=new JTable(model);
		
		pnlParams=new JPanel(new MigLayout("","",""));
		btnRefresh=new JButton(I18n.str(403));
			btnRefresh.addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Does nothing while the dialog has no connection.
						if (dialog.connection != null)
							dialog.connection.reloadArchive();
					}
				}
				);
		pnlParams.add(btnRefresh, "");
		
		setLayout(new BorderLayout());
		add(pnlParams, BorderLayout.NORTH);
		
		JScrollPane scroll=new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);
		
		setupTable();
	}
		
	private void setupTable() {
		// Makes the table stop editing when it loses focus.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setAutoCreateRowSorter(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);
		
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumnModel cm=table.getColumnModel();		
		cm.getColumn(COL_INDEX).setCellRenderer(new IdeTableCellRenderer(SwingConstants.RIGHT, 8));
		cm.getColumn(COL_TIMESTAMP).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		cm.getColumn(COL_ALARM).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));

		// Widths follow column order, so DEF_COLUMNS_W needs one entry per column in COLUMNS.
		for (int i=0; i<cm.getColumnCount(); i++) { 
			cm.getColumn(i).setPreferredWidth(DEF_COLUMNS_W[i]);
		}
				
		int height=table.getRowHeight();
		// Adds 6 pixels of spacing to the default row height.
		table.setRowHeight(height+6);																
	}
	
	/**
	 * Read-only model, since AbstractTableModel's default isCellEditable returns false, with
	 * ARCHIVE_SIZE rows no matter how many slots are filled.
	 */
	public class ArchiveTableModel extends AbstractTableModel {
		private static final long serialVersionUID=1;
	
		@Override
		public int getRowCount() {
			return ARCHIVE_SIZE;
		}

		@Override
		public int getColumnCount() {			
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows past the array length yield null; the index column is one-based, so row 0 shows
			// 1.
			if (rowIndex<timestamps.length) {
				if (columnIndex==COL_INDEX)
					return rowIndex+1; //index
				if (columnIndex==COL_TIMESTAMP)
					return timestamps[rowIndex]; //timestamp
				if (columnIndex==COL_ALARM) 
					return alarms[rowIndex]; //alarm text				
			} 
			return null;
		} 		
	}
}
