/*
 * Abstract base for one tab of the ports editor: each tab keeps its editor and title, and
 * markModified flags both this tab and the whole editor as changed.
 */
package certa.vics.ide.ports;

import certa.vics.compiler.Port;

import javax.swing.JPanel;

public abstract class APortView extends JPanel {
	private static final long serialVersionUID = 1L;

	final PortsEditor editor;
	final String name;
	boolean isModified;

	/**
	 * When true, updateData and the mode handler in subclasses return at once instead of acting on
	 * control events.
	 */
	boolean inUpdate = false;

	public APortView(PortsEditor editor, String name) {
		this.editor = editor;
		this.name = name;
	}

	String getTitle() {
		return name;
	}

	protected void markModified() {
		isModified = true;
		editor.markModified();
	}

	abstract void updateData();

	public abstract void loadData(Port portToSkip);

	public abstract void updateMasterVarRefs();

	public abstract void updateVarList();

	public abstract void updateProgram();
}
