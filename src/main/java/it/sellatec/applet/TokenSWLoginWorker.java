/*
 * Runs a software-token login away from the form. It shows the progress dialog, discards any
 * earlier token session and initialises the token at the panel's path. It then logs in with either
 * the typed PIN or the PIN supplied for a new token, and when creating it writes and removes a
 * placeholder object. Each stage that fails records abort_operation and errorMsg, then returns
 * early through STOP_EXEC. On success the token path and type are saved to the applet config.
 * stopWork then either shows the error and keeps the dialog open, or hides it and tells the applet
 * that login succeeded.
 */
package it.sellatec.applet;

import it.sellatec.applet.util.ClientConfigFile;
import it.sellatec.ellips.capi.CapiException;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * This thread does the work of TokenSw login.
 */
public class TokenSWLoginWorker extends ThreadWorker
{
	/**
	 * Dialog that shows progress and the final state; its parentApplet receives the config values
	 * and the success notice.
	 */
	private TokenLoginFrame parentDialog;
	TokenSWPanel parent;
	/**
	 * When true, init gets a second label argument and login uses newPin instead of the PIN field;
	 * set only through the constructor.
	 */
	private boolean createTk = false;
	private String newPin = null;

	private String errorMsg = null;
	/**
	 * Set by whichever stage fails first; each later stage checks it and skips to STOP_EXEC, and
	 * stopWork uses it to choose the error branch.
	 */
	private boolean abort_operation = false;
    /**
     * Set by existTkSw and read in stopWork to unlock the path controls.
     */
    private boolean tksw_not_exist = false;
    // costanti x lo switch dell'execute
    private static final int PREPARE_EXEC = 1;
    private static final int STOP_EXEC = 2;

	protected void doWork()
	{
		//PRE ELABORAZIONE
        //esegue le azioni che richiede il thread in pre-elaborazione
		execute(PREPARE_EXEC);

		//ELABORAZIONE
        //init del token software
		try
		{
			// Any failure while discarding the previous session is ignored, so init below still
			// runs.
			ActApplet.tk.destroy();
		}
        catch (CapiException e)
        {
            // do nothing
        }
        catch (Exception e)
        {
            // do nothing
        }

        try
        {
            String tkArgs[] = null;

            // Element 0 always holds the path; only creation adds a label as element 1.
            if ( createTk )
            {
                tkArgs = new String[2];
                tkArgs[1] = "Ellips Java Toolkit Software Token";
            }
            else
            {
                tkArgs = new String[1];
            }
            // getPath guarantees a trailing separator.
            tkArgs[0] = parent.getPath();
            if(parentDialog.parentApplet.getTokenSoftSia())
                trace("Valore tokensoftsia true");
            else
                trace("Valore tokensoftsia false");
            // The third argument passes the applet's tokensoftsia flag, which is also traced just
            // above.
            ActApplet.tk.init(ClientConfigFile.SOFT_TK_TYPE, tkArgs, parentDialog.parentApplet.getTokenSoftSia());
        }
        catch(CapiException e)
        {
            if (SaveOutput.isLogginActive())
                e.printStackTrace();
            trace("init Capi "+e.getErrorCode()+": "+e.getMessage());
            abort_operation = true;
            // The error code and raw message both go to ApiMessages to build the text shown later.
            errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            existTkSw(e);
        }
        catch(Exception e)
        {
            if (SaveOutput.isLogginActive())
                e.printStackTrace();
            trace("Exception : "+e.getMessage());
            abort_operation = true;
            errorMsg = e.getMessage();
        }

		//login al token software
        if ( abort_operation )
        {
            // Login is skipped because the token was not initialised.
            execute(STOP_EXEC);
            return;
        }

		try
		{
			String pin = null;

			if ( createTk )
			{
				// A new token has no typed PIN yet, so the PIN given to the constructor is used.
				pin = newPin;
			}
			else
			{
				pin = parent.getPIN();
			}

			trace("Starting token login process...");
			
			// The PIN is copied to the applet's old field before login, so the copy exists even if
			// login then fails.
			parentDialog.parentApplet.old = pin;
			ActApplet.tk.login(pin);
			pin = null;
			trace("Done");
		}
		catch(CapiException e)
		{
            if (SaveOutput.isLogginActive())
                e.printStackTrace();
            trace("login Capi "+e.getErrorCode()+": "+e.getMessage());
            abort_operation = true;
            errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            existTkSw(e);
		}

        if ( abort_operation )
        {
            execute(STOP_EXEC);
            return;
        }

		try
		{
			if ( createTk )
			{
				trace("token file doesn't exist, creating it...");
				// scrive e cancella un oggetto fittizio per creare il file del token
				ActApplet.tk.setData("Ellips dummy","03".getBytes(), 1);
				ActApplet.tk.deleteObject("Ellips dummy");
				trace("file created.");
			}
		}
		catch(CapiException e)
		{
            if (SaveOutput.isLogginActive())
                e.printStackTrace();
            trace("login Capi "+e.getErrorCode()+": "+e.getMessage());
            abort_operation = true;
            errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            existTkSw(e);
		}

        if ( abort_operation )
        {
            execute(STOP_EXEC);
            return;
        }

		// Failures while saving the config are swallowed, so login is still reported as
		// successful.
		try
		{
			trace("getPath="+parent.getPath());
			trace("getPathFile="+new File(parent.getPath()));
			trace(
				"getCanonicalPath="
					+(new File(parent.getPath())).getCanonicalPath());
			// The canonical path drops the trailing separator and backslashes become slashes, e.g.
			// C:\tok\ becomes C:/tok.
			parentDialog.parentApplet.setCfg(
				ClientConfigFile.CFGK_TK_POSITION, 
				(new File(parent.getPath())).getCanonicalPath().replace(
					'\\',
					'/'));
			parentDialog.parentApplet.setCfg(
					ClientConfigFile.CFGK_TK_TYPE, 
					ClientConfigFile.SOFT_TK_TYPE);
		}
		catch (Exception exc)
		{
			// do nothing
		}

        //POST ELABORAZIONE
        //esegue le azioni che richiede il thread quando ha finito di elaborare
		execute(STOP_EXEC);
	}

	/**
	 * Codes other than PREPARE_EXEC and STOP_EXEC do nothing here.
	 */
	protected void swingFunctions()
	{
		switch(execType)
		{
			case PREPARE_EXEC:
				parentDialog.playProgressBar(
					ActApplet.dictionary.getString(
						"TokenSWLogin.status.working"));
				parentDialog.setVisible(true);
			break;

			case STOP_EXEC:
				stopWork();
			break;
		}
	}

	private void stopWork()
	{
		parentDialog.parentApplet.isForward = false;
		parentDialog.pauseProgressBar();
		// Re-enables the done action of the dialog, which was busy during the login.
		parentDialog.enableDoneOperation(true, "ripristino");
        // rimesso l'abilitazione del path di esplorazione se
        // il token software non e' stato trovato
        if (tksw_not_exist)
        {
            trace("tksw not exist ? "+tksw_not_exist);
            parent.enablePathBrowse();
        }

		// On failure the dialog stays visible after the message, so the user can correct the path
		// or PIN and retry.
		if (abort_operation)
		{
			JOptionPane.showMessageDialog(
					parentDialog,
					ActApplet.dictionary.getString("TokenSWLogin.loginError.message")
					+ "\n"
					+ errorMsg,
					ActApplet.dictionary.getString("Applet.Error.title"),
					JOptionPane.ERROR_MESSAGE);
			parentDialog.setVisible(true);
		}
		else
		{
			// login riuscito
			parentDialog.setVisible(false);
			// Reached only when no stage set abort_operation.
			parentDialog.parentApplet.performedTokenLogin();
		}
	}

	/**
	 * Plain login with the typed PIN; no token is created.
	 */
	public TokenSWLoginWorker(TokenLoginFrame parentDialog, TokenSWPanel parent)
	{
		this(parentDialog, parent, false, null);
	}

	public TokenSWLoginWorker(
		TokenLoginFrame parentDialog,
		TokenSWPanel parent,
		boolean createTk,
		String newPin)
	{
		this.parentDialog = parentDialog;
		this.parent = parent;
		this.createTk = createTk;
		this.newPin = newPin;
	}

    // codici di errore per cui il token software risulta non presente
    private void existTkSw(CapiException e)
    {
        // The flag is only ever set, never cleared, so any other code leaves its earlier value.
        switch ( e.getErrorCode() )
        {
			case 10010:
            case 12000:
            case 12001:
                tksw_not_exist = true;
                break;            
        }
        trace("tksw not exist ? "+tksw_not_exist);
    }
	private void trace(String s)
	{
		SaveOutput.println("[TokenSWLoginWorker]"+s);
	}
}
