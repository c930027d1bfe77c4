/*
 * Panel whose fixed insets give the credential frame an 8-pixel top and 5-pixel side margins.
 */
package it.sellatec.applet;

import javax.swing.JPanel;

class TokenLoggedListPanel extends JPanel {
  TokenLoggedListPanel(TokenLoggedList panel) {
  }

  public java.awt.Insets getInsets() {
    return new java.awt.Insets(8, 5, 0, 5);
  }
}
