/*
 * Runs a signing applet whose calls are queued and run on a single worker thread. init loads the
 * configuration, the dictionaries, log redirection, GUI fonts and the local config file, and start
 * creates the Token and, on a supported JVM, starts the run thread that drains the methodCalls
 * queue. A sign request flows through oldsign and performTagParam, then either to a file dialog or
 * to performTokenIdent, which fetches the document on a SignGetDocWK thread while the token login
 * dialog is shown. After login, performedTokenLogin joins that fetch and picks a credential,
 * either automatically or by list, and performingSign opens the SignDialog. performedApplet is
 * where the outcomes shown here end: it reports and posts the result code, records the last error
 * and clears the static running flag that lets only one signing run at a time.
 */
package it.sellatec.applet;

import it.sellatec.applet.util.ClientConfigFile;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.Token;
import it.sellatec.ellips.capi.Util;
import it.sellatec.ellips.capi.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Sign
        extends ActApplet implements Runnable {

    /**
     * Fetches the document in parallel with token login. It is null until performTokenIdent
     * creates it, so requestTokenLogin and performedTokenLogin must only run after that method.
     */
    private SignGetDocWK getdocWK = null;

	private SignDialog signDialog = null;
    private TokenLoggedList tkLoggedDialog = null;

    /* Variables to ensure only one Applet's thread is running at time */
    private static boolean running = false;
    /**
     * Names of queued calls, guarded by this object's monitor. start creates it and stop sets it
     * to null, which ends the run loop and makes sign refuse new requests.
     */
    private Vector methodCalls;
    
    /**
     * Set through setPemEnvelope and read back unchanged by getPemEnvelope; nothing else in this
     * class uses it.
     */
    private String pemEnvelope ;

    /**
     * Ultimo codice d'errore notificato.
     */
    private int errorCode;
    /**
     * Descrizione dell'ultimo errore notificato.
     */
    private String errorDesc;

    /**
     * costruttore
     */
    public Sign() {
    }

    /**
     * Steps run in a fixed order, and each later step depends on the earlier ones. A failure
     * loading Config, the GUI dictionary, the API dictionaries or the local config shows a box and
     * returns at once, skipping every later step. Failures in log redirection or font setup are
     * reported or ignored, and init goes on.
     */
    public void init() {
        // Set before anything else so that sign returns 1 until start clears the flag on a
        // supported JVM.
        running = true;
        SaveOutput.setTrace(true);
        trace("init called... running is " + running);

        // Tag parameters must be loaded before any getParam call below, such as the one for
        // Trace.Log.
        loadTagParameterInHashTable();

        // Set dictionary
        try {
            trace("Reading Config ");
            // config is needed twice more in init: for the applet version and as the defaults
            // passed to locfg.loadConfigFile.
            config = MyResourceBundle.load("Config.properties");

            // set the version of the applet
            getVersion("Sign", config.getString(
                    "Applet.version"));
        } catch(Exception ex) {
            JOptionPane.showMessageDialog(
                    this,
                	"Unable to find configuration resource.",
                	"Error",
                	JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            // Returning here leaves dictionary and locfg unset, because every later step is
            // skipped.
            return;    
        }
        
        // Redirect output
        try {
        	trace("os.name " + System.getProperty("os.name"));
        	trace("java.io.tmpdir " + System.getProperty("java.io.tmpdir"));

            // The log path comes from the Trace.Log tag, defaulting to "sellatec_sign_trace.log". A
            // failure here only disables redirection; init continues.
            String trFile = getTraceLogPath(getParam("Trace.Log", "sellatec_sign_trace.log"));
        	trace("Redirecting output to " + trFile);
        	SaveOutput.start(trFile);
            // set the version of the applet
            getVersion("Sign", config.getString(
                    "Applet.version"));

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "Unable to access log file.\n" + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            // Redirection failed, so tracing is switched on again and its output keeps going to
            // the default stream.
            SaveOutput.setTrace(true);
        }

        try {
        	// The language is lowercased before building the file name, so a value of "IT" loads
        	// "Dictionary_it.properties".
        	String language = getParamJar("GUI.Language").toLowerCase();
            trace("Reading Dictionary_" + language);
            dictionary = MyResourceBundle.load(
                    "Dictionary_" + language +
                    ".properties");
            trace("Reading Dictionary_" + language + "...ok");
            trace("Reading DictionaryProva...");
	        /*
        	 * Prova recupero di un messaggio dal dizionario
        	 */
        	String res1=dictionary.getString("Applet.message.start");
        	trace("res1 prova MyResourceBundle dictionary:" + res1);

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "Unable to find dictionary resource.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        }

        // Set apimsg dictionary
        try {
        	String language = getParamJar("GUI.Language").toLowerCase();
            trace("Reading apimsg_" + language);
        	// Both the apimsg and the posterr bundles use the same language suffix. If either is
        	// missing, init stops, so PostMessages.errorString has no dictionary for it.
        	ApiMessages.setDict(
        		MyResourceBundle.load(
        				"apimsg_" + language +
					".properties"));
        	PostMessages.setDict(
        		MyResourceBundle.load(
        				"posterr_" + language +
        				".properties"));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "Unable to find API dictionary.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        }

        try {
            trace("Setting GUI environment");

            // Set font
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
            // The returned font names are not kept.
            ge.getAvailableFontFamilyNames();
            // Uses the system look and feel. The font entries below override its defaults for
            // labels, text fields, text areas and buttons, and any exception here is printed only
            // in debug mode.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            setCurrentFont(getParamJar("GUI.CharFont"), getParamJar("GUI.CharSize"));
            UIManager.put("Label.font", getCurrentFont());
            UIManager.put("TextField.font", getCurrentFont());
            UIManager.put("TextArea.font", getCurrentFont());
            UIManager.put("Button.font", getCurrentFont());

        } catch (Exception ex) {
            if (debug)
                ex.printStackTrace();
        }

        try {
            locfg = new ClientConfigFile(getLocCfgPath());
            // load the config file (param reading)
            if (!locfg.loadConfigFile(true, config))
                throw new Exception("Failed local config. access");
        } catch(Exception ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "Unable to access local configuration resource.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        }

        trace("init done... running is " + running);
    }

    public void destroy() {
        trace("Destroy called... running is " + running);
    }

    public void start() {
        trace("[start] called ...");
        trace("[start] Ellips version: " + Version.getVersion());
    	//check preference for using ActapiLog
        SaveOutput.setTrace(getTraceLevel() >0);
        setTraceLevel();
        // A new Token is made on every start, and stop destroys it.
        tk = new Token();


        // Layout initialization
        setLayout(new BorderLayout());
        setBackground(Color.white);
        add(BorderLayout.CENTER, newStartupPanel());

        // if js comand is preferred (old jvm)
        if (oldJvmVersion()) {
        	// initialize parameters
            setParamNoPost(getParam("NO_POST", null));
            setSignPostURL(getParam("Sign.PostURL", null),
                           getParam("Sign.PostParams", null));
            performedApplet(PostMessages.ERROR_JRE_NOT_SUPP, null);

        } else {

            // Run the applet
            methodCalls = new Vector();
            // The thread is started before running is cleared, so a sign queued just after this is
            // picked up once run reaches its loop.
            new Thread(this).start();
            // Clears the flag set in init, which is what allows sign to accept its first request.
            running = false;

            trace("[start] up ... running is " + running);
            // Extract parameters
            trace("[start] onInit ?");
            // When Sign.AutoStart is "true", a sign request is queued at once; otherwise only the
            // ready message is shown.
            if (getParamTrue("Sign.AutoStart", "false"))
                sign();
            else
            	setMessage(dictionary.getString("Applet.message.ready"));
            trace("[start] ok");
        }
    }

    /**
     * Runs on the applet thread and holds the monitor only to take a queued call or to wait, and
     * runs the call outside it. This lets sign() and stop() enter, change the queue and notify,
     * even while a request shows a box.
     */
    public void run() {
        trace("[run] called ...");
        // The loop stops only after stop sets the queue to null and its notifyAll wakes this
        // thread.
        while (methodCalls != null) {
            String s = null;
            synchronized (this) {
            if (methodCalls != null && methodCalls.size() != 0) {
                trace("[run] size != 0");
                s = (String) methodCalls.elementAt(0);
                trace("[run] JS calling method " + s);
                methodCalls.removeElementAt(0);
            }
            else try {
                // After waking, s is still null, so nothing runs and the loop checks the queue
                // again.
                wait();
            } catch (InterruptedException e) {}
            }
            // Only the "sign" name is acted on, and sign is the only method shown that adds to the
            // queue.
            if ("sign".equals(s)) {
                trace("[run] running method sign");
                // Runs outside the monitor, so sign calls made during signing can still enter and
                // are refused by the running flag.
                oldsign();
            }
        }
    }

    /**
     * Synchronized so that nulling the queue and notifying happen under the same monitor the run
     * thread waits on.
     */
    public synchronized void stop() {
        trace("[stop]");
        methodCalls = null;
        notifyAll();
        trace("Stop called... running is " + running);

        // delete data file
        delFile(getTmpDataFile());

        // A failure to destroy the token is printed only when logging is active, and the note
        // below is printed either way.
        if (tk != null)
        	try {
        		tk.destroy();
        	} catch (Exception ex) {
            	if (SaveOutput.isLogginActive())
        			ex.printStackTrace();
        		SaveOutput.println("Token not initialized: unable to destroy.");
        }
    }

    public int signIsRunning() {
    	// 1 while a signing is in progress, set by sign and cleared by performedApplet; otherwise
    	// 0.
    	return running ? 1 : 0;
    }

    /**
	 * Accoda la richiesta di firma per il thread dell'applet.
	 * Restituisce 1 se una firma e' gia' in corso (o non c'e' la coda), 0 altrimenti.
	 */
    public synchronized int sign() {
        trace("sign called... running is " + running);

        if (running || methodCalls == null)
            return 1;
        // Set before queuing, so a second call made while this request is queued or running
        // returns 1. It stays set until performedApplet clears it.
        running = true;

        trace("[sign]paramHT="+paramHT);
        // start has created methodCalls (there is no queue with an old JVM or after stop). The
        // actual work happens later, on the run thread.
        methodCalls.addElement("sign");
        // Wakes the run thread if it is blocked in wait.
        notifyAll();

        return 0;
    }


    public void oldsign() {
    	// Start of the signature process
        setMessage(dictionary.getString("Applet.message.start"));
        // Lets other threads run before the parameter work begins on this thread.
        Thread.yield();
        performTagParam();
    }


//  ///////////////////////////////////////////////////////////////////
    //                       Internal Methods                         //
    /////////////////////////////////////////////////////////////////////

    protected void performTagParam() {
        trace("[performTagParam] Called...");

        // Read params

        setParamNoPost(getParam("NO_POST", null));
        setSignPostURL(getParam("Sign.PostURL", null),
                       getParam("Sign.PostParams", null));
        // With no post URL the request fails with the tag name as msg. performedApplet then shows
        // "Sign.PostURL:" followed by the error text.
        if (getSignPostURL() == null) {
            performedApplet(PostMessages.ERROR_NO_PARAM, "Sign.PostURL");
            return;
        }

        // GUI and signature settings come from the jar configuration, while the data source, data
        // and data URL come from the page parameters.
        setSignRecord(getParamJar("GUI.DocName"),
		      getParamJarTrue("GUI.ViewSaveDoc"),
		      getParamJarTrue("GUI.SaveEnv"),
		      getParamTrue("Sign.IncludeTime", "false"),
		      getParamJar("Sign.Type"),
		      getParamJar("Sign.Multiple"),
		      getParamJar("Cert.DayToExpire"),
		                getParam("Sign.DataSource", null),
		                getParam("Sign.Data", null),
		                getParam("Sign.DataURL", null));

		// Sign.DataSource equal to "File" in any case opens the file chooser dialog, and any other
		// value goes straight to token identification. A missing source or missing arguments end
		// the request.
		if (getSignDataSource() == null || getSignDataArgs() == null) {
		    performedApplet(PostMessages.ERROR_NO_PARAM, "Sign.DataSource");
		    return;
		} else if (getSignDataSource().equalsIgnoreCase("File")) {
		    SignGetFile t = new SignGetFile(this, dictionary.getString("SignGetFile.Title.text"));
            t.setLocation(20, 20);
            t.setVisible(true);
		} else
		    performTokenIdent();

    }

    /**
     * Metodo vuoto.
     */
    protected void performedLogin() {

    };


    /**
     * To launch the ask for token dialog.
     */
    protected void performTokenIdent() {
    	trace("[performTokenIdent] Called...");

        // try to obtain the document from doc server in another thread
        getdocWK = new SignGetDocWK(this);
        getdocWK.start();

        setMessage(dictionary.getString(
            "Applet.message.identTokenReq"));

        // Legge da HTML nuovi parametri per tipo di token
        getTokenTypeFromHTML();

        isForward  = true;
    	performedTokenIdent();
    }

    protected void performedTokenIdent() {
    	trace("[performedTokenIdent] Called...");
        // Start application
        tkLoggedDialog = null;
        requestTokenLogin();
    }

    /**
     * To launch the ask for login dialog.
     */
    protected void requestTokenLogin() {
    	trace("[requestTokenLogin] Called...");
        // Launch token info dialog
        if (getdocWK.isWorking()) {
            // if still working, wait
            trace("getdocWK is Working ... ");
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
            }
        }else {
        	trace("getdocWK is Terminated.");
        }

        // check if there was an error
        if (!getdocWK.isWorking() && getdocWK.hasError()) {
            performedApplet(PostMessages.ERROR_DATANOTFOUND, getdocWK.msgError());
            return;
        }

        setMessage(dictionary.getString("Applet.message.logging"));
        // The comparison ignores case, so the value "Pkcs11Token" set in getTokenTypeFromHTML
        // matches. A type matching none of the three branches opens no dialog.
        if (getTokenType().equalsIgnoreCase("PKCS11Token")) {
            TokenHWLogin t = new TokenHWLogin(this, dictionary.getString("TokenHWLogin.Title.text"));
            t.setLocation(20, 20);
            t.startSeek();
            t.setVisible(true);

        } else if  (getTokenType().equalsIgnoreCase("SoftToken")) {
            TokenSWLogin t = new TokenSWLogin(this, dictionary.getString("TokenSWLogin.Title.text"));
            t.setLocation(20, 20);
            t.setVisible(true);
            // Done is enabled only after the dialog has been made visible.
            t.jPanelTokenSW.enableDoneOperation();

        } else if  (getTokenType().equalsIgnoreCase("DoNotCare")) {
        	TokenHWSWLogin t = new TokenHWSWLogin(this, dictionary.getString("TokenHWSWLogin.Title.text"));
            t.setLocation(20, 20);
            t.startSelect();
            t.setVisible(true);
        }
    }


    /**
     * Called when token login was done successfully.
     */
    protected void performedTokenLogin() {
    	String tkType=getCfgJar("Token.Type");
    	trace("[performedTokenLogin] Called and logged with " + tkType);

        // Copies the token type used for login from the jar configuration into the runtime
        // configuration.
        setCfg("Token.Type", tkType);

        getTokenCreds();

        // Both a null and an empty credential array end the request with a certificate-not-found
        // error.
        if (creds == null || creds.length == 0) {
            performedApplet(PostMessages.ERROR_CERTNOTFOUND, dictionary.getString("Sign.message.Done.NoCred"));
            return;
        }

        for (int i=0; i<creds.length; i++)
            trace(i + ": alias is " + creds[i]);

        // check if there was an error
        if (getdocWK.isWorking()) {
        	trace("getdocWK is Working ... joining it ...");
            try {
                // Blocks until the fetch ends, because the temporary data file it produces is
                // needed below.
                getdocWK.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (getdocWK.isWorking()) {
            	trace("WHY working and joined ?");
            }
            trace("getdocWK is Working ... joined.");
        }else {
        	trace("getdocWK is Terminated.");
        }
        // Checked after the join, so errors missed by the early check in requestTokenLogin are
        // reported here.
        if (getdocWK.hasError()) {
            performedApplet(PostMessages.ERROR_DATANOTFOUND, getdocWK.msgError());
            return;
        }
        // get doc info
        setTmpDataFile(getdocWK.tmpDataFile());
        setTmpDataFileExt(getdocWK.tmpDataFileExt());

        // Signs without asking only when all of these hold: the token has exactly one credential,
        // JS.useUniqueSigner is "true", neither the document nor the envelope GUI is enabled, and
        // the same-signer mode is not active with stored credentials. For example, one alias with
        // useUniqueSigner "true" and useSameSigner "false" goes straight to performSign.
        if (creds.length == 1
            && getParamTrue("JS.useUniqueSigner", "false")
            && !guiDoc() && !guiEnv()
            && !(getParamTrue("JS.useSameSigner", "false") && ActApplet.credsforSameSigner!=null)) {
        	/*
        	 * Il token ha una sola credenziale: si firma senza selezione.
        	 */
        	trace("[performedTokenLogin] caso JS.useUniqueSigner e unica credenziale sul token");
        	performSign();
        	return;
        }

        //se c'è un solo certificato usabile posso definire il cert. alias in modo automatico
        if (getParamTrue("JS.autoSelect", "false")
            && ActApplet.credsforAutoSelect!=null
            && !guiDoc() && !guiEnv()
            && !(getParamTrue("JS.useSameSigner", "false") && ActApplet.credsforSameSigner!=null)) {
        	trace("[performedTokenLogin] caso JS.autoSelect");
        	performSign();
        	return;
        }

        // The existing dialog is reused when present, but performedTokenIdent clears it on each
        // request, so one is normally created here.
        if (tkLoggedDialog == null)
            tkLoggedDialog = new TokenLoggedList(this, dictionary.getString("TokenLoggedList.Title.text"));
        tkLoggedDialog.setLocation(20, 20);

        tkLoggedDialog.startList();
        tkLoggedDialog.setVisible(true);
    }


    /**
     * Parses the certificate of creds[0], checks its dates, warns if expiry is near and opens the
     * signing dialog. A CapiException from any of these steps is passed to performedAppletCapi
     * instead.
     */
    private void performSign(){
    	// Start of the signature process
        setMessage(dictionary.getString("Applet.message.cert.parsing"));
        try {
            String cert = tk.getCertificate(creds[0]);

            Certificate x509 = new Certificate(Util.getBytes(cert));
            trace("[performedTokenLogin] checking cert. validity");
            // Check validity period dates
            x509.isValid();
            trace("[performedTokenLogin] checked  cert. validity");

            //check validity period
            trace("[performedTokenLogin] checking  cert. expiring period");
	    	//expiring control
	        boolean ok=false;
			int remainder = x509.getRemainingValidityDays();
	        int expDays = expirDays();
	        // An expDays of 0 turns the warning off. With 20 days remaining and expDays 30 the
	        // warning is shown; with 40 days remaining it is not.
	        if (expDays != 0) {
	        	ok = remainder <= expDays;
	        }
	        if (ok) {
	          	// The Cert.msgExpiringCert parameter replaces the default text, which is the
	          	// dictionary message followed by the remaining days, for example the message then
	          	// "20".
	          	JOptionPane.showMessageDialog(this,
	          		getParam("Cert.msgExpiringCert", ActApplet.dictionary.getString("TokenLoggedList.CertExpiring.message")+Integer.toString(remainder)),
	          		ActApplet.dictionary.getString("TokenLoggedList.CertExpiring.title"),
	          		JOptionPane.WARNING_MESSAGE);
	            // solo avviso: si prosegue con la firma
	        }
	        trace("[performedTokenLogin] checked  cert. expiring period");

            // Starts at position 0 with no save path.
            performingSign(0, null);
        } catch (CapiException ex) {
            ex.printStackTrace();
            performedAppletCapi(ex);
        }
    }

    protected void performedPINChangeStart() {
    };


    protected void showRevCode(String msg){
    }


    /**
     * To launch the signature dialog.
     * @param pos the starting position passed to the signature dialog
     * @param savepath the path and name of file to save the document
     */
    protected void performingSign(int pos, String savepath) {
    	trace("[performingSign] pos=" + pos + " savepath=" + savepath);
        setMessage(dictionary.getString("Applet.message.signing"));

        // SignDialog for modal window
        signDialog = new SignDialog(this, dictionary.getString("SignDialog.Title.text"));
        signDialog.setLocation(30, 30);
        signDialog.start(pos, savepath, getParamNoPost());
        signDialog.setVisible(true);
    }


    protected void setPemEnvelope(String pemEnvelope) {
        this.pemEnvelope = pemEnvelope;
    }

    public String getPemEnvelope() {
       return pemEnvelope ;
    }


    /**
     * Metodo per la notifica dei casi particolari di errore.
     * All'occorrenza è inviato messaggio al server con codice d'errore.
     */
    protected void performedApplet(int errCod, String msg) {
        trace("[performedApplet] Called..." + errCod + " msg:" + msg);
        String tmpError = null;
        switch (errCod) {
        case PostMessages.ERROR_NONE:
            // Assumes performingSign has already created signDialog, because success is only
            // reported after signing.
            signDialog.setVisible(false);
            setMessage(dictionary.getString("Applet.message.DoneSign"));
            break;

        case PostMessages.ERROR_JRE_NOT_SUPP:
        case PostMessages.ERROR_PIN_BLOCKED:
        case PostMessages.ERROR_MIMENOT_SUPP:
        case PostMessages.ERROR_DATANOTFOUND:
        case PostMessages.ERROR_CERTNOTFOUND:
        case PostMessages.ERROR_TK_NOT_FOUND:
        case PostMessages.ERROR_CERTISS_NOKY:
        case PostMessages.ERROR_NO_AUT_CERTS:
        case PostMessages.ERROR_NO_ISS_PUB_C:
        case PostMessages.ERROR_UNKNOWN_STAT:
        case PostMessages.ERROR_NO_PUB_CERTS:
            // These codes show only the fixed error text and post the code without a description.
            tmpError = PostMessages.errorString(errCod
            		,
            		true
            	    );
            setMessage(tmpError);
            JOptionPane.showMessageDialog(
                    this,
                    tmpError,
                    dictionary.getString("Applet.Error.title"),
                    JOptionPane.ERROR_MESSAGE);
            postError(errCod);
            break;

        case PostMessages.ERROR_PARAM_LONG:
        case PostMessages.ERROR_NO_PARAM:
            // msg is the tag name, so a missing Sign.PostURL shows "Sign.PostURL:" followed by the
            // error text, and that full text is posted.
            tmpError = msg + ":"
            + PostMessages.errorString(errCod,
            		true
            		);
            setMessage(tmpError);
            JOptionPane.showMessageDialog(
                    this,
                    tmpError,
                    dictionary.getString("Applet.Error.title"),
                    JOptionPane.ERROR_MESSAGE);
            postError(errCod, tmpError);
            break;

        // These outcomes are shown as information rather than errors, under the done title.
        case PostMessages.ERROR_USER_ABORT:
        case PostMessages.ERROR_CERT_PENDING:
        case PostMessages.ERROR_ALREADY_INST:
            tmpError = PostMessages.errorString(errCod,
            		true
            		);
            setMessage(tmpError);
            JOptionPane.showMessageDialog(
                    this,
                    tmpError,
                    dictionary.getString("Applet.title.Done"),
                    JOptionPane.INFORMATION_MESSAGE);
            postError(errCod);
            break;

        case PostMessages.ERROR_OTHER:
            tmpError = PostMessages.errorString(errCod,
            		true
            		) + "\n" + msg;
            setMessage(tmpError);
            JOptionPane.showMessageDialog(
                    this,
                    tmpError,
                    dictionary.getString("Applet.Error.title"),
                    JOptionPane.ERROR_MESSAGE);
            postError(errCod, tmpError);
			// The signing dialog stays open unless js.performShowDoc is set to something other
			// than "true".
			if (!getParamTrue("js.performShowDoc", "true"))
				signDialog.setVisible(false);
            break;

        case PostMessages.ERROR_CAPI_OTHER:
                // CAPI errors use msg unchanged as the text shown and posted.
                tmpError = msg;
                setMessage(tmpError);
                JOptionPane.showMessageDialog(
                        this,
                        tmpError,
                        dictionary.getString("Applet.Error.title"),
                        JOptionPane.ERROR_MESSAGE);
                postError(errCod, tmpError);
                break;
        // Unknown codes are shown but not posted, and errorDesc stays null because tmpError is
        // never set.
        default:
            setMessage(msg);
            JOptionPane.showMessageDialog(
                    this,
                    "WHY?" + errCod + msg,
                    dictionary.getString("Applet.Error.title"),
                    JOptionPane.ERROR_MESSAGE);
            break;
        }
		// showDoc runs after every outcome, errors included, unless NO_POST is set. A failure here
		// is shown in a box, and running is still cleared below.
		try {
			if (!getParamNoPost())
				showDoc();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(
				this,
				ex.getMessage(),
				dictionary.getString("Applet.Error.title"),
				JOptionPane.ERROR_MESSAGE);
		}

		// Stored for getLastErrorCode and getLastErrorDesc. The description is null for ERROR_NONE
		// and for unknown codes.
		this.errorCode = errCod;
		this.errorDesc = tmpError;
		// Cleared last, so a new sign request is accepted only after the result has been reported.
		running = false;
	}

    public int getLastErrorCode() {
    	return errorCode;
    }

    public String getLastErrorDesc() {
    	return errorDesc;
    }

    /**
     * No empty token is created during signing.
     */
    protected boolean createEmptyToken() {
    	return false;
    }

    /**
     * Maps Sign.TokenType to the token type; any value other than PKCS11Token or SoftToken is
     * treated as DoNotCare. A Sign.TokenArgs of "DoNotCare", which is also the default, becomes a
     * null library or position. For example, "pkcs11token" sets "Pkcs11Token" with the PKCS11ID
     * parameter.
     */
    private void getTokenTypeFromHTML() {
        String tkType = getParam("Sign.TokenType", "DoNotCare");
        boolean siaToken = getParamTrue("Setup.UseTokenSoftSia", "false");
        String tkArgs = getParam("Sign.TokenArgs", "DoNotCare");
        String pkcs11id = getParam("PKCS11ID", null);

        if (tkType.equalsIgnoreCase("PKCS11Token")) {
            setPKCS11ID(pkcs11id);
            setTokenType("Pkcs11Token");
            setDefHWLib(tkArgs.equalsIgnoreCase("DoNotCare") ? null : tkArgs);
        } else if (tkType.equalsIgnoreCase("SoftToken")) {
            setTokenType("SoftToken");
            setTokenSoftSia(siaToken);
            setDefSWPos(tkArgs.equalsIgnoreCase("DoNotCare") ? null : tkArgs);
        } else {
            setPKCS11ID(pkcs11id);
            setTokenType("DoNotCare");
            setTokenSoftSia(siaToken);
        }

        trace("selected TkType " + getTokenType());
    }

    private void postError(int err) {
    	// Posts the code with no description.
    	postError(err, null);
    }

    private void postError(int err, String errDesc) {
        try {
            // A failed post is shown in a box and not rethrown, so performedApplet still records
            // the error and clears running.
            postData(getSignPostURL(),
                     true,
                     getSignPostParams(),
                     getParamNoPost(),
                     null, err, errDesc);

        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(
                    this,
                    dictionary.getString("Applet.Error.message") + "\n" +
                    ex.getMessage(),
                    dictionary.getString("Applet.Error.title"),
                     JOptionPane.ERROR_MESSAGE);
        }
    }


    private void trace(String msg) {
         // Every trace line is prefixed with "[Sign]" to tell it apart in the shared output.
         SaveOutput.println("[Sign] " + msg);
    }

    //------------------------------------------------------------------
    //  Getter/Setter Methods
    //------------------------------------------------------------------

    public int getStatusCode() {
    	return super.getStatusCode();
    }

    public String getUrlShowDoc() {
    	return super.getUrlShowDoc();
    }

}
