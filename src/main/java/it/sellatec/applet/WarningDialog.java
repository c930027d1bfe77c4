/*
 * Builds a fixed-size window showing a wrapped message, a don't-show-again check box and two
 * buttons, using the shared dictionary texts and font, so both must be set on ActApplet first.
 * Each button first hides the window and, if the box is checked, stores the opt-out in the local
 * configuration. Continue then calls the setup applet's performTagParam. Cancel calls its
 * postParams and then reports ERROR_WARNING_CANCEL with no message through performedApplet.
 */
package it.sellatec.applet;

import it.sellatec.applet.util.ClientConfigFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Finestra di avviso mostrata da Setup prima della richiesta: continua o annulla,
 * con la scelta di non mostrarla piu'.
 */
public class WarningDialog extends JFrame {
    JTextArea jTextAreaMessage = new JTextArea();
    JCheckBox jCheckBoxNoShow = new JCheckBox();
    JButton jButtonContinue = new JButton();
    JButton jButtonCancel = new JButton();

    ActApplet parentApplet = null;
    Setup setup = null;

    public WarningDialog(ActApplet applet, Setup setup, String message) {
        this.parentApplet = applet;
        this.setup = setup;
        setTitle(ActApplet.dictionary.getString("WarningDialog.Title.text"));
        setResizable(false);
        // The title-bar close does nothing, so the flow only continues through one of the two
        // buttons.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        jTextAreaMessage.setFont(ActApplet.getCurrentFont());
        jTextAreaMessage.setLineWrap(true);
        jTextAreaMessage.setWrapStyleWord(true);
        jTextAreaMessage.setEditable(false);
        // Matching the frame background makes the read-only text look like a label.
        jTextAreaMessage.setBackground(getBackground());
        // Fixes the wrap width at 35 columns, which the sizing before pack relies on.
        jTextAreaMessage.setColumns(35);
        jTextAreaMessage.setText(message);
        jTextAreaMessage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        jCheckBoxNoShow.setFont(ActApplet.getCurrentFont());
        jCheckBoxNoShow.setText(ActApplet.dictionary.getString("WarningDialog.jCheckBoxNoShow.text"));

        jButtonContinue.setFont(ActApplet.getCurrentFont());
        jButtonContinue.setText(ActApplet.dictionary.getString("WarningDialog.jButtonContinue.label"));
        jButtonContinue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
                WarningDialog.this.setup.performTagParam();
            }
        });
        jButtonCancel.setFont(ActApplet.getCurrentFont());
        jButtonCancel.setText(ActApplet.dictionary.getString("WarningDialog.jButtonCancel.label"));
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
                WarningDialog.this.setup.postParams();
                WarningDialog.this.setup.performedApplet(PostMessages.ERROR_WARNING_CANCEL, null);
            }
        });

        JPanel jPanelButton = new JPanel();
        jPanelButton.add(jButtonContinue);
        jPanelButton.add(jButtonCancel);
        JPanel jPanelDefault = new JPanel(new BorderLayout());
        jPanelDefault.add(jTextAreaMessage, BorderLayout.NORTH);
        jPanelDefault.add(jCheckBoxNoShow, BorderLayout.CENTER);
        jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
        getContentPane().add(jPanelDefault);
        // con la larghezza fissata il testo conta le sue righe a capo prima di pack()
        jTextAreaMessage.setSize(jTextAreaMessage.getPreferredSize());
        pack();
        // A null reference centres the window on the screen.
        setLocationRelativeTo(null);
    }

    /** Nasconde la finestra e ricorda "non mostrare piu'" nella configurazione locale */
    private void close() {
        setVisible(false);
        // An unchecked box leaves the stored setting unchanged.
        if (jCheckBoxNoShow.isSelected())
            parentApplet.setCfg(ClientConfigFile.CFGK_SETUP_WARNINGDIALOG, "false");
    }
}
