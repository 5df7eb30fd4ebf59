/*
 * Actions bundle for the ports editor, keeping a typed reference to it for subclasses.
 */
package certa.vics.ide.ports;

import certa.vics.ide.ActionsBundle;

public class PortsActions extends ActionsBundle {
	protected final PortsEditor editor;

	public PortsActions(PortsEditor editor) {
		super(editor);
		this.editor = editor;
	}
}
