/*
 * Builds the Swing frame used to log in to the token, with a header text, a CF text field, a CRP
 * password field, and OK and Cancel buttons. jbInit lays these out once, and the constructor sizes
 * the frame with pack. OK checks both fields and then hands the work to a new LoginWorker thread
 * that receives this dialog. Cancel hides the frame and reports ERROR_USER_ABORT to the parent
 * ActApplet. Each setVisible(true) call repacks the frame, centres it on the screen and clears
 * both fields.
 */
package it.sellatec.applet;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 Finestra di Login al token
 */
public class LoginDialog extends JFrame {
    // Pannello centrale: aree di dialogo e pulsanti operativi
    JPanel jPanelLoginOperation = new JPanel();
    JPanel jPanelButton = new JPanel();
    /**
     * The outer panel is a LoginPanel, whose getInsets returns Insets(0, 5, 0, 5), so the content
     * gets a 5-pixel margin on the left and right only.
     */
    JPanel jPanelDefault = new LoginPanel(this);
    GridBagLayout gridBagLayoutLogin = new GridBagLayout();
    JTextArea jTextAreaHeader = new JTextArea();
    JLabel jLabelCRP = new JLabel();
    JPasswordField jPasswordFieldCRP = new JPasswordField();
    JLabel jLabelCF = new JLabel();
    JTextField jTextFieldCF = new JTextField();
    JButton jButtonOk = new JButton();
    JButton jButtonCancel = new JButton();

    //WORKER for PIN operations
    LoginWorker loginWK = null;

    //APPLET
    ActApplet parentApplet = null;

    //******************************************************************************************
    // Costruttore
    //******************************************************************************************
    public LoginDialog(ActApplet parentApplet) {
        // The Cancel listener reads parentApplet when the button is clicked, so this field must be
        // set by the time the user can click. Any exception from jbInit or pack is only printed,
        // and the constructor still returns normally.
        try {
            this.parentApplet = parentApplet;
            jbInit();

            // Dimensionamento delle dimensioni ottimali
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //******************************************************************************************
    // Inizializza l'interfaccia
    //******************************************************************************************
    void jbInit() throws Exception {
        // costruzione pannello per operazioni su PIN
        jPanelLoginOperation.setLayout(gridBagLayoutLogin);

        // Every visible string is looked up in ActApplet.dictionary by key, so changing a label
        // means changing the dictionary entry.
        setTitle(ActApplet.dictionary.getString("LoginDialog.Title.text"));
        setResizable(false);

        // finestra di istruzioni sotto il titolo

        jTextAreaHeader.setFont(ActApplet.getCurrentFont());
        jTextAreaHeader.setLineWrap(true);
        jTextAreaHeader.setWrapStyleWord(true);
        jTextAreaHeader.setEditable(false);
        // Giving the read-only header the frame's own background makes it look like wrapped label
        // text rather than an input area.
        jTextAreaHeader.setBackground(getBackground());
        jTextAreaHeader.setText(ActApplet.dictionary.getString("LoginDialog.jTextPaneHeader.text"));

        // Informazioni da inserire per i PIN
        jLabelCRP.setFont(ActApplet.getCurrentFont());
        jLabelCRP.setText(ActApplet.dictionary.getString("LoginDialog.jLabelCRP.text"));

        jLabelCF.setFont(ActApplet.getCurrentFont());
        jLabelCF.setText(ActApplet.dictionary.getString("LoginDialog.jLabelCF.text"));

        // pulsanti

        jButtonOk.setFont(ActApplet.getCurrentFont());
        jButtonOk.setText(ActApplet.dictionary.getString("LoginDialog.jButtonOk.label"));
        jButtonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs on the Swing event thread, so performLoginOperation must stay short; it
                // only checks the fields and starts a thread.
                performLoginOperation();
            }
        });

        jButtonCancel.setFont(ActApplet.getCurrentFont());
        jButtonCancel.setText(ActApplet.dictionary.getString("LoginDialog.jButtonCancel.label"));
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The frame is hidden before the applet is notified. The abort is reported with a
                // null second argument.
                setVisible(false);
                //notifica all'applet l'annullamento del login
                parentApplet.performedApplet(PostMessages.ERROR_USER_ABORT, null);
            }
        });

        // dimensioni dei campi di inserimento PIN

        jPasswordFieldCRP.setColumns(30);
        jTextFieldCF.setColumns(30);

        // Distribuzione finale: pulsanti nel pannello basso

        jPanelButton.add(jButtonOk);
        jPanelButton.add(jButtonCancel);

        jPanelDefault.setLayout(new BorderLayout());
        jPanelDefault.add(jPanelLoginOperation, BorderLayout.CENTER);
        jPanelDefault.add(jPanelButton, java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanelDefault);

        // Pannello centrale: aree di dialogo e pulsanti operativi

        jPanelLoginOperation.setBorder(BorderFactory.createEtchedBorder());
        // Grid row 0 holds the header across both columns. Row 1 holds the CF label and field, and
        // row 2 holds the CRP label and field, with labels in column 0 and fields in column 1.
        jPanelLoginOperation.add(jTextAreaHeader, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        jPanelLoginOperation.add(jLabelCF, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 2), 0, 0));
        jPanelLoginOperation.add(jTextFieldCF, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 1, 0, 5), 0, 0));
        jPanelLoginOperation.add(jLabelCRP, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 2), 0, 0));
        jPanelLoginOperation.add(jPasswordFieldCRP, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 1, 10, 5), 0, 0));

    }


    void performLoginOperation() {
        String cf = jTextFieldCF.getText();
        String password = new String(jPasswordFieldCRP.getPassword());

            // The password is checked first, so an empty CRP shows its own error and returns
            // before CF is looked at.
            if (password == null || password.length() < 1) {
                JOptionPane.showMessageDialog(this, ActApplet.dictionary.getString("LoginDialog.CRPwrong.message"), ActApplet.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
                return;
            }

        // Only the length of CF is checked here. For example, 15 characters are rejected with
        // CFwrong, while 16 or more pass with no upper limit.
        if (cf == null || cf.length() < 16) {
            JOptionPane.showMessageDialog(this, ActApplet.dictionary.getString("LoginDialog.CFwrong.message"), ActApplet.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Costruzione del thread operativo

        loginWK = new LoginWorker(this);
        loginWK.start();
    }

    //******************************************************************************************
    // Metodi Pubblici
    //******************************************************************************************
    public void setVisible(boolean show) {
        if (show) {
            pack();

            // Pre-dimensionamento e centrano la finestra dello schermo

            int x = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - this.getWidth() / 2;
            int y = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - this.getHeight() / 2;
            this.setLocation(new Point(x, y));
            // Both fields are cleared each time the frame is shown, so earlier entries do not
            // carry over to the next login.
            jTextFieldCF.setText("");
            jPasswordFieldCRP.setText("");
        }

        super.setVisible(show);

        // Posizionamento del cursore nel campo di codice fiscale

        jTextFieldCF.requestFocus();
    }

    /**
     * DEBUG method
     */
    private void trace(String s) {
        // Messages go through SaveOutput with a class prefix, matching the other classes' trace
        // output.
        SaveOutput.println("[LoginDialog]" + s);
    }

}
