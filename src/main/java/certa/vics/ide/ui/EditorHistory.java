/*
 * Keeps undo and redo stacks of HistoryItem states, with the newest at the front of each deque.
 * clear must be called first to seed the undo stack with an initial state, which canUndo and undo
 * never remove. undo returns the state that becomes current, and redo returns the state it
 * restores. The saved-to-disk marker is compared by reference with the current top.
 */
package certa.vics.ide.ui;

import java.util.ArrayDeque;
import java.util.Deque;

public class EditorHistory {
	
	private Deque<HistoryItem> undoStack;
	private Deque<HistoryItem> redoStack;
	private HistoryItem savedToDiskState;

	public EditorHistory() {
		undoStack = new ArrayDeque<HistoryItem>();
		redoStack = new ArrayDeque<HistoryItem>();
	}

	public boolean save(HistoryItem mi) {
		return true;
	}

	public void markSavedToDisk() {
		savedToDiskState = undoStack.peekFirst();
	}

	public boolean isSavedToDisk() {
		return savedToDiskState == undoStack.peekFirst();
	}
	
	public void clear(HistoryItem initState) {
		undoStack.clear();
		redoStack.clear();
		savedToDiskState = null;
		undoStack.addFirst(initState);
	}
	
	public boolean canUndo() {
		return undoStack.size() > 1;
	}

	public boolean canRedo() {
		return redoStack.size() > 0;
	}

	public HistoryItem undo() {
		if (undoStack.size() < 2)
			return null;
		redoStack.addFirst(undoStack.removeFirst());
		return undoStack.peekFirst();
	}

	public HistoryItem redo() {
		if (redoStack.size() < 1)
			return null;
		HistoryItem mi = redoStack.removeFirst();
		undoStack.addFirst(mi);
		return mi;
	}
	
}
