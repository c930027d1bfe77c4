/*
 * Panel tied to a StartupPanel, reporting fixed insets of 5 top and bottom and 15 left and right.
 */
package it.sellatec.applet;

import java.awt.Insets;

import javax.swing.JPanel;

class MessagePanel extends JPanel {
	
   StartupPanel thisFrame;
   
   MessagePanel(StartupPanel frame) {
	   thisFrame = frame;
   }

   public Insets getInsets() {
       return new Insets(5,15,5,15);
   }
}
