/*
 * Shows a fixed-size, screen-centred window describing the token held in ActApplet.tk: device
 * info, serial number, and one line per object from listObjects with its certificate expiry, alias
 * and key usage. The text is built once, during construction, so the token must be usable before
 * the window is created. Two buttons hand control back to the owning ActApplet: cancel logs out
 * and destroys the token before calling performedTokenIdent, while the PIN button only hides the
 * window and calls performedPINChangeStart. The frame's own close control is disabled, so
 * dismissal goes through these buttons or the package-level accessors at the end.
 */
package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TokenLogged extends JFrame {
  //============================================================================
  //   Membri privati della classe
  //============================================================================
  //   Fields
  ActApplet            parentApplet = null;
  String               title        = null;

  BorderLayout         borderLayoutTokenLogged = new BorderLayout();

  JLabel               jLabelOperation  = new JLabel();

  JPanel               jPanelStatus     = new JPanel();
  JTextArea            jTextArea        = new JTextArea();
  JScrollPane          jScrollPane      = new JScrollPane();

  JPanel               jPanelButton     = new JPanel();
  /**
   * Fixing both minimum and preferred size at 400x250 makes pack() size the frame around this
   * panel rather than around the text area's 12 rows by 40 columns; the scroll pane takes up any
   * overflow.
   */
  JPanel               jPanelDefault    = new JPanel() {
                                          public Dimension getMinimumSize() { return new Dimension(400,250); }
                                          public Dimension getPreferredSize() { return new Dimension(400,250); }
                                          };

  JButton              jButtonCancel    = new JButton();
  JButton              jButtonPIN       = new JButton();
  //============================================================================
  //   Costruttore della classe
  //============================================================================
  public TokenLogged(ActApplet applet, String title) {
    // A failure while building the interface is printed and swallowed, and the constructor still
    // returns the frame.
    try {
      this.parentApplet = applet;
      this.title = title;
      //------------------------------------------------------------------------
      //   Inizializzo la gui
      //------------------------------------------------------------------------
      jbInit();
      this.pack();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void setVisible(boolean b)
  {
    if (b)
    {
      // Packing again before measuring makes getWidth and getHeight reflect the current content,
      // and the frame is then centred: a 420x290 frame on a 1280x1024 screen gives x = 640 - 210 =
      // 430 and y = 512 - 145 = 367.
      this.pack();
      int x = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()  / 2) - this.getWidth()  / 2;
      int y = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - this.getHeight() / 2;
      this.setLocation(new Point(x, y));
    }
    // Reached for both true and false; hiding skips the repack and repositioning.
    super.setVisible(b);
  }
  
  //============================================================================
  //   Costruzione dell'interfaccia grafica della classe
  //============================================================================
  private void jbInit() throws Exception {
    this.setTitle(title);
    this.setResizable(false);
    this.setFont(ActApplet.getCurrentFont());
    //--------------------------------------------------------------------------
    //   Resetto la procedura predefinita di chiusura della finestra
    //--------------------------------------------------------------------------
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    //==========================================================================
    //   Pannello con labels
    //==========================================================================
    jLabelOperation.setFont(ActApplet.getCurrentFont());
    jLabelOperation.setText("");
    jPanelDefault.setLayout(borderLayoutTokenLogged);
    //==========================================================================
    //   Pulsante di annullamento
    //==========================================================================
    jButtonCancel.setEnabled(true);
    jButtonCancel.setFont(ActApplet.getCurrentFont());
    jButtonCancel.setDoubleBuffered(true);
    jButtonCancel.setText(ActApplet.dictionary.getString("TokenLogged.jButtonCancel.label"));
    jButtonCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelOperation();
      }
    });
    //--------------------------------------------------------------------------
    //   Pulsante di cambio PIN
    //--------------------------------------------------------------------------
    jButtonPIN.setEnabled(true);
    jButtonPIN.setFont(ActApplet.getCurrentFont());
    jButtonPIN.setText(ActApplet.dictionary.getString("TokenLogged.jButtonPIN.label"));
    jButtonPIN.setDoubleBuffered(true);
    jButtonPIN.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PINOperation();
      }
    });
    //--------------------------------------------------------------------------
    //   Assemblo il tutto nel pannello predefinito pulsanti
    //--------------------------------------------------------------------------
    jPanelButton.add(jButtonCancel, null);
    jPanelButton.add(jButtonPIN   , null);
    jPanelStatus.add(jLabelOperation, null);
    //--------------------------------------------------------------------------
    //   Pannello predefinito
    //--------------------------------------------------------------------------
    jPanelDefault.setLayout(new BorderLayout());
    jTextArea.setFont(ActApplet.getCurrentFont());
    jTextArea.setLineWrap(true);
    jTextArea.setWrapStyleWord(true);
    jTextArea.setEditable(false);
    jTextArea.setBackground(Color.white);
    jTextArea.setBorder(BorderFactory.createLoweredBevelBorder());
    // The token is queried here, during construction, so the text is a snapshot and is not
    // refreshed when the window is shown again.
    jTextArea.setText(getText());
    jTextArea.setRows(12);
    jTextArea.setColumns(40);
    jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // The text area becomes the scroll pane's view; scroll bars appear only when the wrapped text
    // exceeds the space the 400x250 panel leaves it.
    jScrollPane.getViewport().add(jTextArea, null);
    //--------------------------------------------------------------------------
    //   Assemblo il pannello predefinito
    //--------------------------------------------------------------------------
    jPanelDefault.add(jPanelStatus, BorderLayout.NORTH);
    jPanelDefault.add(jScrollPane, BorderLayout.CENTER);
    jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
    this.getContentPane().add(jPanelDefault);
  }
  //============================================================================
  //   Gestione del button click
  //============================================================================
  private void cancelOperation() {
    // Logout comes before destroy; if logout throws, destroy still releases the token, and the
    // window is hidden and the applet notified.
    try
    {
      ActApplet.tk.logout();
    }
    catch(CapiException e)
    {
      // Errors become a message built from the error code and text by ApiMessages and go only to
      // the log, prefixed by trace.
      trace(ApiMessages.getMsg(e.getErrorCode(),e.getMessage()));
    }
    try
    {
      ActApplet.tk.destroy();
    }
    catch(CapiException e)
    {
      trace(ApiMessages.getMsg(e.getErrorCode(),e.getMessage()));
    }
    this.setVisible(false);
    parentApplet.performedTokenIdent();
  }
  //============================================================================
  //   Gestione del PIN Change
  //============================================================================
  private void PINOperation()
  {
    // Unlike cancelOperation, no logout or destroy is done here, so the token is left as it was
    // when control passes to performedPINChangeStart.
    this.setVisible(false);
    parentApplet.performedPINChangeStart();
  }
  //============================================================================
  //   Testo da visualizzare nella finestra
  //============================================================================
  private String getText()
  {
    // Each of the three sections has its own try block, so a token error replaces only that
    // section's remaining lines with the ApiMessages text while the other sections are still
    // built.
    StringBuffer buffer = new StringBuffer();
    try
    {
      // Only the first two entries of getInfo are shown, one per line, so the returned array must
      // hold at least two elements.
      String[] devInfo = ActApplet.tk.getInfo();
      buffer.append(ActApplet.dictionary.getString("TokenLogged.devicetype.text") + "\n");
      buffer.append(devInfo[0]+"\n");
      buffer.append(devInfo[1]+"\n");
    }
    catch(CapiException e)
    {
      buffer.append(ApiMessages.getMsg(e.getErrorCode(),e.getMessage()));
    }
    // The error text in the catch above has no newline of its own; this blank line separates it
    // from the serial number section either way.
    buffer.append("\n");
    try
    {
      buffer.append(ActApplet.dictionary.getString("TokenLogged.serialnumb.text") + "\n");
      buffer.append(ActApplet.tk.getSerialNumber()+"\n");
    }
    catch(CapiException e)
    {
      buffer.append(ApiMessages.getMsg(e.getErrorCode(),e.getMessage()));      
    }
    
    buffer.append("\n");
    buffer.append(ActApplet.dictionary.getString("TokenLogged.credential.text") + "\n");
    
    try
    {
      // Per ogni certificato trovato
      String[] objs = ActApplet.tk.listObjects(null, (byte) 12);
      for (int o=0; o<objs.length; o++)
      {
        String alias = objs[o];
        // Each alias is used to fetch its certificate, which is turned into bytes with
        // Util.getBytes and parsed; a CapiException for any alias ends the loop, keeping the lines
        // already added and appending the error text.
        String cert = ActApplet.tk.getCertificate(alias);
        
        Certificate x509 = new Certificate(Util.getBytes(cert));
        
        // Expiry date is formatted as day/month/year.
        String validita = x509.getValidityNotAfter("dd/MM/yyyy");
        
        String usage = null;
        // Codes 1, 2 and 3 map to the sign, cipher and any-use labels; any other code leaves usage
        // null, which StringBuffer.append writes as the text null.
        switch(ActApplet.tk.getKeyUsage(alias))
        {
          case 1:
            usage = ActApplet.dictionary.getString("CredList.Usage.sign");
            break;
          case 2:
            usage = ActApplet.dictionary.getString("CredList.Usage.ciph");
            break;
          case 3:
            usage = ActApplet.dictionary.getString("CredList.Usage.any");
            break;
        }
        
        // Each line reads expiry, alias and usage label joined by " - ", for example an alias key1
        // with code 1 gives the date, then " - key1 - ", then the sign label.
        String line = new StringBuffer().append(validita)
          .append(" - ").append(alias).append(" - ").append(usage).append("\n").toString();

        buffer.append(line);
      }
    }
    catch(CapiException e)
    {
      buffer.append(ApiMessages.getMsg(e.getErrorCode(),e.getMessage()));
    }


    return buffer.toString();
  }
  
  private void trace(String msg)
  {
    // Every message from this class goes to SaveOutput with the [TokenLogged] prefix.
    SaveOutput.println("[TokenLogged]"+msg);
  }

  // accessi per TokenLoggedOkListener / TokenLoggedCancelListener
  static void performPINOperation(TokenLogged tl) { tl.PINOperation(); }
  /**
   * Both accessors let other classes in the package run the private button handlers with exactly
   * the effects of clicking the buttons.
   */
  static void performCancelOperation(TokenLogged tl) { tl.cancelOperation(); }
}
