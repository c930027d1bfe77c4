/*
 * Panel with a raised bevel border whose bottom area holds a lowered-bevel MessagePanel wrapping
 * one label; setMessage logs and replaces that label's text.
 */
package it.sellatec.applet;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/* ================================================================================
 * Startup main panel got by applet
 */

public class StartupPanel extends JPanel
{
   public StartupPanel() {
      super();
      // Field initialisers have already run at this point, so jbInit finds the message panel and
      // its label created.
      jbInit();
   }

   JPanel panelMessage = new MessagePanel(this);
   JLabel  jLabelMessageLabel   = new JLabel();

   void jbInit()
   {setLayout(new BorderLayout());
    setBorder(BorderFactory.createRaisedBevelBorder());

    //-------------------------
    //jLabelMessageLabel component
    //-------------------------
    jLabelMessageLabel.setText(" ");
    jLabelMessageLabel.setFont(ActApplet.getCurrentFont());

    //-------------------------
    //panelMessage
    //-------------------------
    panelMessage.setLayout(new BorderLayout());
    panelMessage.setBorder(BorderFactory.createLoweredBevelBorder());
    panelMessage.add(jLabelMessageLabel, BorderLayout.CENTER);

    add(panelMessage, BorderLayout.SOUTH);
   }

   public void setMessage(String message, boolean visibility)
   {trace("setMessage:"+message);
    jLabelMessageLabel.setText(message);
    // Only true changes visibility; false leaves the panel as it is rather than hiding it.
    if (visibility == true) setVisible(visibility);
   }

   // Show an output message on the standard output stream
   //
   private void trace(String mess) {
      SaveOutput.println("[StartupPanel]" + mess);
   }
}
