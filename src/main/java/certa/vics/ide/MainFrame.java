/*
 * Builds the IDE main window: a file/editor/program toolbar row and menu bar driven by
 * MainActions, a left card panel and main panel for the active editor, a bottom panel that
 * permanently holds the variables editor, and a status bar of memory-usage bars. The open Program
 * lives in one field, and the editors live in a list addressed by the index constants. Loading,
 * creating and opening a sample all run closeProgram, then updateControls, setCurrentFile and
 * updateEditors, while updateProgram has every available editor write its part back into the
 * program before the memory bars refresh. Saving either writes text source, zipped with JSON
 * editor data in FBD mode, after moving the old file to a backup folder, or writes a binary image
 * of chunked memory records behind a header with size and CRC. A counted wait cursor on the glass
 * pane blocks mouse input during long work, and a modified flag drives the title and the close
 * prompt.
 */
package certa.vics.ide;

import static certa.vics.I18n.str;
import static certa.vics.Utils.ProcessException;
import static certa.vics.Utils.getResourceStream;
import static certa.vics.Utils.loadImageIcon;
import static certa.vics.Utils.strEmpty;

import certa.vics.I18n;
import certa.vics.Version;
import certa.vics.compiler.CompilerError;
import certa.vics.compiler.Device;
import certa.vics.compiler.DevpropsError;
import certa.vics.compiler.ErrorInFile;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.ScheduleBlock;
import certa.vics.compiler.Variable;
import certa.vics.ide.code.CodeEditor;
import certa.vics.ide.fbd.FbdEditor;
import certa.vics.ide.modbus.ModbusSlaveEditor;
import certa.vics.ide.ports.PortsEditor;
import certa.vics.ide.schedule.ScheduleEditor;
import certa.vics.ide.ui.UiEditor;
import certa.vics.ide.variables.VariablesEditor;
import certa.vics.modbus.VicsModbusClient;
import certa.vics.util.ExportSource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Основное окошко редактора
 */
public class MainFrame extends JFrame implements WindowListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Handle to the system clipboard, fetched once when the class is loaded and shared through
	 * this static field.
	 */
	public static final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	/**
	 * Set to the frame in the constructor; saveVicsBin reads the program through it rather than
	 * through this.
	 */
	public static MainFrame instance;
	public final MainActions actions;
	/**
	 * These indices must match the order in which the constructor calls initEditor, because every
	 * getter below casts editors.get of its constant; reordering the calls without the constants
	 * gives ClassCastException.
	 */
	public final static int VARS_EDITOR = 0;
	public final static int SCHEDULE_EDITOR = 1;
	public final static int FBD_EDITOR = 2;
	public final static int CODE_EDITOR = 3;
	public final static int UI_EDITOR = 4;
	public final static int MB_PROFILES_EDITOR = 5;
	public final static int PORTS_EDITOR = 6;
	/**
	 * Index last passed to setEditor, -1 after closeProgram; it is stored even when the chosen
	 * editor was unavailable and nothing was swapped in.
	 */
	int editorIndex;
	final ArrayList<IdeEditor> editors = new ArrayList<IdeEditor>();
	/**
	 * Null while nothing is open; updateControls hides the splitters, status bar, editor toolbar
	 * and view menu in that state.
	 */
	public Program program;
	// панели
	private JSplitPane vertSplitter;
	private JSplitPane horSplitter;
	private JPanel pnlContents;
	private JPanel pnlToolBar;
	private JToolBar tbEditors;
	private JToolBar tbFile;
	private JToolBar tbProgram;
	private JMenu menuView;
	private JPanel pnlMain;
	private JPanel pnlLeft;
	private JPanel pnlBottom;
	private JPanel statusPanel;
	private JLabel lblModel; // модель внизу
	private JLabel lblModel2; // модель на панели
	/**
	 * Each bar sits in its own small titled panel built by createMemStatus; updateMemBar hides
	 * that panel when the device limit is zero or less.
	 */
	private JProgressBar barFlash = null;
	private JProgressBar barRam = null;
	private JProgressBar barStore = null;
	private JProgressBar barExt = null;
	private JProgressBar barAlarms = null;
	private JProgressBar barArchive = null;
	private JProgressBar barDisplay = null;
	/**
	 * File last loaded or saved; null for new programs and samples, in which case updateTitle
	 * shows a placeholder caption instead of a path.
	 */
	private File currentFile;
	/**
	 * Shows the program id; clicking it runs the info action, wired near the end of the
	 * constructor.
	 */
	JLabel lblProgId;

	public MainFrame()
	{
		super("ViCS");
		instance = this;
		// With DO_NOTHING_ON_CLOSE, windowClosing can ask canClose first and switch to
		// EXIT_ON_CLOSE only when closing is allowed.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setLayout(new BorderLayout());
		pnlMain = new JPanel(new BorderLayout());
		pnlMain.setPreferredSize(new Dimension(700, 300));
		// CardLayout panel that holds only the left pane of the active editor, swapped by
		// setEditor.
		pnlLeft = new JPanel(new CardLayout());
		pnlBottom = new JPanel(new BorderLayout());
		statusPanel = new JPanel();
		statusPanel.setLayout(new MigLayout("", "10[]30[]5", "3[fill]1"));
		statusPanel.setBorder(null);
		// Status widgets add themselves to statusPanel as they are created, so the model label
		// comes first and the bars follow in this order.
		lblModel = createStatusLabel(true);
		lblModel.addMouseListener(modelClick);
		lblModel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		barFlash = createMemStatus(" ROM: ");
		barRam = createMemStatus(" RAM: ");
		barStore = createMemStatus(" EEPROM: ");
		barExt = createMemStatus(" NVRAM: ");
		barAlarms = createMemStatus(" Alarms: ");
		barArchive = createMemStatus(" Archive: ");
		barDisplay = createMemStatus(" Display: ");
		
		// The active editor sits above the variables panel; resize weight 1 gives all extra height
		// to the top, so the bottom keeps its size.
		vertSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnlMain, pnlBottom);
		IdeUtils.setupDivider(vertSplitter);
		vertSplitter.setResizeWeight(1);
		horSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlLeft, vertSplitter);
		IdeUtils.setupDivider(horSplitter);
		pnlContents = new JPanel(new BorderLayout());

		horSplitter.setBorder(BorderFactory.createEmptyBorder(2, 3, 1, 3));
		pnlContents.add(horSplitter, BorderLayout.CENTER);
		add(pnlContents, BorderLayout.CENTER);
		add(statusPanel, BorderLayout.SOUTH);
		
		lblProgId = new JLabel();
		lblProgId.setToolTipText(str(1));
		lblProgId.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// One and a half times the label's default size in bold monospace, e.g. 12 becomes 18 by
		// integer arithmetic.
		lblProgId.setFont(new Font(Font.MONOSPACED, Font.BOLD, lblProgId.getFont().getSize() * 3 / 2));
		lblModel2 = new JLabel();
		lblModel2.setToolTipText(str(2));
		lblModel2.setFont(lblModel2.getFont().deriveFont(Font.BOLD));
		lblModel2.addMouseListener(modelClick);
		lblModel2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// Must exist before createToolBar and createMenuBar, which read its action fields.
		actions = new MainActions(this);
		
		// создать редакторы
		initEditor(new VariablesEditor(this, new JMenu(str(3))));
		// The variables editor is added first, as VARS_EDITOR, and lives permanently in the bottom
		// panel; the other editors are put into pnlMain only by setEditor.
		pnlBottom.add(getVarsEditor());
		initEditor(new ScheduleEditor(this, new JMenu(str(3))));
		initEditor(new FbdEditor(this, new JMenu(str(3))));
		initEditor(new CodeEditor(this, new JMenu(str(3))));
		initEditor(new UiEditor(this, new JMenu(str(3))));
		initEditor(new ModbusSlaveEditor(this, new JMenu(str(3))));
		initEditor(new PortsEditor(this, new JMenu(str(3))));

		// Both follow editor creation since they use the editors' menus and toolbars;
		// createToolBar also creates pnlToolBar, which registerToolBar needs.
		createToolBar();
		setJMenuBar(createMenuBar());
		
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		setMinimumSize(new Dimension(700, 400));
		setPreferredSize(new Dimension(900, 500));
		
		addWindowListener(this);
		lblProgId.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				actions.info.actionPerformed(null);
			}
		});
		
		// Watches focus changes across the application and hands the new owner to updateFocus;
		// changes caused by setEditor are skipped through isSwitching, and setEditor calls
		// updateFocus once itself when done.
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent e)
			{
				if(isSwitching) return;
				String prop = e.getPropertyName();
				Object obj = e.getNewValue();
				if("focusOwner".equals(prop) && obj instanceof Component)
					updateFocus((Component)obj);
			}
		});
		// Puts the window into the no-program state; it needs the toolbars and menus built above,
		// and saveSplitters inside it returns early because program is still null.
		closeProgram();

		pack();
	}

	public Point getClientLocation()
	{
		// Screen position of the main editor area; getLocationOnScreen throws if the frame is not
		// showing.
		return pnlMain.getLocationOnScreen();
	}

	public Dimension getClientSize()
	{
		return pnlMain.getSize();
	}

	/**
	 * A field initializer, so it exists before the constructor body adds it to both model labels;
	 * it reacts on release rather than click.
	 */
	protected MouseListener modelClick = new MouseAdapter()
	{
		@Override
		public void mouseReleased(java.awt.event.MouseEvent e)
		{
			actions.deviceInfo.actionPerformed(null);
		}
	};
	/**
	 * Captured from each status panel in createMemStatus, the last one winning; updateMemBar
	 * restores this colour after an overflow turned a panel red.
	 */
	static Color defMemBg;
	static Color defMemFg;
	JMenuItem miExportModbus2;
	/**
	 * Set by markModified, cleared by setCurrentFile and at the end of updateEditors.
	 */
	private boolean modified;
	/**
	 * JSON key of the program comment inside the FBD editor data: written by saveVics, read back
	 * by updateEditors.
	 */
	static final String KEY_PROG_COMMENT = "comment";

	protected void registerToolBar(JToolBar toolBar)
	{
		// Adds the toolbar only when it is not already a child, so a second call does nothing;
		// validate and repaint make the flow layout show the change at once.
		if(toolBar.getParent() != pnlToolBar)
		{
			pnlToolBar.add(toolBar);
			pnlToolBar.validate();
			pnlToolBar.repaint();
		}
	}

	protected void unregisterToolBar(JToolBar toolBar)
	{
		if(toolBar.getParent() == pnlToolBar)
		{
			pnlToolBar.remove(toolBar);
			pnlToolBar.validate();
			pnlToolBar.repaint();
		}
	}
	
	/**
	 * Only available editors get the new focus owner; IdeAction.updateAll then refreshes all
	 * actions, and repaint redraws the frame.
	 */
	private void updateFocus(Component focusOwner)
	{
		for(IdeEditor ed : editors)
			if(ed.isAvailable())
				ed.updateFocus(focusOwner);
		IdeAction.updateAll();
		repaint();
	}

	/**
	 * Записать в текст id программы
	 */
	public void updateProgId()
	{
		// Spaces become &nbsp; because HTML rendering would collapse runs of spaces, e.g. "AB  12"
		// keeps both spaces; with no program the label keeps its old text.
		if(program != null)
			lblProgId.setText("<html><font color='blue'>&nbsp;" + program.getProgId().replaceAll(" ", "&nbsp;") + "&nbsp;</font></html>");
	}

	private void updateControls()
	{
		// Availability is first set for every editor from whether a program is open, then the
		// schedule editor depends on the program; updateEditors and createNewProgram narrow it
		// further afterwards, so this must run before them.
		boolean opened = program != null;
		horSplitter.setVisible(opened);
		statusPanel.setVisible(opened);
		tbEditors.setVisible(opened);
		updateProgId();
		tbProgram.setVisible(opened);
		menuView.setVisible(opened);
		for(IdeEditor ed : editors)
			ed.setAvailable(opened);
		editors.get(UI_EDITOR).setAvailable(opened);
		// Restores divider positions, since the panels may have just become visible.
		loadSplitters();
		if(opened)
			editors.get(SCHEDULE_EDITOR).setAvailable(program.hasSchedule());
	}

	protected void closeProgram()
	{
		// saveSplitters must run while program is still set, because it does nothing for a null
		// program.
		saveSplitters();
		setEditor(-1);
		// Also clears the modified flag and refreshes the title.
		setCurrentFile(null);
		program = null;
		for(IdeEditor ed : editors)
			ed.clear();
		updateControls();
		IdeAction.updateAll();
	}

	/**
	 * FBD mode is stored only as the availability of the FBD editor, which updateEditors and
	 * createNewProgram set; text-mode programs have it disabled.
	 */
	public boolean isFbdMode()
	{
		return editors.get(FBD_EDITOR).isAvailable();
	}

	private JProgressBar createMemStatus(String title)
	{
		// Each bar gets a titled panel added to the status bar; clicking the panel recomputes the
		// program through updateProgram(null), and errors are reported through ProcessException.
		final JPanel pnl = new JPanel();
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
		pnl.setBorder(null);
		pnl.add(new JLabel(title));
		defMemBg = pnl.getBackground();
		defMemFg = pnl.getForeground();
		pnl.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					updateProgram(null);
				}
				catch(Exception ex)
				{
					ProcessException(ex, false);
				}
			}
		});
		JProgressBar bar = new JProgressBar();
		bar.setStringPainted(true);
		bar.setString("");
		pnl.add(bar, BorderLayout.CENTER);
		statusPanel.add(pnl);
		return bar;
	}

	private JLabel createStatusLabel(boolean bold)
	{
		JLabel label = new JLabel();
		if(bold)
			label.setFont(label.getFont().deriveFont(Font.BOLD));
		statusPanel.add(label);
		return label;
	}

	private void updateMemBar(JProgressBar bar, int maxSize, int size)
	{
		// A limit of zero or less hides the panel, so memory kinds a device lacks are not shown.
		if(maxSize > 0)
		{
			bar.getParent().setVisible(true);
			bar.setMaximum(maxSize);
			bar.setValue(size);
			// Integer percent, e.g. 1024 of 4096 gives "25%"; 5000 of 4096 shows "122%" while the
			// bar itself is clamped to its maximum and the panel turns red.
			bar.setString(size * 100 / maxSize + "%");
			if(size > maxSize)
			{
				bar.getParent().setBackground(Color.RED);
			}
			else
			{
				bar.getParent().setBackground(defMemBg);
			}
			bar.setToolTipText(size + " " + str(4) + " " + maxSize);
		}
		else
			bar.getParent().setVisible(false);
	}

	private void updateMemoryStatus()
	{
		// Flash and display sizes need compiled code; on CompilerError they stay 0, so those bars
		// read 0% while the others still update.
		int flashSize = 0, menuSize = 0;
		try
		{
			flashSize = program.getFlashSize();
			menuSize = program.getMenuSize();
		}
		catch(CompilerError e)
		{
			// нет программы - не считаем размер кода
		}
		// Requires a non-null program; the archive and display limits are fixed constants of
		// Device rather than per-device fields.
		updateMemBar(barFlash, program.device.FlashSize, flashSize);
		updateMemBar(barRam, program.device.RamSize, program.getRamSize());
		updateMemBar(barStore, program.device.EepromSize, program.getEepromSize());
		updateMemBar(barExt, program.device.NvramSize, program.getNvramSize());
		updateMemBar(barAlarms, program.device.MaxAlarms, program.getAlarmsCount());
		updateMemBar(barArchive, Device.MAX_ARCHIVED_ALARMS, program.getArchivedAlarmsCount());
		updateMemBar(barDisplay, Device.MAX_DISPLAY_MEMORY, menuSize);
	}

	private void initEditor(IdeEditor editor)
	{
		// The position in the list becomes the editor's index, matched by the constants above.
		editors.add(editor);
	}

	protected JCheckBoxMenuItem newToggleMenuItem(MainActions.SetEditor a)
	{
		// addButton ties the item to the SetEditor action, the same way newToggleButton ties
		// toolbar buttons, so menu item and button share one action.
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem(a);
		a.addButton(mi);
		return mi;
	}

	JMenuItem noIcon(JMenuItem mi)
	{
		// Drops the icon the action would otherwise supply for this menu item.
		mi.setIcon(null);
		return mi;
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu(str(5));
		JMenu submenu = new JMenu(str(6));
		submenu.setIcon(loadImageIcon("new.png"));
		for(Action a : actions.deviceCreate)
			submenu.add(new JMenuItem(a));
		menu.add(submenu);
		menu.add(new JMenuItem(actions.load));
		menu.add(new JMenuItem(actions.save));
		menu.add(new JMenuItem(actions.saveAs));
		submenu = new JMenu(str(7));
		submenu.add(new JMenuItem(actions.exportVics));
		submenu.add(new JMenuItem(actions.exportVicsBin));
		menu.add(submenu);
		menu.addSeparator();
		menu.add(new JMenuItem(actions.info));
		menu.addSeparator();
		menu.add(new JMenuItem(actions.flash));
		menu.addSeparator();
		menu.add(new JMenuItem(actions.exit));
		menuBar.add(menu);
		// Kept in a field so updateControls can hide it while nothing is open.
		menuView = new JMenu(str(8));
		menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setFbd));
		menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setCode));
		menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setUi));
		menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setPorts));
		menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setModbus));
		menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setSchedule));
		menuView.addSeparator();
		JMenu subMenu = new JMenu(str(9));
		subMenu.add(new JMenuItem(actions.zoomIn));
		subMenu.add(new JMenuItem(actions.zoomOut));
		subMenu.add(new JMenuItem(actions.zoomReset));
		menuView.add(subMenu);
		menuBar.add(menuView);
		// Each editor contributes its own menu, placed after View in editor order.
		for(IdeEditor e : editors)
			menuBar.add(e.menu);
		menu = new JMenu(str(10));
		menu.add(noIcon(new JMenuItem(actions.flashHelp)));
		menu.add(noIcon(new JMenuItem(actions.varsHelp)));
		menu.add(noIcon(new JMenuItem(actions.modbusHelp)));
		submenu = new JMenu(str(11));
		for(Action a : actions.deviceDescr)
			submenu.add(new JMenuItem(a));
		menu.add(submenu);
		menu.addSeparator();
		menu.add(new JMenuItem(actions.about));
		menuBar.add(menu);
		return menuBar;
	}

	protected JToggleButton newToggleButton(MainActions.SetEditor a)
	{
		JToggleButton b = new JToggleButton(a);
		// The button shows only the icon when the action has one; text sits under the icon
		// otherwise.
		if(a != null && (a.getValue(Action.SMALL_ICON) != null || a.getValue(Action.LARGE_ICON_KEY) != null))
			b.setHideActionText(true);
		b.setHorizontalTextPosition(JButton.CENTER);
		b.setVerticalTextPosition(JButton.BOTTOM);
		// Not focusable, so pressing it does not pull keyboard focus away from the editor.
		b.setFocusable(false);
		a.addButton(b);
		return b;
	}

	public void createToolBar()
	{
		// The file toolbar stays visible always; tbEditors and tbProgram are hidden by
		// updateControls when no program is open.
		pnlToolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(pnlToolBar, BorderLayout.PAGE_START);
		tbFile = IdeUtils.newToolBar();
		{
			JPopupMenu popupNew = new JPopupMenu();
			for(Action a : actions.deviceCreate)
				popupNew.add(a);
			tbFile.add(IdeUtils.newPopupButton(popupNew, "new.png", I18n.str(13)));
			tbFile.add(actions.load).setFocusable(false);
			tbFile.add(actions.save).setFocusable(false);
		}
		pnlToolBar.add(tbFile);

		tbEditors = IdeUtils.newToolBar();
		tbEditors.addSeparator();
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setFbd));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setCode));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setUi));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setPorts));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setModbus));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setSchedule));
		tbEditors.addSeparator();
		pnlToolBar.add(tbEditors);

		tbProgram = IdeUtils.newToolBar();
		tbProgram.add(lblModel2);
		tbProgram.add(lblProgId);
		tbProgram.addSeparator();
		tbProgram.add(actions.flash).setFocusable(false);
		tbProgram.addSeparator();
		pnlToolBar.add(tbProgram);
		
		// On every resize of the toolbar row each editor is asked to update its toolbar.
		pnlToolBar.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				for(IdeEditor ed : editors)
					ed.updateToolbar();
			}
		});
	}

	private void loadSplitters()
	{
		// The vertical split is stored as the bottom panel's height and turned back into a divider
		// location, at least 30 pixels from the bottom; e.g. content height 800 and saved 300 put
		// the divider at 500.
		vertSplitter.setDividerLocation(getContentPane().getHeight() - Math.max(Main.props.getInt(Main.PROP_VERT_SPLIT, 300), 30));
		// The left pane is at least 40 pixels wide; 300 is used when nothing is saved.
		lastSplit = Math.max(Main.props.getInt(Main.PROP_HOR_SPLIT, 300), 40);
		horSplitter.setDividerLocation(lastSplit);
	}

	private void saveSplitters()
	{
		if(program == null) return;
		// Stored as distance from the bottom, the inverse of loadSplitters, so it survives a
		// different window height.
		Main.props.saveInt(Main.PROP_VERT_SPLIT, getContentPane().getHeight() - vertSplitter.getDividerLocation());
		// lastSplit is taken from the divider only while the left pane is visible, so an editor
		// without a left pane does not overwrite the remembered width.
		if(pnlLeft.isVisible())
			lastSplit = horSplitter.getDividerLocation();
		Main.props.saveInt(Main.PROP_HOR_SPLIT, lastSplit);
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
		// Reloaded here because the content pane has its real height only once the window is
		// shown.
		loadSplitters();
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		// When canClose refuses, nothing happens because the default close operation does nothing;
		// switching to EXIT_ON_CLOSE makes JFrame exit once this listener returns.
		if(canClose())
		{
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			for(IdeEditor ed : editors)
				ed.saveProps();
			saveSplitters();
		}
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
	}

	@Override
	public void windowIconified(WindowEvent e)
	{
	}

	@Override
	public void windowDeiconified(WindowEvent e)
	{
	}

	@Override
	public void windowActivated(WindowEvent e)
	{
	}

	@Override
	public void windowDeactivated(WindowEvent e)
	{
	}

	public void markModified()
	{
		modified = true;
		IdeAction.updateAll();
	}
	
	protected boolean isModified()
	{
		return modified;
	}
	
	public boolean canClose()
	{
		// Without unsaved changes the window may close without asking.
		if(isModified())
		{
			int n = JOptionPane.showConfirmDialog(this, I18n.str(14), "", JOptionPane.YES_NO_CANCEL_OPTION);
			if(n == JOptionPane.YES_OPTION)
			{
				// After Yes the save action runs; the result is true only if it cleared the
				// modified flag, so a cancelled or failed save keeps the window open.
				actions.save.actionPerformed(null);
				return !isModified();
			}
			if(n == JOptionPane.NO_OPTION)
				return true; // нет
			// Cancel and closing the dialog both land here.
			return false; // отмена
		}
		return true;
	}

	public void loadVics(File file)
	{
		startWaitCursor();
		try
		{
			// The old program is closed first; the new one is assigned only after it has loaded,
			// so a failed load leaves program null.
			closeProgram();
			Program prg = new Program();
			try
			{
				prg.loadFromFile(file.getAbsolutePath(), false);
				for(IdeEditor ed : editors)
					ed.clear();
				program = prg;
				updateControls();
				setCurrentFile(file);
				updateEditors();
			}
			catch(Exception e)
			{
				ProcessException(e, false);
				// A cause of type Program.OldEditorError gets its own message; any other error
				// shows the exception class and message.
				Throwable cause = e.getCause();
				if(cause instanceof Program.OldEditorError)
					JOptionPane.showMessageDialog(this, str(15) + " " + file.getName() + "\n" + str(16), str(17), JOptionPane.ERROR_MESSAGE);
				else
					JOptionPane.showMessageDialog(this, file.getName() + "\n" + (e.getClass().getSimpleName() + ": " + e.getMessage()), str(21), JOptionPane.ERROR_MESSAGE);
				// Resets the window to the no-program state; the return skips the version notice
				// below.
				closeProgram();
				return;
			}
		}
		finally
		{
			stopWaitCursor();
		}
		// Runs only after a successful load, because the catch returns; files below 600 trigger a
		// notice naming the editor version that produced them.
		if(program.fileVersion < 600)
			JOptionPane.showMessageDialog(this, str(15) + " " + file.getName() + "\n" + str(18) + " " +
					getEditorVersionForFile(program.fileVersion) + " " + str(19), str(0), JOptionPane.INFORMATION_MESSAGE);
	}

	public String getEditorVersionForFile(int fileVersion)
	{
		// Maps a file version code to an editor version string, e.g. 301 gives "3.1"; any unlisted
		// code gives "3".
		switch(fileVersion)
		{
		case 1: return "1.0";
		case 2: return "1.1";
		case 3: return "1.2";
		case 4: return "1.3";
		case 5: return "1.5";
		case 202: return "2.3";
		case 300: return "3.0";
		case 301: return "3.1";
		case 302: return "3.5";
		default: return "3";
		}
	}

	/**
	 * Размещение программы
	 */
	public void updateProgram(JSONObject json) throws Exception
	{
		// clear(true) empties the program, each available editor then writes its part in list
		// order with the variables editor first, and resolveLinks connects the references; json is
		// handed to each editor and saveVics later stores it as extraData. Exceptions pass to the
		// caller.
		program.clear(true);
		for(IdeEditor ed : editors)
			if(ed.isAvailable())
				ed.updateProgram(json);
		program.resolveLinks();
		updateMemoryStatus();
		lblModel.setText(program.device.Name);
		lblModel2.setText(program.device.Name + "  ");
	}

	/** Перенести файл в каталог .vics-backup, если он существует */
	private File saveOld(File file)
	{
		// Returns where the file went, or null when there was nothing to move or any step failed;
		// saveVics uses a non-null result to put the original back if writing fails.
		try
		{
			file = file.getAbsoluteFile();
			if(!file.exists() || !file.isFile())
				return null;
			File dest = new File(file.getParentFile().getAbsolutePath() + File.separatorChar + ".vics-backup");
			if(!dest.exists() || !dest.isDirectory())
				if(!dest.mkdir())
					return null;

			// The extension is split at the last dot unless the dot ends the name; e.g.
			// "plant.vics" becomes "plant" plus ".vics", while "plant." keeps its whole name and
			// gets no extension.
			String name = file.getName(), ext = "";
			int i = name.lastIndexOf('.');
			if(i >= 0 && i < name.length() - 1)
			{
				ext = name.substring(i);
				name = name.substring(0, i);
			}
			Calendar now = Calendar.getInstance();
			// The timestamp goes between name and extension as name.YYYY-MM-DD_HH-MM-SS.ext; MONTH
			// needs +1 because Calendar counts months from zero.
			name = name + "." + now.get(Calendar.YEAR) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-" +
					String.format("%02d", now.get(Calendar.DATE)) + "_" + String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) + "-" +
					String.format("%02d", now.get(Calendar.MINUTE)) + "-" + String.format("%02d", now.get(Calendar.SECOND)) + ext;
			dest = new File(dest.getAbsolutePath() + File.separatorChar + name);
			// A failure here, including a platform that cannot move atomically, is caught below
			// and returns null, so the save proceeds without a backup.
			Files.move(file.toPath(), dest.toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return dest;
		}
		catch(Throwable e)
		{
			ProcessException(e, false);
			return null;
		}
	}

	/**
	 * An empty listener; while it is attached to the visible glass pane, mouse events stop there
	 * instead of reaching the components below.
	 */
	private final static MouseAdapter mouseAdapter = new MouseAdapter()
	{
	};
	private final static Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Nesting counter: only the first start and the last stop change the glass pane, so every
	 * startWaitCursor must be matched by a stopWaitCursor, as the callers do in finally blocks.
	 */
	private int waitCursorDemand = 0;

	public void startWaitCursor()
	{
		waitCursorDemand++;
		if(waitCursorDemand == 1)
		{
			getGlassPane().setCursor(WAIT_CURSOR);
			getGlassPane().addMouseListener(mouseAdapter);
			getGlassPane().setVisible(true);
		}
	}

	public void stopWaitCursor()
	{
		waitCursorDemand--;
		if(waitCursorDemand == 0)
		{
			getGlassPane().setCursor(DEFAULT_CURSOR);
			getGlassPane().removeMouseListener(mouseAdapter);
			getGlassPane().setVisible(false);
		}
	}
	
	public void saveVics(File file, boolean isExport)
	{
		startWaitCursor();
		try
		{
			// Moves any existing file into the backup folder before anything is written.
			File copy = saveOld(file);
			try
			{
				// Exports leave fileVersion alone; a real save marks the program with version 600.
				if(!isExport)
					program.fileVersion = 600;
				// The zipped FBD format with JSON editor data is used only for a real save in FBD
				// mode; exports and text-mode programs are written as plain UTF-8 text with empty
				// extraData.
				boolean fbdFormat = isFbdMode() && !isExport;
				JSONObject json = null;
				if(fbdFormat)
					json = new JSONObject();
				updateProgram(json);
				try
				{
					// A failure building the binary data is logged but does not stop the source
					// from being written.
					program.makeBinaryData();
				}
				catch(Throwable e)
				{
					ProcessException(e, false);
				}
				if(json != null)
				{
					// The program comment travels inside the JSON, where updateEditors reads it
					// back.
					json.put(KEY_PROG_COMMENT, program.comment);
					program.extraData = json.toString(2);
				}
				else
					program.extraData = "";	
				PrintWriter pw = null;
				ZipOutputStream zip = null;
				if(fbdFormat)
				{
					// The zip holds a single entry named "program" containing the same text as the
					// plain format.
					zip = new ZipOutputStream(new FileOutputStream(file));
					zip.putNextEntry(new ZipEntry("program"));
					pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(zip, Charset.forName("UTF-8"))), false);
				}
				else
					pw = new PrintWriter(file, "UTF-8");
				try
				{
					pw.println("# ViCS version: " + Version.version);
					ExportSource.printSource(program, pw, isFbdMode() && !isExport);
					// Only a real save changes the current file, which also clears the modified
					// flag; an export leaves both as they were.
					if(!isExport)
						setCurrentFile(file);
					updateMemoryStatus();
				}
				finally
				{
					// Closing pw closes the writer chain down to the file, flushing the buffered
					// text.
					pw.close();
					if(zip != null)
						zip.close();
				}
			}
			catch(Exception e)
			{
				ProcessException(e, false);
				JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				// восстановить исходный файл
				try
				{
					// Puts the backed-up original back over the partial file; with no backup the
					// partial file stays.
					if(copy != null)
						Files.move(copy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				}
				catch(IOException e1)
				{
					ProcessException(e1, false);
				}
			}
		}
		finally
		{
			stopWaitCursor();
		}
	}

	/**
	 * Big-endian: 0x01020304 becomes the bytes 01 02 03 04. Each writer returns its byte count so
	 * callers can sum record sizes.
	 */
	private int writeInt32(OutputStream stream, int n) throws IOException
	{
		stream.write((byte)(n >>> 24));
		stream.write((byte)(n >>> 16));
		stream.write((byte)(n >>> 8));
		stream.write((byte)(n));
		return 4;
	}

	private int writeInt16(OutputStream stream, int n) throws IOException
	{
		stream.write((byte)(n >>> 8));
		stream.write((byte)(n));
		return 2;
	}

	private int writeByte(OutputStream stream, int n) throws IOException
	{
		stream.write((byte)(n));
		return 1;
	}

	private int writeArray(OutputStream stream, byte[] buf, int start, int len) throws IOException
	{
		stream.write(buf, start, len);
		return len;
	}

	/**
	 * Ceiling division by the 128-byte chunk size: 300 gives 3, 256 gives 2, 0 gives 0.
	 */
	private int chunksCount(int bytesCount)
	{
		int i = bytesCount / 128;
		if(bytesCount % 128 > 0)
			i++;
		return i;
	}

	/**
	 * Writes one record: memory type byte, big-endian 16-bit address, length byte, then up to 128
	 * data bytes; the address is the chunk offset plus startAddr. E.g. chunk 2 of a 300-byte image
	 * copies bytes 256 to 299, 44 bytes, for a 48-byte record. A dataSize of 0 writes an empty
	 * record. Every record bumps chunksCount.
	 */
	private int writeChunk(OutputStream stream, byte[] data, int chunk, int startAddr, int memType, int dataSize) throws Exception
	{
		int addr = chunk * 128;
		byte[] cdata;
		if(dataSize > 0)
			cdata = Arrays.copyOfRange(data, addr, addr + Math.min(128, dataSize - addr));
		else
			cdata = new byte[0];
		addr += startAddr;
		int size = writeByte(stream, memType);
		size += writeInt16(stream, addr);
		size += writeByte(stream, cdata.length);
		if(cdata.length > 0)
			size += writeArray(stream, cdata, 0, cdata.length);
		chunksCount++;
		return size;
	}

	/**
	 * Number of records written since saveVicsBin reset it; stored in the binary header.
	 */
	private int chunksCount;

	public int writeFlash(OutputStream stream) throws Exception
	{
		int size = 0;
		// The whole flash image is written from address 0 in 128-byte chunks.
		int chunks = chunksCount(program.flash.length);
		for(int i = 0; i < chunks; i++)
			size += writeChunk(stream, program.flash, i, 0, VicsModbusClient.MEM_TYPE_FLASH, program.flash.length);
		if(program.device.ModelId == 49 && program.flash.length % 128 > 0)
			// если размер не кратен 128, добавить ещё один пустой чанк с адресом в начале последней страницы
			size += writeChunk(stream, program.flash, chunks - 1, 0, VicsModbusClient.MEM_TYPE_FLASH, 0);
		return size;
	}

	/**
	 * First one record per system store variable that has an init value, NaN meaning none: the
	 * value is filled into a 32-byte buffer and fillInitValue's return is used as the byte count.
	 * Then the program's EEPROM image follows in chunks from the start of EepromVars.
	 */
	private int writeIntEeprom(OutputStream stream) throws Exception
	{
		int size = 0;
		byte[] buf = new byte[32];
		for(Variable v : program.device.SysStoreVars.map.values())
			if(!Double.isNaN(v.initValue))
				size += writeChunk(stream, buf, 0, v.getAddress() & 0x3FFF, VicsModbusClient.MEM_TYPE_EEPROM, v.fillInitValue(buf, 0));
		for(int i = 0; i < chunksCount(program.eeprom.length); i++)
			size += writeChunk(stream, program.eeprom, i, program.EepromVars.startAddress & 0x3FFF, VicsModbusClient.MEM_TYPE_EEPROM, program.eeprom.length);
		return size;
	}

	/**
	 * Same pattern as writeIntEeprom, using the system ext variables and the NVRAM image.
	 */
	private int writeNvRam(OutputStream stream) throws Exception
	{
		int size = 0;
		byte[] buf = new byte[32];
		for(Variable v : program.device.SysExtVars.map.values())
			if(!Double.isNaN(v.initValue))
				size += writeChunk(stream, buf, 0, v.getAddress() & 0x3FFF, VicsModbusClient.MEM_TYPE_NVRAM, v.fillInitValue(buf, 0));
		for(int i = 0; i < chunksCount(program.nvram.length); i++)
			size += writeChunk(stream, program.nvram, i, program.NvramVars.startAddress & 0x3FFF, VicsModbusClient.MEM_TYPE_NVRAM, program.nvram.length);
		return size;
	}

	private int writeExtEeprom(OutputStream stream) throws Exception
	{
		int size = 0;
		// Programs without a schedule contribute no records.
		if(!program.hasSchedule()) return 0;
		final int block = ScheduleBlock.SCHEDULE_BLOCK_SIZE;
		for(int i = 0; i < program.Schedules.items.length; i++)
		{
			Schedule s = program.Schedules.items[i];
			if(s == null || s.var == null) continue;
			// Slot i owns SCHEDULE_BLOCK_SIZE bytes at block*i both in Schedules.eeprom and after
			// ExtEepromScheduleStart; empty slots are skipped but still keep their place, since
			// the offset comes from i.
			byte[] data = Arrays.copyOfRange(program.Schedules.eeprom, block * i, block * (i + 1));
			for(int j = 0; j < chunksCount(block); j++)
				size += writeChunk(stream, data, j, program.device.ExtEepromScheduleStart + block * i, VicsModbusClient.MEM_TYPE_EXT_EEPROM, block);
		}
		return size;
	}

	public void saveVicsBin(File file)
	{
		startWaitCursor();
		try
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Reads the program through the static instance; the local variable shadows the field
			// for the rest of the method.
			instance.updateProgram(null);
			Program program = instance.program;
			program.makeBinaryData();
			// Header: 'V','P', then 4 bytes of size and 4 of CRC at bytes 2 to 9, both patched
			// after the records are written.
			data.write('V'); // сигнатура
			data.write('P');
			writeInt32(data, 0); // размер данных, заполняется ниже
			writeInt32(data, 0); // CRC32, заполняется ниже
			int size = writeInt16(data, program.device.ModelId); // deviceId
			// Firmware times 100 plus the last two digits of the release, e.g. firmware 3 and
			// release 1207 give 307.
			size += writeInt16(data, program.device.Firmware * 100 + Version.release % 100); // версия прошивки
			// Copies 16 bytes from flash offset 15, so the flash must hold at least 31 bytes or
			// this write throws.
			size += writeArray(data, program.flash, 15, 16); // hard
			size += writeInt16(data, 0); // количество чанков, заполняется ниже
			// Bytes 10 to 31 hold the 22-byte device block; the chunk count sits at bytes 30 and
			// 31. The asserts run only when assertions are enabled.
			assert size == 22;
			// Reset here because writeChunk increments it for every record that follows.
			chunksCount = 0;
			size += writeFlash(data);
			size += writeIntEeprom(data);
			size += writeNvRam(data);
			size += writeExtEeprom(data);
			byte[] bin = data.toByteArray();
			// The size counts everything after the first 10 bytes, the same range the CRC covers.
			bin[2] = (byte)(size >>> 24);
			bin[3] = (byte)(size >>> 16);
			bin[4] = (byte)(size >>> 8);
			bin[5] = (byte)size;
			bin[30] = (byte)(chunksCount>>> 8);
			bin[31] = (byte)chunksCount;
			assert size == bin.length - 10;
			int crc32 = Program.calcFlashCRC32(bin, 10, size);
			bin[6] = (byte)(crc32 >>> 24);
			bin[7] = (byte)(crc32 >>> 16);
			bin[8] = (byte)(crc32 >>> 8);
			bin[9] = (byte)crc32;
			// The file is opened only after the whole image is built, so an error above leaves any
			// existing file untouched.
			try(FileOutputStream stream = new FileOutputStream(file))
			{
				stream.write(bin);
			}
		}
		catch(Exception e)
		{
			ProcessException(e, false);
			JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			stopWaitCursor();
		}
	}

	public File getCurrentFile()
	{
		return currentFile;
	}
	
	public void setCurrentFile(File f)
	{
		// Every available editor is marked saved and the modified flag cleared, even when f is
		// null as on close or new.
		currentFile = f;
		for(IdeEditor ed : editors)
			if(ed.isAvailable())
				ed.markSavedToDisk();
		modified = false;
		IdeAction.updateAll();
		updateTitle();
	}
	
	public void updateTitle()
	{
		// Full path when saved, a placeholder for an open unsaved program, or "ViCS" with nothing
		// open; " *" marks unsaved changes.
		String file = currentFile != null? currentFile.getAbsolutePath() : program != null? str(20) : "ViCS";
		setTitle(file + (isModified() ? " *" : ""));
	}
	
	public void createNewProgram(String deviceFile)
	{
		closeProgram();
		try
		{
			// The device description is read from deviceFile; an error here is handed to
			// ProcessException with its second argument true.
			program = new Program(new Device(deviceFile));
		}
		catch(IOException | ErrorInFile | DevpropsError e)
		{
			ProcessException(e, true);
		}
		// Confirming the info dialog sets up a new FBD-mode program; cancelling closes it again.
		if(ProgramInfoDialog.showDialog(true))
		{
			updateProgId();
			startWaitCursor();
			try
			{
				updateControls();
				// New programs start in FBD mode: the code editor is disabled before the FBD
				// editor is shown.
				editors.get(CODE_EDITOR).setAvailable(false);
				setEditor(FBD_EDITOR);
				for(IdeEditor ed : editors)
					if(ed.isAvailable())
						ed.initNewProgram();
				// setCurrentFile clears the modified flag, so it must come before markModified,
				// which flags the new program as unsaved.
				setCurrentFile(null);
				try
				{
					updateProgram(null);
				}
				catch(Exception e)
				{
					ProcessException(e, false);	
				}
				markModified();
			}
			finally
			{
				stopWaitCursor();
			}
		}
		else
			closeProgram();
	}

	private void updateEditors() throws Exception
	{
		JSONObject json = null;
		VariablesEditor ved = getVarsEditor();
		// extraData containing "{" selects FBD mode and is parsed as JSON; anything else selects
		// text mode.
		if(!strEmpty(program.extraData) && program.extraData.contains("{")) // файл FBD
		{
			json = new JSONObject(program.extraData);
			editors.get(CODE_EDITOR).setAvailable(false);
			setEditor(FBD_EDITOR);
			// optString yields an empty string when the file carries no comment.
			program.comment = json.optString(KEY_PROG_COMMENT);
			ved.loadProgram(json, program.fileVersion);
			// The variables editor loads and writes its variables into the program first, so links
			// can be resolved before the other editors load.
			ved.updateProgram(json);
		}
		else
		{
			editors.get(FBD_EDITOR).setAvailable(false);
			setEditor(CODE_EDITOR);
			ved.loadProgram(null, program.fileVersion);
		}
		program.resolveLinks();
		// The variables editor is skipped here because it was loaded above.
		for(IdeEditor ed : editors)
			if(ed != ved && ed.isAvailable())
				ed.loadProgram(json, program.fileVersion);
		// A full rebuild refreshes memory bars and model labels; modified is then cleared so the
		// freshly loaded program counts as unchanged.
		updateProgram(null);
		modified = false;
		IdeAction.updateAll();
	}
	
	public void openSample(String fileName)
	{
		startWaitCursor();
		try
		{
			closeProgram();
			Program prg = new Program();
			try
			{
				InputStream in = getResourceStream("samples/" + fileName);
				// A missing resource just returns; closeProgram already ran, so nothing is open,
				// and the finally block still stops the wait cursor.
				if(in == null)
					return;
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8"))))
				{
					prg.load(reader, false, fileName);
				}
				// Sets the version that saveVics also writes, so the sample is treated as current
				// format.
				prg.fileVersion = 600;
				for(IdeEditor ed : editors)
					ed.clear();
				program = prg;
				updateControls();
				setCurrentFile(null);
				updateEditors();
			}
			catch(Exception e)
			{
				ProcessException(e, false);
				JOptionPane.showMessageDialog(this, fileName + "\n" + (e.getClass().getSimpleName() + ": " + e.getMessage()), str(21), JOptionPane.ERROR_MESSAGE);
				closeProgram();
				return;
			}
		}
		finally
		{
			stopWaitCursor();
		}
	}
	
	/**
	 * Remembered left divider position, reapplied when switching to an editor with a left pane and
	 * persisted by saveSplitters.
	 */
	int lastSplit = 0;
	/**
	 * True only inside setEditor, where the focus listener ignores changes.
	 */
	boolean isSwitching;
	
	public void setEditor(int editorIndex)
	{
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Remembered so focus can be handed back to the variables editor after the swap.
		boolean varsFocused = getVarsEditor().isFocused();
		isSwitching = true;
		// The bottom panel is hidden during the swap and always shown again in the finally block.
		pnlBottom.setVisible(false);
		try
		{
			if(editorIndex < 0)
			{
				// -1 empties both panels, leaving no editor on screen.
				pnlMain.removeAll();
				pnlLeft.removeAll();
			}
			else
			{
				IdeEditor ed = editors.get(editorIndex);
				// An unavailable editor leaves both panels as they were.
				if(ed.isAvailable())
				{
					// The current left width is saved before the pane is removed, so it can be
					// reused.
					if(pnlLeft.isVisible())
						lastSplit = horSplitter.getDividerLocation();
					pnlMain.removeAll();
					pnlLeft.removeAll();
					pnlMain.add(ed, BorderLayout.CENTER);
					for(IdeEditor e : editors)
					{
						// Only the chosen editor becomes active; the second argument is false when
						// the variables editor held focus.
						e.setActive(e == ed, !varsFocused);
					}
					JComponent lp = ed.getLeftPane();
					pnlLeft.setVisible(lp != null);
					if(lp != null)
					{
						pnlLeft.add(lp);
						// At least 30 pixels wide; without a left pane the divider size drops to 0
						// so no handle shows.
						horSplitter.setDividerLocation(Math.max(30, lastSplit));
						horSplitter.setDividerSize(vertSplitter.getDividerSize());
					}
					else
						horSplitter.setDividerSize(0);
				}
			}
			this.editorIndex = editorIndex;
		}
		finally
		{
			pnlBottom.setVisible(true);
			if(varsFocused)
				getVarsEditor().titleClicked();
			// Cleared before one explicit updateFocus with the current owner, replacing the focus
			// events that were ignored during the swap.
			isSwitching = false;
			updateFocus(focusManager.getFocusOwner());
		}
	}
	
	public int getActiveEditorIndex()
	{
		return editorIndex;
	}
	
	public IdeEditor getActiveEditor()
	{
		// Returns the editor at the stored index even if it was unavailable when chosen; null
		// after setEditor(-1).
		if(editorIndex >= 0)
			return editors.get(editorIndex);
		return null;
	}
	
	public void repaintActiveEditor()
	{
		IdeEditor ed = getActiveEditor();
		if(ed != null)
			ed.repaint();
	}
	
	public VariablesEditor getVarsEditor()
	{
		return (VariablesEditor) editors.get(VARS_EDITOR);
	}

	public ModbusSlaveEditor getModbusEditor()
	{
		return (ModbusSlaveEditor) editors.get(MB_PROFILES_EDITOR);
	}

	public PortsEditor getPortsEditor()
	{
		return (PortsEditor) editors.get(PORTS_EDITOR);
	}

	public ScheduleEditor getScheduleEditor()
	{
		return (ScheduleEditor) editors.get(SCHEDULE_EDITOR);
	}

	public UiEditor getUiEditor()
	{
		return (UiEditor) editors.get(UI_EDITOR);
	}
	
	public CodeEditor getCodeEditor()
	{
		return (CodeEditor) editors.get(CODE_EDITOR);
	}

	public FbdEditor getFbdEditor()
	{
		return (FbdEditor) editors.get(FBD_EDITOR);
	}
	
	public void notifyVarsChanged()
	{
		// Each available editor refreshes its variable list after a change to the variables.
		for(IdeEditor e : editors)
			if(e.isAvailable())
				e.updateVarList();
	}
}
