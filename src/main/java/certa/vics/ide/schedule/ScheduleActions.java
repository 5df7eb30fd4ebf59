/*
 * Provides the two popup and menu actions of the schedule editor: editing the selected events and
 * clearing them. Both are enabled only when the active tab has selected cells. Editing opens the
 * cell dialog for the first selected cell, positioned over the focused cell, and then copies the
 * result to the other selected cells. Clearing empties every selected cell.
 */
package certa.vics.ide.schedule;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;
import certa.vics.ide.MainFrame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.KeyStroke;

public class ScheduleActions extends ActionsBundle {

	final ScheduleEditor editor;

	public ScheduleActions(ScheduleEditor editor) {
		super(editor);
		this.editor = editor;
	}

	public final IdeAction editProps = new EditProps(this, I18n.str(282), "props.png", I18n.str(283), 0,
			KeyStroke.getKeyStroke("ENTER"));

	public class EditProps extends IdeAction {
		private static final long serialVersionUID = 1L;

		public EditProps(ActionsBundle bundle, String text, String image, String desc, int mnemonic,
				KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		protected boolean canExec() {
			List<ScheduleCell> cells = editor.getSelectedCells();
			return (cells != null) && (cells.size() > 0);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The selection list is rebuilt before it is read here, as ClearEvents does too.
			editor.activeTable().updateSelList();
			List<ScheduleCell> cells = editor.getSelectedCells();
			if ((cells != null) && (cells.size() > 0)) {
				ScheduleCell first = cells.get(0);
				ScheduleTableView t = editor.activeTable();
				Point loc = t.table.getLocationOnScreen();
				// The dialog position is the table's screen origin plus the focused cell's offset
				// inside the table, so it opens over that cell; showDialog uses it only when both
				// coordinates are positive.
				Rectangle r = t.table.getCellRect(t.focusedRow, t.focusedCol, false);
				if (ScheduleCellEditor.showDialog(first, loc.x + r.x, loc.y + r.y, MainFrame.instance)) {
					// Only the first cell goes through the dialog, and showDialog returns true
					// only when OK was pressed with a non-empty value; its hour, minute and value
					// are then copied to each other selected cell, and update marks the table
					// modified only where something changed.
					if (cells.size() > 1) {
						for (int i = 1; i < cells.size(); i++) {
							cells.get(i).update(first.hour, first.minute, first.value);
						}
					}
				}
			}
		}
	}

	public final IdeAction clearEvents = new ClearEvents(this, I18n.str(284), "delete.png", I18n.str(285), 0,
			null);

	public class ClearEvents extends IdeAction {
		private static final long serialVersionUID = 1L;

		public ClearEvents(ActionsBundle bundle, String text, String image, String desc, int mnemonic,
				KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		protected boolean canExec() {
			List<ScheduleCell> cells = editor.getSelectedCells();
			return (cells != null) && (cells.size() > 0);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.activeTable().updateSelList();
			List<ScheduleCell> cells = editor.getSelectedCells();
			if (cells != null) {
				for (ScheduleCell c : cells) {
					// Checked before clear(), which sets empty and does not mark the table itself,
					// so only cells that really held an event flag the table as modified.
					if (!c.empty) c.table.markModified();
					c.clear();
				}
			}
		}
	}
}
