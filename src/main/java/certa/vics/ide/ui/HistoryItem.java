/*
 * Empty type used as the element of EditorHistory's undo and redo stacks.
 */
package certa.vics.ide.ui;

public class HistoryItem {

}
