/*
 * Builds a bordered panel where the user picks a directory to save into and can preview the
 * document. The owning list supplies the applet, which sets the shown text: whether the document,
 * the .p7m envelope or both are listed, with their names. The text field starts at a default path
 * and is replaced by the directory chooser; getPath hands its text back to the caller. The view
 * button runs the applet's temporary data file through the Windows start command. Trace lines go
 * to SaveOutput.println.
 */
package it.sellatec.applet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SaveDialog extends JPanel {
    GridBagLayout gridBagLayoutPers = new GridBagLayout();
    JButton jButtonBrowse = new JButton();

    JButton jButtonView = new JButton();

    JTextField jTextFSave = new JTextField();

    JTextArea  jTextAreaMessage = new JTextArea();

    /**
     * Same fixed margins on every call, with 22 pixels on top against 5 on the other sides, so the
     * layout always keeps that larger band above the content.
     */
    public Insets getInsets()
    {
        return new Insets(22, 5, 5, 5);
    }

    private TokenLoggedList parent = null;
    ActApplet parentApplet = null;

    public SaveDialog(TokenLoggedList parent) {
        super();

        // parentApplet must be set before jbInit, which reads its flags and document name. Any
        // exception while building is printed and swallowed, so the panel may end up partly built.
        try {
            this.parent =parent;
            this.parentApplet= parent.parentApplet;
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    void jbInit() throws Exception
    {
        this.setLayout(gridBagLayoutPers);
        jTextAreaMessage.setFont(ActApplet.getCurrentFont());
        jTextAreaMessage.setLineWrap(true);
        jTextAreaMessage.setWrapStyleWord(true);
        jTextAreaMessage.setEditable(false);
        jTextAreaMessage.setBackground(this.getBackground());


        // Each part is joined by single spaces. With both flags set the text reads: path label,
        // document label, name, "and" label, envelope label, name + ".p7m". With only the envelope
        // flag it reads: path label, envelope label, name + ".p7m".
        StringBuffer sb=new StringBuffer();
        sb.append(ActApplet.dictionary.getString("SaveDialog.jLabelPath.text"));

        if(parentApplet.guiDoc()){
          sb.append(" ");
          sb.append(ActApplet.dictionary.getString("SaveDialog.jLabelDoc.text"));
          sb.append(" ");
          sb.append(parentApplet.getDocName());

        }
        if(parentApplet.guiEnv()){
            if(parentApplet.guiDoc()) {
              sb.append(" ");
              sb.append(ActApplet.dictionary.getString("SaveDialog.jLabelAnd.text"));
              sb.append(" ");
            } else
              sb.append(" ");
            sb.append(ActApplet.dictionary.getString("SaveDialog.jLabelEnv.text"));
            sb.append(" ");
            sb.append(parentApplet.getDocName() + ".p7m");
        }

        jTextAreaMessage.setText(sb.toString());

        jTextFSave.setEnabled(true);
        jTextFSave.setFont(ActApplet.getCurrentFont());
        // Null forces the fallback chain, so the field opens on the last saved path or the working
        // directory.
        setFile(null);

        jButtonBrowse.setEnabled(true);
        jButtonBrowse.setFont(ActApplet.getCurrentFont());
        jButtonBrowse.setText(ActApplet.dictionary.getString("SaveDialog.jButtonBrowse.text"));
        jButtonBrowse.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
              browseFiles();
          }
        });
        // Previewing only makes sense when a document is part of the output, so View follows
        // guiDoc.
        if(parentApplet.guiDoc())
          jButtonView.setEnabled(true);
        else
          jButtonView.setEnabled(false);
        jButtonView.setFont(ActApplet.getCurrentFont());
        jButtonView.setText(ActApplet.dictionary.getString("SaveDialog.jButtonView.text"));
        jButtonView.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
              showDoc();
          }
        });


             this.setBorder(BorderFactory.createEtchedBorder());
             // Row 0 holds the message across four columns. Row 1 holds the field, Browse and
             // View, and only the field has weight, so it takes any extra width.
             this.add(jTextAreaMessage, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
        this.add(jTextFSave, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 5), 0, 0));
        this.add(jButtonBrowse, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
        this.add(jButtonView, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
    }

    /**
     * Returns the raw field text, neither trimmed nor checked to exist.
     */
    public String  getPath(){
        return jTextFSave.getText();
    }

    private void browseFiles(){

        // This also rewrites the field, so an empty field already shows the fallback path even if
        // the chooser is then cancelled.
        String baseDir = setFile(jTextFSave.getText().trim());
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(ActApplet.dictionary.getString("SaveDialog.FileDialog.title"));
        chooser.setFont(ActApplet.getCurrentFont());
        chooser.setCurrentDirectory(new File(baseDir));
        // Only an approved choice replaces the field. In DIRECTORIES_ONLY mode that value is a
        // directory path.
        int retVal = chooser.showSaveDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION)
          jTextFSave.setText(chooser.getSelectedFile().getPath());

    }


    /**
     * Order of choice: a non-empty argument, then the trimmed "Sign.Last.EnvPath" setting, then
     * user.dir. For example, "" with the setting " C:\out " gives "C:\out", which is written to
     * the field and returned.
     */
    private String setFile(String c){
        String baseName = c;

        if( baseName == null || baseName.length() == 0)
          baseName = parentApplet.getCfgJar("Sign.Last.EnvPath").trim();
        if( baseName == null || baseName.length() == 0)
          baseName = System.getProperty("user.dir");

          jTextFSave.setText(baseName);
        return baseName;

    }
    private void showDoc(){
        trace("Java version:"   + System.getProperty("java.version"));
        trace("classversion:"   + System.getProperty("java.class.version"));
        trace("O.S.name:" + System.getProperty("os.name"));
        trace("O.S.arch:"  + System.getProperty("os.arch"));
        trace("O.S.vers:"  + System.getProperty("os.version"));

        String os= System.getProperty("os.name");
        String osv= os.toLowerCase();
        String command=null;

        // Matches prefixes of the lower-cased os.name. The NT-family entries launch through cmd
        // with a quoted "Anteprima" as the first argument to start, while the 9x/ME entries call
        // start directly.
        if(osv.startsWith("windows nt"))
        {
          // we are on NT
          trace("NT...");
          command="cmd /q /c start \"Anteprima\"";
        } else if(osv.startsWith("windows 200"))
        {
          // we are on Win2000
          trace("200x...");
          command="cmd /q /c start \"Anteprima\"";
        } else if(osv.startsWith("windows xp"))
        {
          // we are on WinXP
          trace("XP...");
          command="cmd /q /c start \"Anteprima\"";
        } else if(osv.startsWith("windows me"))
        {
          // we are on WinME
          trace("ME...");
          command="start";
        } else if(osv.startsWith("windows 98"))
        {
          // we are on Win98
          trace("98...");
          command="start";
        } else if(osv.startsWith("windows 95"))
        {
          // we are on Win95
          trace("95...");
          command="start";
        } else
        {
          trace("platform not supported...");
        }




        // The file path is appended inside double quotes as the single argument.
        command += " \"" + parentApplet.getTmpDataFile().toString() + "\"";
        trace("executing command " + command);
        try
        {
                // waitFor blocks the calling thread, the button's event thread, until the command
                // ends. A nonzero exit value is only traced, and just exceptions reach the user as
                // a dialog.
                Process process = Runtime.getRuntime().exec(command);
                process.waitFor();
                trace("execute command exit status=" + process.exitValue());
                if(process.exitValue() != 0)
                  trace("cannot execute command;exitVal=" +
                        process.exitValue());
        }
        catch(Exception e)
        {
                e.printStackTrace();
                trace("cannot execute command;error=" + e.getMessage());
                JOptionPane.showMessageDialog(
                this,
                ActApplet.dictionary.getString("SaveDialog.ViewError.message") +
                "\n" + e.getMessage(),
                ActApplet.dictionary.getString("Applet.Error.title"),
                JOptionPane.ERROR_MESSAGE);
        }


    }
    /**
     * Nothing appears unless SaveOutput's trace mode is on.
     */
    private void trace(String msg)
    {
      SaveOutput.println("[SaveDialog]"+ msg );
    }
}
