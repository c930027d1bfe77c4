/*
 * Panel keeping a reference to its login frame, with fixed five-pixel left and right insets.
 */
package it.sellatec.applet;

import javax.swing.JPanel;

class TokenLoginPanel extends JPanel {
  TokenLoginFrame owner;

  TokenLoginPanel(TokenLoginFrame loginFrame) {
    owner = loginFrame;
  }

  public java.awt.Insets getInsets() {
    return new java.awt.Insets(0, 5, 0, 5);
  }
}
