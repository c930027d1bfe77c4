/*
 * Runs the hardware-token login on a worker thread. doWork first closes any open token session. It
 * then reinitialises the token with the applet's PKCS#11 identifiers or with the no-argument init,
 * and optionally checks the reported library name against the expected one. Next it logs in with
 * the PIN typed in the panel and copies the token info into the applet configuration. A failure in
 * the init, library-check or login stage sets abort_operation and errorMsg and jumps to STOP_EXEC,
 * so later stages never run on a failed token. swingFunctions handles the two phases requested
 * through execute: PREPARE_EXEC starts the dialog's progress bar, and STOP_EXEC runs stopWork,
 * which either reports errorMsg or hides the dialog and notifies the applet.
 */
package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.util.ATRException;

import javax.swing.JOptionPane;

/**
 * Management of HW Token Login operation
 */
public class TokenHWLoginWorker extends ThreadWorker
{
	/**
	 * Text that stopWork shows under the login-error message; whichever stage failed sets it, and
	 * the library check sets it before it knows the outcome.
	 */
	private String errorMsg = null;
	/**
	 * A failing stage sets this flag; doWork checks it after each stage, and stopWork checks it
	 * again to choose between the error dialog and closing the window.
	 */
	private boolean abort_operation = false;
	private TokenLoginFrame parentDialog;
	TokenHWPanel parent;

	protected void doWork()
	{
		trace("doWork ...");
		execute(PREPARE_EXEC);

		// close token
		try
		{
			// The earlier session is destroyed first so that init starts fresh; any failure here
			// is ignored, so the login still goes on to init.
			ActApplet.tk.destroy();
		}
		catch (CapiException e)
		{
		}
		catch (Exception e)
		{
		}

		// When the applet supplies PKCS#11 identifiers they are passed to init; a null result
		// falls back to the no-argument init, the only branch that also catches ATRException.
		String[] pkcs11ID = parentDialog.parentApplet.getPKCS11ID();
		if (pkcs11ID != null)
		{
			try
			{
				ActApplet.tk.init(pkcs11ID, true);
			}
			catch (CapiException e)
			{
				if (SaveOutput.isLogginActive())
					e.printStackTrace();

				trace("init Capi " + e.getErrorCode() + ": " + e.getMessage());
				abort_operation = true;
				errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage()); 
			}
		}
		else
		{
			try
			{ // standard method for all the PKCS11 providers
				ActApplet.tk.init();
			}
			catch (CapiException e)
			{
				if (SaveOutput.isLogginActive())
					e.printStackTrace();

				trace("init Capi " + e.getErrorCode() + ": " + e.getMessage());
				abort_operation = true;
				errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			}
			catch (ATRException e)
			{
				if (SaveOutput.isLogginActive())
					e.printStackTrace();

				trace("ATRException " + e.getCode() + ": " + e.getMessage());
				abort_operation = true;
				errorMsg = e.getMessage();
			}
		}

		if (abort_operation == true)
		{
			execute(STOP_EXEC);
			return;
		}

		//check obtainLibName
		try
		{
			String defHWLib = parentDialog.parentApplet.getDefHWLib();
			if (defHWLib != null)
			{
				// The flag is raised and the expected-library message set before getInfo is read,
				// so an exception in the lookup leaves the login aborted, and both catch blocks
				// then replace errorMsg with the exception text. A match clears the flag: expected
				// "abc" and reported "ABC-X" lowercase to "abc" and "abc-x", which starts with
				// "abc".
				abort_operation = true;
				errorMsg = ActApplet.dictionary.getString("TokenHWLogin.expected") + ": " + defHWLib;
				String obtainedLib = ActApplet.tk.getInfo()[1].toLowerCase();
				if (obtainedLib.startsWith(defHWLib.toLowerCase()))
					abort_operation = false;
			}
		}
		catch (CapiException e)
		{
			if (SaveOutput.isLogginActive())
				e.printStackTrace();

			trace("Capi " + e.getErrorCode() + ": " + e.getMessage());
			errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
		}
		catch (Exception e)
		{
			if (SaveOutput.isLogginActive())
				e.printStackTrace();

			trace(e.getMessage());
			errorMsg = e.getMessage();
		}
		if (abort_operation == true)
		{
			execute(STOP_EXEC);
			return;
		}

		// request PIN and make login
		try
		{
			// getPIN reads the panel's password field, which okOperation has already checked is
			// not empty.
			String PIN = parent.getPIN();

			trace("Starting token login process...");

      // The PIN is stored on the applet's old field before login, and the local reference is
      // dropped once login returns.
      parentDialog.parentApplet.old = PIN;
      ActApplet.tk.login(PIN);
      PIN = null;

			trace("Done");
		}
		catch (CapiException e)
		{
			if (SaveOutput.isLogginActive())
				e.printStackTrace();

			trace("login Capi " + e.getErrorCode() + ": " + e.getMessage());
			abort_operation = true;
			errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
		}
		if (abort_operation == true)
		{
			execute(STOP_EXEC);
			return;
		}

		// save config.info into cfg class 
		try
		{
			// Each info entry is stored under its index, so a three-entry array sets
			// Token.Hw.Lib_0 through Token.Hw.Lib_2, and then Token.Type becomes PKCS11Token. Any
			// failure here is ignored and the login still counts as successful.
			String[] inf = ActApplet.tk.getInfo();
			for (int idx = 0; idx < inf.length; idx++)
			{
          parentDialog.parentApplet.setCfg("Token.Hw.Lib" +"_" + idx, inf[idx]);
			}
        parentDialog.parentApplet.setCfg("Token.Type", "PKCS11Token");
		}
		catch(Exception ex)
		{
		}
		execute(STOP_EXEC);
	}

	protected void swingFunctions()
	{
		switch (execType)
		{
			case PREPARE_EXEC:
				parentDialog.playProgressBar(ActApplet.dictionary.getString("TokenHWLogin.status.working"));
				parentDialog.setVisible(true);
				break;
			case STOP_EXEC:
				stopWork();
				break;
		}
	}

	private void stopWork()
	{
		// On both outcomes isForward is cleared, the progress bar is paused and the dialog's done
		// operation is re-enabled before the branch below.
		parentDialog.parentApplet.isForward = false;
		parentDialog.pauseProgressBar();
		parentDialog.enableDoneOperation(true, "ripristino comunque");

		if (abort_operation == true)
		{
			JOptionPane.showMessageDialog(parentDialog,
				ActApplet.dictionary.getString("TokenHWLogin.loginError.message") + "\n" + errorMsg,
				ActApplet.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);

			// After an error the dialog stays visible with its buttons enabled, so the user can
			// correct the PIN and press Ok again.
			parentDialog.setVisible(true);
			return;
		}

		// close window and get new token data if needed
		parentDialog.setVisible(false);
		// Only a full success hides the dialog and lets the applet continue through
		// performedTokenLogin.
		parentDialog.parentApplet.performedTokenLogin();
	}

	public TokenHWLoginWorker(TokenLoginFrame parentDialog, TokenHWPanel parent)
	{
		this.parentDialog = parentDialog;
		this.parent = parent;
	}

	private void trace(String str)
	{
		SaveOutput.println("[TokenHWLoginWorker]" + str);
	}

	// ====================== worker headers ===================================
	// execType
	private static final int PREPARE_EXEC = 1;
	private static final int STOP_EXEC = 2;
}
