/*
 * Login frame with a hardware tab and a software tab; the selected tab sets isHW, which decides
 * what okOperation validates and which worker it starts. Switching tabs starts or stops the
 * hardware panel's card polling. When the new tab differs from the one last recorded on the
 * applet, the switch also clears cached credentials and both PIN fields. okOperation stores the
 * accepted PIN in the applet's keepNIP, which doClickLogin later copies back into the active panel
 * to repeat a login; for software tokens it first locates or creates the token file. startSelect
 * must run after getPanelToken has built the tabs.
 */
package it.sellatec.applet;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Management of HW and SW Token Login operation
 */
public class TokenHWSWLogin extends TokenLoginFrame
{
	/**
	 * True while the hardware tab (index 0) is selected; changeToken keeps it in step with the
	 * tab.
	 */
	private boolean isHW = true;
	private TokenHWPanel jPanelTokenHW;
	private TokenSWPanel jPanelTokenSW;

	private JTabbedPane  jTabbedPaneDetail;

	/** when false, doClickLogin only fills in the PIN without pressing Ok */
	private boolean doClick = true;

	public TokenHWSWLogin(ActApplet parentApplet, String title)
	{
		super(parentApplet, title);
	}

	JComponent getPanelToken()
	{
		jPanelTokenHW = new TokenHWPanel(this);
		jPanelTokenSW = new TokenSWPanel(this);

		jTabbedPaneDetail = new JTabbedPane();
		jTabbedPaneDetail.add(ActApplet.dictionary.getString("TokenHWSWLogin.TabbedHW.text"), jPanelTokenHW);
		jTabbedPaneDetail.add(ActApplet.dictionary.getString("TokenHWSWLogin.TabbedSW.text"), jPanelTokenSW);
		jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(jPanelTokenSW), true);
		jTabbedPaneDetail.setFont(ActApplet.getCurrentFont());
		// Each selection change runs changeToken; setSelectedIndex fires this only when the index
		// actually changes.
		jTabbedPaneDetail.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ev)
			{
				changeToken();
			}
		});

		return jTabbedPaneDetail;
	}

	void changeToken()
	{
		int idx = jTabbedPaneDetail.getSelectedIndex();

		// 30 marks that no pane has been selected yet
		if (parentApplet.oldPaneHWSW == 30)
		{
			// The first selection is only recorded, so opening the frame does not clear cached
			// credentials.
			parentApplet.oldPaneHWSW = idx;
		}
		else if (parentApplet.oldPaneHWSW != idx)
		{
			// Clears the credentials only when the tab differs from the last recorded one, and
			// records the new tab.
			parentApplet.oldPaneHWSW = idx;
			parentApplet.creds = null;
			parentApplet.credsforSameSigner = null;
			parentApplet.keepNIP = null;

			parentApplet.setCachedPin(null);
			jPanelTokenSW.jPasswordFieldPIN.setText(null);
			jPanelTokenHW.jPasswordFieldPIN.setText(null);
		}

		// Index 0 is the hardware tab, added first; any other index leaves isHW and polling
		// unchanged.
		switch (idx)
		{
			case 0:
				isHW = true;
				startSeek();
				break;
			case 1:
				isHW = false;
				stopSeek();
				break;
		}
	}

	public void startSelect()
	{
		int idx = 0;
		// Any Token.Type other than SoftToken, ignoring case, selects the hardware tab.
		if (parentApplet.getCfgJar("Token.Type").equalsIgnoreCase("SoftToken"))
		{
			idx = 1;
		}
		else
		{
			idx = 0;
		}

		jTabbedPaneDetail.setSelectedIndex(idx);
		// The first tab added is already selected, so selecting index 0 fires no change event.
		// changeToken is therefore called directly to record the pane and start polling, while
		// index 1 reaches it through the listener.
		if (idx == 0)
		{ // this is HW
			changeToken();
		}
	}

	public void doClickLogin() {
		if(isHW)
			jPanelTokenHW.setPIN(parentApplet.keepNIP);
		else
			jPanelTokenSW.setPIN(parentApplet.keepNIP);

		// doClick is reset to true after use, so doClickLogin(false) suppresses the Ok press for
		// that single call only.
		if(doClick)
			jButtonOk.doClick();
		doClick = true;
	}
	public void doClickLogin(boolean doClick) {
		this.doClick = doClick;
		doClickLogin();
	}
	private void startSeek()
	{
		jPanelTokenHW.startSeek();
	}

	private void stopSeek()
	{
		jPanelTokenHW.stopSeek();
		// Leaving the hardware tab stops card polling and enables the software panel's done
		// operation.
		jPanelTokenSW.enableDoneOperation();
	}

	/*** Management PressButton Ok ***/
	void okOperation()
	{
		if (isHW == true)
		{
			String nip = jPanelTokenHW.getPIN();
			if (nip == null || nip.length() < 1)
			{
				JOptionPane.showMessageDialog(this, ActApplet.dictionary.getString("TokenHWLogin.PINwrong.message"),
					ActApplet.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			// save pin as is into keepNIP
			parentApplet.keepNIP = nip;
			nip = null;

			// The buttons stay disabled until the worker's stopWork re-enables the done operation.
			disableOperation(); // disable all buttons
			(new TokenHWLoginWorker(this, jPanelTokenHW)).start();
		}
		else
		{
			String path = jPanelTokenSW.getPath();
			if (path == null || path.length() < 1)
			{
				JOptionPane.showMessageDialog(this, ActApplet.dictionary.getString("TokenSWLogin.PathWrong.message"),
					ActApplet.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			String nip = jPanelTokenSW.getPIN();
			if (nip == null || nip.length() < 1)
			{
				JOptionPane.showMessageDialog(this, ActApplet.dictionary.getString("TokenSWLogin.PINwrong.message"),
					ActApplet.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			// save pin as is into keepNIP
			parentApplet.keepNIP = nip;
			nip = null;

			// Ellips.tok is looked for first, then SIAsecure.tok, both in the chosen directory;
			// createEmptyToken is tried only when neither exists.
			String SIApathName = path + File.separator + "SIAsecure.tok";
			String ellipsName = path + File.separator + "Ellips.tok";

			File t = new File(ellipsName);
			trace("token ellips pathname = " + t.toString());
			if (t.exists() == false)
			{
				t = new File(SIApathName);
				trace("token SIA pathname = " + t.toString());
				if (t.exists() == false)
				{
					if (parentApplet.createEmptyToken() == false)
					{ // convert not made
						// If no empty token could be created, the user is told the path does not
						// exist and may browse for another.
						JOptionPane.showMessageDialog(this, ActApplet.dictionary.getString("TokenSWLogin.PathNotExist.message"),
							ActApplet.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
						jPanelTokenSW.enablePathBrowse();
						return;
					}
					else
					{ // created token engine
						boolean success = false;
						if (parentApplet.getTokenSoftSia())
							success = true; ///" crea token completo di guscio
						else
						{ ///"crea token senza guscio
							success = true;
						}

						if(success)
							createToken();

						// This return skips both the software worker and the PIN-cache update
						// below; the new token is finished through createToken's dialog instead.
						return;
					}
				}
			}

			disableOperation(); // disable all buttons
			(new TokenSWLoginWorker(this, jPanelTokenSW)).start();
		}
		// save PIN cached
		try
		{
			// This point is reached only after a worker has been started, so the PIN is cached
			// from keepNIP while the login is still running, whatever its outcome.
			boolean statusPIN = parentApplet.getCachePinStatus();

			parentApplet.saveCachePin(statusPIN, parentApplet.keepNIP);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			trace("Exception : " + ex.getMessage());
		}
	}

	private void createToken()
	{
		String message = ActApplet.dictionary.getString("TokenSWLogin.Create.message");
		String title = ActApplet.dictionary.getString("TokenSWLogin.Create.title");
		int messageType = JOptionPane.QUESTION_MESSAGE;
		int optionType = JOptionPane.YES_NO_OPTION;
		int result = ActApplet.showConfirmDialog(this, message, title, optionType, messageType);
		// Any answer other than YES_OPTION returns without opening the PIN dialog.
		if (result != JOptionPane.YES_OPTION)
		{
			return;
		}
		// pre conditions checked: new token exists, PIN memorized into "keepNIP"
		(new ChangePINDialog(this, jPanelTokenSW, jPanelTokenSW.getPIN())).setVisible(true);
	}

	private void trace(String str)
	{
		SaveOutput.println("[TokenHWSWLogin]" + str);
	}
}
