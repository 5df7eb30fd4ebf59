/*
 * Shows a single shared dialog, created on first use, with the block library tree beside an HTML
 * help pane. Selecting a node loads that block's help page from resources. It also renders a
 * sample of the block into an image, which is injected through the document's image cache under a
 * fixed URL. showDialog acts as a picker and returns a new block on OK, showHelpDialog hides the
 * buttons and preselects a class, and getBlockDef looks a class up in the tree.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

public class BlockCreateDialog extends IdeUtils.IdeDialog implements TreeSelectionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * All static entry points create this instance on their first call and reuse it afterwards. As
	 * a result, the tree selection and selectedBlockDef carry over from one use to the next.
	 */
	private static BlockCreateDialog dialog;

	boolean okPressed;
	JButton btnOk;
	JButton btnCancel;
	
	private BlocksTree blocks;
	private JEditorPane htmlPane;
	private HTMLEditorKit htmlKit;
	private HTMLDocument htmlDoc;
	
	/**
	 * The help page's img tag points at this URL, and updateBlockImage stores the rendered block
	 * under it in the image cache.
	 */
	private static final String blockImageSrc = "file://block.image";
	
	BlockDef selectedBlockDef;
	
	public static AFbdBlock showDialog(FbdPage page, Component owner) {
		if( dialog == null )
			dialog = new BlockCreateDialog(MainFrame.instance);

		dialog.blocks.tree.requestFocusInWindow();
		// Reset here so that closing through cancel or Escape leaves the flag false, and
		// showDialog then returns null.
		dialog.okPressed = false;

		Main.setDlgLocation(dialog, owner, -1, -1);
		dialog.btnOk.setVisible(true);
		// OK starts enabled only if a selection is left over from an earlier use.
		dialog.btnOk.setEnabled(dialog.selectedBlockDef != null);
		dialog.btnCancel.setVisible(true);

		dialog.pack();
		dialog.setVisible(true);
		// The result is read right after setVisible(true). Only the ok listener sets okPressed,
		// and when it is set, the block is created for the caller's page.
		if( dialog.okPressed )
			return dialog.selectedBlockDef.createBlock(page);
		return null;
	}
	
	public static void showHelpDialog(Class<? extends AFbdBlock> blockClass, Component owner) {
		if( dialog == null )
			dialog = new BlockCreateDialog(MainFrame.instance);

		dialog.blocks.tree.requestFocusInWindow();
		dialog.okPressed = false;

		Main.setDlgLocation(dialog, owner, -1, -1);
		// With both buttons hidden the dialog is in help-only mode. The double-click handler and
		// valueChanged both check btnOk's visibility, so no block can be picked here.
		dialog.btnOk.setVisible(false);
		dialog.btnCancel.setVisible(false);

		dialog.pack();
		
		dialog.blocks.selectBlockDef(blockClass, dialog.blocks.root);

		dialog.setVisible(true);
	}


	public static BlockDef getBlockDef(Class<? extends AFbdBlock> blockClass) {
		if( dialog == null )
			dialog = new BlockCreateDialog(MainFrame.instance);
		// Searches the whole tree from the root and returns null if no leaf holds that exact
		// class.
		return getBlockDef(blockClass, dialog.blocks.root);
	}
	
	public BlockCreateDialog(JFrame parent) {
		super(parent, I18n.blockName("dir0"));
		
		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog without setting okPressed, and this listener is also bound to
				// Escape further down.
				dialog.setVisible(false);
			}
		};
		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Does nothing without a selection. The double click and Enter (through the
				// default button) both lead here.
				if( selectedBlockDef != null ) {
					dialog.okPressed = true;
					dialog.setVisible(false);
				}
			}
		};

		Container pane = getContentPane();

        pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 0 0", "[][grow]", "[grow]"));
		pane.add(pnlContents, "grow, wrap");
        
		blocks = new BlocksTree(null, false);
		blocks.setPreferredSize(new Dimension(260, 500));
		blocks.tree.addTreeSelectionListener(this);
		blocks.tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A double click acts as OK only while the OK button is shown, which is the case
				// only in picker mode.
				if( e.getClickCount() == 2 ) {
					if( btnOk.isVisible() )
						ok.actionPerformed(null);
				}
			}
		});

		htmlPane = new JEditorPane("text/html", "");
		htmlPane.setEditable(false);
		htmlKit = (HTMLEditorKit) htmlPane.getEditorKit();
		htmlDoc = (HTMLDocument) htmlPane.getDocument();
		htmlKit.getViewFactory();
		initCSS(htmlKit);
		
		// image cache that loads unknown URLs on demand, so the block image can be injected by URL
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Dictionary cache = (Dictionary) htmlDoc.getProperty("imageCache");
		// When the document has no cache, this installs one whose get returns a stored entry
		// first. Otherwise it loads any URL key through the toolkit, so the image stored under
		// blockImageSrc is the one found.
		if( cache == null ) {
			cache = new Hashtable<Object, Object>() {
				private static final long serialVersionUID = 1L;

				@Override
				public synchronized Object get(Object key) {
	            	Object v = super.get(key);
	            	if( v != null ) return v;
	            	if( key instanceof URL )
	            		return Toolkit.getDefaultToolkit().getImage((URL) key);
	            	return null;
	            }
			};
			htmlDoc.putProperty("imageCache", cache);
		}
		
		JScrollPane docView = new JScrollPane(htmlPane);
		docView.setPreferredSize(new Dimension(550, 500));
		
		pnlContents.add(blocks, "growy");
		pnlContents.add(docView, "grow");
		
		btnCancel = new JButton(I18n.str(128));
		btnCancel.addActionListener(cancel);
		pane.add(btnCancel, "tag cancel, hidemode 3, gaptop 4px");
		
		btnOk = new JButton("\u041e\u041a");
		btnOk.addActionListener(ok);
		pane.add(btnOk, "tag ok, hidemode 3, gaptop 4px");

		btnOk.setEnabled(false);
		
        // Enter triggers OK through the default button, and Escape runs cancel from anywhere in
        // the window.
        getRootPane().setDefaultButton(btnOk);
        getRootPane().registerKeyboardAction(cancel, 
        		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        pack();
	}
	
	private void initCSS(HTMLEditorKit kit) {
		StyleSheet styleSheet = kit.getStyleSheet();
		
		styleSheet.addRule("body { color:#000; font-family:times; margin: 10px; }");
		styleSheet.addRule("h1 { color: black; }");
		styleSheet.addRule("ul { list-style-type: none; }");
		styleSheet.addRule("ul li { margin-bottom: 10px; }");
	}

	protected static BlockDef getBlockDef(Class<? extends AFbdBlock> blockClass,
			DefaultMutableTreeNode node) {
		// Depth-first search: leaves are matched by exact class identity, and inner nodes are
		// searched recursively. The first match in child order wins.
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) node.getChildAt(i);
			if( n == null ) continue;
			if( n.isLeaf() ) {
				Object obj = n.getUserObject();
				if( obj instanceof BlockDef ) {
					BlockDef b = (BlockDef)obj;
					if( b.blockClass == blockClass )
						return b;
				}
			} else {
				BlockDef b = getBlockDef(blockClass, n);
				if( b != null )
					return b;
			}
		}
		return null;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		selectedBlockDef = blocks.getSelectedBlockDef();
		if( selectedBlockDef != null ) {
			// OK is enabled only when it is visible, so it stays disabled in help mode.
			btnOk.setEnabled(btnOk.isVisible());
			// The help path is the locale's help root plus the class's simple name plus ".html".
			// For example, a class named Foo gives root + "Foo.html".
			String doc = I18n.blocksHelpRoot()+selectedBlockDef.blockClass.getSimpleName()+".html";
			try( InputStream in = Utils.getResourceStream(doc);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[1024];
				// Copies the resource in 1 KB chunks until read returns -1, and the bytes are then
				// decoded as UTF-8.
				for (int length; (length = in.read(buffer)) != -1; ) 
					bytes.write(buffer, 0, length);
				doc = bytes.toString("UTF-8");
			} catch (Exception ex) {
				doc = "Error: "+doc;
			}
			
			BufferedImage img = updateBlockImage(selectedBlockDef);
			// With no image, the img tag gets zero width and height.
			int w = img != null ? img.getWidth() : 0;
			int h = img != null ? img.getHeight() : 0;
			// The block name is escaped, while the help page is inserted as raw HTML so that its
			// markup renders.
			htmlPane.setText("<html>" + 
					  "<h1>" + escapeHTML(selectedBlockDef.name) + "</h1><p style='text-align:left; margin: 10px 20px'>" + 
					  "<img width="+w+" height="+h+" src='"+blockImageSrc+"'>"+
					  "<p>"+doc +
					  "</html>");
			htmlPane.setCaretPosition(0); // scroll to top
		} else {
			btnOk.setEnabled(false);
			htmlPane.setText("");
		}
	}

	/**
	 * Escapes non-ASCII characters, double quotes, <, > and & as decimal numeric references, so
	 * "a<b" becomes "a&#60;b". Single quotes pass through unchanged.
	 */
	public static String escapeHTML(String s) {
	    StringBuilder out = new StringBuilder(Math.max(16, s.length()));
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        if ((c > 127) || c == '"' || c == '<' || c == '>' || c == '&') {
	            out.append("&#");
	            out.append((int) c);
	            out.append(';');
	        } else {
	            out.append(c);
	        }
	    }
	    return out.toString();  
	}
	
	private BufferedImage updateBlockImage(BlockDef blockDef) {
		BufferedImage img = null;
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Dictionary cache = (Dictionary) htmlDoc.getProperty("imageCache");
		if( cache != null ) {
			try {
				URL u = new URL(blockImageSrc);
				// The old entry is removed before the new image is stored under the same URL. The
				// method returns null when the document has no cache or the URL cannot be built.
				cache.remove(u);
				cache.put(u, img = createBlockImage(blockDef));
			} catch (MalformedURLException e) {
				Utils.ProcessException(e, false);
			}
		}
		return img;
	}

	private BufferedImage createBlockImage(BlockDef blockDef) {
		// The preview block is built with a null page. Its left and top padding is stripped from
		// the cell bounds so that the image starts at the block's edge, and the pixel bounds are
		// then recomputed.
		AFbdBlock b = blockDef.createBlock(null);
		b.cellBounds.width -= b.padLeft;
		b.padLeft = 0;
		b.cellBounds.height -= b.padTop;
		b.padTop = 0;
		b.updateBounds();
		BufferedImage img = new BufferedImage(b.pxBounds.width+20, b.pxBounds.height+2, 
				BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g = (Graphics2D) img.getGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			b.paintShape(g);
			b.paintLinks(g);
			img.flush();
		} finally {
			// Disposing in finally releases the graphics context even if painting throws.
			g.dispose();
		}
		return img;
	}

}
