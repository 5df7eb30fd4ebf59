package certa.vics.ide;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import certa.vics.I18n;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the IDE in this JVM: one MainFrame for all window tests, modal dialogs answered from the test thread */
public class IdeDriver {
	/**
	 * One window for all tests in the JVM, created lazily and guarded by the synchronized frame().
	 */
	private static MainFrame frame;

	/** The main window (created once; needs a display, e.g. xvfb-run) */
	public static synchronized MainFrame frame() throws Exception {
		// Without a display the test is skipped, not failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		if (frame == null) {
			I18n.init();
			// Swing components are created on the event thread, and the caller waits until the
			// window is shown.
			SwingUtilities.invokeAndWait(() -> {
				frame = new MainFrame();
				frame.setVisible(true);
			});
		}
		return frame;
	}

	/** File > New through the action: answers "save changes?" with No, fills the program info dialog */
	public static MainFrame newProgram(String deviceFile, String id) throws Exception {
		MainFrame f = frame();
		Action a = null;
		// The last action whose deviceFile matches is used. With no match, action stays null.
		for (Action x : f.actions.deviceCreate)
			if (((MainActions.NewProg) x).deviceFile.equals(deviceFile))
				a = x;
		final Action action = a;
		// Read before the action runs. The question comes only for a modified program, and waiting
		// for an absent dialog would time out.
		boolean ask = f.isModified();
		var done = later(() -> action.actionPerformed(null));
		if (ask) {
			JDialog q = window(JDialog.class);
			JOptionPane p = find(q, JOptionPane.class);
			// No discards the unsaved changes.
			edt(() -> p.setValue(JOptionPane.NO_OPTION));
		}
		ProgramInfoDialog d = window(ProgramInfoDialog.class);
		// Setting the ID and pressing OK happen in one event-thread task, so OK sees the new text.
		edt(() -> {
			d.tfProgId.setText(id);
			d.btnOk.doClick();
		});
		await(done);
		return f;
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs r on the event thread without waiting (r may open modal dialogs); the future completes when r returns */
	public static CompletableFuture<Void> later(Runnable r) {
		CompletableFuture<Void> f = new CompletableFuture<Void>();
		// invokeLater, not invokeAndWait, because r may block in a modal dialog that only the test
		// thread can answer.
		SwingUtilities.invokeLater(() -> {
			try {
				r.run();
				f.complete(null);
			} catch (Throwable e) {
				// An exception from r fails the future, so await reports it instead of losing it
				// on the event thread.
				f.completeExceptionally(e);
			}
		});
		return f;
	}

	/** Waits (at most 90 s: CI machines may be busy) until r has returned; on a time-out names and closes the dialogs that are open */
	public static void await(CompletableFuture<Void> f) throws Exception {
		try {
			f.get(90, TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			StringBuilder sb = new StringBuilder("timed out; open dialogs:");
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible()) {
					sb.append(" [").append(((JDialog) w).getTitle()).append(": ").append(text(w)).append("]");
					// Hiding the dialogs ends their modal loops, so the event thread is free for
					// the next tests.
					edt(() -> w.setVisible(false));
				}
			// where the event thread is
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				if (t.getKey().getName().startsWith("AWT-EventQueue"))
					for (int i = 0; i < Math.min(25, t.getValue().length); i++)
						sb.append("\n  at ").append(t.getValue()[i]);
			fail(sb.toString());
		}
	}

	/** The first visible window of that class that appears within 60 s */
	public static <T extends Window> T window(Class<T> cls) throws Exception {
		// 1200 tries 50 ms apart make 60 s.
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows())
				if (cls.isInstance(w) && w.isVisible())
					return cls.cast(w);
			Thread.sleep(50);
		}
		fail("no " + cls.getSimpleName() + " appeared");
		// Never reached, because fail throws.
		return null;
	}

	/** The message of the option pane in that dialog */
	public static String text(Window w) {
		JOptionPane p = find(w, JOptionPane.class);
		// An empty string when the window has no option pane.
		return p != null ? String.valueOf(p.getMessage()) : "";
	}

	/**
	 * Depth-first, and the first match wins.
	 */
	public static <T> T find(java.awt.Container c, Class<T> cls) {
		for (java.awt.Component x : c.getComponents()) {
			if (cls.isInstance(x))
				return cls.cast(x);
			if (x instanceof java.awt.Container) {
				T t = find((java.awt.Container) x, cls);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Presses the left button at the screen point from and moves the mouse to the point to; the caller releases it */
	public static Robot pressAndMove(Point from, Point to) throws Exception {
		// 20 steps with a 20 ms delay after each, then 300 ms more, so the drag is seen as a move
		// while pressed.
		Robot r = new Robot();
		r.setAutoDelay(20);
		r.mouseMove(from.x, from.y);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++)
			r.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
		r.delay(300);
		return r;
	}
}
