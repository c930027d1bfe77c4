/*
 * Lets the user pick one readable file to sign and hands its path to the applet. The text field
 * starts from the stored "Sign.Last.DocPath" setting, or the working directory when that is empty.
 * Browse opens a chooser from there and copies back the chosen absolute path. OK rejects empty
 * text, text without a '.', and paths that are not existing readable files. On success it stores
 * the canonical path, hides the frame, passes the typed path on and starts token identification.
 * Cancel hides the frame and reports a user abort.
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
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SignGetFile extends JFrame                                       // Class to choose a file to sign
{
   String title         = null;																                // distinct title of the window
   ActApplet parentApplet    = null;                                              // parentApplet, reference to current ActApplet instance

   public SignGetFile(ActApplet parentApplet, String title)
   {try {
       this.parentApplet = parentApplet;
       this.title = title;
       jbInit();
       pack();
      }
      catch(Exception e) {
         // A failure while building the frame is only printed, so the constructor still returns
         // the object, possibly with part of the layout missing.
         e.printStackTrace();
      }
   }

   public void setVisible(boolean flag)
   {if(flag == true)
    {pack();
     // pack() runs first so getWidth and getHeight match the current contents. The frame is then
     // centred: a 1280x1024 screen and a 400x200 frame give 640-200=440 and 512-100=412.
     int posX = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2) - getWidth()/2;
     int posY = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2) - getHeight()/2;
     setLocation(new Point(posX,posY));
    }
    super.setVisible(flag);
   }

   BorderLayout borderLayoutSGF = new BorderLayout();                            // main layout
   JLabel  jLabelOperation      = new JLabel();
   JTextField jTextField        = new JTextField();
   JButton jButtonBrowse        = new JButton();
   JPanel jPanelDefault         = new DefaultPanel(this);
   JPanel jPanelButton          = new JPanel();
   JButton jButtonOk            = new JButton();
   JButton jButtonCancel        = new JButton();

   private void jbInit() throws Exception
   {setTitle(title);
    setResizable(false);
    setFont(ActApplet.getCurrentFont());                                         // and set font
    // The title-bar close is ignored, so from the user's side the frame goes away only through OK
    // with a valid file or through Cancel.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);                               // do nothing on close

    //OK BUTTON
    jButtonOk.setEnabled(true);
    jButtonOk.setFont(ActApplet.getCurrentFont());
    jButtonOk.setText(ActApplet.dictionary.getString("SignGetFile.jButtonOk.label"));
    jButtonOk.setDoubleBuffered(true);
    jButtonOk.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
          // Button listeners run on the Swing event thread, so okOperation's dialogs and its call
          // to performTokenIdent run there too.
          okOperation();
      }
    });

    //CANCEL BUTTON
    jButtonCancel.setEnabled(true);
    jButtonCancel.setFont(ActApplet.getCurrentFont());
    jButtonCancel.setDoubleBuffered(true);
    jButtonCancel.setText(ActApplet.dictionary.getString("SignGetFile.jButtonCancel.label"));
    jButtonCancel.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
          cancelOperation();
      }
    });
    jPanelButton.add(jButtonOk, null);
    jPanelButton.add(jButtonCancel, null);

    // DEFAULT PANEL
    jPanelDefault.setLayout(new GridBagLayout());
    jPanelDefault.setBorder(BorderFactory.createEtchedBorder());
    jLabelOperation.setEnabled(true);
    jLabelOperation.setFont(ActApplet.getCurrentFont());
    jLabelOperation.setText(ActApplet.dictionary.getString("SignGetFile.Path.label"));

    //TEXT FIELD
    jTextField.setEnabled(true);
    jTextField.setFont(ActApplet.getCurrentFont());
    // Fills the field with the default path. This relies on the constructor having set
    // parentApplet before calling jbInit.
    setFile(null);
    jTextField.setColumns(25);

    //BROWSE BUTTON
    jButtonBrowse.setEnabled(true);
    jButtonBrowse.setFont(ActApplet.getCurrentFont());
    jButtonBrowse.setText(ActApplet.dictionary.getString("SignGetFile.buttonBrowse.label"));
    jButtonBrowse.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
          browsePath();
      }
    });
    // Grid: the label sits alone on row 0, the field at column 0 and Browse at column 2 of row 1.
    // The field's 1.0 weights give it any extra space, and the button's negative padding (-15, -5)
    // shrinks it below its preferred size.
    jPanelDefault.add(jLabelOperation, new GridBagConstraints
      (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(8, 10, 10, 5), 0, 0));
    jPanelDefault.add(jTextField, new GridBagConstraints
      (0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    jPanelDefault.add(jButtonBrowse, new GridBagConstraints
      (2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 7, 10), -15, -5));

    //ADD PANELS TO FRAME CONTENT PANE
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(jPanelDefault, BorderLayout.CENTER);
    getContentPane().add(jPanelButton, BorderLayout.SOUTH);
   }

    /* ====================================================
       CORE METHODS
       ====================================================
    */

   private void cancelOperation()  {                                             // Remove all stuff about the operation in progress
      setVisible(false);
      // Reports the abort with no payload. The frame is only hidden, not disposed, so it can be
      // shown again.
      parentApplet.performedApplet(PostMessages.ERROR_USER_ABORT, null);
   }

   private String setFile(String path)                                           // set text field with the given path or a default one
   {if (path == null || path.length() == 0) {
       // The fallbacks are tried in order: an empty argument uses the stored last path, and if
       // that is also empty, the user.dir system property.
       path = parentApplet.getCfgJar("Sign.Last.DocPath").trim();               // got last path       
       if (path == null || path.length() == 0) path = System.getProperty("user.dir");              // starting directory
    } 
    jTextField.setText(path);
    return path;
   } 
    
   private void browsePath()                                                     // Choose filename
   { JFileChooser jFileChoose = new JFileChooser(setFile(jTextField.getText().trim())); // opens in the folder of the path
     jFileChoose.setDialogTitle(ActApplet.dictionary.getString("SignGetFile.Title.text"));
     jFileChoose.setFileSelectionMode(JFileChooser.FILES_ONLY);                  // only files can be selected
     jFileChoose.setFont(ActApplet.getCurrentFont());
     jFileChoose.setSelectedFile(new File("*.*"));     
     int  chosen=jFileChoose.showOpenDialog(this);
     if (chosen == JFileChooser.APPROVE_OPTION) {
        jTextField.setText(jFileChoose.getSelectedFile().getAbsolutePath());
     }
   }

   void okOperation()                                                            // Check the chosen file and go on
   {String pathname = jTextField.getText();
    // Each failing check shows an error dialog and returns with the frame still visible, so the
    // user can correct the path and press OK again.
    if  (pathname == null || pathname.length() < 1) {
         String message  = ActApplet.dictionary.getString("SignGetFile.PathWrong.message");
         String title    = ActApplet.dictionary.getString("Applet.Error.title");
         JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }
	 else if (pathname.lastIndexOf('.') == -1) {
         // The '.' test covers the whole typed text, so a dot only in a folder name, as in
         // "/a.b/doc", also passes this check.
         String message  = ActApplet.dictionary.getString("SignGetFile.NoSuffix.message");
         String title    = ActApplet.dictionary.getString("Applet.Error.title");
         JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }
    else {
	    File pathFile = new File(pathname);                                     // got File handler
       trace("file pathname = " + pathFile.toString());
	    // A directory and an unreadable file both fail here and get the same message.
	    if (pathFile.exists() && pathFile.isFile() && pathFile.canRead()) {     // got file
           // The stored form uses forward slashes, so C:\docs\a.pdf becomes C:/docs/a.pdf. A
           // failure here skips only this update and does not stop the signing step.
           try{parentApplet.setCfg("Sign.Last.DocPath", pathFile.getCanonicalPath().replace('\\','/'));
              }catch(Exception e){}
	        setVisible(false);
			  // The typed text, not the canonical path, becomes the sign data argument;
			  // SignGetDocWK opens it with FileInputStream when the source is "File". It is set
			  // before performTokenIdent so it is in place for the steps that follow.
			  parentApplet.setSignDataArgs(pathname);
           parentApplet.performTokenIdent();
        }
	    else {
         String message  = ActApplet.dictionary.getString("SignGetFile.FileWrong.message");
         String title    = ActApplet.dictionary.getString("Applet.Error.title");
         JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }
	return;
   }
   
   // Show an output message on the standard output stream
   //
   private void trace(String mess) {
      SaveOutput.println("[SignGetFile]" + mess);
   }
}
