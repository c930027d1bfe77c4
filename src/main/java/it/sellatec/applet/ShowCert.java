/*
 * A Swing frame that shows one certificate's fields as read-only, scrollable text. The constructor
 * stores the parent frame, title and certificate, then builds the window with jbInit. jbInit fills
 * the text area from getText, which reads each field from the Certificate, puts a dictionary label
 * before it and formats key identifiers as hex. The Cancel button is the only way the window
 * closes: it hides this frame and shows the parent again.
 */
package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class ShowCert extends JFrame {
  /**
   * This must be set to a non-null frame, because cancelOperation calls setVisible on it.
   */
  JFrame parent = null;
  Certificate cert;
  String title = null;

  BorderLayout borderLayoutShowCert = new BorderLayout();
  JLabel jLabelOperation = new JLabel();
  JPanel jPanelStatus = new JPanel();
  JTextArea jTextArea = new JTextArea();
  JScrollPane jScrollPane = new JScrollPane();
  JPanel jPanelButton = new JPanel();
  /**
   * The panel reports a 5-pixel margin on the left and right and none at the top or bottom; a new
   * Insets is built on every call.
   */
  JPanel jPanelDefault = new JPanel() {
   public Insets getInsets() {
    return new Insets(0, 5, 0, 5);
   }
  };
  JButton jButtonCancel = new JButton();

  /**
   * The fields are assigned before jbInit, because jbInit reads title and getText reads cert. Any
   * exception is only printed, so the frame may be left partly built.
   */
  public ShowCert(JFrame parent, String title, Certificate cert) {
    try {
      this.parent = parent;
      this.title = title;
      this.cert = cert;
      jbInit();
      pack();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The window is packed again before it is centred, so its size is current. Example: with a
   * screen 1280 pixels wide and a window 400 wide, x = 640 - 200 = 440.
   */
  public void setVisible(boolean b) {
    if (b) {
      this.pack();
      //Center dialog window
      int x = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - (this.getWidth() / 2);
      int y = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - (this.getHeight() / 2);
      this.setLocation(new Point(x, y));
    }
    super.setVisible(b);
  }

  /**
   * DO_NOTHING_ON_CLOSE makes the title-bar close button do nothing, so the Cancel button is the
   * only exit.
   */
  private void jbInit() throws Exception {
    this.setTitle(title);
    this.setResizable(false);
    this.setFont(ActApplet.getCurrentFont());
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    jButtonCancel.setEnabled(true);
    jButtonCancel.setFont(ActApplet.getCurrentFont());
    jButtonCancel.setDoubleBuffered(true);
    jButtonCancel.setText(ActApplet.dictionary.getString("ShowCert.jButtonCancel.label"));
    jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelOperation();
      }
    });

    jPanelDefault.setLayout(borderLayoutShowCert);
    jPanelButton.add(jButtonCancel, null);

    jTextArea.setFont(ActApplet.getCurrentFont());
    jTextArea.setLineWrap(true);
    jTextArea.setWrapStyleWord(true);
    jTextArea.setEditable(false);
    jTextArea.setBackground(Color.white);
    jTextArea.setBorder(BorderFactory.createLoweredBevelBorder());
    jTextArea.setText(getText());
    jTextArea.setRows(20);
    jTextArea.setColumns(40);
    jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // The caret is moved back to 0 after the text is set, so the view opens at the top of the text
    // and not at its end.
    jTextArea.setCaretPosition(0);
    jScrollPane.getViewport().add(jTextArea, null);

    jPanelDefault.add(jPanelStatus, BorderLayout.NORTH);
    jPanelDefault.add(jScrollPane, BorderLayout.CENTER);
    jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
    this.getContentPane().add(jPanelDefault);
  }


  /**
   * Only hides this frame and shows the parent; the certificate and the text are kept.
   */
  private void cancelOperation() {
    setVisible(false);
    parent.setVisible(true);
  }

  /**
   * These overloads treat null and zero length alike as empty, so a missing section and an empty
   * section are both skipped.
   */
  private boolean notEmpty(byte[] data) {return (data != null) && (data.length > 0);}
  private boolean notEmpty(String data) {return (data != null) && (data.length() > 0);}
  private boolean notEmpty(String[] data) {return (data != null) && (data.length > 0);}

  /**
   * Each element gets a newline in front of it, so the list starts on the line after its label.
   * Example: {"a","b"} gives "\na\nb", and an empty array gives "". The array must not be null;
   * callers check notEmpty first.
   */
  private String toLines(String[] ss) {
    StringBuffer result = new StringBuffer();
    for(int i = 0; i < ss.length; i++) result.append("\n").append(ss[i]);
    return result.toString();
  }

  private static String byteArrayToString(byte[] a) {
    return byteArrayToString(a, 0, a.length);
  }
  /**
   * If offset + len runs past the end of the array, len is cut to what remains. Each byte becomes
   * two uppercase hex digits, with colons between bytes, for example {0x0A, (byte)0xFF} gives
   * "0A:FF". An empty range gives "".
   */
  private static String byteArrayToString(byte[] a, int offset, int len) {
    if(a.length < (offset + len))
      len = a.length - offset;

    StringBuffer sb = new StringBuffer(2 * len);
    boolean first = true;

    for(int i = 0; i < len; i++) {
      if (first)
        first = false;
      else
        sb.append(':');
      sb.append(byteToString(a[offset + i]));
    }
    return sb.toString();
  }

  /**
   * Masking with 0xF0 and 0x0F keeps the sign extension of negative bytes out of the digits.
   * Example: (byte)0xAF gives hi = 10, which is 'A', and lo = 15, which is 'F', so the result is
   * "AF".
   */
  private static String byteToString(byte b) {
    StringBuffer result = new StringBuffer(2);
    int hi = (b & 0x000000F0) >> 4;
    int lo = (b & 0x0000000F);
    result.append((char)(hi<=9 ? '0'+hi : 'A'+hi-0x0A));
    result.append((char)(lo<=9 ? '0'+lo : 'A'+lo-0x0A));
    return result.toString();
  }

  // Extension ids passed to isCritical() are the numeric codes used by the capi Certificate class
  private String getText() {
    // Sections are appended in a fixed order: version, issuer, subject, validity, serial number
    // and fingerprint always come first. Each later extension section appears only when the
    // certificate returns a value for it. Every section after the first starts with a blank line.
    StringBuffer s = new StringBuffer();
    try {
      s.append(ActApplet.dictionary.getString("ShowCert.Version.label") + "V" + cert.getVersion());
      s.append("\n");
      s.append("\n").append(ActApplet.dictionary.getString("ShowCert.Issuer.label") + "\n" + cert.getIssuerDN());
      s.append("\n");
      s.append("\n").append(ActApplet.dictionary.getString("ShowCert.Subject.label") + "\n" + cert.getSubjectDN());
      s.append("\n");
      // Both validity dates are requested in the day/month/year pattern "dd/MM/yyyy".
      s.append("\n").append(ActApplet.dictionary.getString("ShowCert.Validity.label") + " " +
          ActApplet.dictionary.getString("ShowCert.CertValidityFrom.label") + " " + cert.getValidityNotBefore("dd/MM/yyyy") + " " +
          ActApplet.dictionary.getString("ShowCert.CertValidityTo.label") + " " + cert.getValidityNotAfter("dd/MM/yyyy"));
      s.append("\n");
      s.append("\n").append(ActApplet.dictionary.getString("ShowCert.SerialNumber.label") + " " + Util.bigIntToHexStr(cert.getSerialNumber()));
      s.append("\n");
      // The fingerprint is requested with the "SHA-1" algorithm name and shown below its label.
      s.append("\n").append(ActApplet.dictionary.getString("ShowCert.Fingerprint.label") + "\n" + cert.getFingerprint("SHA-1"));
      String pubKeyInfo = cert.getSubjectPublicKeyInfo();
      if (notEmpty(pubKeyInfo)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.PubKeyInfo.label") + "\n" + pubKeyInfo);
      }
      // This tag follows a section label only when isCritical reports that extension as critical;
      // otherwise an empty string is added.
      String criticalTag = ActApplet.dictionary.getString("ShowCert.CriticalTag.value");
      if (cert.hasBasicConstraints()) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.BasicConst.label") + " " +
            (cert.isCritical(2) ? criticalTag : ""));
        s.append("\n");
        // A true result prints the CA line and the path length, and a negative path length prints
        // the "not specified" text. A false result prints the end-entity line.
        if (cert.getBasicConstraints()) {
          s.append(ActApplet.dictionary.getString("ShowCert.BasicConstCA.label"));
          s.append("\n");
          int plen = cert.getBasicConstraintsPathLen();
          s.append(ActApplet.dictionary.getString("ShowCert.BasicConstPL.label") +
                   (plen<0 ? ActApplet.dictionary.getString("ShowCert.BasicConstPL.NotSpec") : ""+plen));
        } else s.append(ActApplet.dictionary.getString("ShowCert.BasicConstEE.label"));
      }
      int keyUsage = cert.getKeyUsage();
      // A key usage of 0 is treated as absent, and the section is left out.
      if (keyUsage != 0) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.KeyUsage.label") + " " +
            (cert.isCritical(6) ? criticalTag : "") + "\n" +
            cert.keyUsageToString(keyUsage));
      }
      String[] ekUsage = cert.getExtendedKeyUsage();
      if (notEmpty(ekUsage)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.ExtKeyUsage.label") + " " +
            (cert.isCritical(30) ? criticalTag : "") +
            toLines(ekUsage));
      }
      // Each distribution-point URL is traced, percent-decoded in place and traced again, so the
      // list shows the decoded form. The single-argument URLDecoder.decode uses the platform
      // default charset.
      String[] cdpURL = cert.getCdpURLs();
      for(int i = 0; i < cdpURL.length; i++) {
        trace(i + ":CdpURL orig.  :" + cdpURL[i]);
        cdpURL[i] = java.net.URLDecoder.decode(cdpURL[i]);
        trace(i + ":CdpURL decoded:" + cdpURL[i]);
      }
      if (notEmpty(cdpURL)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.CRLDistPoint.label") + " " +
            (cert.isCritical(4) ? criticalTag : "") +
            toLines(cdpURL));
      }
      // The policies are fetched with ';' passed as the separator argument, and each returned
      // entry goes on its own line.
      String[] policies = cert.getPolicies(';');
      if (notEmpty(policies)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.CertPolicies.label") + " " +
            (cert.isCritical(3) ? criticalTag : "") +
            toLines(policies));
      }
      // Both key identifiers are shown as colon-separated hex on the line below their label.
      byte[] skid = cert.getSubjectKeyIdentifier();
      if (notEmpty(skid)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.KeyIdentifier.label") + " " +
            (cert.isCritical(12) ? criticalTag : "") + "\n" + byteArrayToString(skid));
      }
      byte[] akid = cert.getAuthorityKeyIdentifier();
      if (notEmpty(akid)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.AuthKeyIdentifier.label") + " " +
            (cert.isCritical(1) ? criticalTag : "") + "\n" + byteArrayToString(akid));
      }
      String[] aia = cert.getAuthorityInfoAccess();
      if (notEmpty(aia)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.AuthInfoAccess.label") + " " +
            (cert.isCritical(14) ? criticalTag : "") + toLines(aia));
      }
      String[] subjectAltName = cert.getSubjectAltName();
      if (notEmpty(subjectAltName)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.SubAltName.label") + " " +
            (cert.isCritical(11) ? criticalTag : "") + toLines(subjectAltName));
      }
      String[] issuerAltName = cert.getIssuerAltName();
      if (notEmpty(issuerAltName)) {
        s.append("\n");
        s.append("\n").append(ActApplet.dictionary.getString("ShowCert.IssAltName.label") + " " +
            (cert.isCritical(5) ? criticalTag : "") + toLines(issuerAltName));
      }

    } catch (CapiException capiEx) {
        // The sections built before the exception stay in the text, and the mapped error message
        // is added after them.
        s.append(ApiMessages.getMsg(capiEx.getErrorCode(), capiEx.getMessage())); //try to map the error number to a known one
    }

   return s.toString();
  }

  /**
   * Every trace line gets a "[ShowCert]" prefix so its source can be picked out in the shared
   * output.
   */
  private void trace(String s) {SaveOutput.println("[ShowCert]" + s);}

}
