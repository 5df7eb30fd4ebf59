package certa.vics.ide;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer of the IDE tables: given alignment, empty space at the left and right
 * of the text; the text may be HTML.
 */
public class IdeTableCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;
	/**
	 * Empty space in pixels at each side of the text.
	 */
	private final int padding;

	public IdeTableCellRenderer(int horizontalAlignment, int padding)
	{
		this.padding = padding;
		setHorizontalAlignment(horizontalAlignment);
		setVerticalAlignment(CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		// This call sets the focus or no-focus border again each time, so the compound border made
		// below does not pile up.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// the focus border is set anew on every call: the padding goes inside it
		setBorder(new CompoundBorder(getBorder(), new EmptyBorder(0, padding, 0, padding)));
		return this;
	}
}
