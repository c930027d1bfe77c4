package it.sellatec.applet;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/* ================================================================================
 * JFrame to perform Login on selected smart token
 */

public class TokenHWLogin extends TokenLoginFrame                             // Class to log in smart card
{
   TokenHWPanel jPanelTokenHW;                                                // call for Token Hardware Readers
                                                                              // in dialog mode with a progress bar for operation
   TokenHWLoginWorker tokenLoginWK = null;                                    // WK to do login over the card
   
  /* ====================================================
   * CONSTRUCTOR 
   ******************************************************
   */
   public TokenHWLogin(ActApplet applet, String s)
   {super(applet, s);
   }

   /**
    * Every call builds a new panel. The methods below use jPanelTokenHW, so they throw
    * NullPointerException until this has run.
    */
   JComponent getPanelToken() {
      jPanelTokenHW = new TokenHWPanel(this);                                  // call for unique HW token selection
      return jPanelTokenHW;
   }

   private boolean doClick=true;
   
   /**
    * Copies the cached PIN into the panel, then presses OK unless a one-off skip was requested.
    * The flag is reset so the next call presses OK.
    */
   public void doClickLogin() { 
      jPanelTokenHW.setPIN(parentApplet.keepNIP);
      if(doClick)
       jButtonOk.doClick();                                                      // HW tokens have to be selected for use
      doClick= true;  // in any case it MUST be set to true again
   }
   
   /**
    * doClickLogin(false) fills in the PIN without submitting, for this call only.
    */
   public void doClickLogin(boolean doClick) {
      this.doClick=doClick;
      doClickLogin(); 
   }

   public void startSeek() {
      jPanelTokenHW.startSeek();
   }

   public void stopSeek() {
      jPanelTokenHW.stopSeek();
   }
   
	void okOperation()
	{String pin = jPanelTokenHW.getPIN();
	 // A null or empty PIN shows an error and starts no worker.
	 if (pin != null && pin.length() >= 1) {                 // a PIN has been entered
       parentApplet.keepNIP = pin;
       // A failure to cache the PIN is logged, and login still goes ahead.
       try { parentApplet.saveCachePin(parentApplet.getCachePinStatus(), parentApplet.keepNIP); } 
       catch(Exception e) { e.printStackTrace(); trace("Exception : " + e.getMessage()); }
       disableOperation();                                                    // disable operation details (enable stop button)
       // Each OK press creates and starts a new worker after disabling the controls, so the login
       // runs off the event thread.
       tokenLoginWK = new TokenHWLoginWorker(this, jPanelTokenHW);            // create a login thread WK
       tokenLoginWK.start();
    }
    else {                                                                    // alert window with alert message
      String message  = ActApplet.dictionary.getString("TokenHWLogin.PINwrong.message");
      String title    = ActApplet.dictionary.getString("Applet.Error.title");
      JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    } 
   }
   
  // Show an output message on the standard output stream
  //
  private void trace(String mess) {
     SaveOutput.println("[TokenHWLogin]" + mess);
  }
}

/* ================================================================================
 * end public class TokenHWLogin
 */
