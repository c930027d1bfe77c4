package it.sellatec.applet;

import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Pannello principale del login con margini laterali
 */
class  LoginPanel extends JPanel
{
	private final LoginDialog dialog;
	LoginPanel(LoginDialog dialog)
	{
	  this.dialog = dialog;
	}

	public Insets getInsets()
	{
		// Left and right margins of 5 pixels, none at top or bottom.
		return new Insets(0, 5, 0, 5);
	}
}
