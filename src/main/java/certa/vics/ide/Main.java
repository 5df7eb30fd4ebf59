package certa.vics.ide;

import certa.vics.I18n;
import certa.vics.PropertiesFile;
import certa.vics.Utils;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * ViCS IDE main entry point and simple utilities collection.
 * 
 */
public class Main implements Runnable
{
	/**
	 * The properties file
	 */
	public static final PropertiesFile props = new PropertiesFile("ide.properties");
	
	/**
	 * Time interval in which two button clicks treated as double click
	 */
	public static int DOUBLE_CLICK_TIME = 400;
	
	/**
	 * Default ViCS file extension: ViCS assembler code
	 */
	public static final String VICS_EXT = "vics";
	
	/**
	 * Default ViCS file extension: FBD diagram
	 */
	public static final String FBD_EXT = "vics-fbd";
	
	/**
	 * Property name: vertical divider position
	 */
	static final String PROP_VERT_SPLIT = "main.vsplit";
	
	/**
	 * Property name: horizontal divider position
	 */
	static final String PROP_HOR_SPLIT = "main.hsplit";
	
	/// Option: show Quick Start dialog when IDE started
	static final String PROP_QUICKSTART = "main.quickstart";
	
	static String params[];
	
	/**
	 * Positions dialog box at specified screen coordinates,
	 * clamped by main window bounds; centers it on owner when coordinates are negative  
	 * @param dialog - dialog to move
	 * @param screenX where to place
	 * @param screenY
	 */
	public static void setDlgLocation(JDialog dialog, Component owner, int screenX, int screenY)
	{
		if (screenX >= 0 && screenY >= 0)
		{
    		int w = dialog.getWidth(), h = dialog.getHeight();
    		Rectangle r = MainFrame.instance.getBounds();
    		if (screenX + w > r.x + r.width)
    			screenX =  Math.max(r.x + r.width - w, 0);
    		if (screenY + h > r.y + r.height)
    			screenY = Math.max(r.y + r.height - h, 0);
    		dialog.setLocation(screenX, screenY);
		}
		else
		{
			dialog.setLocationRelativeTo(owner);
		}
	}
	
	
	@Override
	public void run()
	{
		try
		{
			I18n.init();

			/// setup system look and feel
		    boolean setLAF = true;
			if (setLAF)
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			/// get double-click interval
	        Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
			if (obj instanceof Integer)
			{
				int i = (Integer) obj; 
				if (i >= 100 && i <= 1000)
					DOUBLE_CLICK_TIME = i;
			}

			new MainFrame();
			MainFrame.instance.setExtendedState(JFrame.MAXIMIZED_BOTH);
			MainFrame.instance.setVisible(true);

			if (params.length > 0)
				MainFrame.instance.loadVics(new File(params[0]));

			if (params.length == 4 && "-makeHex".equals(params[1]))
				exportHex(params[2], Integer.decode(params[3]));
			
		}
		catch (Throwable e) 
		{
			Utils.ProcessException(e, true);
		}
	}

	public static void main(String[] args) 
	{
	    params = args; 
		SwingUtilities.invokeLater(new Main());     	
	}

	void exportHex(String fileName, int flashStartAddr)
	{
		Path path = FileSystems.getDefault().getPath(fileName);
		try
		{
			Files.deleteIfExists(path);
			MainFrame.instance.program.makeBinaryData();
			PrintWriter pw = new PrintWriter(fileName, "UTF-8");
			try
			{
				MainFrame.instance.program.printFlashHex(pw, flashStartAddr);
			}
			finally
			{
				pw.close();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		MainFrame.instance.dispose();
	}
}
