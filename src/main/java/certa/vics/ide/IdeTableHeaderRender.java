package certa.vics.ide;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer of the IDE tables: the look-and-feel header (with the sort arrow of the
 * table's row sorter), text centered and bold.
 */
public class IdeTableHeaderRender implements TableCellRenderer
{
	/**
	 * The default renderer of a new JTableHeader gives the look-and-feel header, sort arrow
	 * included.
	 */
	private final TableCellRenderer lafRenderer = new JTableHeader().getDefaultRenderer();
	private Font font;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		Component c = lafRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (c instanceof JLabel)
		{
			JLabel label = (JLabel) c;
			label.setHorizontalAlignment(SwingConstants.CENTER);
			// Derived from the first label only and reused for every header cell.
			if (font == null)
				font = label.getFont().deriveFont(Font.BOLD);
			label.setFont(font);
		}
		return c;
	}
}
