/*
 * Supplies the Modbus slave editor's actions, here a single Delete bound to the DELETE key, which
 * unbinds the variable from the selected row of the editor's current table. canExec decides when
 * the action is enabled. actionPerformed commits any open cell edit, asks for confirmation, then
 * writes null into that row's variable column through the table model.
 */
package certa.vics.ide.modbus;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

public class ModbusActions extends ActionsBundle {
	/**
	 * Read by the inner Delete action through ModbusActions.this each time it is checked or run.
	 */
	protected final ModbusSlaveEditor editor;
		
	public final Action delete=new Delete(this, I18n.str(450), "delete.png", I18n.str(451), 0, 
			KeyStroke.getKeyStroke("DELETE"));
				
	public ModbusActions(ModbusSlaveEditor editor) {
		super(editor);
		this.editor=editor;
	}
	
	
	public class Delete extends IdeAction {
		private static final long serialVersionUID=1L;
		public Delete(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public boolean canExec() {
			ModbusTableView tv=ModbusActions.this.editor.getCurrentTable();
			if (tv!=null) {
				int row=tv.table.getSelectedRow();
				if (row>=0) {					
					// Enabled only if a table is shown, a row is selected (getSelectedRow gives -1
					// for none) and that row already has a variable.
					return tv.table.getModel().getValueAt(row, ModbusTableView.COL_VAR)!=null;
				}
			}
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ModbusTableView tv=ModbusActions.this.editor.getCurrentTable();
			if (tv!=null) {
				int row=tv.table.getSelectedRow();
				if (row>=0) {					
					// Ends any open edit first, committing its value, so the table is no longer
					// editing when the row is changed.
					TableCellEditor ed=tv.table.getCellEditor(); 
					if (ed!=null) {
						ed.stopCellEditing();
					}
					// The prompt shows the zero-based row index; declining leaves the row
					// untouched.
					if (!IdeUtils.confirmDialog(I18n.str(452)+" "+row+"?")) 
						return;
					tv.table.getModel().setValueAt(null, row, ModbusTableView.COL_VAR);
				}
			}
		}
	}
}
