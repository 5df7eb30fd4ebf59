/*
 * Shows HTML help in non-modal frames, one window per help folder, cached in windows and reused on
 * later calls. A new window loads contents.html from that folder under I18n.helpRoot. It points
 * relative image sources at the folder's resource location and renders the page with one shared
 * HTMLEditorKit whose stylesheet rules are added once. With a property key, a checkbox bound to
 * that boolean property is added at the bottom.
 */
package certa.vics.ide;

import certa.vics.I18n;
import certa.vics.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class HelpWindow extends JFrame
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Keyed by folder only, so on later calls for a cached folder the title and property key passed
   * in are not used.
   */
  static HashMap<String, HelpWindow> windows = new HashMap<String, HelpWindow>();
  static HTMLEditorKit kit;
  private JEditorPane htmlPane;
  
  static void showHelp(String folder, String title, String propKey)
  {
    HelpWindow w = windows.get(folder);
    if (w == null) {
      w = new HelpWindow(title, propKey, folder);
      windows.put(folder, w);
    }
    w.setVisible(true);
    w.setExtendedState(JFrame.NORMAL);
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    int width = 940;
    // Width stays 940 px while height follows the screen, so a 1080 px screen gives 918 px, and
    // the window is centred.
    w.setSize(width, dim.height*85/100);   // 85% of screen height
    w.setLocation((dim.width/2 - w.getWidth()/2), dim.height/2 - w.getHeight()/2);
    w.toFront();
  }

  public HelpWindow(String title, final String checkKey, String folder)
  {
    super(title);
    setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    // Excluded from application modality so help remains usable while a modal dialog of the
    // application is open.
    setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    setMinimumSize(new Dimension(300, 200));
    if (checkKey != null) {
      final JCheckBox chkShow = new JCheckBox(I18n.str(87));
      chkShow.setFocusable(false);
      // Starts from the stored value of checkKey, with true passed as the default, and each toggle
      // writes the new state back.
      chkShow.setSelected(Main.props.getBool(checkKey, true));
      chkShow.addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(ItemEvent e) {
          Main.props.saveBool(checkKey, chkShow.isSelected());
        }
      });
      add(chkShow, BorderLayout.SOUTH);
    }
    // Built once and shared by every help window, so the CSS rules are added only on the first
    // construction.
    if (kit == null) {
      kit = new HTMLEditorKit();
      initCSS(kit);
    }
    htmlPane = new JEditorPane("text/html", "");
    htmlPane.setEditable(false);
    htmlPane.setEditorKit(kit);
    JScrollPane docView = new JScrollPane(htmlPane);
    docView.setPreferredSize(new Dimension(550, 500));
    add(docView, BorderLayout.CENTER);
    folder = I18n.helpRoot() + folder;
    String contents = Utils.loadStringFromFile(folder + "/contents.html");
    // When the file cannot be loaded, the pane stays empty.
    if (contents != null) {
      // The single-quoted form <img src='pic.png' becomes the folder's resource URL followed by
      // pic.png, so relative images resolve; other forms of src are left as they are.
      String imgPrefix = "<img src='" + Utils.getResource(folder + "/contents.html").toString().replace("contents.html", "");
      contents = contents.replace("<img src='", imgPrefix);
      Document doc = kit.createDefaultDocument();
      htmlPane.setDocument(doc);
      htmlPane.setText(contents);
      htmlPane.setCaretPosition(0);
    }
  }

  private void initCSS(HTMLEditorKit kit)
  {
    StyleSheet styleSheet = kit.getStyleSheet();
    styleSheet.addRule("body { color:#000; font-family:times; margin: 10px; }");
    styleSheet.addRule("h1 { color: black; }");
    styleSheet.addRule("ul { list-style-type: none; }");
  }
}
