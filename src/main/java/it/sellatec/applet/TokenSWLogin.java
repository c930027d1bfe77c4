/*
 * Software-token login frame that supplies a TokenSWPanel for path and PIN and validates both on
 * OK. It then looks for Ellips.tok or SIAsecure.tok under the chosen path. When one exists, the
 * buttons are disabled and a TokenSWLoginWorker carries on. When neither does, the user is either
 * sent back to browse or, if createEmptyToken() allows it, offered a new token through
 * ChangePINDialog.
 */
package it.sellatec.applet;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;



public class TokenSWLogin extends TokenLoginFrame {

  TokenSWPanel jPanelTokenSW;
  TokenSWLoginWorker tokenLoginWK;
  /**
   * One-shot flag: doClickLogin(false) clears it for a single call, after which doClickLogin sets
   * it back to true.
   */
  private boolean doClick = true;

  public TokenSWLogin(ActApplet mainApplet, String title) {
    super(mainApplet, title);
  }

  /**
   * Runs inside the superclass constructor; jPanelTokenSW has no initialiser, so the value
   * assigned here survives.
   */
  JComponent getPanelToken() {
    jPanelTokenSW = new TokenSWPanel(this);
    return jPanelTokenSW;
  }

  public void doClickLogin() {
    jPanelTokenSW.setPIN(parentApplet.keepNIP);
    if (this.doClick) {
      jButtonOk.doClick();

    }
    this.doClick = true;
  }

  public void doClickLogin(boolean status) {
    this.doClick = status;
    doClickLogin();
  }

  /**
   * Entered from the OK button. An empty path or PIN stops with an error. Otherwise the PIN is
   * stored in keepNIP and saved under the cache-PIN setting before any file check, with save
   * errors only logged.
   */
  void okOperation() {
    String pathToken = jPanelTokenSW.getPath();
    if (pathToken == null || pathToken.length() < 1) {
      JOptionPane.showMessageDialog(this,
                                    ActApplet.dictionary.getString(
          "TokenSWLogin.PathWrong.message"),
                                    ActApplet.dictionary.getString(
          "Applet.Error.title"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    String newPin = jPanelTokenSW.getPIN();
    if (newPin == null || newPin.length() < 1) {
      JOptionPane.showMessageDialog(this,
                                    ActApplet.dictionary.getString(
          "TokenSWLogin.PINwrong.message"),
                                    ActApplet.dictionary.getString(
          "Applet.Error.title"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    parentApplet.keepNIP = newPin;
    try {
      parentApplet.saveCachePin(parentApplet.getCachePinStatus(),
          parentApplet.keepNIP);
    }
    catch (Exception e) {
      e.printStackTrace();
      trace("Exception : " + e.getMessage());
    }
    // Ellips.tok is checked first and SIAsecure.tok only if it is missing; with the path /t and /
    // as separator, /t/Ellips.tok is tried before /t/SIAsecure.tok.
    String SIApathName = pathToken + File.separator + "SIAsecure.tok";
    String ellipsName = pathToken + File.separator + "Ellips.tok";
    boolean testPathName = false;
    File temp = new File(ellipsName);
    trace("token pathname = " + temp.toString());
    testPathName = temp.exists();
    if (!testPathName) {
      temp = new File(SIApathName);
      trace("token SIA pathname = " + temp.toString());
      testPathName = temp.exists();
      if (!testPathName) {
        if (!parentApplet.createEmptyToken()) {
          JOptionPane.showMessageDialog(this,
                                        ActApplet.dictionary.getString(
              "TokenSWLogin.PathNotExist.message"),
                                        ActApplet.dictionary.getString(
              "Applet.Error.title"),
                                        JOptionPane.ERROR_MESSAGE);
          jPanelTokenSW.enablePathBrowse();
          return;
        }
        else {
          if (parentApplet.getTokenSoftSia()) {
            createToken();
          }
          else {
            createToken();
          }
          return;
        }
      }
    }
    disableOperation();
    tokenLoginWK = new TokenSWLoginWorker(this, jPanelTokenSW);
    tokenLoginWK.start();
  }

  /**
   * Only a YES answer opens the ChangePINDialog, seeded with the PIN typed in the panel; any other
   * answer returns with the frame unchanged.
   */
  private void createToken() {
    int response = ActApplet.showConfirmDialog(this,
        ActApplet.dictionary.getString(
        "TokenSWLogin.Create.message"),
        ActApplet.dictionary.getString(
        "TokenSWLogin.Create.title"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (response != JOptionPane.YES_OPTION) {
      return;
    }
    else {
      ChangePINDialog create = new ChangePINDialog(this, jPanelTokenSW,
          jPanelTokenSW.getPIN());
      create.setVisible(true);
    }
  }

  private void trace(String s) {
    SaveOutput.println("[TokenSWLogin]" + s);
  }
}
