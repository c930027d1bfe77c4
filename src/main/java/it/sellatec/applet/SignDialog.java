package it.sellatec.applet;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Componente visuale che rappresenta la dialog atta a mostrare l'andamento operazioni di generazione della busta e di trasferimento dati da e verso applicazione web.
 */
public class SignDialog extends JFrame {
    JPanel jPanelDefault      = new JPanel() {
                                  public Insets getInsets() {
                                    return new Insets(5, 5, 5, 5);
                                  }
                                };
    JPanel jPanelOperation    = new JPanel() {
                                  public Insets getInsets() {
                                    return new Insets(8, 8, 8, 8);
                                  }
                                };

    GridBagLayout gridBagLayout = new GridBagLayout();

    JLabel jLabelSaveDocStatus       = new JLabel();        //etichetta stato di salvataggio del documento
    JLabel jLabelSaveDocStatusImage  = new JLabel();        //icona inerente stato di salvataggio del documento
    JLabel jLabelSignDocStatus       = new JLabel();        //etichetta stato di generazione della busta
    JLabel jLabelSignDocStatusImage  = new JLabel();        //icona inerente stato di generazione della busta
    JLabel jLabelSaveEnvStatus       = new JLabel();        //etichetta stato di salvataggio della busta
    JLabel jLabelSaveEnvStatusImage  = new JLabel();        //icona inerente stato di salvataggio della busta
    JLabel jLabelPostEnvStatus       = new JLabel();        //etichetta stato di trasferimento della busta
    JLabel jLabelPostEnvStatusImage  = new JLabel();        //icona inerente stato di trasferimento della busta

    String title             = null;                        //titolo della dialog
    ActApplet parentApplet   = null;                        //riferimento all'applet che ha richiamato la dialog
    SignDialogWK signWK      = null;                        //thread parallelo per l'esecuzione delle funzionalita'

    /**
     * The icon paths come from the configuration, so ActApplet.config must already be loaded
     * before a dialog is created.
     */
    ImageIcon imgOK  = new ImageIcon(getClass().getResource(ActApplet.config.getString("SuccessImage.path")));  //icona operazione OK
    ImageIcon imgKO  = new ImageIcon(getClass().getResource(ActApplet.config.getString("ErrorImage.path")));    //icona operazione KO
    ImageIcon imgWK  = new ImageIcon(getClass().getResource(ActApplet.config.getString("WorkImage.path")));     //icona operazione in corso

    private boolean abort = false;
    private File pemenv;
    private File fildat;

    /**
     * costruttore che legge i parametri passati e costruisce la maschera di default per l'esecuzione dell'operazione
     */
    public SignDialog(ActApplet parentApplet, String title) {
        // An exception while building the layout is only printed, leaving the frame partly built
        // but still usable by the caller.
        try {
            this.parentApplet = parentApplet;
            this.title = title;
            jbInit();

            pack();
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * centra al centro dello schermo e avvia la dialog
     */
    public void setVisible(boolean b) {
        if (b) {
            pack();
            // The dialog is packed again before centring, because labels added after construction
            // can change its size.
            int x = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2) - (getWidth() / 2);
            int y = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2) - (getHeight() / 2);
            setLocation(new Point(x,y));
        }
        super.setVisible(b);
    }

    /**
     * avvia il processo di esecuzione attraverso il thread parallelo
     * 
     *  @param credspos posizione del certificato con cui eseguire l'operazione
     *  @param savepath path di salvataggio
     *  @param noPost true se non effettuare il post della busta al termine dell'operazione
     */
    public void start(int credspos, String savepath, boolean noPost) {
        signWK = new SignDialogWK(this, credspos, savepath, noPost);
        signWK.start();
    }

    // componenti visuali
    void jbInit() throws Exception {
        this.setTitle(title);
        this.setResizable(false);
        this.setFont(ActApplet.getCurrentFont());
        // Closing the window does nothing, so the user cannot dismiss the dialog while the worker
        // thread is running.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // The rows for saving the document and the envelope appear only if guiDoc or guiEnv is
        // enabled; the worker checks the same flags, so icons are never set on rows that are not
        // shown.
        if (parentApplet.guiDoc()) {
            jLabelSaveDocStatus.setFont(ActApplet.getCurrentFont());
            jLabelSaveDocStatus.setText(ActApplet.dictionary.getString("SignDialog.jLabelSaveDocStatus.text"));
        }

        jLabelSignDocStatus.setFont(ActApplet.getCurrentFont());
        jLabelSignDocStatus.setText(ActApplet.dictionary.getString("SignDialog.jLabelSignDocStatus.text"));

        if (parentApplet.guiEnv()) {
            jLabelSaveEnvStatus.setFont(ActApplet.getCurrentFont());
            jLabelSaveEnvStatus.setText(ActApplet.dictionary.getString("SignDialog.jLabelSaveEnvStatus.text"));
        }

        jLabelPostEnvStatus.setFont(ActApplet.getCurrentFont());
        jLabelPostEnvStatus.setText(ActApplet.dictionary.getString("SignDialog.jLabelPostEnvStatus.text"));

        jPanelOperation.setLayout(gridBagLayout);
        jPanelOperation.setBorder(BorderFactory.createEtchedBorder());
        if (parentApplet.guiDoc()) {
            // Fixed rows 0-3 match SAVE_DOC, SIGN_DOC, SAVE_ENV and POST_ENV; when a row is
            // skipped, GridBagLayout leaves no gap for it.
            jPanelOperation.add(jLabelSaveDocStatusImage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));
            // Weight 1.0 and ipad 100x20 give each text label a minimum width and let it take up
            // any extra width.
            jPanelOperation.add(jLabelSaveDocStatus,      new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 100, 20));
        }
        jPanelOperation.add(jLabelSignDocStatusImage, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));
        jPanelOperation.add(jLabelSignDocStatus,      new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 100, 20));
        if (parentApplet.guiEnv()) {
            jPanelOperation.add(jLabelSaveEnvStatusImage, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));
            jPanelOperation.add(jLabelSaveEnvStatus,      new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 100, 20));
        }
        jPanelOperation.add(jLabelPostEnvStatusImage, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));
        jPanelOperation.add(jLabelPostEnvStatus,      new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 100, 20));

        jPanelDefault.setLayout(new BorderLayout());
        jPanelDefault.add(jPanelOperation, BorderLayout.CENTER);

        this.getContentPane().add(jPanelDefault);
    }

    /**
     * imposta l'icona adatta all'operazione in corso
     * 
     * @param operation operazione
     * @param working true = in attesa
     * @param ok true = operazione conclusa, false = errore
     */
    protected void setIcon (int operation, boolean working, boolean ok) {
        trace("setIcon:op=" + operation + " working="+ working + " success=" + ok);
        // Codes not listed leave all icons unchanged. working takes precedence over ok: a waiting
        // step always shows the work icon.
        switch(operation) {
        case SignDialogWK.SAVE_DOC: //salvataggio del doc
            if (working)
              this.jLabelSaveDocStatusImage.setIcon(imgWK);
            else if (ok)
              this.jLabelSaveDocStatusImage.setIcon(imgOK);
            else
              this.jLabelSaveDocStatusImage.setIcon(imgKO);
          break;
        case SignDialogWK.SIGN_DOC: //generazione della busta
            if (working)
              this.jLabelSignDocStatusImage.setIcon(imgWK);
            else if (ok)
              this.jLabelSignDocStatusImage.setIcon(imgOK);
            else
              this.jLabelSignDocStatusImage.setIcon(imgKO);
          break;
        case SignDialogWK.SAVE_ENV: //salvataggio della busta
            if (working)
              this.jLabelSaveEnvStatusImage.setIcon(imgWK);
            else if (ok)
              this.jLabelSaveEnvStatusImage.setIcon(imgOK);
            else
              this.jLabelSaveEnvStatusImage.setIcon(imgKO);
          break;
        case SignDialogWK.POST_ENV: //trasferimento della busta
            if (working)
              this.jLabelPostEnvStatusImage.setIcon(imgWK);
            else if (ok)
              this.jLabelPostEnvStatusImage.setIcon(imgOK);
            else
              this.jLabelPostEnvStatusImage.setIcon(imgKO);
          break;
        }
    }

    private void trace(String msg) {
        SaveOutput.println("[SignDialog]" + msg);
    }
}
