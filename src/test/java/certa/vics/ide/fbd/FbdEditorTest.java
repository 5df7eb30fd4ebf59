/*
 * Drives the IDE's FBD editor through IdeDriver helpers, using one MainFrame and FbdEditor made
 * once for a mentor30 program. Before each test the pages are replaced, but the variables are
 * kept. Helpers place items at grid cells and dispatch synthetic mouse and key events to the pane,
 * or move the real mouse with a Robot for tree-to-pane drags. Actions are started with later so
 * that a modal dialog they open can be found with window and answered before the future is
 * awaited. The job tests cover pages, dialogs, links, the clipboard, zoom, saving and loading; the
 * generated-code tests compile the program and check every Main line against the device's command
 * definitions.
 */
package certa.vics.ide.fbd;

import static certa.vics.ide.IdeDriver.await;
import static certa.vics.ide.IdeDriver.edt;
import static certa.vics.ide.IdeDriver.find;
import static certa.vics.ide.IdeDriver.later;
import static certa.vics.ide.IdeDriver.pressAndMove;
import static certa.vics.ide.IdeDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.I18n;
import certa.vics.compiler.ArgumentDef;
import certa.vics.compiler.CommandDef;
import certa.vics.compiler.Program;
import certa.vics.compiler.Variable;
import certa.vics.ide.IdeDriver;
import certa.vics.ide.MainFrame;
import certa.vics.ide.fbd.blocks.*;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FBD editor's jobs, driven in this JVM (window tests: xvfb-run), and the code its blocks generate */
class FbdEditorTest {
	/**
	 * JUnit gives each test a fresh directory for the files it saves.
	 */
	@TempDir
	File dir;
	/**
	 * Set once in newProgram and shared by every test method.
	 */
	static MainFrame f;
	/**
	 * Reassigned after the load in diagramCompilesExportsSavesAndOpens, so tests that run later
	 * use the editor taken from the frame at that point.
	 */
	static FbdEditor ed;

	@BeforeAll
	static void newProgram() throws Exception {
		// Every test works on this one program, built from the mentor30.devprops device file.
		f = IdeDriver.newProgram("mentor30.devprops", "FBD TEST");
		ed = f.getFbdEditor();
	}

	/** The variables stay from test to test: each name has one type */
	@BeforeEach
	void newPages() throws Exception {
		// Only the pages are reset. Because var reuses an existing definition by name, a name used
		// again in a later test keeps the type and array size it was first made with.
		edt(() -> ed.initNewProgram());
	}

	// ------------------------------------------------------------ helpers

	static <T> T get(Callable<T> c) throws Exception {
		// The callable runs inside edt, and its result reaches the test thread through this
		// reference.
		AtomicReference<T> r = new AtomicReference<T>();
		edt(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				// The lambda cannot throw a checked exception, so it is wrapped; a failure inside
				// the callable then fails the test.
				throw new RuntimeException(e);
			}
		});
		return r.get();
	}

	/** A user RAM variable (made on first use) */
	VariableRef var(String name, int type, int arraySize) throws Exception {
		VariablesEditor ved = f.getVarsEditor();
		// When the name already exists, its definition is returned as is, and the type and array
		// size passed this time are ignored.
		VariableDef vd = ved.locateVar(name, null);
		if (vd == null) {
			// vd and v hold the same new definition in the program's RamVars block; v is a
			// separate local so the lambda can capture it.
			VariableDef v = vd = new VariableDef(ved, f.program.RamVars, name, type, false, false, arraySize);
			edt(() -> ved.addVariable(v));
		}
		return new VariableRef(vd, 0);
	}

	/** The variable's input pin (null when the variable is not writable in FBD) */
	static InputPin in(FbdVariable v) {
		try {
			// inPin is private, so it is read by reflection. variableChangesReachThePins relies on
			// it becoming null after the variable moves to EEPROM.
			java.lang.reflect.Field fl = FbdVariable.class.getDeclaredField("inPin");
			fl.setAccessible(true);
			return (InputPin) fl.get(v);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	<T extends AFbdItem> T put(T item, int x, int y) throws Exception {
		edt(() -> {
			// The cell position is set before the item is added to its page, and the pixel bounds
			// are recomputed last. click and the pin helpers read those bounds afterwards.
			item.setCellPosition(x, y);
			item.page.addItem(item);
			item.updateBounds();
		});
		return item;
	}

	FbdVariable putVar(String name, int type, int x, int y) throws Exception {
		// Each call makes a new item, even for a name already on the page, so several items can
		// share one definition, as the two "level" items do.
		return put(new FbdVariable(ed.page, var(name, type, 0)), x, y);
	}

	FbdNumber putNum(int type, double v, int x, int y) throws Exception {
		FbdNumber n = new FbdNumber(ed.page, type);
		// The type is fixed by the constructor; here only the value is set.
		n.setValue(v);
		return put(n, x, y);
	}

	/** The whole Main code of the program after the IDE's compile */
	String compile() throws Exception {
		edt(() -> {
			try {
				// A compile exception is rethrown unchecked so that it fails the test instead of
				// being lost on the event thread.
				f.updateProgram(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Returns the program's code source lines joined with newlines, which lets the tests
		// search across line breaks.
		return String.join("\n", f.program.codeSource);
	}

	void mouse(int id, Point p, int mods) throws Exception {
		// Only press and release events carry BUTTON1. A drag reports NOBUTTON and shows the held
		// button only through the modifier mask its caller passes.
		int button = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON;
		// The event is sent straight to the pane with a click count of 1 and no popup trigger, so
		// the point is in pane pixels, not screen pixels.
		edt(() -> ed.pane.dispatchEvent(new MouseEvent(ed.pane, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false, button)));
	}

	/** A click in the middle of the item: focuses and selects it */
	void click(AFbdItem item) throws Exception {
		// The center of the item's pixel bounds. A press with button 1 down followed by a release
		// with no modifiers makes a plain click.
		Point p = new Point((int) item.pxBounds.getCenterX(), (int) item.pxBounds.getCenterY());
		mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, p, 0);
	}

	static Point at(AFbdPin pin) {
		// The pin's bounds are refreshed first so a pin on a newly placed item has current
		// coordinates. The point 5 pixels in from its top-left corner lies on the pin.
		pin.updateBounds();
		return new Point(pin.bounds.x + 5, pin.bounds.y + 5);
	}

	/** Press on the output pin, drag to the input pin and release there (at zoom 100) */
	void link(OutputPin from, InputPin to, boolean escape) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, at(from), InputEvent.BUTTON1_DOWN_MASK);
		// The drag event ends on the target pin while the button is still down.
		mouse(MouseEvent.MOUSE_DRAGGED, at(to), InputEvent.BUTTON1_DOWN_MASK);
		// With escape, Escape is pressed during the drag, before the release.
		// linksAndVariableToVariableInsertsMove then expects the target to have no source.
		if (escape)
			key(KeyEvent.VK_ESCAPE, 0);
		mouse(MouseEvent.MOUSE_RELEASED, at(to), 0);
	}

	void key(int code, int mods) throws Exception {
		// Only KEY_PRESSED is sent, with no typed character, so the pane's key handling sees the
		// key code alone.
		edt(() -> ed.pane.dispatchEvent(new KeyEvent(ed.pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code,
				KeyEvent.CHAR_UNDEFINED)));
	}

	/** Starts the action (it may open a modal dialog) */
	static java.util.concurrent.CompletableFuture<Void> act(Action a) {
		// later returns a future at once, so the test can look for and answer a modal dialog
		// before it awaits the action.
		return later(() -> a.actionPerformed(null));
	}

	static void answerYes() throws Exception {
		// Takes the first JDialog window and the option pane inside it; setting YES_OPTION as its
		// value answers and closes the question.
		JOptionPane p = find(window(JDialog.class), JOptionPane.class);
		edt(() -> p.setValue(JOptionPane.YES_OPTION));
	}

	/** Moves the item being inserted to the cell (x, y) and clicks there */
	void placeInserted(int x, int y) throws Exception {
		// Uses 27 pixels per cell, the scale these tests assume at zoom 100. The move comes first
		// so the item being inserted follows the mouse before the press places it.
		Point p = new Point(27 * x, 27 * y);
		mouse(MouseEvent.MOUSE_MOVED, p, 0);
		mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, p, 0);
	}

	/** Drags the library block from the blocks tree onto the pane point with the mouse; Escape before the release cancels */
	void dragBlock(Class<? extends AFbdBlock> cls, Point to, boolean escape) throws Exception {
		// p[0] becomes the tree node's center and p[1] the drop point, both converted to screen
		// coordinates on the event thread for the Robot.
		Point[] p = new Point[2];
		edt(() -> {
			Enumeration<?> e = ed.blocks.root.depthFirstEnumeration();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				// When several nodes hold the class, the last one in depth-first order wins; when
				// none does, p[0] stays null.
				if (n.getUserObject() instanceof BlockDef && ((BlockDef) n.getUserObject()).blockClass == cls) {
					TreePath path = new TreePath(n.getPath());
					ed.blocks.tree.scrollPathToVisible(path);
					java.awt.Rectangle r = ed.blocks.tree.getPathBounds(path);
					p[0] = new Point((int) r.getCenterX(), (int) r.getCenterY());
					SwingUtilities.convertPointToScreen(p[0], ed.blocks.tree);
				}
			}
			p[1] = new Point(to);
			SwingUtilities.convertPointToScreen(p[1], ed.pane);
		});
		// pressAndMove leaves the mouse button held at the pane point, so the drop happens only at
		// the release below.
		Robot r = pressAndMove(p[0], p[1]);
		if (escape) {
			r.keyPress(KeyEvent.VK_ESCAPE);
			r.keyRelease(KeyEvent.VK_ESCAPE);
			// The 300 ms pause gives the drag time to handle Escape before the button is released.
			r.delay(300);
		}
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// waitForIdle lets the drop and its events finish before the test reads the page.
		r.waitForIdle();
	}

	// ------------------------------------------------------------ jobs

	@Test
	void pagesAddRenameMoveDelete() throws Exception {
		// addPage opens PagePropsDialog modally; the test fills in the name and clicks OK, and
		// then await returns.
		var done = act(ed.pageActions.addPage);
		PagePropsDialog d = window(PagePropsDialog.class);
		edt(() -> {
			d.tfValue.setText("Second");
			d.btnOk.doClick();
		});
		await(done);
		assertEquals("[Main, Second]", ed.pages.toString());
		// The new page becomes the current page.
		assertSame(ed.pages.get(1), ed.page);

		done = act(ed.pageActions.editPage);
		PagePropsDialog d2 = window(PagePropsDialog.class);
		edt(() -> {
			d2.tfValue.setText("Heating");
			d2.btnOk.doClick();
		});
		await(done);
		assertEquals("Heating", ed.page.getName());
		// Finds the page title label as the first child of the editor's first child, so a change
		// to the editor's layout breaks this check.
		assertTrue(((JLabel)((Container)ed.getComponent(0)).getComponent(0)).getText().contains("Heating")); // page title

		// Moving Heating up swaps it with Main, and moving it down restores the order. The tooltip
		// of movePageDown must match localized string 335.
		await(act(ed.pageActions.movePageUp));
		assertEquals("[Heating, Main]", ed.pages.toString());
		await(act(ed.pageActions.movePageDown));
		assertEquals("[Main, Heating]", ed.pages.toString());
		assertEquals(I18n.str(335), ed.pageActions.movePageDown.getValue(Action.SHORT_DESCRIPTION));

		done = act(ed.pageActions.deletePage);
		// deletePage asks for confirmation, which is answered Yes while the action is still
		// running.
		answerYes();
		await(done);
		assertEquals("[Main]", ed.pages.toString());
	}

	@Test
	void blockWithKeyBShowsItsPictureAndIsPlaced() throws Exception {
		// createBlock blocks until BlockCreateDialog closes, so it runs through later.
		var done = later(() -> ed.createBlock());
		BlockCreateDialog d = window(BlockCreateDialog.class);
		JTree tree = find(d, JTree.class);
		JEditorPane html = find(d, JEditorPane.class);
		edt(() -> {
			// Selecting the IntervF node updates the HTML pane, which must then show an image and
			// IntervF's help page.
			Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				if (n.getUserObject() instanceof BlockDef && ((BlockDef) n.getUserObject()).blockClass == IntervF.class)
					tree.setSelectionPath(new TreePath(n.getPath()));
			}
			assertTrue(html.getText().contains("<img"), "picture");
			assertTrue(html.getText().contains("IntervF"), "help page");
			d.btnOk.doClick();
		});
		await(done);
		// Clicking at cell (20, 15) places the block with its cell bounds at (19, 14), one cell up
		// and one to the left of the clicked cell.
		placeInserted(20, 15);
		assertEquals(1, ed.page.blocksOrder.size());
		AFbdBlock b = ed.page.blocksOrder.get(0);
		assertTrue(b instanceof IntervF);
		assertEquals(new Point(19, 14), b.cellBounds.getLocation());
	}

	@Test
	void aBlockDraggedAfterACancelledDragIsPlaced() throws Exception {
		try {
			// The Not drag is cancelled with Escape. The And drag after it must still be placed,
			// and it must be the only item on the page.
			dragBlock(Not.class, new Point(300, 200), true);
			dragBlock(And.class, new Point(500, 200), false);
			// The drop is handled asynchronously, so the page is polled up to 100 times at 50 ms,
			// about 5 seconds, until an item appears.
			for (int i = 0; i < 100 && get(() -> ed.page.items.isEmpty()); i++)
				Thread.sleep(50);
			assertEquals(1, ed.page.items.size());
			assertTrue(ed.page.items.get(0) instanceof And, ed.page.items.get(0).getClass().getSimpleName());
		} finally {
			// Runs even when an assertion fails, so a drag left in progress does not leak into
			// later tests.
			edt(() -> ed.cancelMouseOperations());
		}
	}

	@Test
	void variableDialogOfAProgramWithoutVariables() throws Exception { // as with a device file without system variables
		// Keeps a copy of all the definitions, empties the list to act like a program without
		// variables, and restores it in the finally block.
		List<VariableDef> all = new ArrayList<>(f.getVarsEditor().getAllDefines());
		edt(() -> f.getVarsEditor().getAllDefines().clear());
		try {
			var done = later(() -> ed.createVariable());
			JDialog d = window(JDialog.class);
			edt(() -> {
				// If some other dialog opens instead, it is closed so that the action ends, and
				// the assertion below reports that dialog's text.
				if (d instanceof VariableCreateDialog)
					((VariableCreateDialog) d).btnOk.doClick();
				else
					d.setVisible(false);
			});
			await(done);
			assertTrue(d instanceof VariableCreateDialog, IdeDriver.text(d));
			// After OK with no variables there is nothing to place, so no item is waiting to be
			// dragged.
			assertNull(ed.dragItem);
		} finally {
			edt(() -> f.getVarsEditor().getAllDefines().addAll(all));
		}
	}

	@Test
	void variablesAndNumbersWithVAndN() throws Exception {
		// Makes sure temp exists as a float before the dialog lists the variables.
		var("temp", Variable.TYPE_FLOAT, 0);
		var done = later(() -> ed.createVariable());
		VariableCreateDialog vd = window(VariableCreateDialog.class);
		edt(() -> {
			vd.cmbxVar.setSelectedItem(new VariableRef(f.getVarsEditor().locateVar("temp", null), 0));
			vd.btnOk.doClick();
		});
		await(done);
		// Each item is placed by a click once its dialog closes. The page keeps items in insertion
		// order, so the variable is at index 0 and the number at index 1.
		placeInserted(2, 2);
		done = later(() -> ed.createNumber());
		NumberCreateDialog nd = window(NumberCreateDialog.class);
		edt(() -> {
			nd.tfValue.setText("21.5");
			nd.btnOk.doClick();
		});
		await(done);
		placeInserted(2, 6);
		assertEquals(2, ed.page.items.size());
		assertEquals("temp", ((FbdVariable) ed.page.items.get(0)).getVariable().shortName());
		assertEquals(21.5, ((FbdNumber) ed.page.items.get(1)).value);
	}

	@Test
	void linksAndVariableToVariableInsertsMove() throws Exception {
		FbdVariable t = putVar("temp", Variable.TYPE_FLOAT, 0, 0);
		FbdVariable t2 = putVar("temp2", Variable.TYPE_FLOAT, 16, 6);
		// t2 sits at row 6, away from the LessF inputs, so the drags land on the intended pins.
		LessF less = put(new LessF(ed.page, null), 12, 0);
		link(t.outPin, less.inputs.get(0), false);
		assertSame(t.outPin, less.inputs.get(0).getSource());
		link(t.outPin, less.inputs.get(1), true); // Escape cancels
		assertNull(less.inputs.get(1).getSource());
		// Linking a variable's output straight to another variable's input inserts a MoveF block,
		// fed by temp, between them; it compiles to MovF.
		link(t.outPin, in(t2), false);
		assertTrue(in(t2).getSource().owner instanceof MoveF);
		assertSame(t.outPin, ((MoveF) in(t2).getSource().owner).inputs.get(0).getSource());
		assertTrue(compile().contains("MovF Ram.f.temp Ram.f.temp2"));
	}

	@Test
	void inputsOrderAndNumberEdits() throws Exception {
		AddI add = put(new AddI(ed.page, null), 4, 0);
		SubI sub = put(new SubI(ed.page, null), 4, 8);
		FbdNumber n = putNum(Variable.TYPE_INT, 5, 0, 0);
		// The number 5 feeds the first input of AddI, and the remaining inputs stay unconnected.
		edt(() -> add.inputs.get(0).connectSource(n.outPin));
		click(add);
		var done = later(() -> ed.actions.editProps.actionPerformed(null));
		InputsEditDialog id = window(InputsEditDialog.class);
		edt(() -> {
			// editProps on the selected AddI opens InputsEditDialog, and choosing "4" grows the
			// block to four dynamic inputs.
			id.cmbxCount.setSelectedItem("4");
			id.btnOk.doClick();
		});
		await(done);
		assertEquals(4, add.getDynInputsCount());

		click(sub);
		done = later(() -> ed.actions.editOrder.actionPerformed(null));
		OrderEditDialog od = window(OrderEditDialog.class);
		edt(() -> {
			// The order chosen at index 0 moves SubI ahead of AddI in blocksOrder.
			od.cmbxOrders.setSelectedIndex(0);
			od.btnOk.doClick();
		});
		await(done);
		assertEquals(List.of(sub, add), ed.page.blocksOrder);

		click(n);
		done = later(() -> ed.actions.editProps.actionPerformed(null));
		NumberEditDialog nd = window(NumberEditDialog.class);
		edt(() -> {
			// Editing the number from 5 to 7 changes the initial value of its constant; the
			// generated line itself is unchanged.
			nd.tfValue.setText("7");
			nd.btnOk.doClick();
		});
		await(done);
		// The count 4 comes first, then the number's constant, then Const.i.__iNull for each of
		// the three unconnected inputs.
		assertTrue(compile().contains("AddI 4 Const.i.__num1 Const.i.__iNull Const.i.__iNull Const.i.__iNull"));
		assertEquals(7.0, f.program.locateVar("Const.i.__num1").initValue);
	}

	@Test
	void copyPasteCutMoveDeleteSelectAll() throws Exception {
		FbdVariable t = putVar("temp", Variable.TYPE_FLOAT, 0, 0);
		GrEqF ge = put(new GrEqF(ed.page, null), 10, 0);
		edt(() -> ge.inputs.get(0).connectSource(t.outPin));
		await(later(() -> ed.actions.selectAll.actionPerformed(null)));
		// Both items are selected. After copy and paste there are 4 items, and the pasted variable
		// and block are at indices 2 and 3.
		assertEquals(2, ed.page.selectedList.size());
		await(later(() -> ed.actions.copy.actionPerformed(null)));
		await(later(() -> ed.actions.paste.actionPerformed(null)));
		assertEquals(4, ed.page.items.size());
		GrEqF copy = (GrEqF) ed.page.items.get(3);
		assertTrue(copy.cellBounds.y > ge.cellBounds.y + 1, "pasted below");
		// The pasted block's input is fed by the pasted variable, not by the original temp.
		assertSame(ed.page.items.get(2), copy.inputs.get(0).getSource().owner, "link copied");

		int x = copy.cellBounds.x;
		// The pasted pair is still selected, so moveRight shifts the copy by one cell.
		await(later(() -> ed.actions.moveRight.actionPerformed(null)));
		assertEquals(x + 1, copy.cellBounds.x);

		// A press at an empty point, cell (40, 40), clears the selection, so the next click
		// selects only the copy.
		mouse(MouseEvent.MOUSE_PRESSED, new Point(27 * 40, 27 * 40), InputEvent.BUTTON1_DOWN_MASK); // unselects
		mouse(MouseEvent.MOUSE_RELEASED, new Point(27 * 40, 27 * 40), 0);
		click(copy);
		// Cut removes only the copy. The paste after it enters insert mode, and placeInserted
		// drops the block.
		await(later(() -> ed.actions.cut.actionPerformed(null)));
		assertEquals(3, ed.page.items.size());
		await(later(() -> ed.actions.paste.actionPerformed(null)));
		placeInserted(20, 15);
		assertEquals(4, ed.page.items.size());

		await(later(() -> ed.actions.selectAll.actionPerformed(null)));
		// Deleting everything asks for confirmation. Afterwards the page is empty and temp's
		// output has no link targets left.
		var done = later(() -> ed.actions.delete.actionPerformed(null));
		answerYes();
		await(done);
		assertEquals(0, ed.page.items.size());
		assertTrue(t.outPin.targets.isEmpty());
	}

	@Test
	void zoomPlacesNewItemsUnderTheMouse() throws Exception {
		var("run", Variable.TYPE_BOOL, 0);
		// Zoom 200 doubles the pixels per cell; the finally block restores 100 because the other
		// tests assume 27 pixels per cell.
		edt(() -> ed.setZoom(200));
		try {
			Point p = get(() -> ed.pane.getLocationOnScreen());
			// Moves the real mouse 300 by 200 pixels into the pane, and the sleep lets the move
			// arrive. The new item starts at the mouse position.
			new Robot().mouseMove(p.x + 300, p.y + 200);
			Thread.sleep(200);
			var done = later(() -> ed.createVariable());
			VariableCreateDialog vd = window(VariableCreateDialog.class);
			edt(() -> vd.btnOk.doClick());
			await(done);
			AFbdItem item = ed.dragItem;
			// 300 pane pixels at zoom 200 are 150 unzoomed pixels, and 150 / 27 = 5 cells with
			// integer division, less the item's left padding. Along y, 200 / 2 / 27 = 3, less the
			// top padding.
			assertEquals(300 / 2 / 27 - item.padLeft, item.cellBounds.x);
			assertEquals(200 / 2 / 27 - item.padTop, item.cellBounds.y);
		} finally {
			edt(() -> ed.cancelMouseOperations());
			edt(() -> ed.setZoom(100));
		}
	}

	@Test
	void diagramCompilesExportsSavesAndOpens() throws Exception {
		JProgressBar ram = null;
		// The RAM bar is the progress bar whose maximum equals the device's RAM size; if none
		// matches, ram stays null and the next use throws.
		for (JProgressBar b : all(f.getContentPane(), new ArrayList<JProgressBar>()))
			if (b.getMaximum() == f.program.device.RamSize)
				ram = b;
		compile();
		// Compiling the empty page first gives the baseline, and the diagram's variables must
		// raise the bar above it.
		int ram0 = ram.getValue();
		FbdVariable temp = putVar("temp", Variable.TYPE_FLOAT, 0, 0);
		FbdNumber sp = putNum(Variable.TYPE_FLOAT, 21.5, 4, 1);
		FbdVariable run = putVar("run", Variable.TYPE_BOOL, 4, 3);
		FbdVariable heat = putVar("heat", Variable.TYPE_BOOL, 20, 0);
		LessF less = put(new LessF(ed.page, null), 8, 0);
		And and = put(new And(ed.page, null), 12, 0);
		Impulse imp = put(new Impulse(ed.page, null), 16, 0);
		// Wiring: temp < 21.5 goes to And together with run, then to Impulse, whose output drives
		// heat.
		edt(() -> {
			less.inputs.get(0).connectSource(temp.outPin);
			less.inputs.get(1).connectSource(sp.outPin);
			and.inputs.get(0).connectSource(less.outputs.get(0));
			and.inputs.get(1).connectSource(run.outPin);
			imp.inputs.get(0).connectSource(and.outputs.get(0));
			in(heat).connectSource(imp.outputs.get(0));
		});
		// Each block is labelled "# n: Class" in execution order. Block-to-block links use local
		// __lvar variables, the number becomes Const.f.__num1, and Impulse gets the global
		// __gvar1.
		String main = "# PAGE \"Main\"\n"
				+ "# 1: LessF\nLessF Ram.f.temp Const.f.__num1 Ram.b.__lvar1\n"
				+ "# 2: And\nAnd 2 Ram.b.__lvar1 Ram.b.run Ram.b.__lvar2\n"
				+ "# 3: Impulse\nImpulse Ram.b.__lvar2 Ram.b.heat Ram.b.__gvar1\n"
				+ "EndMain";
		// Only the end of the code is compared, after the part that comes before the page; the
		// whole code is printed if the check fails.
		assertTrue(compile().endsWith(main), f.program.codeSource.toString());
		assertTrue(ram.getValue() > ram0, "RAM bar");

		File vics = new File(dir, "prog.vics");
		// true writes a .vics file containing the compiled code. false at the next save writes the
		// diagram file, which is then loaded back.
		await(later(() -> f.saveVics(vics, true)));
		assertTrue(Files.readString(vics.toPath()).contains("Impulse Ram.b.__lvar2 Ram.b.heat Ram.b.__gvar1"));

		File fbd = new File(dir, "prog.vics-fbd");
		await(later(() -> f.saveVics(fbd, false)));
		await(later(() -> f.loadVics(fbd)));
		// The editor is fetched again from the frame after the load. The reloaded page must keep
		// seven items, the same block order and the same code.
		ed = f.getFbdEditor();
		assertEquals(1, ed.pages.size());
		assertEquals(7, ed.page.items.size());
		assertEquals("[LessF, And, Impulse]", ed.page.blocksOrder.stream().map(b -> b.getClass().getSimpleName()).toList().toString());
		assertTrue(String.join("\n", f.program.codeSource).endsWith(main));
	}

	/**
	 * Collects every JProgressBar below c, at any depth, into res and returns that same list.
	 */
	static List<JProgressBar> all(Container c, List<JProgressBar> res) {
		for (java.awt.Component x : c.getComponents()) {
			if (x instanceof JProgressBar)
				res.add((JProgressBar) x);
			if (x instanceof Container)
				all((Container) x, res);
		}
		return res;
	}

	// ------------------------------------------------------------ generated code

	/** Every library block (and PID), once unconnected and once wired to variables: each line its block makes
	 *  is its device command (argument count, list counts, types, writable outputs, G_ arguments are globals) */
	@Test
	void everyBlockMakesItsDeviceCommand() throws Exception {
		// Collects the block classes from the editor's tree, then adds PID. The count 115 pins the
		// total, so adding or removing a library block means updating it.
		List<Class<? extends AFbdBlock>> classes = new ArrayList<>();
		Enumeration<?> e = ed.blocks.root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
			if (o instanceof BlockDef)
				classes.add(((BlockDef) o).blockClass);
		}
		classes.add(PID.class);
		assertEquals(115, classes.size());
		List<AFbdBlock> wired = new ArrayList<>();
		int y = 0;
		for (Class<? extends AFbdBlock> c : classes) {
			// Each class is built twice through its (FbdPage, JSONObject) constructor with null
			// JSON: one copy stays unconnected at column 0, and the other at column 30 gets wired.
			// Rows advance by the block's height plus one cell.
			AFbdBlock a = put(c.getConstructor(FbdPage.class, org.json.JSONObject.class).newInstance(ed.page, null), 0, y);
			AFbdBlock b = put(c.getConstructor(FbdPage.class, org.json.JSONObject.class).newInstance(ed.page, null), 30, y);
			y += a.cellBounds.height + 1;
			wired.add(b);
			for (InputPin in : b.inputs) {
				// An input counts as an array when it is flagged as one or its name ends in "[n]",
				// and array sources get 4 elements. The name joins the type and the flag, for
				// example "src2false", so every input of the same kind shares one variable.
				boolean arr = in.isArray || in.name.endsWith("[n]");
				FbdVariable v = put(new FbdVariable(ed.page, var("src" + in.type + arr, in.type, arr ? 4 : 0)), 100, 0);
				edt(() -> in.connectSource(v.outPin));
			}
			for (OutputPin out : b.outputs) {
				boolean arr = out.name.endsWith("[n]");
				// Every wired variable is placed at cell (100, 0), overlapping the others; the
				// position plays no part in the generated code.
				FbdVariable v = put(new FbdVariable(ed.page, var("dst" + out.type + arr, out.type, arr ? 4 : 0)), 100, 0);
				edt(() -> in(v).connectSource(out));
			}
		}
		compile();
		Program p = f.program;
		List<String> code = p.codeSource;
		int n = classes.size();
		// Blocks are numbered in placement order, so block i is headed "# i+1: Name". Even i is
		// the unconnected copy of classes.get(i / 2) and odd i is the wired copy.
		for (int i = 0; i < 2 * n; i++) { // unconnected and wired block of each class in turn
			int k = code.indexOf("# " + (i + 1) + ": " + classes.get(i / 2).getSimpleName());
			// indexOf gives -1 when a header is missing; index 0 is rejected as well.
			assertTrue(k > 0, classes.get(i / 2).getSimpleName());
			String first = code.get(k + 1);
			if (i % 2 == 1) {
				// Only the wired copy must begin with its operation name; every line up to the
				// next "#" line or EndMain is checked against the device commands.
				String op = ((AbstractOperation) wired.get(i / 2)).operation;
				assertTrue(first.startsWith(op + " "), op + " <> " + first);
			}
			for (k++; k < code.size() && !code.get(k).startsWith("#") && !code.get(k).equals("EndMain"); k++)
				checkLine(p, code.get(k));
		}
	}

	static void checkLine(Program p, String line) throws Exception {
		String[] tk = line.split(" ");
		// Tokens are split on single spaces, and the command is found by the upper-cased first
		// token.
		CommandDef def = p.device.CommandMap.get(tk[0].toUpperCase());
		assertNotNull(def, line);
		int k = 1;
		for (ArgumentDef ad : def.Args) {
			// A list argument is preceded by its count token: in "And 2 Ram.b.__lvar1 Ram.b.run
			// Ram.b.__lvar2", the 2 is read first and then two variables.
			int count = ad.IsList ? Integer.parseInt(tk[k++]) : 1;
			for (int j = 0; j < count; j++, k++) {
				// The NULL token is accepted only where the argument may be null.
				if (tk[k].equals("NULL") && ad.CanBeNull)
					continue;
				// Array arguments are written without an index, so element [0] is looked up to get
				// the type.
				Variable v = p.locateVar(ad.IsArray ? tk[k] + "[0]" : tk[k]);
				assertEquals(ad.Type, v.type, line);
				assertTrue(ad.IsReadOnly || !v.block.readOnly, line);
				// A non-global argument makes both sides false, so it passes. A global argument
				// passes only when the variable's name starts with __gvar.
				assertEquals(ad.IsGlobal, ad.IsGlobal && v.name.startsWith("__gvar"), line);
			}
		}
		// Every token must be consumed, so a line with extra or missing tokens fails.
		assertEquals(tk.length, k, line);
	}

	// ------------------------------------------------------------ links and slips

	@Test
	void outputsThatMustKeepTheirValuesGetGlobals() throws Exception {
		FbdVariable idx = putVar("idx", Variable.TYPE_INT, 0, 0);
		FbdVariable run = putVar("run", Variable.TYPE_BOOL, 0, 2);
		FbdVariable total = putVar("total", Variable.TYPE_INT, 24, 0);
		FbdVariable total2 = putVar("total2", Variable.TYPE_INT, 24, 2);
		FbdVariable cnt = putVar("cnt", Variable.TYPE_INT, 24, 4);
		SelCopyI sel = put(new SelCopyI(ed.page, null), 6, 0);
		MovIfI mov = put(new MovIfI(ed.page, null), 6, 6);
		AddI add = put(new AddI(ed.page, null), 14, 0);
		SubI back = put(new SubI(ed.page, null), 14, 6);
		// The assertions below expect globals for SelCopyI's outputs that feed a block, for
		// MovIfI's outputs, and for the feedback from SubI. cnt, a variable target, is written
		// directly.
		edt(() -> {
			sel.inputs.get(0).connectSource(idx.outPin);
			add.inputs.get(0).connectSource(sel.outputs.get(0)); // a block target
			in(cnt).connectSource(sel.outputs.get(1)); // a variable target
			mov.inputs.get(0).connectSource(run.outPin);
			add.inputs.get(1).connectSource(mov.outputs.get(0));
			in(total).connectSource(add.outputs.get(0));
			in(total2).connectSource(add.outputs.get(0));
			// This output is read by SelCopyI before SubI runs, and it compiles to __gvar4.
			sel.inputs.get(1).connectSource(back.outputs.get(0)); // feedback: back runs after sel
		});
		// Another page with one unconnected AddI; its output gets the local __lvar1.
		edt(() -> ed.pages.add(new FbdPage(ed, "Next")));
		FbdPage next = ed.pages.get(1);
		AddI add2 = new AddI(next, null);
		edt(() -> next.addItem(add2));
		String code = compile();
		assertTrue(code.contains("SelCopyI Ram.i.idx Ram.i.__gvar4 2 Ram.i.__gvar1 Ram.i.cnt"), code);
		assertTrue(code.contains("MovIfI Ram.b.run Const.i.__iNull Ram.i.__gvar2 Ram.b.__gvar3"), code);
		// A second variable target of the same output is filled by a MovI copy from the first
		// target.
		assertTrue(code.contains("AddI 2 Ram.i.__gvar1 Ram.i.__gvar2 Ram.i.total\nMovI Ram.i.total Ram.i.total2"), code);
		assertTrue(code.contains("SubI Const.i.__iNull Const.i.__iNull Ram.i.__gvar4"), code);
		assertTrue(code.contains("# PAGE \"Next\"\n# 1: AddI\nAddI 2 Const.i.__iNull Const.i.__iNull Ram.i.__lvar1"), code);
	}

	@Test
	void variableChangesReachThePins() throws Exception {
		FbdVariable t = putVar("level", Variable.TYPE_FLOAT, 10, 0);
		// Two items refer to the same definition; u's input is fed from t's output.
		FbdVariable u = putVar("level", Variable.TYPE_FLOAT, 10, 4);
		FbdVariable src = putVar("src", Variable.TYPE_FLOAT, 0, 0);
		edt(() -> in(t).connectSource(src.outPin));
		edt(() -> in(u).connectSource(t.outPin));
		VariableDef vd = t.getVariable().varDef;
		edt(() -> {
			// Moving the variable to EEPROM removes its input pin and also drops src's link to it.
			vd.setBlock(f.program.EepromVars); // not writable in FBD: the input goes
			f.getVarsEditor().notifyChanged();
		});
		assertNull(in(t));
		assertTrue(src.outPin.targets.isEmpty(), "stale link");
		edt(() -> {
			vd.setBlock(f.program.RamVars);
			// Returning to RAM as an int retypes both pins. u's input then has either no pin or no
			// source, and the compile must not throw.
			vd.setValueType(Variable.TYPE_INT);
			f.getVarsEditor().notifyChanged();
		});
		assertEquals(Variable.TYPE_INT, t.outPin.type);
		assertEquals(Variable.TYPE_INT, in(t).type);
		assertTrue(in(u) == null || in(u).getSource() == null);
		compile();
	}

	@Test
	void arrayBlocksTellANonArrayVariable() throws Exception {
		// "scalar" has no array size, so ArrayGetI's input and ArrayPutI's output both report an
		// error.
		FbdVariable a = putVar("scalar", Variable.TYPE_INT, 0, 0);
		ArrayGetI get = put(new ArrayGetI(ed.page, null), 10, 0);
		ArrayPutI putI = put(new ArrayPutI(ed.page, null), 10, 4);
		FbdVariable b = putVar("scalar", Variable.TYPE_INT, 20, 4);
		edt(() -> {
			get.inputs.get(0).connectSource(a.outPin);
			in(b).connectSource(putI.outputs.get(0));
		});
		assertNotNull(get.getError());
		assertNotNull(putI.getError());
		FbdVariable arr = put(new FbdVariable(ed.page, var("arr", Variable.TYPE_INT, 5)), 0, 8);
		edt(() -> {
			// Disconnects first, then connects the 5-element array "arr", which clears the get
			// block's error.
			get.inputs.get(0).connectSource(null);
			get.inputs.get(0).connectSource(arr.outPin);
		});
		assertNull(get.getError());
	}

	@Test
	void closingTheProgramDropsItsPages() throws Exception {
		edt(() -> ed.pages.add(new FbdPage(ed, "Old")));
		// clear empties the pages and leaves no current page.
		edt(() -> ed.clear());
		assertTrue(ed.pages.isEmpty());
		assertNull(ed.currentPage());
	}
}
