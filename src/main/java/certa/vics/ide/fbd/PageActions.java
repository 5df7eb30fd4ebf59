/*
 * Swing actions for the editor's page list: add, edit properties, delete, move up or down, and
 * copy, cut and paste of pages. Each canExec checks the selected page index and the page count,
 * and the work is done through the shared editor. Actions that reorder or add pages cancel any
 * mouse operation in progress, change editor.pages, refresh pagesModel and the selection, and then
 * call markModified and commitAction in that order. Copy and cut share one class and differ only
 * by a flag.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class PageActions extends ActionsBundle
{
	final FbdEditor editor;

	public PageActions(FbdEditor editor) {
		super(editor.pnlPages);
		this.editor = editor;
	}
	
	/**
	 * These initializers run before the constructor body assigns editor, so the actions may use
	 * editor only when invoked, never while being built.
	 */
	public final Action addPage = new AddPage(this, I18n.str(326), "add_page.png", I18n.str(327), 0, null);
	public final EditProps editPage = new EditProps(this, I18n.str(328), "props.png", I18n.str(329), 0, null);
	public final Action deletePage = new DeletePage(this, I18n.str(330), "delete.png", I18n.str(331), 0, KeyStroke.getKeyStroke("DELETE"));
	public final Action movePageUp = new MovePageUp(this, I18n.str(332), "up.png", I18n.str(333), 0, KeyStroke.getKeyStroke("control UP"));
	public final Action movePageDown = new MovePageDown(this, I18n.str(334), "down.png", I18n.str(335), 0, KeyStroke.getKeyStroke("control DOWN"));

	public final Action copy = new Copy(this, I18n.str(179), "copy.png", I18n.str(180), 0,
										KeyStroke.getKeyStroke(KeyEvent.VK_C, UNI_CTRL_MASK), false);
	public final Action cut = new Copy(this, I18n.str(181), "cut.png", I18n.str(182), 0, 
									KeyStroke.getKeyStroke(KeyEvent.VK_X, UNI_CTRL_MASK), true);
	public final Action paste = new Paste(this, I18n.str(183), "paste.png", I18n.str(184), 0, 
									KeyStroke.getKeyStroke(KeyEvent.VK_V, UNI_CTRL_MASK));
	
	public class AddPage extends IdeAction
	{
		private static final long serialVersionUID = 1L;

		public AddPage(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		@Override
		public boolean canExec() {
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.cancelMouseOperations();
			// The new page is only a candidate; it is added to the editor only if the properties
			// dialog is confirmed, and on cancel it is dropped.
			FbdPage newPage = new FbdPage(editor, "Page");
			if(PagePropsDialog.showDialog(newPage, editor.pagesScroll, -1, -1) ) {
				editor.pages.add(newPage);
				editor.pagesModel.update();
				editor.pagesList.setSelectedValue(newPage, true);
				editor.pagesList.requestFocusInWindow();
				editor.markModified();
				editor.commitAction();
			}
		}
	}

	public class EditProps extends IdeAction
	{
		private static final long serialVersionUID = 1L;

		public EditProps(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		@Override
		public boolean canExec() {
			return editor.getPageIndex() >= 0;
		}

		/**
		 * x and y are passed to the dialog for placement; actionPerformed passes -1, -1.
		 */
		public void perform(int x, int y) {
			FbdPage page = editor.pagesList.getSelectedValue();
			if(page != null && PagePropsDialog.showDialog(page, editor.pagesScroll, x, y) ) {
				// Refreshes the model and re-runs the selection handler so the renamed page shows
				// and the open page reflects it.
				editor.pagesModel.update();
				editor.valueChanged(null);
				editor.commitAction();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			perform(-1, -1);
		}
	}

	public class DeletePage extends IdeAction
	{
		private static final long serialVersionUID = 1L;

		public DeletePage(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		@Override
		public boolean canExec() {
			// Needs a selection and at least two pages, so the last remaining page can never be
			// deleted.
			return editor.getPageIndex() >= 0 && editor.getPagesCount() > 1;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			editor.deletePage();
		}
	}
	
	public class MovePageUp extends IdeAction 
	{
		private static final long serialVersionUID = 1L;

		public MovePageUp(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		@Override
		public boolean canExec() {
			return editor.getPageIndex() > 0;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			FbdPage page = editor.pagesList.getSelectedValue();
			// The index is checked again here rather than trusting canExec; i is -1 when nothing
			// is selected.
			int i = editor.pages.indexOf(page);
			if(i >= 1) {
				editor.cancelMouseOperations();
				// Removing and reinserting at i - 1 swaps neighbours. For example, the page at
				// index 2 moves to 1, and the page that was at 1 shifts to 2; the selection then
				// follows the moved page.
				editor.pages.remove(page);
				editor.pages.add(i - 1, page);
				editor.pagesModel.update();
				editor.pagesList.setSelectedIndex(i - 1);
				editor.markModified();
				editor.commitAction();
			}
		}
	}
	
	public class MovePageDown extends IdeAction 
	{
		private static final long serialVersionUID = 1L;

		public MovePageDown(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		@Override
		public boolean canExec() {
			return editor.getPageIndex() >= 0 && editor.getPageIndex() < editor.getPagesCount() - 1;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			FbdPage page = editor.pagesList.getSelectedValue();
			int i = editor.pages.indexOf(page);
			// The last page cannot move down; with 3 pages, only indices 0 and 1 pass.
			if(i >= 0 && i < editor.pages.size() - 1) {
				editor.cancelMouseOperations();
				editor.pages.remove(page);
				editor.pages.add(i + 1, page);
				editor.pagesModel.update();
				editor.pagesList.setSelectedIndex(i + 1);
				editor.markModified();
				editor.commitAction();
			}
		}
	}
	
	public class Copy extends IdeAction 
	{
		private static final long serialVersionUID = 1L;
		/**
		 * true makes the action cut, removing the copied pages; false only copies.
		 */
		final boolean cut;

		public Copy(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean cut) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.cut = cut;
		}
		
		@Override
		public boolean canExec() {
			return editor.getPageIndex() >= 0;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.copyPagesToClipboard(cut);
		}
	}
	
	public class Paste extends IdeAction
	{
		private static final long serialVersionUID = 1L;

		public Paste(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public boolean canExec() {
			// Always enabled; whether the clipboard holds pages is left to
			// pastePagesFromClipboard.
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.pastePagesFromClipboard();
		}
	}
}
