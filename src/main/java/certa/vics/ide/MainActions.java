/*
 * Builds the IDE's main Swing actions: editor switching, new, load, save, export to code, binary
 * and HTML, flashing, zoom, Modbus connection and device help. Each action is an inner IdeAction
 * that reads and drives the one shared MainFrame. All actions are created as field initializers
 * when the bundle is built, and the constructor then fills the per-device lists, either from
 * .devprops files found on disk or from a fixed device list. The save and export actions share one
 * flow: open a JFileChooser, force the target extension, ask before overwriting, then hand the
 * writing to MainFrame or an editor. The canExec overrides decide when each action applies, based
 * on whether a program is loaded, modified or saved.
 */
package certa.vics.ide;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Device;
import certa.vics.ide.modbus.ConnectDialog;
import certa.vics.ide.modbus.ModbusSlaveEditor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MainActions extends ActionsBundle {
	/**
	 * Every inner action reads this when it runs or is checked. The field initializers below run
	 * before the constructor body assigns it, so none of the action constructors in this class
	 * touch mainFrame.
	 */
	final MainFrame mainFrame;
	/**
	 * Holds one NewProg per device. deviceDescr gets one DeviceDescr per device only in the
	 * built-in list branch; in the external .devprops mode it stays empty.
	 */
	public final ArrayList<Action> deviceCreate = new ArrayList<Action>();
	public final ArrayList<Action> deviceDescr = new ArrayList<Action>();
	/**
	 * Created with an empty name and tooltip. updateDev fills them in from the loaded program's
	 * device.
	 */
	public final Action deviceInfo = new DeviceInfo(this, "devicehelp.png", 0, null);
	/**
	 * Each SetEditor keeps the MainFrame editor index it switches to. It also uses that index to
	 * show itself as selected when that editor is active.
	 */
	public final Action setUi = new SetEditor(this, I18n.str(25), "editor_ui.png", I18n.str(26), 0, null, MainFrame.UI_EDITOR);
	public final Action setCode = new SetEditor(this, I18n.str(27), "editor_code.png", I18n.str(28), 0, null, MainFrame.CODE_EDITOR);
	public final Action setFbd = new SetEditor(this, I18n.str(29), "editor_fbd.png", I18n.str(30), 0, null, MainFrame.FBD_EDITOR);
	public final Action setPorts = new SetEditor(this, I18n.str(31), "editor_ports.png", I18n.str(32), 0, null, MainFrame.PORTS_EDITOR);
	public final Action setModbus = new SetEditor(this, I18n.str(33), "editor_modbus.png", I18n.str(34), 0, null, MainFrame.MB_PROFILES_EDITOR);
	public final Action setSchedule = new SetEditor(this, I18n.str(35), "editor_schedule.png", I18n.str(36), 0, null, MainFrame.SCHEDULE_EDITOR);
	public final Action load = new LoadVics(this, I18n.str(37), "load.png", I18n.str(38), 0, null);
	/**
	 * Save uses useDialog=false and Ctrl+S, so it writes straight to the current file once that
	 * file exists. Save As (useDialog=true) always shows the chooser.
	 */
	public final Action save = new SaveVics(this, I18n.str(39), "save.png", I18n.str(40), 0, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), false);
	public final Action saveAs = new SaveVics(this, I18n.str(41), null, I18n.str(42), 0, null, true);
	public final Action about = new About(this, I18n.str(43), "about.png", I18n.str(44), 0, null);
	public final Action modbusHelp = new HelpAction(this, I18n.str(47), "help.png", I18n.str(48), 0, null, "modbus", I18n.str(49), null);
	public final Action varsHelp = new HelpAction(this, I18n.str(50), "help.png", I18n.str(51), 0, null, "variables", I18n.str(52), null);
	public final Action flashHelp = new HelpAction(this, I18n.str(53), "help.png", I18n.str(54), 0, null, "flash", I18n.str(55), null);
	public final Action exit = new Exit(this, I18n.str(56), "exit.png", I18n.str(57), 0, null);
	public final Action flash = new Flash(this, I18n.str(58), "flash.png", I18n.str(59), 0, null);
	public final Action info = new ProgInfo(this, I18n.str(60), "prog_info.png", I18n.str(61), 0, null);
	/**
	 * The step is a relative zoom change: +10 and -10 percent points, while 0 means reset to 100
	 * (see Zoom.actionPerformed).
	 */
	public final Action zoomIn = new Zoom(this, I18n.str(64), null, I18n.str(65), 0, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), 10);
	public final Action zoomOut = new Zoom(this, I18n.str(66), null, I18n.str(67), 0, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), -10);
	public final Action zoomReset = new Zoom(this, I18n.str(68), null, I18n.str(69), 0, KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0), 0);
	public final Action exportVics = new Export(this, I18n.str(70), "export_vics.png", I18n.str(71), 0, null);
	public final Action exportVicsBin = new ExportBin(this, I18n.str(72), "export_vics_bin.png", I18n.str(73), 0, null);
	public final Action exportModbus = new ExportModbus(this, I18n.str(74), "export_doc.png", I18n.str(75), 0, null);
	public final Action exportUi = new ExportUi(this, I18n.str(76), "export_doc.png", I18n.str(77), 0, null);
	public final Action connectModbus = new ConnectSlave(1, this, I18n.str(78), "connect-modbus.png", I18n.str(79), 0, null);

	/**
	 * The device list source is picked by a system property: only the exact value "1" scans for
	 * files, and a missing property counts as "0".
	 */
	public MainActions(MainFrame mainFrame) { super(null);
		this.mainFrame = mainFrame;
		if ("1".equals(System.getProperty(Device.SYSPROP_EXTERNAL_DEVPROPS, "0"))) {
			File dir = new File(Utils.RootDir);
			// Only the top level of the root directory is scanned, and menu order follows whatever
			// order listFiles returns.
			for (File f : dir.listFiles()) {
				String fname = f.getName();
				if (f.isFile() && fname.endsWith(".devprops")) {
					// The menu text is the file name with ".devprops" removed, e.g.
					// "pump.devprops" gives "pump". The full file name is still passed on to
					// NewProg.
					String s = fname.replace(".devprops", "");
					deviceCreate.add(new NewProg(this, s, null, I18n.str(80) + " " + s, 0, null, fname));
				}
			}
		} else {
			// The built-in list pairs each display name with its props file. The same eight pairs
			// are repeated for the description actions below.
			deviceCreate.add(new NewProg(this, "Atom 21", null, I18n.str(80) + " Atom 21", 0, null, "atom21.devprops"));
			deviceCreate.add(new NewProg(this, "BMS Hub", null, I18n.str(80) + " BMS Hub", 0, null, "bms-hub.devprops"));
			deviceCreate.add(new NewProg(this, "Climatic", null, I18n.str(80) + " Climatic", 0, null, "climatic.devprops"));
			deviceCreate.add(new NewProg(this, "Mentor 30", null, I18n.str(80) + " Mentor 30", 0, null, "mentor30.devprops"));
			deviceCreate.add(new NewProg(this, "NetGate", null, I18n.str(80) + " NetGate", 0, null, "netgate.devprops"));
			deviceCreate.add(new NewProg(this, "Simplex 101", null, I18n.str(80) + " Simplex 101", 0, null, "simplex101.devprops"));
			deviceCreate.add(new NewProg(this, "Simplex 201", null, I18n.str(80) + " Simplex 201", 0, null, "simplex201.devprops"));
			deviceCreate.add(new NewProg(this, "Simplex 301", null, I18n.str(80) + " Simplex 301", 0, null, "simplex301.devprops"));
			deviceDescr.add(new DeviceDescr(this, "Atom 21", null, I18n.str(81) + " Atom 21", 0, null, "atom21.devprops"));
			deviceDescr.add(new DeviceDescr(this, "BMS Hub", null, I18n.str(81) + " BMS Hub", 0, null, "bms-hub.devprops"));
			deviceDescr.add(new DeviceDescr(this, "Climatic", null, I18n.str(81) + " Climatic", 0, null, "climatic.devprops"));
			deviceDescr.add(new DeviceDescr(this, "Mentor 30", null, I18n.str(81) + " Mentor 30", 0, null, "mentor30.devprops"));
			deviceDescr.add(new DeviceDescr(this, "NetGate", null, I18n.str(81) + " NetGate", 0, null, "netgate.devprops"));
			deviceDescr.add(new DeviceDescr(this, "Simplex 101", null, I18n.str(81) + " Simplex 101", 0, null, "simplex101.devprops"));
			deviceDescr.add(new DeviceDescr(this, "Simplex 201", null, I18n.str(81) + " Simplex 201", 0, null, "simplex201.devprops"));
			deviceDescr.add(new DeviceDescr(this, "Simplex 301", null, I18n.str(81) + " Simplex 301", 0, null, "simplex301.devprops"));
		}
	}

	/**
	 * A toggle-like action that selects one MainFrame editor. update() keeps its selected state,
	 * enabled state and the visibility of its registered buttons in step with the frame.
	 */
	public class SetEditor extends IdeAction {
		private static final long serialVersionUID = 1L;
		final int index;
		final ArrayList<AbstractButton> buttons = new ArrayList<AbstractButton>();

		public SetEditor(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, int index) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.index = index;
		}
		
		public void actionPerformed(ActionEvent e) {
			mainFrame.setEditor(index);
		}
		
		/**
		 * Recomputes the whole state on each call. The title is refreshed, SELECTED_KEY is true
		 * only when the active editor index equals this index, and enabled follows
		 * bundle.available.
		 */
		public final void update() {
			mainFrame.updateTitle();
			putValue(SELECTED_KEY, mainFrame.getActiveEditorIndex() == index);
			for (AbstractButton b : buttons) {
				// Every button added through addButton gets the same visibility: whether the
				// editor at this index reports itself available.
				b.setVisible(mainFrame.editors.get(index).isAvailable());
			}
			setEnabled(bundle.available);
		}
		
		public void addButton(AbstractButton btn) {
			buttons.add(btn);
		}
	}

	/**
	 * The filter used for loading accepts both file kinds. The single-kind filters below are used
	 * for saving and exporting.
	 */
	final static FileNameExtensionFilter ALL_FILTER = new FileNameExtensionFilter("All ViCS files (*.vics-fbd, *.vics)", "vics-fbd", "vics");
	final static FileNameExtensionFilter VICS_FILTER = new FileNameExtensionFilter("ViCS code file (*.vics)", "vics");
	final static FileNameExtensionFilter VICS_BIN_FILTER = new FileNameExtensionFilter("ViCS binary file (*.vics-bin)", "vics-bin");
	final static FileNameExtensionFilter FBD_FILTER = new FileNameExtensionFilter("ViCS FBD file (*.vics-fbd)", "vics-fbd");
	public final static String VICS_BIN_EXT = "vics-bin";
	final static String HTML_EXT = "html";
	/**
	 * Properties key holding the last directory where a file was chosen. LoadVics and SaveVics
	 * write it after the user accepts a file; setDefDir and the HTML export constructors read it.
	 */
	public final static String VICS_FILES_DIR = "ui.vicsFilesDir";
	
	/**
	 * The absolute path goes through clearFileExt for the code extension, the FBD extension and
	 * newExt, in that order. Then suffix, a dot and newExt are appended. For example, a stripped
	 * path "/p/pump" with suffix "_menu" and extension "html" gives "/p/pump_menu.html".
	 */
	public static File setExtension(File f, String suffix, String newExt) {
		String s = f.getAbsolutePath();
		s = Utils.clearFileExt(s, Main.VICS_EXT);
		s = Utils.clearFileExt(s, Main.FBD_EXT);
		s = Utils.clearFileExt(s, newExt);
		return new File(s + suffix + "." + newExt);
	}
	
	/**
	 * Points the chooser at the remembered directory, or at the root directory when nothing has
	 * been stored yet.
	 */
	private void setDefDir(JFileChooser dialog) {
		String s = Main.props.getString(VICS_FILES_DIR, null);
		dialog.setCurrentDirectory(s != null ? new File(s) : new File(Utils.RootDir));
	}
	
	public class Export extends IdeAction {
		private static final long serialVersionUID = 1L;
		final JFileChooser dialog = new JFileChooser();

		public Export(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			dialog.setAcceptAllFileFilterUsed(false);
			dialog.setFileFilter(VICS_FILTER);
		}
		
		protected boolean canExec() {
			return mainFrame.program != null;
		}

		/**
		 * The current file's name, with the code extension, is offered as the default. The loop
		 * shows the save dialog again until a file is written or the user cancels.
		 */
		public void actionPerformed(ActionEvent e) {
			setDefDir(dialog);
			File f = mainFrame.getCurrentFile();
			try {
				if (f != null) {
					dialog.setSelectedFile(setExtension(f, "", Main.VICS_EXT));
				}
				while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
					// Whatever name the user typed, the code extension is forced, so a name typed
					// without it still saves as a code file.
					f = setExtension(dialog.getSelectedFile(), "", Main.VICS_EXT);
					if (f.exists()) {
						// Yes overwrites the file and No shows the chooser again. Closing this box
						// also returns something other than YES, so it acts like No. Only Cancel
						// leaves without writing.
						int result = JOptionPane.showConfirmDialog(mainFrame, I18n.str(82) + " " + f.getName() + "?", I18n.str(83), JOptionPane.YES_NO_CANCEL_OPTION);
						if (result == JOptionPane.CANCEL_OPTION) {
							return;
						}
						if (result != JOptionPane.YES_OPTION) {
							continue;
						}
					}
					mainFrame.saveVics(f, true);
					return;
				}
			}
			catch (Throwable ex) {
				// Any failure, including errors thrown by the save, is logged and then shown to
				// the user as the exception's simple class name and its message.
				Utils.ProcessException(ex, false);
				JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), I18n.str(21), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public class ExportBin extends IdeAction {
		private static final long serialVersionUID = 1L;
		final JFileChooser dialog = new JFileChooser();

		public ExportBin(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			dialog.setAcceptAllFileFilterUsed(false);
			dialog.setFileFilter(VICS_BIN_FILTER);
		}
		
		protected boolean canExec() {
			return mainFrame.program != null;
		}

		/**
		 * Same flow as Export, but the binary extension is forced and the write goes to
		 * saveVicsBin. The chosen directory is not remembered.
		 */
		public void actionPerformed(ActionEvent e) {
			setDefDir(dialog);
			File f = mainFrame.getCurrentFile();
			try {
				if (f != null) {
					dialog.setSelectedFile(setExtension(f, "", VICS_BIN_EXT));
				}
				while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
					f = setExtension(dialog.getSelectedFile(), "", VICS_BIN_EXT);
					if (f.exists()) {
						int result = JOptionPane.showConfirmDialog(mainFrame, I18n.str(82) + " " + f.getName() + "?", I18n.str(83), JOptionPane.YES_NO_CANCEL_OPTION);
						if (result == JOptionPane.CANCEL_OPTION) {
							return;
						}
						if (result != JOptionPane.YES_OPTION) {
							continue;
						}
					}
					mainFrame.saveVicsBin(f);
					return;
				}
			}
			catch (Throwable ex) {
				Utils.ProcessException(ex, false);
				JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), I18n.str(21), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public class NewProg extends IdeAction {
		private static final long serialVersionUID = 1L;
		public final String deviceFile;
		
		public NewProg(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, String devFile) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			deviceFile = devFile;
		}
		
		/**
		 * A new program is created only when canClose() returns true. Otherwise the current
		 * program is kept.
		 */
		public void actionPerformed(ActionEvent e) {
			if (mainFrame.canClose()) {
				mainFrame.createNewProgram(deviceFile);
			}
		}
	}

	public class LoadVics extends IdeAction {
		private static final long serialVersionUID = 1L;
		final JFileChooser dialog = new JFileChooser();
		
		public LoadVics(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			dialog.setAcceptAllFileFilterUsed(false);
			dialog.setFileFilter(ALL_FILTER);
			dialog.addChoosableFileFilter(FBD_FILTER);
			dialog.addChoosableFileFilter(VICS_FILTER);
		}
		
		/**
		 * The close check runs before the chooser opens, so declining it never shows the dialog.
		 * The directory is stored only after loadVics returns from an accepted choice.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!mainFrame.canClose()) {
				return;
			}
			setDefDir(dialog);
			if (dialog.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
				mainFrame.loadVics(dialog.getSelectedFile());
				Main.props.saveString(VICS_FILES_DIR, dialog.getCurrentDirectory().getAbsolutePath());
			}
		}
	}

	public class SaveVics extends IdeAction {
		private static final long serialVersionUID = 1L;
		final JFileChooser dialog;
		final boolean useDialog;
		
		public SaveVics(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean useDialog) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.useDialog = useDialog;
			dialog = new JFileChooser();
			dialog.setAcceptAllFileFilterUsed(false);
		}
		
		/**
		 * Save is enabled only when there are unsaved changes or the program has never been saved.
		 * Save As is enabled whenever a program is loaded.
		 */
		protected boolean canExec() {
			if (mainFrame.program == null) {
				return false;
			}
			if (!useDialog) {
				return mainFrame.isModified() || mainFrame.getCurrentFile() == null;
			}
			return true;
		}
		
		public void actionPerformed(ActionEvent e) {
			setDefDir(dialog);
			File f = mainFrame.getCurrentFile();
			try {
				// The chooser is skipped only for Save on a program that already has a file; that
				// case writes straight to that file.
				if (f == null || useDialog) {
					dialog.setSelectedFile(f);
					// The chooser object is reused between calls. When there is no current file,
					// these calls reset its directory and selection so no earlier name stays in
					// it.
					if (f == null) {
						setDefDir(dialog);
						dialog.setSelectedFile(new File(""));
						dialog.setSelectedFile(null);
					}
					// Filters are rebuilt on every call because the frame can switch between FBD
					// and code mode between saves. The forced extension below follows the same
					// mode.
					dialog.resetChoosableFileFilters();
					dialog.setFileFilter(mainFrame.isFbdMode() ? FBD_FILTER : VICS_FILTER);
					boolean chosen = false;
					while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
						f = setExtension(dialog.getSelectedFile(), "", mainFrame.isFbdMode() ? Main.FBD_EXT : Main.VICS_EXT);
						if (f.exists()) {
							int result = JOptionPane.showConfirmDialog(mainFrame, I18n.str(82) + " " + f.getName() + "?", I18n.str(83), JOptionPane.YES_NO_CANCEL_OPTION);
							if (result == JOptionPane.CANCEL_OPTION) {
								return;
							}
							if (result != JOptionPane.YES_OPTION) {
								continue;
							}
						}
						Main.props.saveString(VICS_FILES_DIR, dialog.getCurrentDirectory().getAbsolutePath());
						// chosen tells apart leaving the loop through an accepted file from
						// leaving it because the chooser was cancelled. In the second case nothing
						// is saved.
						chosen = true;
						break;
					}
					if (!chosen) {
						return;
					}
				}
				// This check runs for both Save and Save As. A program whose fileVersion is below
				// 600 is written only after the user confirms with Yes.
				if (mainFrame.program.fileVersion < 600) {
					int result = JOptionPane.showConfirmDialog(mainFrame, I18n.str(15) + " " + f.getName() + "\n" + I18n.str(84), I18n.str(0), JOptionPane.YES_NO_OPTION);
					if (result != JOptionPane.YES_OPTION) {
						return;
					}
				}
				mainFrame.saveVics(f, false);
			}
			catch (Throwable ex) {
				Utils.ProcessException(ex, getClass().getName(), false);
				JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), I18n.str(21), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public class About extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public About(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public void actionPerformed(ActionEvent e) {
			AboutDialog dlg = new AboutDialog();
			dlg.setLocationRelativeTo(mainFrame);
			dlg.setVisible(true);
		}
	}

	public class Exit extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public Exit(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public void actionPerformed(ActionEvent e) {
			mainFrame.dispatchEvent(new WindowEvent(mainFrame, WindowEvent.WINDOW_CLOSING));  // as the window's close button: asks to save, exits
		}
	}

	public class Flash extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public Flash(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * Flashing is offered only once the program has a file and has no unsaved changes since it
		 * was saved.
		 */
		protected boolean canExec() {
			return !mainFrame.isModified() &&
					mainFrame.getCurrentFile() != null;
		}

		public void actionPerformed(ActionEvent e) {
			FlashDialog.showDialog();
		}
	}

	public class ProgInfo extends IdeAction {
		private static final long serialVersionUID = 1L;
		
		public ProgInfo(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		protected boolean canExec() {
			return mainFrame.program != null;
		}

		public void actionPerformed(ActionEvent e) {
			// Only when the dialog returns true is the program marked modified and its id
			// refreshed.
			if (ProgramInfoDialog.showDialog(false)) {
				mainFrame.markModified();
				mainFrame.updateProgId();
			}
		}
	}

	public class Zoom extends IdeAction {
		private static final long serialVersionUID = 1L;
		public final int step;
		
		public Zoom(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, int step) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.step = step;
		}
		
		/**
		 * Always enabled. A missing active editor is handled inside actionPerformed instead.
		 */
		@Override
		public boolean canExec() {
			return true;
		}
		
		public void actionPerformed(ActionEvent e) {
			IdeEditor editor = mainFrame.getActiveEditor();
			if (editor == null) {
				return;
			}
			// Step 0 sets the zoom to exactly 100. Any other step is added to the current zoom,
			// e.g. 100 + 10 gives 110 and 100 - 10 gives 90. No limit is applied here.
			if (step == 0) {
				editor.setZoom(100);
			}
			else {
				editor.setZoom(editor.getZoom() + step);
			}
		}
	}

	public class Sample extends IdeAction {
		private static final long serialVersionUID = 1L;
		private final String fileName;

		public Sample(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, String fileName) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.fileName = fileName;
		}

		/**
		 * This runs the same close check as NewProg before a sample is opened in place of the
		 * current program.
		 */
		public void actionPerformed(ActionEvent e) {
			if (mainFrame.canClose()) {
				mainFrame.openSample(fileName);
			}
		}
	}

	final static FileNameExtensionFilter HTML_FILTER = new FileNameExtensionFilter("HTML file (*.html)", HTML_EXT);

	public class ExportModbus extends IdeAction {
		private static final long serialVersionUID = 1L;
		final JFileChooser dialog = new JFileChooser();

		/**
		 * Unlike Export, the starting directory is set once here and not on every call. Later runs
		 * open the chooser where it was left.
		 */
		public ExportModbus(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			dialog.setAcceptAllFileFilterUsed(false);
			dialog.setFileFilter(HTML_FILTER);
			String s = Main.props.getString(VICS_FILES_DIR, null);
			dialog.setCurrentDirectory(s != null ? new File(s) : new File(Utils.RootDir));
		}
		
		/**
		 * Needs a loaded program, an available Modbus editor and a selected profile. An index of
		 * -1 means no profile is selected.
		 */
		protected boolean canExec() {
			ModbusSlaveEditor me = mainFrame.getModbusEditor();
			return mainFrame.program != null && me.isAvailable() && me.getCurrentProfileIndex() >= 0;
		}

		public void actionPerformed(ActionEvent e) {
			File f = mainFrame.getCurrentFile();
			ModbusSlaveEditor me = mainFrame.getModbusEditor();
			// The profile index is read before the dialog opens, so the export always covers the
			// profile selected when the action started.
			int profileIndex = me.getCurrentProfileIndex();
			try {
				if (f != null) {
					// The suggested name uses a 1-based profile number, e.g. profile index 0 gives
					// "pump_MODBUS1.html". A name the user types gets no such suffix, only the
					// html extension.
					dialog.setSelectedFile(setExtension(f, "_MODBUS" + (profileIndex + 1), HTML_EXT));
				}
				while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
					f = setExtension(dialog.getSelectedFile(), "", HTML_EXT);
					if (f.exists()) {
						int result = JOptionPane.showConfirmDialog(mainFrame, I18n.str(82) + " " + f.getName() + "?", I18n.str(83), JOptionPane.YES_NO_CANCEL_OPTION);
						if (result == JOptionPane.CANCEL_OPTION) {
							return;
						}
						if (result != JOptionPane.YES_OPTION) {
							continue;
						}
					}
					me.exportText(f, profileIndex);
					return;
				}
			}
			catch (Throwable ex) {
				Utils.ProcessException(ex, false);
				JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), I18n.str(21), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public class ExportUi extends IdeAction {
		private static final long serialVersionUID = 1L;
		final JFileChooser dialog = new JFileChooser();

		public ExportUi(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			dialog.setAcceptAllFileFilterUsed(false);
			dialog.setFileFilter(HTML_FILTER);
			String s = Main.props.getString(VICS_FILES_DIR, null);
			dialog.setCurrentDirectory(s != null ? new File(s) : new File(Utils.RootDir));
		}
		
		protected boolean canExec() {
			return mainFrame.program != null;
		}

		public void actionPerformed(ActionEvent e) {
			File f = mainFrame.getCurrentFile();
			try {
				if (f != null) {
					// The suggested name adds "_menu", e.g. "pump_menu.html". The page itself is
					// written by the UI editor's exportHTML.
					dialog.setSelectedFile(setExtension(f, "_menu", HTML_EXT));
				}
				while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
					f = setExtension(dialog.getSelectedFile(), "", HTML_EXT);
					if (f.exists()) {
						int result = JOptionPane.showConfirmDialog(mainFrame, I18n.str(82) + " " + f.getName() + "?", I18n.str(83), JOptionPane.YES_NO_CANCEL_OPTION);
						if (result == JOptionPane.CANCEL_OPTION) {
							return;
						}
						if (result != JOptionPane.YES_OPTION) {
							continue;
						}
					}
					mainFrame.getUiEditor().exportHTML(f);
					return;
				}
			}
			catch (Throwable ex) {
				Utils.ProcessException(ex, false);
				JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), I18n.str(21), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public class ConnectSlave extends IdeAction {
		private static final long serialVersionUID = 1L;
		final int portNumber;

		public ConnectSlave(
				int portNumber,
				ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.portNumber = portNumber;
		}
		
		/**
		 * Uses the same availability rule as ExportModbus: a program, an available Modbus editor
		 * and a selected profile.
		 */
		protected boolean canExec() {
			ModbusSlaveEditor editor = mainFrame.getModbusEditor();
			return mainFrame.program != null && editor.isAvailable() && editor.getCurrentProfileIndex() >= 0;
		}

		public void actionPerformed(ActionEvent e) {
			ConnectDialog.showDialog(mainFrame.getModbusEditor());
		}
	}

	public class DeviceInfo extends IdeAction {
		private static final long serialVersionUID = 1L;
		private Device device;
		
		public DeviceInfo(ActionsBundle bundle, String image, int mnemonic, KeyStroke accelerator) {
			super(bundle, "", image, "", mnemonic, accelerator);
		}
		
		/**
		 * Caches the loaded program's device and rewrites the name and tooltip only when that
		 * device reference changes. A missing program or device clears both to empty.
		 */
		private void updateDev() {
			Device d = mainFrame.program != null ? mainFrame.program.device : null;
			if (device != d) {
				device = d;
				if (d != null) {
					putValue(NAME, I18n.str(85) + " " + mainFrame.program.device.Name);
					putValue(SHORT_DESCRIPTION, I18n.str(86) + " " + mainFrame.program.device.Name);
				}
				else {
					putValue(NAME, "");
					putValue(SHORT_DESCRIPTION, "");
				}
			}
		}
		
		/**
		 * Calls updateDev first so the label and device match the program as it is now. The help
		 * folder is "descr_" plus the props file name without ".devprops", e.g. "atom21.devprops"
		 * gives "descr_atom21".
		 */
		public void actionPerformed(ActionEvent e) {
			updateDev();
			if (device != null) {
				String folder = "descr_" + device.PropsFile.replace(".devprops", "");
				HelpWindow.showHelp(folder, device.Name, null);
			}
		}
		
		/**
		 * Enabled only while the loaded program has a device. Running updateDev here also keeps
		 * the label current each time availability is checked.
		 */
		protected boolean canExec() {
			updateDev();
			return device != null;
		}
	}

	public class DeviceDescr extends IdeAction {
		private static final long serialVersionUID = 1L;
		private String devFile;
		
		public DeviceDescr(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, String devFile) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.devFile = devFile;
		}
		
		/**
		 * Uses the same folder rule as DeviceInfo, built from the file given at construction. The
		 * action's own name, e.g. "Atom 21", is used as the help title.
		 */
		public void actionPerformed(ActionEvent e) {
			String folder = "descr_" + devFile.replace(".devprops", "");
			HelpWindow.showHelp(folder, (String) getValue(NAME), null);
		}
		
		/**
		 * Always enabled, because the description does not depend on a loaded program.
		 */
		protected boolean canExec() {
			return true;
		}
	}
}
