/*
 * A JLabel that shows the given text in red, for error messages inside dialogs.
 */
package certa.vics.ide;

import java.awt.Color;

import javax.swing.JLabel;

public class DialogErrorLabel extends JLabel {
  private static final long serialVersionUID = 1L;

  public DialogErrorLabel (String text) {
    super (text);
    setForeground (Color.RED);
  }
}
