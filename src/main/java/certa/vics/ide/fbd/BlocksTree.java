/*
 * Builds a Swing panel that shows a fixed, categorized library of function block types as a tree,
 * so the user can pick one. createLibrary fills the tree once, in the constructor: category nodes
 * hold localized labels, and leaf nodes each hold a BlockDef that pairs a block class with its
 * display name. When an FbdEditor is given, dragging a selected leaf creates a new block for the
 * editor's current page and carries it as an FbdEditor.AddingItem. When the popup flag is set, a
 * BlocksActions object is bound to the tree and updated on each selection change, and a
 * right-click selects the nearest row before showing a help menu.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.fbd.blocks.AD4;
import certa.vics.ide.fbd.blocks.AbsF;
import certa.vics.ide.fbd.blocks.AbsI;
import certa.vics.ide.fbd.blocks.Actuator3P;
import certa.vics.ide.fbd.blocks.ActuatorA;
import certa.vics.ide.fbd.blocks.ActuatorD;
import certa.vics.ide.fbd.blocks.AddF;
import certa.vics.ide.fbd.blocks.AddI;
import certa.vics.ide.fbd.blocks.AirHumCalc;
import certa.vics.ide.fbd.blocks.And;
import certa.vics.ide.fbd.blocks.ArrayGetB;
import certa.vics.ide.fbd.blocks.ArrayGetF;
import certa.vics.ide.fbd.blocks.ArrayGetI;
import certa.vics.ide.fbd.blocks.ArrayPutB;
import certa.vics.ide.fbd.blocks.ArrayPutF;
import certa.vics.ide.fbd.blocks.ArrayPutI;
import certa.vics.ide.fbd.blocks.AverF;
import certa.vics.ide.fbd.blocks.AverI;
import certa.vics.ide.fbd.blocks.BtoI;
import certa.vics.ide.fbd.blocks.Counter;
import certa.vics.ide.fbd.blocks.CounterSimple;
import certa.vics.ide.fbd.blocks.DA4;
import certa.vics.ide.fbd.blocks.DFilter;
import certa.vics.ide.fbd.blocks.DeadBand;
import certa.vics.ide.fbd.blocks.Decode16bits;
import certa.vics.ide.fbd.blocks.DelayOff;
import certa.vics.ide.fbd.blocks.DelayOn;
import certa.vics.ide.fbd.blocks.DivF;
import certa.vics.ide.fbd.blocks.DivI;
import certa.vics.ide.fbd.blocks.Encode16bits;
import certa.vics.ide.fbd.blocks.EquB;
import certa.vics.ide.fbd.blocks.EquF;
import certa.vics.ide.fbd.blocks.EquI;
import certa.vics.ide.fbd.blocks.ExAI;
import certa.vics.ide.fbd.blocks.ExAO;
import certa.vics.ide.fbd.blocks.ExDI;
import certa.vics.ide.fbd.blocks.ExDO;
import certa.vics.ide.fbd.blocks.ExStatus;
import certa.vics.ide.fbd.blocks.FtoI;
import certa.vics.ide.fbd.blocks.FtoI2;
import certa.vics.ide.fbd.blocks.GisterF;
import certa.vics.ide.fbd.blocks.GisterI;
import certa.vics.ide.fbd.blocks.GrEqF;
import certa.vics.ide.fbd.blocks.GrEqI;
import certa.vics.ide.fbd.blocks.GreaterF;
import certa.vics.ide.fbd.blocks.GreaterI;
import certa.vics.ide.fbd.blocks.I2toF;
import certa.vics.ide.fbd.blocks.Impulse;
import certa.vics.ide.fbd.blocks.Int32;
import certa.vics.ide.fbd.blocks.IntervF;
import certa.vics.ide.fbd.blocks.IntervI;
import certa.vics.ide.fbd.blocks.ItoB;
import certa.vics.ide.fbd.blocks.ItoF;
import certa.vics.ide.fbd.blocks.LeEqF;
import certa.vics.ide.fbd.blocks.LeEqI;
import certa.vics.ide.fbd.blocks.LessF;
import certa.vics.ide.fbd.blocks.LessI;
import certa.vics.ide.fbd.blocks.LimMaxF;
import certa.vics.ide.fbd.blocks.LimMaxI;
import certa.vics.ide.fbd.blocks.LimMinF;
import certa.vics.ide.fbd.blocks.LimMinI;
import certa.vics.ide.fbd.blocks.LimitF;
import certa.vics.ide.fbd.blocks.LimitI;
import certa.vics.ide.fbd.blocks.LineF;
import certa.vics.ide.fbd.blocks.MaxF;
import certa.vics.ide.fbd.blocks.MaxI;
import certa.vics.ide.fbd.blocks.MinF;
import certa.vics.ide.fbd.blocks.MinI;
import certa.vics.ide.fbd.blocks.Mod;
import certa.vics.ide.fbd.blocks.MovIfB;
import certa.vics.ide.fbd.blocks.MovIfF;
import certa.vics.ide.fbd.blocks.MovIfI;
import certa.vics.ide.fbd.blocks.MoveB;
import certa.vics.ide.fbd.blocks.MoveF;
import certa.vics.ide.fbd.blocks.MoveI;
import certa.vics.ide.fbd.blocks.MulF;
import certa.vics.ide.fbd.blocks.MulI;
import certa.vics.ide.fbd.blocks.Not;
import certa.vics.ide.fbd.blocks.NotEqB;
import certa.vics.ide.fbd.blocks.NotEqF;
import certa.vics.ide.fbd.blocks.NotEqI;
import certa.vics.ide.fbd.blocks.Or;
import certa.vics.ide.fbd.blocks.PI;
import certa.vics.ide.fbd.blocks.PID2;
import certa.vics.ide.fbd.blocks.Pulse;
import certa.vics.ide.fbd.blocks.RSt;
import certa.vics.ide.fbd.blocks.RangeAlarm;
import certa.vics.ide.fbd.blocks.Rotate2;
import certa.vics.ide.fbd.blocks.SRt;
import certa.vics.ide.fbd.blocks.ScheduleDataB;
import certa.vics.ide.fbd.blocks.ScheduleDataF;
import certa.vics.ide.fbd.blocks.ScheduleDataI;
import certa.vics.ide.fbd.blocks.ScheduleSize;
import certa.vics.ide.fbd.blocks.SelB;
import certa.vics.ide.fbd.blocks.SelCopyB;
import certa.vics.ide.fbd.blocks.SelCopyF;
import certa.vics.ide.fbd.blocks.SelCopyI;
import certa.vics.ide.fbd.blocks.SelF;
import certa.vics.ide.fbd.blocks.SelI;
import certa.vics.ide.fbd.blocks.SignF;
import certa.vics.ide.fbd.blocks.SignI;
import certa.vics.ide.fbd.blocks.Sqrt;
import certa.vics.ide.fbd.blocks.StageOnOff;
import certa.vics.ide.fbd.blocks.SubF;
import certa.vics.ide.fbd.blocks.SubI;
import certa.vics.ide.fbd.blocks.SwiB;
import certa.vics.ide.fbd.blocks.SwiF;
import certa.vics.ide.fbd.blocks.SwiI;
import certa.vics.ide.fbd.blocks.ThreePoint;
import certa.vics.ide.fbd.blocks.Timer;
import certa.vics.ide.fbd.blocks.UInt32;
import certa.vics.ide.fbd.blocks.WorkTime;
import certa.vics.ide.fbd.blocks.XYTable;
import certa.vics.ide.fbd.blocks.Xor;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class BlocksTree extends JComponent {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned inside createLibrary and used as the tree model's root. The constructor hides it,
	 * so the categories appear as the top level.
	 */
	protected DefaultMutableTreeNode root;
	protected JTree tree;
	/**
	 * Stays null unless the constructor was called with usePopup true. The listeners that use it
	 * are only added in that case.
	 */
	protected BlocksActions actions;
	protected JPopupMenu popup;
	
	/**
	 * dropTarget may be null. That turns off dragging and gives BlocksActions a null panel;
	 * usePopup alone decides whether the actions and the popup exist.
	 */
	public BlocksTree(final FbdEditor dropTarget, boolean usePopup) {
		
		setLayout(new BorderLayout());
		// createLibrary assigns root as a side effect, so root is set by the time the tree is
		// built from it.
		tree = new JTree(createLibrary());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// Single selection lets getLastSelectedPathComponent name exactly one node, which the drag
		// handler and getSelectedBlockDef rely on.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// With this set, selecting a leaf inside a collapsed category (as selectBlockDef does)
		// also expands that category.
		tree.setExpandsSelectedPaths(true);
		
		if(dropTarget != null) {
			tree.setDragEnabled(true);
			tree.setTransferHandler(new TransferHandler() {
				private static final long serialVersionUID = 1L;
	
				public int getSourceActions(JComponent c) {
					return TransferHandler.COPY_OR_MOVE;
				}
				// The block instance is created at drag start, for whichever page is current at
				// that moment. Returning null cancels the drag: this happens when no BlockDef leaf
				// is selected or when the editor has no current page.
				public Transferable createTransferable(JComponent c) {
					BlockDef bd = getSelectedBlockDef();
					FbdPage page = dropTarget.currentPage();
					return (bd != null && page != null) ? new FbdEditor.AddingItem(bd.createBlock(page)) : null;
				}
				public void exportDone(JComponent c, Transferable t, int action) {
				}
			});
		}
		
		if(usePopup) {
			// Passes the editor's pnlBlocks when an editor exists, otherwise null.
			actions =  new BlocksActions(this, dropTarget != null ? dropTarget.pnlBlocks:null);
			IdeUtils.bindActions(tree, actions);
			
			popup = new JPopupMenu();
			popup.add(new JMenuItem(actions.itemHelp));
	
			tree.addTreeSelectionListener(new TreeSelectionListener() {
				// Asks the actions to update after every selection change, including changes made
				// by the right-click handler and by selectBlockDef.
				public void valueChanged(TreeSelectionEvent e) {
					actions.update();
				}
			});
	
			tree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
	
					// Selects the row under the pointer before the popup opens, so the help item
					// acts on the row that was clicked rather than on the previous selection.
					// getClosestRowForLocation picks the nearest row even when the click lands
					// below the last row.
					if(SwingUtilities.isRightMouseButton(e)) {
						tree.requestFocusInWindow();
						int row = tree.getClosestRowForLocation(e.getX(), e.getY());
						tree.setSelectionRow(row);
						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
		}
	
		JScrollPane treeView = new JScrollPane(tree);
		add(treeView, BorderLayout.CENTER);
	}
	
	/**
	 * Depth-first search of the subtree under node, in display order. The first leaf whose
	 * BlockDef class is identical (==) to blockClass is selected and scrolled into view; a
	 * subclass does not match. Returns true as soon as one is found and false if none is. For
	 * example, with root and PI.class it descends through each category in turn and stops inside
	 * the category labelled dir12, where PI is listed.
	 */
	protected boolean selectBlockDef(Class<? extends AFbdBlock> blockClass, DefaultMutableTreeNode node) {
		for(int i = 0; i < node.getChildCount(); i++) {
			
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) node.getChildAt(i);
			// Guards against a null child before it is inspected.
			if(n == null)
				continue;
			
			// Leaves are compared and inner nodes are searched recursively. A category with no
			// children is also a leaf, but its user object is a String, so the instanceof test
			// skips it.
			if(n.isLeaf()) {
				Object obj = n.getUserObject();
				if(obj instanceof BlockDef) {
					BlockDef b = (BlockDef)obj;
					if(b.blockClass == blockClass) {
						TreePath path = new TreePath(n.getPath());
						tree.setSelectionPath(path);
						tree.scrollPathToVisible(path);
						return true;
					}
				}
			}
			else {
				// A match deeper in the tree ends the whole search at once; otherwise the loop
				// moves on to the next sibling.
				if(selectBlockDef(blockClass, n))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * The label is looked up in I18n using the class's simple name, such as "PID2". Any Throwable
	 * raised by the lookup or by the BlockDef constructor is passed to Utils.ProcessException, and
	 * that block is left out of the tree. One failing entry therefore does not stop the rest of
	 * the library from being built.
	 */
	private void addBlockNode(DefaultMutableTreeNode cat, Class<? extends AFbdBlock> blockClass) {
		try {
			String name = I18n.blockName(blockClass.getSimpleName());
			cat.add(new DefaultMutableTreeNode(new BlockDef(blockClass, name)));
		}
		catch(Throwable e) {
			Utils.ProcessException(e, false);
		}
	}
	
	/**
	 * Replaces root with a new tree on every call. The order of the add calls is the order shown
	 * to the user. There are fifteen categories, labelled by the keys dir1 to dir15, under a root
	 * labelled by dir0.
	 */
	DefaultMutableTreeNode createLibrary() {
		root = new DefaultMutableTreeNode(I18n.blockName("dir0"));
		// Reused for each category in turn. Every category is attached to root before its blocks
		// are added to it.
		DefaultMutableTreeNode category = null;
		
		category = new DefaultMutableTreeNode(I18n.blockName("dir1"));
		root.add(category);
		addBlockNode(category,Not.class);
		addBlockNode(category,And.class);
		addBlockNode(category,Or.class);
		addBlockNode(category,Xor.class);

		category = new DefaultMutableTreeNode(I18n.blockName("dir2"));
		root.add(category);
		addBlockNode(category,AddF.class);
		addBlockNode(category,AddI.class);
		addBlockNode(category,SubF.class);
		addBlockNode(category,SubI.class);
		addBlockNode(category,MulF.class);
		addBlockNode(category,MulI.class);
		addBlockNode(category,DivF.class);
		addBlockNode(category,DivI.class);
		addBlockNode(category,Mod.class);
		addBlockNode(category,AverF.class);
		addBlockNode(category,AverI.class);
		addBlockNode(category,AbsF.class);
		addBlockNode(category,AbsI.class);
		addBlockNode(category,SignF.class);
		addBlockNode(category,SignI.class);
		addBlockNode(category,LimMaxF.class);
		addBlockNode(category,LimMaxI.class);
		addBlockNode(category,LimMinF.class);
		addBlockNode(category,LimMinI.class);
		addBlockNode(category,LimitF.class);
		addBlockNode(category,LimitI.class);
		addBlockNode(category,Sqrt.class);
		
		category = new DefaultMutableTreeNode(I18n.blockName("dir3"));
		root.add(category);
		addBlockNode(category,EquF.class);
		addBlockNode(category,EquI.class);
		addBlockNode(category,EquB.class);
		addBlockNode(category,NotEqF.class);
		addBlockNode(category,NotEqI.class);
		addBlockNode(category,NotEqB.class);
		addBlockNode(category,LessF.class);
		addBlockNode(category,LessI.class);
		addBlockNode(category,GreaterF.class);
		addBlockNode(category,GreaterI.class);
		addBlockNode(category,LeEqF.class);
		addBlockNode(category,LeEqI.class);
		addBlockNode(category,GrEqF.class);
		addBlockNode(category,GrEqI.class);
		addBlockNode(category,MaxF.class);
		addBlockNode(category,MaxI.class);
		addBlockNode(category,MinF.class);
		addBlockNode(category,MinI.class);
		addBlockNode(category,IntervF.class);
		addBlockNode(category,IntervI.class);
		addBlockNode(category,GisterF.class);
		addBlockNode(category,GisterI.class);

		// Holds only two blocks, LineF and XYTable.
		category = new DefaultMutableTreeNode(I18n.blockName("dir4"));
		root.add(category);
		addBlockNode(category,LineF.class);
		addBlockNode(category,XYTable.class);

		category = new DefaultMutableTreeNode(I18n.blockName("dir5"));
		root.add(category);
		addBlockNode(category,SwiB.class);
		addBlockNode(category,SwiI.class);
		addBlockNode(category,SwiF.class);
		addBlockNode(category,SelB.class);
		addBlockNode(category,SelI.class);
		addBlockNode(category,SelF.class);

		category = new DefaultMutableTreeNode(I18n.blockName("dir6"));
		root.add(category);
		addBlockNode(category,MoveB.class);
		addBlockNode(category,MoveI.class);
		addBlockNode(category,MoveF.class);
		addBlockNode(category,MovIfB.class);
		addBlockNode(category,MovIfI.class);
		addBlockNode(category,MovIfF.class);
		addBlockNode(category,SelCopyB.class);
		addBlockNode(category,SelCopyI.class);
		addBlockNode(category,SelCopyF.class);

		category = new DefaultMutableTreeNode(I18n.blockName("dir7"));
		root.add(category);
		addBlockNode(category,ArrayGetB.class);
		addBlockNode(category,ArrayGetI.class);
		addBlockNode(category,ArrayGetF.class);
		addBlockNode(category,ArrayPutB.class);
		addBlockNode(category,ArrayPutI.class);
		addBlockNode(category,ArrayPutF.class);

		category = new DefaultMutableTreeNode(I18n.blockName("dir8"));
		root.add(category);
		addBlockNode(category,FtoI.class);
		addBlockNode(category,ItoF.class);
		addBlockNode(category,BtoI.class);
		addBlockNode(category,ItoB.class);
		addBlockNode(category,I2toF.class);
		addBlockNode(category,FtoI2.class);
		addBlockNode(category,Int32.class);
		addBlockNode(category,UInt32.class);

		// The first of the categories added further down, each filled from its own group of block
		// classes in the same way as the earlier ones.
		category = new DefaultMutableTreeNode(I18n.blockName("dir9"));
		root.add(category);
		addBlockNode(category,RSt.class);
		addBlockNode(category,SRt.class);
		addBlockNode(category,RangeAlarm.class);

		category = new DefaultMutableTreeNode(I18n.blockName("dir10"));
		root.add(category);
		addBlockNode(category,CounterSimple.class);
		addBlockNode(category,Counter.class);
		addBlockNode(category,WorkTime.class);
			
		category = new DefaultMutableTreeNode(I18n.blockName("dir11"));
		root.add(category);
		addBlockNode(category,Impulse.class);
		addBlockNode(category,Pulse.class);
		addBlockNode(category,Timer.class);
		addBlockNode(category,DelayOn.class);
		addBlockNode(category,DelayOff.class);		
		addBlockNode(category,DFilter.class);
		
		// PI and PID2 are listed here among DeadBand, Actuator3P, ThreePoint, ActuatorA,
		// ActuatorD, Rotate2 and StageOnOff. This is where a selectBlockDef search for either of
		// them ends.
		category = new DefaultMutableTreeNode(I18n.blockName("dir12"));
		root.add(category);
		addBlockNode(category,DeadBand.class);
		addBlockNode(category,Actuator3P.class);
		addBlockNode(category,ThreePoint.class);
		addBlockNode(category,PI.class);
		addBlockNode(category,PID2.class);
		addBlockNode(category,ActuatorA.class);
		addBlockNode(category,ActuatorD.class);
		addBlockNode(category,Rotate2.class);
		addBlockNode(category,StageOnOff.class);
		
		category = new DefaultMutableTreeNode(I18n.blockName("dir13"));
		root.add(category);
		addBlockNode(category,ScheduleDataB.class);
		addBlockNode(category,ScheduleDataI.class);
		addBlockNode(category,ScheduleDataF.class);
		addBlockNode(category,ScheduleSize.class);
		
		// The ExDI, ExAI, ExDO, ExAO and ExStatus blocks, grouped under the label for dir14.
		category = new DefaultMutableTreeNode(I18n.blockName("dir14"));
		root.add(category);
		addBlockNode(category,ExDI.class);
		addBlockNode(category,ExAI.class);
		addBlockNode(category,ExDO.class);
		addBlockNode(category,ExAO.class);
		addBlockNode(category,ExStatus.class);

		// The last category; its blocks are the last leaves in the tree's display order.
		category = new DefaultMutableTreeNode(I18n.blockName("dir15"));
		root.add(category);
		addBlockNode(category,AirHumCalc.class);
		addBlockNode(category,Encode16bits.class);
		addBlockNode(category,Decode16bits.class);
		addBlockNode(category,AD4.class);
		addBlockNode(category,DA4.class);
		
		return root;
	}
	
	/**
	 * Returns null in three cases: nothing is selected, a category is selected, or the selected
	 * leaf holds something other than a BlockDef. The drag handler treats null as "nothing to
	 * drag".
	 */
	public BlockDef getSelectedBlockDef() {
		// With single selection this is the one selected node, or null when the selection is
		// empty.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null && node.isLeaf()) {
			Object obj = node.getUserObject();
			if(obj instanceof BlockDef)
				return (BlockDef)obj;
		}
		return null;
	}
}
