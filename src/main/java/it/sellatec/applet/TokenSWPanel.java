/*
 * Builds the form for software-token login: a path field, a browse button, an info label and a PIN
 * field, laid out on a GridBag grid. TokenSWLoginWorker reads the path and PIN from it, and calls
 * enablePathBrowse when the token is not found. When the applet supplies a default position, the
 * path field and browse button start locked on that value. Otherwise the field starts with the
 * saved position from the jar config. Browsing replaces the field with the folder that holds the
 * chosen .tok file.
 */
package it.sellatec.applet;

import it.sellatec.applet.util.ClientConfigFile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * This class implements the panel to login to a software token.
 * 
 */
public class TokenSWPanel extends JPanel
{

	/* ########### Strutture di controllo! ########### */
	private TokenLoginFrame parent = null;

	/* ########### Componenti ########### */
	GridBagLayout gridBagLayoutTokenSWPanel = new GridBagLayout();
	JLabel jLabelTF = new JLabel();
	JTextField jTextField = new JTextField();
	JButton jButtonBrowse = new JButton();
	JLabel jLabelPIN = new JLabel();
	JLabel jLabelLoginInfo = new JLabel();
	JPasswordField jPasswordFieldPIN = new JPasswordField();

	/**
	 * Overrides the insets Swing reports: 22 pixels at the top and 5 on the other sides, whatever
	 * the border.
	 */
	public Insets getInsets()
	{
		return new Insets(22, 5, 5, 5);
	}

	/**
	 * An exception from jbInit is printed and swallowed, so the panel may be only partly built.
	 */
	public TokenSWPanel(TokenLoginFrame parent)
	{
		try
		{
			this.parent = parent;
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		this.setLayout(gridBagLayoutTokenSWPanel);
		jLabelTF.setEnabled(true);
		jLabelTF.setFont(ActApplet.getCurrentFont());
		jLabelTF.setText(
			ActApplet.dictionary.getString("TokenSWPanel.Path.label"));
		jTextField.setFont(ActApplet.getCurrentFont());
		
		/*
		 * Default usb drive specified
		 */
		trace("jbinit defPath is:"+parent.parentApplet.getDefSWPos());
		// A non-null default position locks the field on that value; the browse button below
		// follows the same test.
		if(parent.parentApplet.getDefSWPos()!=null)
		{
			jTextField.setText(
					parent.parentApplet.getDefSWPos());
			jTextField.setEnabled(false);
		}
		else
		{
			// With no default, the position last saved under CFGK_TK_POSITION is offered, and the
			// user may still edit it.
			jTextField.setText(
					parent.parentApplet.getCfgJar(
							ClientConfigFile.CFGK_TK_POSITION));
			jTextField.setEnabled(true);
		}
		/* FINE */
		
		jTextField.setColumns(25);
		jButtonBrowse.setFont(ActApplet.getCurrentFont());
		jButtonBrowse.setText(
			ActApplet.dictionary.getString("TokenSWPanel.buttonBrowse.label"));
		jButtonBrowse.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				browsePath();
			}

		});
		
		/*
		 * Default usb drive specified
		 */
		if(parent.parentApplet.getDefSWPos()!=null)
			jButtonBrowse.setEnabled(false);
		else
			jButtonBrowse.setEnabled(true);
		/* FINE */
		
		jLabelLoginInfo.setEnabled(true);
		jLabelLoginInfo.setFont(ActApplet.getCurrentFont());
		jLabelLoginInfo.setText(
				parent.parentApplet().getParameterHT("JS.LoginInfo"));
		jLabelPIN.setEnabled(true);
		jLabelPIN.setFont(ActApplet.getCurrentFont());
		jLabelPIN.setText(
			ActApplet.dictionary.getString("TokenSWPanel.PIN.label"));
		jPasswordFieldPIN.setEnabled(true);
		
		this.setBorder(BorderFactory.createEtchedBorder());
		// Grid rows: 0 holds path label, field and button; 2 the info label; 3 the PIN label and
		// field. Row 1 stays empty.
		this.add(
			jLabelTF,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 10, 10, 5),
				0,
				0));
		// The only component with weight 1.0, so it takes the extra width and height.
		this.add(
			jTextField,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				1.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 5),
				0,
				0));
		// The negative internal padding shrinks the button below its preferred size.
		this.add(
			jButtonBrowse,
			new GridBagConstraints(
				2,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 2, 7, 10),
				-15,
				-5));
		this.add(
			jLabelLoginInfo,
			new GridBagConstraints(
				0,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 10, 10, 5),
				0,
				0));
		this.add(
			jLabelPIN,
			new GridBagConstraints(
				0,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 10, 10, 5),
				0,
				0));
		// gridwidth 2 makes the PIN field span the field and button columns above it.
		this.add(
			jPasswordFieldPIN,
			new GridBagConstraints(
				1,
				3,
				2,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 0, 10, 10),
				0,
				0));
	}

	/**
	 * Puts focus on the PIN field and enables the done action, passing null for the text.
	 */
	public void enableDoneOperation()
	{
		jPasswordFieldPIN.requestFocus();
		parent.enableDoneOperation(true, null);
	}
	
	/**
	 * Adds a separator when it is missing, e.g. C:\tok becomes C:\tok\ on Windows; empty text
	 * returns just the separator.
	 */
	public String getPath()
	{
		String path = jTextField.getText();
		if (path.endsWith(File.separator))
		{
			return path;
		}
		else
		{
			return path+File.separator;
		}
	}

	public String getPIN()
	{
		return new String(jPasswordFieldPIN.getPassword());
	}

	public void setPIN( String uPin)
	{
		jPasswordFieldPIN.setText( uPin);
	}
	
    /**
     * Undoes the locks that jbInit sets when a default position is given.
     */
    public void enablePathBrowse() 
    {
        trace("enablingPathBrowse");
        jButtonBrowse.setEnabled(true);
        jTextField.setEnabled(true);
        
    }

    private void browsePath()
	{
		JFileChooser ch = new JFileChooser();
		ch.setDialogTitle(ActApplet.dictionary.getString("TokenSWPanel.FileDialog.title"));
		ch.setFont(ActApplet.getCurrentFont());

		ActFileFilter acttf = new ActFileFilter();
		acttf.addExtension("tok");
		acttf.setDescription(ActApplet.dictionary.getString("TokenSWPanel.browseExtension.label"));

		ch.addChoosableFileFilter(acttf);
		// The chooser opens in the typed folder only when the field is not empty.
		if (jTextField.getText().length() > 0)
			ch.setCurrentDirectory(new File (jTextField.getText()));

		// Preselects the name *.tok in the chooser.
		ch.setSelectedFile(new File("*.tok"));
		int risultato = ch.showOpenDialog(this);
		if (risultato == JFileChooser.APPROVE_OPTION)
		{
			// Keeps the parent folder, not the file, e.g. /media/usb/user.tok gives /media/usb.
			jTextField.setText(ch.getSelectedFile().getParent());
		}
	}

	private void trace(String s)
	{
		SaveOutput.println("[TokenSWPanel]"+s);
	}
}
