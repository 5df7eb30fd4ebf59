/*
 * Opens the help window for the folder, title and property key fixed at construction, passing them
 * unchanged to HelpWindow.showHelp.
 */
package certa.vics.ide;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class HelpAction extends IdeAction
{
  private static final long serialVersionUID = 1L;

  final String folder;
  final String title;
  final String propKey;
 
  public HelpAction(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator,
                    String folder, String title, String propKey)
  {
    super(bundle, text, image, desc, mnemonic, accelerator);
    this.folder = folder;
    this.title = title;
    this.propKey = propKey;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    HelpWindow.showHelp(folder, title, propKey);
  }
}
