package it.sellatec.applet;

import it.sellatec.applet.util.Const;
import it.sellatec.ellips.capi.Token;
import it.sellatec.ellips.capi.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Applet di setup: riceve le richieste dal JavaScript della pagina web e le esegue
 * su un thread separato, che smaltisce una coda di chiamate.
 */
public class Setup extends ActApplet implements Runnable {
	 
	// variabili di controllo, per lanciare le varie finestre di testo per completare il logging al token
	private LoginDialog loginDialog = null;//Schermata di inserimento PIN LOGIN
	private InitWorker initWorker = null;//Lancio inizializzazione TOKEN
	private PersCardDialog persDialog = null;//Schermata di personalizzazione TOKEN HARDWARE
	private PersCardWK persWorker = null;//Worker eseguito in parallelo al Main per la personalizzazioen del TOKEN
	private SaveCodeDialog saveCodeDialog = null;//Schermata di salvataggio del codice di REVOCA del certificato 
	private ChangePINDialog changePinDialog=null;
	private TokenLogged tkLoggedDialog=null;
 
  	
  	/**
  	 * Static busy flag: true while a setup request is queued or being processed, reset by
  	 * performedApplet. It is also true from init until start clears it, so setup calls in that
  	 * window are refused.
  	 */
  	private static boolean running = false;
  	//a seconda del chiamante viene messa in una lista di attesa un metodo da far eseguire.
  	private Vector methodCalls;
  	
  	//varibaili per comunicare un eventuale errore
  	private int errorCode;
  	private String errorDesc;
  	//finestra di avviso
	private WarningDialog wd;
	 
 	/**
 	 * Viene chiamato per il caricamento del programma: legge configurazione, log,
 	 * dizionari, impostazioni grafiche e configurazione locale
 	 */
 	@Override
	public void init() {
		// Set here so that setup requests arriving before start has created the queue and the
		// worker thread are rejected.
		running = true;
		SaveOutput.setTrace(true);
		trace("init called... running is " + running);
		
		super.loadTagParameterInHashTable();//COPIA cio' che c'e' scritto all'interno di <applet> nella HashTable "param" di ActApplet
		 
		/** Apertura file configurazione CORE */
		try{
			trace("Reading Config ");
			config = MyResourceBundle.load("Config.properties");
			getVersion("Setup", config.getString("Applet.version"));
		}catch(Exception e){
			JOptionPane.showMessageDialog(this,"Unable to find configuration resource.","Error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		 
		/**
		* Redirezione del trace sul file indicato da <tagparameter>Trace.Log</tagparameter>
		*/
		try{
			// The trace is redirected only after Config.properties has loaded; a failure here is
			// reported but init goes on, with trace left on.
			String logFile = getTraceLogPath(getParam("Trace.Log", "sellatec_setup_trace.log"));
			trace("Redirecting output to " + logFile);
			SaveOutput.start(logFile);
			getVersion("Setup",config.getString("Applet.version"));
		}catch(Exception e){
			JOptionPane.showMessageDialog(this,"Unable to access log file.\n"+e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			SaveOutput.setTrace(true);
		}
		 
		 /**
		  * Ricerca del dizionario in base a GUI.Language
		  */
		try{
			String lang = getParamJar("GUI.Language").toLowerCase(); //gets language
			trace("Reading Dictionary_" + lang);
			dictionary = MyResourceBundle.load("Dictionary_"+lang+".properties");		
		}catch(Exception e){
			JOptionPane.showMessageDialog(this,"Unable to find dictionary resource.","Error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		 /**
		  * Ricerca dei dizionari dei messaggi API e di POST in base a GUI.Language
		  */
		try{
			String lang = getParamJar("GUI.Language").toLowerCase(); //gets language
			trace("Reading apimsg_" + lang);
			ApiMessages.setDict(MyResourceBundle.load("apimsg_" + lang + ".properties"));
			PostMessages.setDict(MyResourceBundle.load("posterr_" + lang + ".properties"));
		}catch(Exception e){
			JOptionPane.showMessageDialog(this,"Unable to find API dictionary.","Error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
				 
		 /**
		* Impostazione grafica da interfaccia applicazioni nativa imposta a default il font per java.swing per 
		*  Label,TextField,TextArea,Button
		*/
		try {
			trace("Setting GUI environment");
			GraphicsEnvironment osdefs = GraphicsEnvironment.getLocalGraphicsEnvironment();
			osdefs.getAvailableFontFamilyNames();
			// The system look and feel is set before the fonts are put in UIManager, so the chosen
			// font applies to the native-styled components. Errors here are ignored: the GUI just
			// keeps its defaults.
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());//imposta default sistema operativo 
			setCurrentFont(getParamJar("GUI.CharFont"),getParamJar("GUI.CharSize"));//va a leggere e impostare i param del caratter impostati da parte dell'host (HTML <applet>)
		    javax.swing.UIManager.put("Label.font", getCurrentFont());
		    javax.swing.UIManager.put("TextField.font", getCurrentFont());
		    javax.swing.UIManager.put("TextArea.font", getCurrentFont());
		    javax.swing.UIManager.put("Button.font", getCurrentFont());
		}catch(Exception e){
			if(debug)e.printStackTrace();
		}
		
		/**         
		* Caricamento della configurazione locale
		*/
		try{			
		    locfg= new it.sellatec.applet.util.ClientConfigFile(getLocCfgPath());
		    // The local configuration must load: a failure stops init like a missing dictionary
		    // does.
		    if(!locfg.loadConfigFile(true,config)){
			   throw new Exception("Failed local config. access");
		    }
		}catch(Exception e){
		    JOptionPane.showMessageDialog(this,"Unable to access local configuration resource.","Error",JOptionPane.ERROR_MESSAGE);
		    e.printStackTrace();
		    return;
	    }
		
		trace("init done... running is " + running);
	}
 
	public void destroy()
	{
		trace("Destroy called... running is " + running);
	}
	
	public void start()
	{	
		trace("[start] called ...");
		trace ("[start] Ellips version: " + Version.getVersion());
		SaveOutput.setTrace(getTraceLevel() > 0);
		setTraceLevel();
		tk = new Token();
		setLayout(new BorderLayout());
		setBackground(Color.white);
		add("Center", newStartupPanel());
		// With an incompatible JVM, only the post URL is set up, and error 1 is reported and
		// posted; no worker thread is started, so later setup calls find no queue and return 1.
		if(oldJvmVersion()){//versione java non compatibile
			setParamNoPost(getParam("NO_POST", null));
			setSetupPostURL(getParam("Setup.PostURL", null),getParam("Setup.PostParams", null));
			performedApplet(PostMessages.ERROR_JRE_NOT_SUPP, null);
			return;
		}
		
		
		// The queue must exist before the thread starts, because run exits as soon as methodCalls
		// is null.
		methodCalls = new Vector();//AZIONI richieste da per richieste multiple su thread differenti, viene creato un array appsoito
		Thread t = new Thread(this);
		t.start();//thread che esegue le chiamate accodate in methodCalls
		// Clearing the flag here is what first allows setup to accept a request.
		running = false;
		trace("[start] up ... running is " + running);
		trace("[start] onInit ?");
		if(getParamTrue("Setup.AutoStart", "false"))
		{
			setup();
		} else
		{
			setMessage(dictionary.getString("Applet.message.ready"));
		}
		trace("[start] ok");
	}
	
	/**
	 * Worker loop: takes one queued name at a time under the applet monitor, or waits; setup and
	 * stop wake it with notifyAll. The request runs outside the monitor, so setup and stop never
	 * wait for its boxes. Setting methodCalls to null in stop ends the loop.
	 */
	public void run()
	{	
		trace("[run] called ...");
		while(methodCalls != null) 
		{
			String method = null;
			synchronized(this)
			{
			// Only "setup" is handled; any other name is removed and ignored.
			if(methodCalls != null && methodCalls.size() != 0)
			{	trace ("[run] size != 0");
				method = (String)methodCalls.elementAt(0);
				trace("[run] JS calling method " + method );
				methodCalls.removeElementAt(0);
			}
			else try
			{
				// Waiting releases the monitor so setup and stop can enqueue or shut down; a
				// spurious wakeup only loops once more.
				wait();
			}
			catch(InterruptedException e) { }
			}
			if("setup".equals(method))
			{	trace ("[run] running method setup");
				oldsetup();
			}
		}
	}

	/**
	 * Returns false when the warning dialog is shown, so the caller does not continue; the flow is
	 * then left to the dialog. Returns true when both the page parameter and the local config
	 * allow skipping it.
	 */
	boolean warningDialog(){
        if(getParamTrue("Setup.showWarningDialog", "false") && locfg.getElementTrue("Setup.cfg.ShowWarningDialog",true)){
            wd= new WarningDialog(this,this,dictionary.getString("WarningDialog.message"));
            wd.setVisible(true);
            return false;
        }
	
        return true;
	}
	
	public synchronized void stop()
	{
		trace("[stop]");
		// Nulling the queue and then notifying makes the worker thread leave its loop.
		methodCalls = null;
		notifyAll();
		trace("Stop called... running is " + running);
		if(tk != null)
			try
			{
				tk.destroy();
			}
			catch(Exception e)
			{
				if(SaveOutput.isLogginActive())
					e.printStackTrace();
				SaveOutput.println("Token not initialized: unable to destroy.");
			}
	}
	
	/**
	 * Returns 1 if a request is already running or there is no worker thread, 0 once "setup" is
	 * queued for the worker thread; the actual work never runs on the caller's thread.
	 */
	public synchronized int setup()
	{	trace("setup called... running is " + running);
		if(running || methodCalls == null)
			return 1;
		running = true;
		methodCalls.addElement("setup");
		notifyAll();
		return 0;
	}
	
	public void oldsetup()
	{
		setMessage(dictionary.getString("Applet.message.start"));
		Thread.yield();
        if(warningDialog())              
            performTagParam();
	}

	void postParams() {
		setParamNoPost(getParam("NO_POST", null));
		setSetupPostURL(getParam("Setup.PostURL", null),getParam("Setup.PostParams", null));
	}
	
	/**
	 * Validates the page parameters for the request type and starts the matching flow; any missing
	 * parameter ends the request with error 3 naming that parameter.
	 */
	protected void performTagParam()
	{
		trace("[performTagParam] Called...");
		postParams();
		boolean paramTrue = getParamTrue("Setup.UseTokenSoftSia", "false");
		if(paramTrue )
			trace("[performTagParam] tokenSoftSia is true");
		else
			trace("[performTagParam] tokenSoftSia is false");
		setTokenSoftSia(paramTrue);//FALSE(default)
		if(getSetupPostURL() == null)
		{
			performedApplet(PostMessages.ERROR_NO_PARAM, "Setup.PostURL");
			return;
		}
		setReqType(getParam("ReqType", null));
		// ReqType 1 to 3 go through the service portal and need authentication data; 4 only
		// identifies the token; any other value is rejected.
		switch(getReqType())
		{
		case Const.REQ_TYPE_NONE:
		default:
			performedApplet(PostMessages.ERROR_NO_PARAM, "ReqType");
			return;

		case Const.REQ_TYPE_NEWREQ:
		case Const.REQ_TYPE_RENEW:
		case Const.REQ_TYPE_INSTALL:
			//modalita XMLRPC
			ServicePortal.setServer(getParam("ServicePortal", "https://testsp.portal.example/wsx/services"));
			session = getParam("AuthToken", null);
			// Without an AuthToken only AuthWord and Alias are needed, and the user must log in
			// through LoginDialog; with one, the full record must be present and login is skipped.
			if(session == null)
			{
				sessionLogged = false;
				setAuthWordRecord(getParam("AuthWord", null), null, null, null, null, getParam("Alias", null));
				if(getAW() == null)
				{
					performedApplet(PostMessages.ERROR_NO_PARAM, "AuthWord");
					return;
				}
				if(getAWAlias() == null)
				{
					performedApplet(PostMessages.ERROR_NO_PARAM, "Alias");
					return;
				} else
				{
					loginDialog = new LoginDialog(this);
					loginDialog.setVisible(true);
					setMessage(dictionary.getString("Applet.message.loginReq"));
					return;
				}
			}
			sessionLogged = true;
			setAuthWordRecord(getParam("AuthWord", null), getParam("Status", null), getParam("SerialNumber", null), getParam("InvalidityDate", null), getParam("CertID", null), getParam("Alias", null));
			if(getAW() == null)
			{
				performedApplet(PostMessages.ERROR_NO_PARAM, "AuthWord");
				return;
			}
			if(getAWStatus() == null)
			{
				performedApplet(PostMessages.ERROR_NO_PARAM, "Status");
				return;
			}
			if(getAWCertId() == null)
			{
				performedApplet(PostMessages.ERROR_NO_PARAM, "CertID");
				return;
			}
			if(getAWSerNum() == null)
			{
				performedApplet(PostMessages.ERROR_NO_PARAM, "SerialNumber");
				return;
			}
			if(getAWInvDate() == null)
			{
				performedApplet(PostMessages.ERROR_NO_PARAM, "InvalidityDate");
				return;
			}
			if(getAWAlias() == null)
			{
				performedApplet(PostMessages.ERROR_NO_PARAM, "Alias");
				return;
			} else
			{
				performedLogin();
				return;
			}

		case Const.REQ_TYPE_CHG_PIN:
			performTokenIdent();
			break;
		}
	}
	
	protected void performedLogin()
	{
		trace("[performedLogin] Called...");
		performTokenIdent();
	}
	
	protected void setPemEnvelope(String pemEnv)
	{
	}
	
	protected String getPemEnvelope()
	{
		return null;
	}
	
	protected void performTokenIdent()
	{
		trace("[performTokenIdent] Called...");
		setMessage(dictionary.getString("Applet.message.identTokenReq"));
		initWorker = new InitWorker(this);
		initWorker.start();
	}
	
	protected void performedTokenIdent()
	{
		trace("[performedTokenIdent] Called...");
		tkLoggedDialog = null;
		requestTokenLogin();
	}
	
	protected void requestTokenLogin()
	{
		trace("[requestTokenLogin] Called...");
		setMessage(dictionary.getString("Applet.message.logging"));
		// The token type chooses the login dialog; for any other value no dialog opens and the
		// request stays running.
		if(getTokenType().equalsIgnoreCase("PKCS11Token"))
		{
			TokenHWLogin thl = new TokenHWLogin(this, dictionary.getString("TokenHWLogin.Title.text"));
			thl.setLocation(20, 20);
			thl.startSeek();
			thl.setVisible(true);
		} else
		if(getTokenType().equalsIgnoreCase("SoftToken"))
		{
			TokenSWLogin tsl = new TokenSWLogin(this, dictionary.getString("TokenSWLogin.Title.text"));
			tsl.setLocation(20, 20);
			tsl.setVisible(true);
			tsl.jPanelTokenSW.enableDoneOperation();
		} else
		if(getTokenType().equalsIgnoreCase("DoNotCare")){
            TokenHWSWLogin tsl= new TokenHWSWLogin(this,dictionary.getString("TokenHWSWLogin.Title.text"));
            tsl.setLocation(20, 20);
            tsl.startSelect();
            tsl.setVisible(true);
		}
	}
	
	protected void performedTokenLogin()
	{
		trace("[performedTokenLogin] Called...");
		// Types 1 to 3 continue with token personalization on a separate worker; type 4 just shows
		// the logged-in dialog, reusing it after the first time until performedTokenIdent clears
		// it.
		switch(getReqType())
		{
		case Const.REQ_TYPE_NONE:
		default:
			performedApplet(PostMessages.ERROR_NO_PARAM, "ReqType");
			break;

		case Const.REQ_TYPE_NEWREQ:
		case Const.REQ_TYPE_RENEW:
		case Const.REQ_TYPE_INSTALL:
			setMessage(dictionary.getString("Applet.message.persTok"));
			persDialog = new PersCardDialog(this);
			persWorker = new PersCardWK(persDialog);
			persWorker.start();
			break;

		case Const.REQ_TYPE_CHG_PIN:
			if(tkLoggedDialog == null)
				tkLoggedDialog = new TokenLogged(this, dictionary.getString("TokenLogged.Title.text"));
			tkLoggedDialog.setLocation(20, 20);
			tkLoggedDialog.setVisible(true);
			break;
		}
	}
	
	protected void performedPINChangeStart()
	{
		trace("[performedPINChangeStart] Called...");
		changePinDialog=new ChangePINDialog(this);
		changePinDialog.setVisible(true);
		
	}
	
	protected void showRevCode(String revCode)
	{
		trace("[showRevCode] Called...");
		saveCodeDialog = new SaveCodeDialog(this, revCode);
		setMessage(dictionary.getString("Applet.message.showRevCode"));
		saveCodeDialog.setVisible(true);
	}
	
	protected void performingSign(int pos, String savepath)
	{
	}
	
	protected boolean createEmptyToken()
	{
		return true;
	}
	
	/**
	 * Single exit for every request: shows and posts the outcome, then records it for
	 * getLastErrorCode and getLastErrorDesc and clears the busy flag so a new setup can start.
	 */
	protected void performedApplet(int errorCode, String errMsg)
	{
		trace("[performedApplet] Called..." + errorCode + " msg:" + errMsg);
		String msg = null;
		switch(errorCode){
			case PostMessages.ERROR_NONE:
			    // For success, a ReqType outside 1 to 3 leaves msg null.
			    switch(getReqType()){
			    	case Const.REQ_TYPE_NEWREQ:
					    msg = dictionary.getString("Applet.message.DoneNewReq");
					    break;
					case Const.REQ_TYPE_RENEW:
					    msg = dictionary.getString("Applet.message.DoneRenew");
					    break;
					case Const.REQ_TYPE_INSTALL:
					    msg = dictionary.getString("Applet.message.DoneInstall");
					    break;
			    }
			    setMessage(msg);
			    JOptionPane.showMessageDialog(this, msg, dictionary.getString("Applet.title.Done"), JOptionPane.INFORMATION_MESSAGE);
			    postError(errorCode);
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
			    msg = PostMessages.errorString(errorCode,true);
			    setMessage(msg);
			    JOptionPane.showMessageDialog(this, msg, dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
			    postError(errorCode);
			    break;
			case PostMessages.ERROR_PARAM_LONG:
			case PostMessages.ERROR_NO_PARAM:
			    // Codes 2 and 3 prefix the name of the missing or invalid parameter, as passed by
			    // performTagParam.
			    msg = errMsg+":"+PostMessages.errorString(errorCode,true);
			    setMessage(msg);
			    JOptionPane.showMessageDialog(this, msg, dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
			    postError(errorCode, msg);
			    break;
			case PostMessages.ERROR_USER_ABORT:
			case PostMessages.ERROR_CERT_PENDING:
			case PostMessages.ERROR_ALREADY_INST:
			case PostMessages.ERROR_WARNING_CANCEL:
			    msg = PostMessages.errorString(errorCode,true);
			    setMessage(msg);
			    JOptionPane.showMessageDialog(this, msg, dictionary.getString("Applet.title.Done"), JOptionPane.INFORMATION_MESSAGE);
			    postError(errorCode);
			    break;
			case PostMessages.ERROR_CA_00003:
			case PostMessages.ERROR_CA_00011:
			case PostMessages.ERROR_CA_10100:
			case PostMessages.ERROR_CA_10999:
			    msg = errMsg;
			    setMessage(msg);
			    JOptionPane.showMessageDialog(this, msg, dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
			    postError(errorCode);
			    break;
			case PostMessages.ERROR_CAPI_OTHER:
			case PostMessages.ERROR_CA_OTHER:
			    msg = errMsg;
			    setMessage(msg);
			    JOptionPane.showMessageDialog(this, msg, dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
			    postError(errorCode, msg);
			    break;
			case PostMessages.ERROR_OTHER:
			    msg = PostMessages.errorString(errorCode,true)+"\n"+errMsg;
			    setMessage(msg);
			    JOptionPane.showMessageDialog(this, msg, dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
			    postError(errorCode, msg);
			    break;
			// Codes not listed are shown but not posted.
			default:
			    setMessage(errMsg);
			    JOptionPane.showMessageDialog(this, "WHY?" + errorCode + errMsg, dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
			    break;
		}
		try{
	  		// The result page is shown only when NO_POST is not set; its errors are displayed
	  		// without stopping the cleanup below.
	  		if (!getParamNoPost()) 		
				showDoc();		
		}catch(Exception e){
			JOptionPane.showMessageDialog(this, e.getMessage(), dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
		}
		this.errorCode = errorCode;
		errorDesc = msg;
		running = false;
	}
	
	public int getLastErrorCode()
	{
		return errorCode;
	}
	
	public String getLastErrorDesc()
	{
		return errorDesc;
	}
	
	private void postError(int errorCode)
	{
		postError(errorCode, null);
	}
	
	private void postError(int errorCode, String errMsg)
	{	try{
			postData(getSetupPostURL(), false, getSetupPostParams(), getParamNoPost(), null ,errorCode, errMsg);
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, dictionary.getString("Applet.Error.message") + "\n" + e.getMessage(), dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void trace(String sStr)
	{	
		SaveOutput.println("[Setup] " + sStr);
	}
 
}
