package certa.vics.ide.modbus;

import java.awt.Color;

import javax.swing.JLabel;

class ErrorLabel extends JLabel {
  private static final long serialVersionUID = 1L;

  public ErrorLabel (String text) {
    super (text);
    setForeground (Color.RED);
  }
}
