/*
 * Panel tied to a SignGetFile frame, reporting fixed insets of 8 top, 5 sides, 0 bottom.
 */
package it.sellatec.applet;

import java.awt.Insets;

import javax.swing.JPanel;

class DefaultPanel extends JPanel {
	
   SignGetFile thisFrame;
   
   DefaultPanel(SignGetFile frame) {
	   thisFrame = frame;
   }

   public Insets getInsets() {
      return new Insets(8,5,0,5);
   }
}
