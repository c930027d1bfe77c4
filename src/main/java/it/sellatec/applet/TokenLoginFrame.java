/*
 * Base frame for a token login. It has a status row with an operation label, a progress bar and an
 * optional cache-PIN checkbox, a token panel supplied by the subclass, and OK/Cancel buttons.
 * Subclasses provide getPanelToken, which the constructor reaches through jbInit, plus okOperation
 * and both doClickLogin forms. A 250 ms Swing timer moves the progress bar between playProgressBar
 * and pauseProgressBar. The cache-PIN state is read from applet parameters and configuration while
 * the frame is built, and is pushed back to the applet whenever the checkbox changes.
 */
package it.sellatec.applet;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

abstract class TokenLoginFrame extends JFrame
    implements TokenHWBar {


  int status = 0;

  /**
   * Current progress value; cycles 0, 3, ... 99 and then wraps to 0.
   */
  int val = 0;
  /**
   * Created at the end of jbInit, so the progress-bar methods assume construction has finished.
   */
  private javax.swing.Timer timer;

  JPanel jPanelStatus = new JPanel();
  JPanel jPanelButton = new JPanel();
  JPanel jPanelDefault = new TokenLoginPanel(this);
  JLabel jLabelOperation = new JLabel();
  private JProgressBar jProgressBarRunning = new JProgressBar();

  JCheckBox jCheckBoxCacheNip = new JCheckBox();
  JLabel jLabelCacheNip = new JLabel();
  JButton jButtonOk = new JButton();
  JButton jButtonCancel = new JButton();
  BorderLayout borderLayoutTokenLogin = new BorderLayout();
  FlowLayout flowLayoutTokenLogin = new FlowLayout();

  ActApplet parentApplet = null;
  String title = null;

  public TokenLoginFrame(ActApplet mainApplet, String title) {
    try {
      parentApplet = mainApplet;
      this.title = title;
      jbInit();
      pack();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Centres on screen after re-packing; a 1024x768 screen and a 300x200 frame give the origin
   * (362, 284).
   */
  public void setVisible(boolean b) {
    if (b) {
      this.pack();
      int x = (int) (Toolkit.getDefaultToolkit().getScreenSize().
                     getWidth() / 2) - getWidth() / 2;
      int y = (int) (Toolkit.getDefaultToolkit().getScreenSize().
                     getHeight() / 2) - getHeight() / 2;
      this.setLocation(new Point(x, y));
    }
    super.setVisible(b);
  }

  /**
   * A hidden checkbox means CACHEPIN_NOCB whatever its selection; otherwise the selection picks
   * CBCHECKED or CBNOCHECKED.
   */
  private String getCachePinStatus() {
    String status;
    if (!jCheckBoxCacheNip.isVisible()) {
      status = parentApplet.CACHEPIN_NOCB;
    }
    else if (jCheckBoxCacheNip.isSelected()) {
      status = parentApplet.CACHEPIN_CBCHECKED;
    }
    else {
      status = parentApplet.CACHEPIN_CBNOCHECKED;

    }
    return status;
  }

  /**
   * Stops the timer and blanks the label only while it runs, but always resets the bar to 0, so
   * repeated calls just leave the bar at 0.
   */
  public void pauseProgressBar() {
    trace("pauseProgressBar");
    if (timer.isRunning()) {
      timer.stop();
      setOperation(null);
    }
    resetProgressBar();
  }

  /**
   * Does nothing while the timer already runs, so a second call with another message does not
   * replace the label text.
   */
  public void playProgressBar(String msg) {
    trace("playProgressBar:" + msg);
    if (!timer.isRunning()) {
      trace("playProgressBar: timer start");
      timer.start();
      trace("playProgressBar: setOperation");
      setOperation(msg);
    }
  }

  /**
   * Called on each timer tick. It steps by 3 and wraps once past 100: 99 becomes 102 and is reset
   * to 0, so a full sweep takes 34 ticks, about 8.5 seconds at 250 ms.
   */
  public void incrementProgressBar() {
    final int HW_INC = 3;
    val += HW_INC;
    if (val > 100) {
      val = 0;
    }
    jProgressBarRunning.setValue(val);
  }

  public void enableCancelOperation() {
    jButtonOk.setEnabled(false);
    jButtonCancel.setEnabled(true);
  }

  /**
   * On success both buttons are enabled and a PIN already held in keepNIP may be used. With
   * JS.useCachedPin it goes to doClickLogin(false), which in TokenSWLogin fills the PIN without
   * pressing OK. On a forward flow with JS.performLogin false it is submitted through
   * doClickLogin(). On failure only Cancel stays usable and msg is shown as an error.
   */
  public void enableDoneOperation(boolean status, String msg) {
    if (status) {
      jButtonOk.setEnabled(true);
      jButtonCancel.setEnabled(true);
      if (parentApplet.getParamTrue("JS.useCachedPin", "false") &&
          parentApplet.keepNIP != null) {
        doClickLogin(false);
      }
      if (parentApplet.isForward &&
          !parentApplet.getParamTrue("JS.performLogin", "true")
          &&
          parentApplet.keepNIP != null) {
        doClickLogin();
      }
    }
    else {
      jButtonOk.setEnabled(false);
      jButtonCancel.setEnabled(true);
      JOptionPane.showMessageDialog(this, msg,
                                    ActApplet.dictionary.getString(
          "Applet.Error.title"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * Called from jbInit inside the superclass constructor, before subclass field initialisers run.
   */
  abstract JComponent getPanelToken();

  abstract void okOperation();

  abstract void doClickLogin();

  abstract void doClickLogin(boolean status);


  public void disableOperation() {
    jButtonOk.setEnabled(false);
    jButtonCancel.setEnabled(false);
  }

  /**
   * Stops the progress bar before hiding so the timer does not keep firing for a hidden frame,
   * then reports ERROR_USER_ABORT to the applet.
   */
  private void cancelOperation() {
    pauseProgressBar();
    this.setVisible(false);
    parentApplet.performedApplet(PostMessages.ERROR_USER_ABORT, null);
  }

  private void jbInit() throws Exception {


    this.setTitle(title);

    this.setResizable(false);

    this.setFont(ActApplet.getCurrentFont());

    // Closing through the title bar does nothing; the user has to leave through Cancel or OK.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    jPanelDefault.setLayout(borderLayoutTokenLogin);

    jLabelOperation.setFont(ActApplet.getCurrentFont());
    jLabelOperation.setText("");

    flowLayoutTokenLogin.setAlignment(FlowLayout.RIGHT);
    flowLayoutTokenLogin.setHgap(0);
    jProgressBarRunning.setValue(0);
    jPanelStatus.setLayout(flowLayoutTokenLogin);

    jButtonOk.setFont(ActApplet.getCurrentFont());
    jButtonOk.setText(ActApplet.dictionary.getString(
        "TokenLoginFrame.jButtonOk.label"));
    jButtonOk.setDoubleBuffered(true);
    jButtonOk.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okOperation();
      }
    });
    // Disables OK and enables Cancel; in this class only enableDoneOperation(true) turns OK back
    // on.
    enableCancelOperation();
    jButtonCancel.setFont(ActApplet.getCurrentFont());
    jButtonCancel.setDoubleBuffered(true);
    jButtonCancel.setText(ActApplet.dictionary.getString(
        "TokenLoginFrame.jButtonCancel.label"));
    jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelOperation();
      }
    });

    jPanelStatus.add(jCheckBoxCacheNip,
                     new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                                            GridBagConstraints.EAST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    jPanelStatus.add(jProgressBarRunning,
                     new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 5, 5), 0, 0));

    jPanelStatus.add(jLabelCacheNip,
                     new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                                            GridBagConstraints.EAST,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(6, 6, 5, 5), 0, 0));

    jLabelCacheNip.setText("Cache Pin                        ");
    // Hidden by default; initCachePin shows them only for the two checkbox states, so an unknown
    // JS.cachePinStatus leaves them hidden.
    jCheckBoxCacheNip.setVisible(false);
    jLabelCacheNip.setVisible(false);

    jCheckBoxCacheNip.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setCachePinStatus();
      }
    });

    initCachePin();

    jPanelStatus.add(jLabelOperation, null);
    jPanelStatus.add(jProgressBarRunning, null);

    jPanelButton.add(jButtonOk, null);
    jPanelButton.add(jButtonCancel, null);

    jPanelDefault.setLayout(new BorderLayout());
    jPanelDefault.add(jPanelStatus, BorderLayout.NORTH);
    jPanelDefault.add(getPanelToken(), BorderLayout.CENTER);
    jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);

    this.getContentPane().add(jPanelDefault);

    // Created stopped; playProgressBar starts it, and each tick calls incrementProgressBar.
    timer = new javax.swing.Timer(250,
                                  new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        incrementProgressBar();
      }
    });

  }

  private void setCachePinStatus() {
    parentApplet.setCachePinStatus(getCachePinStatus());
  }

  /**
   * Pushes the JS.cachePinStatus parameter (default CACHEPIN_NOCB) to the applet and loads the
   * stored PIN from the Sign.Last.cachedPin configuration entry. It then sets the checkbox to
   * match. With JS.useCachedPin and a stored PIN present, that PIN is preloaded into keepNIP for
   * enableDoneOperation.
   */
  private void initCachePin() {
    String cachePinStatus = parentApplet.getParam("JS.cachePinStatus",
                                                  parentApplet.
                                                  CACHEPIN_NOCB);
    parentApplet.setCachePinStatus(cachePinStatus);
    parentApplet.setCachedPin(parentApplet.cypherXB(
        parentApplet.getCfgJar("Sign.Last.cachedPin"), false));
    if (cachePinStatus.equals(parentApplet.CACHEPIN_NOCB)) {
      jCheckBoxCacheNip.setVisible(false);
      jLabelCacheNip.setVisible(false);
      trace("[initCachePin]: status is CACHEPIN_NOCB");
    }
    else if (cachePinStatus.equals(parentApplet.CACHEPIN_CBNOCHECKED)) {
      jCheckBoxCacheNip.setVisible(true);
      jCheckBoxCacheNip.setSelected(false);
      jLabelCacheNip.setVisible(true);
      trace("[initCachePin]: status is CACHEPIN_CBNOCHECKED");
    }
    else if (cachePinStatus.equals(parentApplet.CACHEPIN_CBCHECKED)) {
      jCheckBoxCacheNip.setVisible(true);
      jCheckBoxCacheNip.setSelected(true);
      jLabelCacheNip.setVisible(true);
      trace("[initCachePin]: status is CACHEPIN_CBCHECKED");
    }

    if (parentApplet.getParamTrue("JS.useCachedPin", "false") &&
        parentApplet.getCachedPin() != null) {
      parentApplet.keepNIP = parentApplet.getCachedPin();
    }
  }


  private void resetProgressBar() {
    trace("resetProgressBar");
    jProgressBarRunning.setValue(0);
  }

  /**
   * Null or empty text becomes two spaces, so the label never receives empty text.
   */
  private void setOperation(String s) {
    trace("setOperation:" + s);
    String FILLER = "  ";
    if (s == null || s.length() < 1) {
      s = FILLER;
    }
    jLabelOperation.setText(s);
  }

  private void trace(String s) {
    SaveOutput.println("[TokenLoginFrame]" + s);
  }


  public ActApplet parentApplet() {
    return parentApplet;
  }
}
