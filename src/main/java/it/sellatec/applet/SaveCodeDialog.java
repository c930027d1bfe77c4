package it.sellatec.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Frame that shows a revocation code and lets the user save it to a text file or dismiss it; both
 * paths hand control back to the applet with performedApplet(PostMessages.ERROR_NONE, null).
 */
public class SaveCodeDialog extends JFrame {

    /**
     * Jpanel per il <code>jTextAreaHeader</code> e il <code>jTextAreaRevoc</code>.
     */
    JPanel jPanelRevCode = new JPanel() {
      public Insets getInsets() {
        return new Insets(8, 8, 8, 8);
      }
    };

    /**
     * Jpanel per i pulsanti <code>jButtonOk</code> e <code>jButtonSave</code>.
     */
    JPanel jPanelButton = new JPanel();

    /**
     * Jpanel di default.
     */
    JPanel jPanelDefault = new JPanel() {
      public Insets getInsets() {
        return new Insets(5, 5, 5, 5);
      }
    };

    /**
     * Layout <code>GridBagLayout</code> del pannello.
     */
    GridBagLayout gridBagLayoutPers = new GridBagLayout();

    /**
     * Area di testo con intestazione.
     */
    JTextArea jTextAreaHeader = new JTextArea();

    /**
     * Label per il codice di revoca.
     */
    JLabel jLabelRevoc = new JLabel();

    /**
     * Area di testo con codice di revoca.
     */
    JTextArea jTextAreaRevoc = new JTextArea();

    /**
     * Pulsante per uscire.
     */
    JButton jButtonOk = new JButton();

    /**
     * Pulsante per salvare.
     */
    JButton jButtonSave = new JButton();

    /**
     * Applet chiamante.
     */
    ActApplet parentApplet = null;

    /**
     * Codice di revoca.
     */
    private String revc = null;

      /**
       * Costruttore, inizializza l'applet chiamante e il codice di revoca.
       * @param applet   Applet chiamante.
       * @param revCode  Codice di revoca.
       */
      public SaveCodeDialog(ActApplet applet, String revCode) {
              // Any failure while building the UI is only printed; the frame is still returned,
              // possibly half built.
              try {
                      parentApplet = applet;
                      revc = revCode;
                      jbInit();
                      pack();
              } catch (Exception ex) {
                      ex.printStackTrace();
              }
      }
      
      /**
       * Inizializza l'interfaccia grafica della form per inserire i codici di revoca.
       * Nel box di dialogo il bottone <code>jButtonSave</code> permette di salvare il 
       * codice di revoca, mentre il bottone <code>jButtonOk</code> esegue il tasto OK
       * senza salvare.
      */
      void jbInit() throws Exception {
        jPanelRevCode.setLayout(gridBagLayoutPers);
        this.setTitle(ActApplet.dictionary.getString("SaveCodeDialog.Title.text"));
        this.setResizable(false);
        // The window close button does nothing, so the dialog can only be left through the OK or
        // Save buttons, which are the only places that notify the applet.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        jTextAreaHeader.setFont(ActApplet.getCurrentFont());
        jTextAreaHeader.setLineWrap(true);
        jTextAreaHeader.setWrapStyleWord(true);
        jTextAreaHeader.setEditable(false);
        // Matching the frame background makes the read-only header look like a label while keeping
        // word wrapping.
        jTextAreaHeader.setBackground(this.getBackground());
        // Thirty columns give the wrapping area a preferred width; without it pack() would size
        // the header to one long line.
        jTextAreaHeader.setColumns(30);
        jTextAreaHeader.setText(ActApplet.dictionary.getString("SaveCodeDialog.jTextAreaHeader.text") +  " " + ActApplet.dictionary.getString("SaveCodeDialog.jButtonSave.text"));

        jLabelRevoc.setFont(ActApplet.getCurrentFont());
        jLabelRevoc.setText(ActApplet.dictionary.getString("SaveCodeDialog.jLabelRevoc.text"));

        jTextAreaRevoc.setFont(ActApplet.getCurrentFont());
        jTextAreaRevoc.setLineWrap(true);
        jTextAreaRevoc.setWrapStyleWord(true);
        jTextAreaRevoc.setEditable(false);
        jTextAreaRevoc.setBackground(Color.white);
        jTextAreaRevoc.setBorder(BorderFactory.createLoweredBevelBorder());
        // A null revocation code leaves the area empty, but the file would still receive the text
        // "null".
        jTextAreaRevoc.setText(revc);

        jButtonOk.setFont(ActApplet.getCurrentFont());
        jButtonOk.setText(ActApplet.dictionary.getString("SaveCodeDialog.jButtonOk.text"));
        jButtonOk.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {
            SaveCodeDialog.this.setVisible(false);
            // Closing without saving still reports the same result code as a successful save.
            parentApplet.performedApplet(PostMessages.ERROR_NONE, null);
          }
        });

        jButtonSave.setFont(ActApplet.getCurrentFont());
        jButtonSave.setText(ActApplet.dictionary.getString("SaveCodeDialog.jButtonSave.text"));
        jButtonSave.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {
            saveCodes();
          }
        });

        jPanelButton.add(jButtonSave);
        jPanelButton.add(jButtonOk);

        jPanelDefault.setLayout(new BorderLayout());
        jPanelDefault.add(jPanelRevCode, BorderLayout.CENTER);
        jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
        this.getContentPane().add(jPanelDefault);

        jPanelRevCode.setBorder(BorderFactory.createEtchedBorder());
        jPanelRevCode.add(jTextAreaHeader, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));
        jPanelRevCode.add(jLabelRevoc, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 1, 5), 0, 0));
        jPanelRevCode.add(jTextAreaRevoc, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 5), 0, 0));
      }

      /**
       * Imposta la visibilita'; se visibile, ridimensiona il dialog e lo centra sullo schermo.
       * @param visible  Valore della visibilita'.
       */
      public void setVisible(boolean visible) {
        if (visible) {
          // Packing again before centring uses the current preferred size, so the computed
          // position matches the size actually shown.
          pack();
          // Example: on a 1280 wide screen with a 400 wide frame, x = 640 - 200 = 440.
          int x = ((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2)) - this.getWidth()/2;
          int y = ((int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2)) - this.getHeight()/2;
          this.setLocation(new Point(x,y));
        }

        super.setVisible(visible);
        // Focus goes to Save after every call, including when the frame is being hidden.
        jButtonSave.requestFocus();
      }
      
      /**
       * Salva il codice di revoca in un file.
       * Utilizza un FileDialog per mostrare la finestra di dialogo standard per il salvataggio di files.
       * Questa finestra offre all'utente la possibilita' di scegliere dove salvare il codice di revoca.
       * Salva il codice di revoca nel formato <code>Revocation code:</code> + codice di revoca.
       */
      protected void saveCodes() {
          FileDialog fileDialog = new FileDialog(this, ActApplet.dictionary.getString("SaveCodeDialog.FileDialog.title"), FileDialog.SAVE);
          fileDialog.setFile(ActApplet.config.getString("Revocation.filename.default"));
          fileDialog.setVisible(true);

          // getFile() is null when the user cancels the file dialog; in that case nothing is
          // written and the frame stays open.
          if (fileDialog.getFile() != null) {
            // getDirectory() already ends with a separator, so plain concatenation gives a full
            // path.
            String file = fileDialog.getDirectory() + fileDialog.getFile();
            try {
              PrintWriter pw = new PrintWriter(new FileOutputStream(file));
              pw.println("Revocation code: " + this.revc);
              pw.flush();
              pw.close();
              // The frame is hidden and the applet notified only after the write; on an
              // IOException it stays open so the user can choose another location.
              this.setVisible(false);
              parentApplet.performedApplet(PostMessages.ERROR_NONE, null);
            } catch (IOException e) {
              if (SaveOutput.isLogginActive()) {
                e.printStackTrace();
              }
              
              // The error message is shown every time, while the stack trace is printed only when
              // logging is active.
              JOptionPane.showMessageDialog(this, ActApplet.dictionary.getString("SaveCodeDialog.SaveError.message"), ActApplet.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
              return;
            }
          }
      }
      
      /**
       * Stampa un messaggio diagnostico tramite <code>SaveOutput</code>.
       * 
       * @param message   Stringa da stampare
       */
      private void trace (String message) {
              SaveOutput.println("[SaveCodeDialog]" + message );
      }
}
