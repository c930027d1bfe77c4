/*
 * Shows the credentials in ActApplet.creds in a non-resizable frame and lets the user pick one to
 * sign with or give up the token session. startList hands the list panel to a CredListWK, and the
 * OK button stays disabled until enableDone is called. guiDoc() or guiEnv() changes both layout
 * and signing: in those modes a SaveDialog row and a separate button row are added and a save path
 * is required. Otherwise the buttons sit inside the list panel's grid. OK ends in
 * parentApplet.performingSign with the chosen index; Cancel logs out, destroys the token and calls
 * performedTokenIdent.
 */
package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class TokenLoggedList extends JFrame {
    ActApplet parentApplet = null;
    String title = null;
    BorderLayout borderLayoutTokenLogged = new BorderLayout();
    String color = null;
    /**
     * Long run of spaces put in the status label at start-up so that pack() sizes the window for a
     * wide status line.
     */
    private final String FILLER = "                                                                                                           ";
    JLabel jLabelOperation = new JLabel();
    JPanel jPanelStatus = new JPanel();
    /**
     * Built in jbInit over ActApplet.creds, so its selected position indexes that same array in
     * signOperation.
     */
    CredList jPanelList = null;
    /**
     * Only created when guiDoc() or guiEnv() is true; each use of it is behind the same check.
     */
    SaveDialog jPanelSave = null;
    JPanel jPanelButton = new JPanel();
    JPanel jPanelDefault = new TokenLoggedListPanel(this);
    JButton jButtonCancel = new JButton();
    JButton jButtonOk = new JButton();

    /**
     * Any exception while building the UI is only printed, which can leave a partly built frame.
     */
    public TokenLoggedList(ActApplet mainApplet, String title) {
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
     * Re-packs before centring so getWidth and getHeight reflect the current content; a 1280x1024
     * screen and a 400x300 frame give the origin (440, 362).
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

    private void jbInit() throws Exception {
        this.setTitle(title);
        this.setResizable(false);
        this.setFont(ActApplet.getCurrentFont());
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        jPanelList = new CredList(this, ActApplet.creds);
        if (parentApplet.guiDoc() || parentApplet.guiEnv()) {
            jPanelSave = new SaveDialog(this);
        }
        jPanelDefault.setLayout(borderLayoutTokenLogged);
        jLabelOperation.setFont(ActApplet.getCurrentFont());
        jLabelOperation.setText(FILLER);
        jButtonCancel.setEnabled(true);
        jButtonCancel.setFont(ActApplet.getCurrentFont());
        jButtonCancel.setDoubleBuffered(true);
        jButtonCancel.setText(ActApplet.dictionary.getString(
                "TokenLoggedList.jButtonCancel.label"));
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelOperation();
            }
        });
        // OK starts disabled, and in this class only enableDone turns it on.
        jButtonOk.setEnabled(false);
        jButtonOk.setFont(ActApplet.getCurrentFont());
        jButtonOk.setText(ActApplet.dictionary.getString(
                "TokenLoggedList.jButtonOk.label"));
        jButtonOk.setDoubleBuffered(true);
        jButtonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                signOperation();
            }
        });

        // In doc/env modes the buttons get their own row under the save panel; otherwise they go
        // into row 1 of the list panel's grid, OK to the west and Cancel centred.
        if (parentApplet.guiDoc() || parentApplet.guiEnv()) {
            jPanelButton.add(jButtonOk, null);
            jPanelButton.add(jButtonCancel, null);
        } else {
            jPanelList.add(jButtonOk,
                           new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(3, 2, 3, 2), 0, 0));
            jPanelList.add(jButtonCancel,
                           new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(3, 2, 3, 2), 0, 0));
        }

        jPanelDefault.setLayout(new GridBagLayout());
        jPanelStatus.add(jLabelOperation, null);
        jPanelDefault.add(jPanelStatus,
                          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        jPanelDefault.add(jPanelList,
                          new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 2, 3, 2), 0, 0));
        if (parentApplet.guiDoc() || parentApplet.guiEnv()) {
            jPanelDefault.add(jPanelSave,
                              new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 2, 3, 2), 0, 0));
            jPanelDefault.add(jPanelButton,
                              new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 2, 3, 2), 0, 0));
        }
        this.getContentPane().add(jPanelDefault);
    }

    /**
     * Hands this frame and the list panel to a new CredListWK and starts it.
     */
    public void startList() {
        trace("startList...");
        CredListWK list = new CredListWK(this, jPanelList);
        list.start();
    }

    public void enableDone() {
        jButtonOk.setEnabled(true);
    }


    /**
     * Logout and destroy share one try, so a failing logout skips destroy. The CapiException is
     * only traced, and the frame still closes, clears isForward and reports back through
     * performedTokenIdent.
     */
    private void cancelOperation() {
        try {
            ActApplet.tk.logout();
            ActApplet.tk.destroy();
        } catch (CapiException e) {
            trace(ApiMessages.getMsg(e.getErrorCode(), e.getMessage()));
        }
        this.setVisible(false);
        parentApplet.isForward = false;
        parentApplet.performedTokenIdent();
    }

    /**
     * Checks run in order, and each blocking one returns with the frame still open: an invalid
     * certificate stops here, an expiring one only warns, and in doc/env modes an empty save path
     * also stops.
     */
    private void signOperation() {
        if (!jPanelList.getSelectedValid()) {
            JOptionPane.showMessageDialog(this,
                                          ActApplet.dictionary.getString(
                    "TokenLoggedList.CertNotValid.message"),
                                          ActApplet.dictionary.getString(
                    "TokenLoggedList.CertNotValid.title"),
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (jPanelList.getSelectedExpiring()) {
            // The applet parameter Cert.msgExpiringCert replaces the whole text; the default is
            // the dictionary message with getSelectedRemdd() appended, so a value of 12 yields the
            // message text followed by 12.
            String msg = parentApplet.getParam("Cert.msgExpiringCert",
                    ActApplet.dictionary.getString(
                    "TokenLoggedList.CertExpiring.message") + Integer.toString(
                    jPanelList.getSelectedRemdd()));
            JOptionPane.showMessageDialog(this, msg,
                                          ActApplet.dictionary.getString(
                    "TokenLoggedList.CertExpiring.title"),
                                          JOptionPane.WARNING_MESSAGE);
        }
        // Stays null when neither doc nor env mode is active and is passed on as null to
        // performingSign.
        String sPath = null;
        if (parentApplet.guiDoc() || parentApplet.guiEnv()) {
            sPath = jPanelSave.getPath();
            if (sPath == null || sPath.length() == 0) {
                JOptionPane.showMessageDialog(this,
                                              ActApplet.dictionary.getString(
                        "SaveDialog.LengthError.message"),
                                              ActApplet.dictionary.getString(
                        "Applet.Error.title"),
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // Hidden only after all checks pass, so from here on the selection can no longer change.
        this.setVisible(false);
        int idx = jPanelList.getSelectedPos();
        // With JS.useSameSigner (default false), the chosen name is kept as a one-element array in
        // credsforSameSigner. JS.autoSelect does the same for credsforAutoSelect, and both can
        // apply together.
        if (parentApplet.getParamTrue("JS.useSameSigner", "false")) {
            String[] cName = new String[1];
            cName[0] = ActApplet.creds[idx];
            ActApplet.credsforSameSigner = cName;
        }
        if (parentApplet.getParamTrue("JS.autoSelect", "false")) {
            String[] cName = new String[1];
            cName[0] = ActApplet.creds[idx];
            ActApplet.credsforAutoSelect = cName;
        }

        parentApplet.performingSign(idx, sPath);
    }

    private void trace(String s) {
        SaveOutput.println("[TokenLoggedList]" + s);
    }

}
