/*
 * Shows a small frame for a PIN in one of two modes, picked by the constructor used and stored in
 * change. In change mode the user types a new PIN twice, and OK starts a ChangePINDialogWK to
 * change the PIN on the token. In confirm mode the first field is filled with the current PIN and
 * the user must type it again, after which OK hides the parent login frame and starts a
 * TokenSWLoginWorker. jbInit builds the layout and labels for the chosen mode. Both buttons hide
 * this frame and hand control back to the applet or to the login frame.
 */
package it.sellatec.applet;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

/**
 * Implements change PIN operations.
 */
public class ChangePINDialog extends JFrame {

    JPanel jPanelPinOperation = new JPanel();
    JPanel jPanelButton = new JPanel();
    /**
     * The anonymous subclass puts a fixed 5-pixel margin on every side of the whole content area.
     */
    JPanel jPanelDefault = new JPanel() { public Insets getInsets() { return new Insets(5, 5, 5, 5); } };
    GridBagLayout gridBagLayoutPinOperation = new GridBagLayout();
    JLabel jLabelNewPin = new JLabel();
    JPasswordField jPasswordFieldNewPin = new JPasswordField();
    JLabel jLabelConfirmPin = new JLabel();
    JPasswordField jPasswordFieldConfirmPin = new JPasswordField();
    JButton jButtonOk = new JButton();
    JButton jButtonCancel = new JButton();
    JTextArea jTextAreaMsg = new JTextArea();
    ActApplet parentApplet = null;
    TokenLoginFrame parentDialog = null;
    TokenSWPanel jPanelTokenSW = null;
    String current = null;
    /**
     * True for PIN change and false for PIN confirmation; jbInit, performPinOperation and
     * performCancelOperation all branch on it.
     */
    boolean change = true;
    /**
     * Set only in change mode, and each press of OK that passes the checks replaces it with a
     * newly started worker.
     */
    ChangePINDialogWK chpinWK = null;

    /**
     * Costructor for PIN change: asks for the new PIN and its confirmation.
     * @param parent the parent frame.
     */
    public ChangePINDialog(ActApplet parent) {
        super();

        current = null;
        parentApplet = parent;
        parentDialog = null;
        jPanelTokenSW = null;
        change = true;
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Costructor for PIN confirmation: the current PIN is shown and must be confirmed
     * before the login on the software token is executed.
     * @param parent     the parent frame.
     * @param jpt        the panel where to show certificates.
     * @param currentPIN the current PIN.
     */
    public ChangePINDialog(TokenLoginFrame parent, TokenSWPanel jpt, String currentPIN) {
        super();

        current = currentPIN;
        parentApplet = null;
        parentDialog = parent;
        jPanelTokenSW = jpt;
        change = false;
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Graphic initialization.
     */
    void jbInit() throws Exception {
        jPanelPinOperation.setLayout(gridBagLayoutPinOperation);
        jPanelPinOperation.setFont(ActApplet.getCurrentFont());
        setResizable(false);
        // The window's close button does nothing, so OK or Cancel is the only way out, and each of
        // them routes control back to the applet or the parent frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        if (change) {
            setTitle(ActApplet.dictionary.getString("ChangePINDialog.ChangePin.title"));
            jLabelNewPin.setFont(ActApplet.getCurrentFont());
            jLabelNewPin.setText(ActApplet.dictionary.getString("ChangePINDialog.jLabelNewPin.text"));
            jLabelConfirmPin.setFont(ActApplet.getCurrentFont());
            jLabelConfirmPin.setText(ActApplet.dictionary.getString("ChangePINDialog.jLabelConfirmPin.text"));
        } else {
            setTitle(ActApplet.dictionary.getString("ChangePINDialog.ConfirmPin.title"));
            jTextAreaMsg.setLineWrap(true);
            jTextAreaMsg.setWrapStyleWord(true);
            jTextAreaMsg.setBackground(jPanelPinOperation.getBackground());
            jTextAreaMsg.setEditable(false);
            jTextAreaMsg.setFont(ActApplet.getCurrentFont());
            jTextAreaMsg.setText(ActApplet.dictionary.getString("ChangePINDialog.ConfirmPin.message"));
            jLabelNewPin.setFont(ActApplet.getCurrentFont());
            jLabelNewPin.setText(ActApplet.dictionary.getString("ChangePINDialog.jLabelCurrentPIN.text"));
            jLabelConfirmPin.setFont(ActApplet.getCurrentFont());
            jLabelConfirmPin.setText(ActApplet.dictionary.getString("ChangePINDialog.jLabelConfirm.text"));
        }
        jButtonOk.setFont(ActApplet.getCurrentFont());
        jButtonOk.setText(ActApplet.dictionary.getString("ChangePINDialog.jButtonOk.label"));
        jButtonOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                performPinOperation();
            }
        });
        jButtonCancel.setFont(ActApplet.getCurrentFont());
        jButtonCancel.setText(ActApplet.dictionary.getString("ChangePINDialog.jButtonCancel.label"));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                performCancelOperation();
            }
        });
        jPasswordFieldNewPin.setColumns(30);
        jPasswordFieldNewPin.setEchoChar('*');
        jPasswordFieldNewPin.setFont(ActApplet.getCurrentFont());
        if (!change) {
            // In confirm mode the first field starts with the current PIN, masked, and the user
            // only fills the second field.
            jPasswordFieldNewPin.setText(current);
        }
        jPasswordFieldConfirmPin.setColumns(30);
        jPasswordFieldConfirmPin.setEchoChar('*');
        jPasswordFieldConfirmPin.setFont(ActApplet.getCurrentFont());
        jPanelButton.add(jButtonOk);
        jPanelButton.add(jButtonCancel);
        jPanelDefault.setLayout(new BorderLayout());
        jPanelDefault.add(jPanelPinOperation, BorderLayout.CENTER);
        jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
        getContentPane().add(jPanelDefault);
        jPanelPinOperation.setBorder(BorderFactory.createEtchedBorder());
        if (!change) {
            // The explanatory text spans both grid columns on row 0 and is added only in confirm
            // mode. The labels and fields use rows 1 to 4 in both modes.
            jPanelPinOperation.add(jTextAreaMsg, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 20, 10), 0, 0));
        }
        jPanelPinOperation.add(jLabelNewPin, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 0, 10), 0, 0));
        jPanelPinOperation.add(jPasswordFieldNewPin, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 0, 10), 0, 0));
        jPanelPinOperation.add(jLabelConfirmPin, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 0, 10), 0, 0));
        jPanelPinOperation.add(jPasswordFieldConfirmPin, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 8, 10), 0, 0));
    }

    /**
     * Execute PIN operations.
     */
    void performPinOperation() {
        // Both field contents are copied into Strings before they are compared, so a maintainer
        // looking for where PIN text ends up should look here.
        String np = new String(jPasswordFieldNewPin.getPassword());
        String cn = new String(jPasswordFieldConfirmPin.getPassword());
        // An empty first field is rejected with an error box and the frame stays open. In confirm
        // mode that field is only empty if the prefilled PIN was empty or was cleared.
        if (np.length() < 1) {
            JOptionPane.showMessageDialog(
                this,
                ActApplet.dictionary.getString("ChangePINDialog.error.InsertPin.LengthError.message"),
                ActApplet.dictionary.getString("Applet.Error.title"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        // An exact, case-sensitive match is required. For example, "1234" against "1235" shows the
        // confirm error and leaves both fields as they are.
        if (np.compareTo(cn) != 0) {
            JOptionPane.showMessageDialog(
                this,
                ActApplet.dictionary.getString("ChangePINDialog.error.InsertPin.ConfirmError.message"),
                ActApplet.dictionary.getString("Applet.Error.title"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (change) {
            // The current PIN comes from the applet's old field. The worker writes the new PIN
            // back into that field only after the token accepts the change.
            chpinWK = new ChangePINDialogWK(this, parentApplet.old, np);
            chpinWK.start();
        } else {
            // The login frame is hidden before the login worker starts. The worker is given the
            // retyped value, which equals the prefilled PIN once the match check above has passed.
            parentDialog.setVisible(false);
            new TokenSWLoginWorker(parentDialog, jPanelTokenSW, true, cn).start();
        }
        // Both modes hide this frame straight away. The worker that was started reports success or
        // failure afterwards.
        setVisible(false);
    }

    /**
     * Make visible the PIN change dialog, centered on the screen.
     */
    public void setVisible(boolean visibile) {
        if (visibile) {
            // Packing first makes getWidth and getHeight reflect the current layout before the
            // position is computed from them.
            pack();
            // Centres the frame. For example, a 1280-pixel-wide screen and a 400-pixel-wide frame
            // give x = 640 - 200 = 440.
            int x = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2) - this.getWidth()/2;
            int y = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2) - this.getHeight()/2;
            setLocation(new Point(x, y));
        }
        super.setVisible(visibile);
        // This focus request also runs when the frame is being hidden.
        jPasswordFieldNewPin.requestFocus();
    }

    /**
     * Cancel PIN change operation.
     */
    private void performCancelOperation() {
        // Cancel performs no PIN operation. Change mode returns the applet to its logged-in state,
        // and confirm mode shows the login frame again.
        setVisible(false);
        if (change) {
            parentApplet.performedTokenLogin();
        } else {
            parentDialog.setVisible(true);
        }
    }

    private void trace(String s) {
        SaveOutput.println("[ChangePINDialog]" + s);
    }
}
