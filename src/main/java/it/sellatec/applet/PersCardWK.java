/*
 * Runs a card personalization sequence on a worker thread and mirrors its progress in a dialog.
 * doWork first checks preconditions, then generates a key pair when needed, builds and sends a
 * PKCS#10 request, and fetches and installs CA certificates. It then retrieves and installs the
 * user certificate. Each stage is announced through execute with a step code, which swingFunctions
 * handles through execType to update icons, ask a question or finish. Stages share aliasType,
 * abort, stopStatus and errorMsg: failure handlers set abort and a status, doWork checks abort
 * after every stage, and stopWork reports either the status or the revocation code to the applet.
 */
package it.sellatec.applet;

import it.sellatec.applet.util.Const;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Util;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

public class PersCardWK extends ThreadWorker {

	/**
	 * Codes 2 to 8 double as icon indices for parentDialog.setIcon, and their numeric order
	 * matters: swingFunctions treats execType-1 as the step before, and stopWork's fall-through
	 * walks upward from curIcon.
	 */
	private static final int	PREPARE_EXEC 	 = 1;
	protected static final int	GENKEY_STATUS 	 = 2;
	protected static final int	GEN_CERT_REQ 	 = 3;
	protected static final int	SEND_CERT_REQ 	 = 4;
	protected static final int	GET_CA_CERTS 	 = 5;
	protected static final int	INST_CA_CERTS 	 = 6;
	protected static final int	GET_CERT 		 = 7;
	protected static final int	INST_CERT 		 = 8;
	private static final int	OVERWRITE_CREDOPT= 9;   // only in verifyOperStatus
	private static final int	STOP_EXEC 		 = 10;

	/**
	 * Last step code shown in the dialog; while it is still 0, stopWork's icon switch matches no
	 * case.
	 */
	private int			curIcon			= 0;
	private String		errorMsg		= null;
	private boolean		abort			= false;
	/**
	 * PostMessages code handed to the applet by stopWork; it stays ERROR_NONE until a check or
	 * failure handler replaces it.
	 */
	private int			stopStatus 		= PostMessages.ERROR_NONE;
	/**
	 * Object type of the alias on the token as read by setAliasType, which also falls back to 16
	 * when the read fails; the request, retrieval and install stages accept only 8, which
	 * genKeyStatus sets after generating keys.
	 */
	private byte 		aliasType 		= 16;
	/**
	 * Answer of the overwrite confirmation, written by swingFunctions and compared with YES_OPTION
	 * by verifyOperStatus.
	 */
	private int			yesOption 		= 0;
	/**
	 * Filled by retrieveCertificate with the certificate in slot 0 and the revocation code in slot
	 * 1; kept as a field so stopWork can show the code.
	 */
	private String[]	certToInstall	= null;

	/*
	 * Thread worker da associare ad un dialog
	 */
	private PersCardDialog parentDialog;


	// override funzione di base
	protected void doWork(){
		execute(PREPARE_EXEC);
		// GENKEY_STATUS is announced before verifyOperStatus so that curIcon already names a step
		// if the checks abort.
		execute(GENKEY_STATUS);
		// A true result means verifyOperStatus has already set abort and stopStatus, so STOP_EXEC
		// reports that status without running any stage.
		if( verifyOperStatus() ){
			execute(STOP_EXEC);
			return;
		}
		// Every stage uses the same pattern: the matching handler turns an exception into abort
		// plus stopStatus, and the abort test right after stops the run before the next icon is
		// shown, so no stage runs on a null result from a failed one.
		try{ genKeyStatus(); }
		catch(CapiException e){ performedAppletCapi(e); }
		catch(XmlMessages e){ performedAppletCA(e); }
		catch(Exception e){ performedAppletExc(e); }
		if(abort){ execute(STOP_EXEC); return; }
		execute(GEN_CERT_REQ);
		String certReq = null;
		try{ certReq = genCertReq(); }
		catch(CapiException e){ performedAppletCapi(e); }
		catch(XmlMessages e){ performedAppletCA(e); }
		catch(Exception e){ performedAppletExc(e); }
		if(abort){ execute(STOP_EXEC); return; }
		execute(SEND_CERT_REQ);
		String refNumber = null;
		// For REQ_TYPE_INSTALL the reference number stays null, which makes retrieveCertificate
		// search by serial number instead.
		try{ refNumber = sendCertReq(certReq); }
		catch(CapiException e){ performedAppletCapi(e); }
		catch(XmlMessages e){ performedAppletCA(e); }
		catch(Exception e){ performedAppletExc(e); }
		if(abort){ execute(STOP_EXEC); return; }
		execute(GET_CA_CERTS);
		Vector caList = null;
		try{ caList = getCAList(); }
		catch(CapiException e){ performedAppletCapi(e); }
		catch(XmlMessages e){ performedAppletCA(e); }
		catch(Exception e){ performedAppletExc(e); }
		if(abort){ execute(STOP_EXEC); return; }
		execute(INST_CA_CERTS);
		// Only CapiException gets its own handler here; any other exception goes to
		// performedAppletExc as ERROR_OTHER.
		try{ instCACerts(caList); }
		catch(CapiException e){ performedAppletCapi(e); }
		catch(Exception e){ performedAppletExc(e); }
		if(abort){ execute(STOP_EXEC); return; }
		execute(GET_CERT);
		try{ certToInstall = retrieveCertificate(refNumber); }
		catch(CapiException e){ performedAppletCapi(e); }
		catch(XmlMessages e){ performedAppletCA(e); }
		catch(Exception e){ performedAppletExc(e); }
		if(abort){ execute(STOP_EXEC); return; }
		execute(INST_CERT);
		try{ installUserCertificate(certToInstall == null ? null : certToInstall[0]); }
		catch(CapiException e){ performedAppletCapi(e); }
		catch(Exception e){ performedAppletExc(e); }
		if(abort){ execute(STOP_EXEC); return; }
		// The logout call is made only when the applet has no logged session; its errors are
		// traced and never set abort.
		if( !ActApplet.sessionLogged ) logoutUser();
		// The last stage has no following step to mark it, so it gets the same flag pair
		// swingFunctions gives each earlier step when the next one starts.
		parentDialog.setIcon(INST_CERT, false, true);
		execute(STOP_EXEC);
	}


	// modifica icone ed azioni di dialog
	protected void swingFunctions(){
		switch( execType ) {
		case PREPARE_EXEC:
			parentDialog.setVisible(true);
			break;

		case GENKEY_STATUS:
		case GEN_CERT_REQ:
		case SEND_CERT_REQ:
		case GET_CA_CERTS:
		case INST_CA_CERTS:
		case GET_CERT:
		case INST_CERT:
			// Example: execType GET_CERT (7) sets icon 6 to (false, true) and icon 7 to (true,
			// false); GENKEY_STATUS (2) has no step before it, so only its own icon changes.
			curIcon = execType;
			// sostituisce l'icona di azione
			if( curIcon > GENKEY_STATUS)
				parentDialog.setIcon(execType-1, false, true);
			parentDialog.setIcon(execType, true, false);
			break;

		case OVERWRITE_CREDOPT:
			String message = ActApplet.dictionary.getString("PersCardDialog.Overwrite.message");
			String title = ActApplet.dictionary.getString("PersCardDialog.Overwrite.title");
			// verifyOperStatus reads this value right after execute(OVERWRITE_CREDOPT) and aborts
			// with ERROR_USER_ABORT on any answer but yes.
			yesOption = ActApplet.showConfirmDialog(
				parentDialog,
				message, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			break;

		case STOP_EXEC:
			// risolve il runnable
			stopWork();
			break;
		}
	}


	/**
	 * Ends the run: on abort it marks the unfinished icons, hides the dialog and passes stopStatus
	 * and errorMsg to the applet; otherwise it shows the revocation code or reports that it is
	 * missing.
	 */
	private void stopWork(){
		if(errorMsg != null)
			trace("Error: " + errorMsg);
		// abort : errore o annullamento
		if(abort == true){
			// identifica lo step in corso al momento dell'interruzione
			switch( curIcon ) {
			// Cases deliberately fall through, so the step running at the interruption and every
			// later one get (false, false); for example curIcon 5 resets icons 5, 6, 7 and 8.
			case GENKEY_STATUS:
				parentDialog.setIcon(GENKEY_STATUS, false, false);
			case GEN_CERT_REQ:
				parentDialog.setIcon(GEN_CERT_REQ, false, false);
			case SEND_CERT_REQ:
				parentDialog.setIcon(SEND_CERT_REQ, false, false);
			case GET_CA_CERTS:
				parentDialog.setIcon(GET_CA_CERTS, false, false);
			case INST_CA_CERTS:
				parentDialog.setIcon(INST_CA_CERTS, false, false);
			case GET_CERT:
				parentDialog.setIcon(GET_CERT, false, false);
			case INST_CERT:
				parentDialog.setIcon(INST_CERT, false, false);
			}

			// annulla
			switch( stopStatus ){
			// Every status, listed or not, ends with the dialog hidden.
			case PostMessages.ERROR_NONE:
			case PostMessages.ERROR_USER_ABORT:
			case PostMessages.ERROR_CERT_PENDING:
			case PostMessages.ERROR_ALREADY_INST:
				parentDialog.setVisible(false);
				break;
			default:
				parentDialog.setVisible(false);
			}

			// segnala l'errore all'applet
			parentDialog.parentApplet.performedApplet(stopStatus, errorMsg);

			// Returning here keeps an aborted run from also reaching the revocation-code branch
			// below.
			return;
		}

		// codice di revoca mancante
		if ( certToInstall == null || certToInstall.length < 2 || certToInstall[1] == null ) {
			stopStatus = PostMessages.ERROR_NO_PARAM;
			errorMsg = "RevocationCode";
			trace("Error:" + errorMsg);
			parentDialog.parentApplet.performedApplet(stopStatus, errorMsg);
		}
		else{

			parentDialog.setVisible(false);
			parentDialog.parentApplet.showRevCode(certToInstall[1]);
		}
	}


	/**
	 * Gatekeeping mirrors the other stages: new and renew requests need alias type 8, and an
	 * install with type 8 returns null without building a request; reqType values outside the
	 * three cases skip the switch, but verifyOperStatus has already aborted those.
	 */
	private String genCertReq() throws CapiException, XmlMessages, Exception{
		String alias = parentDialog.parentApplet.getAWAlias();

		switch( parentDialog.parentApplet.getReqType() ) {
		case Const.REQ_TYPE_NEWREQ:
		case Const.REQ_TYPE_RENEW:
			switch( aliasType ){
			case 8:
				break;
			default:
				throw new Exception("why? alias type is " + aliasType );
			}
			break;
		case Const.REQ_TYPE_INSTALL: // aggiornamento dati carta
			switch( aliasType ){
			case 8:
				return null;    // nessun ritorno
			default:
				throw new Exception("why??? alias type is " + aliasType );
			}
		}

		trace("Getting DN fields...");
		try{
			// recupero campi del DN
			Hashtable input = new Hashtable();
			// Every remote call in this class sends one Hashtable wrapped as the single element of
			// a Vector, with the session token under "AuthToken".
			input.put("AuthToken", ActApplet.session);
			input.put("ra_certificate_id", parentDialog.parentApplet.getAWCertId());
			Vector params = new Vector();
			params.addElement( input );
			Hashtable output = (Hashtable)ServicePortal.execute(
				"it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Get_Subject_DN_Fields",
				params
			);
			try {
				// parseError throws XmlMessages for an error reply; adding a dictionary context
				// lets the reported message say which call failed.
				ServicePortal.parseError( output );
			}
			catch(XmlMessages e){
				e.setCtx(ActApplet.dictionary.getString("ServicePortal.error.getSubjDN"));
				throw e;
			}
			// generazione della cert request
			trace("Generating cert request...");
			// The six non-null values line up in order with the six names in "CN,O,OU1,OU2,C,D";
			// the null slots fill the other parameter positions.
			String reqPKCS10 = ActApplet.tk.certificateRequest(
				alias,
				"CN,O,OU1,OU2,C,D",
				(String)output.get("ra_subject_cn"),
				(String)output.get("ra_org"),
				(String)output.get("ra_org_unit1"),
				(String)output.get("ra_org_unit2"),
				null,
				null,
				null,
				(String)output.get("ra_org_country"),
				null,
				(String)output.get("ra_description")
			);
			trace("Request PKCS#10: \n" + reqPKCS10);
			trace("Done.");
			return reqPKCS10;
		}
		catch(CapiException e){ throw e; }
		catch(XmlMessages e){ throw e; }
		catch(Exception e){ throw e; }
	}


	/**
	 * Picks the remote method from the request type: new requests use Request_Certificate,
	 * renewals use P10_Renew_Certificate, and installs send nothing and return null.
	 */
	private String sendCertReq(String certReq) throws XmlMessages, Exception{
		String alias = parentDialog.parentApplet.getAWAlias();
		String refNumber = null;

		switch( parentDialog.parentApplet.getReqType() ) {
		case Const.REQ_TYPE_NEWREQ: // nuovo certificato
			switch( aliasType ){
			case 8:
				refNumber = reqCert(alias, certReq, "it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Request_Certificate");
				break;
			default:
				throw new Exception("why? alias type is " + aliasType );
			}
			break;
		case Const.REQ_TYPE_RENEW: // renew
			switch( aliasType ){
			case 8:
				refNumber = reqCert(alias, certReq, "it.sellatec.spmw.wsxmlrpc.SellatecCAServices.P10_Renew_Certificate");
				break;
			default:
				throw new Exception("why?? alias type is " + aliasType );
			}
			break;
		case Const.REQ_TYPE_INSTALL: // aggiornamento dati carta
			switch( aliasType ){
			case 8:
				return null;    // nessun ritorno
			default:
				throw new Exception("why??? alias type is " + aliasType );
			}
		}

		return refNumber;
	}

	/**
	 * Submits the PKCS#10 with the auth word and certificate id; if the reply lacks
	 * "ra_reference_number", Hashtable.get yields null and retrieveCertificate then searches by
	 * serial number.
	 */
	private String reqCert(String alias, String certReq, String fun) throws XmlMessages, Exception{
		String serNum = null;

		try {
			Hashtable input = new Hashtable();
			input.put("AuthToken", ActApplet.session);
			input.put("Pkcs10", certReq);
			input.put("ra_auth_word", parentDialog.parentApplet.getAW());
			input.put("ra_certificate_id", parentDialog.parentApplet.getAWCertId());

			Vector params = new Vector();
			params.addElement(input);

			Hashtable output = (Hashtable)ServicePortal.execute(fun, params);
			try {
				ServicePortal.parseError(output);
			}
			catch(XmlMessages e){
				e.setCtx(ActApplet.dictionary.getString("ServicePortal.error.reqCert"));
				throw e;
			}
			serNum = (String)output.get("ra_reference_number");
			trace("Reference n.:"+serNum);

			trace("Done.");
			return serNum;
		}
		catch(XmlMessages e){ throw e; }
		catch(Exception e){ throw e; }
	}


	/**
	 * Fetches the issued certificate and its revocation code from Retrieve_Certificate and returns
	 * them as a two-element array; the same alias-type gate as the other stages applies first.
	 */
	private String[] retrieveCertificate(String refNumber)
		 throws CapiException, XmlMessages, Exception {

		String cert = null;

		switch( parentDialog.parentApplet.getReqType() ) {
		case Const.REQ_TYPE_NEWREQ:
		case Const.REQ_TYPE_RENEW:
		case Const.REQ_TYPE_INSTALL:
			switch( aliasType ){
			case 8:
				break;
			default:
				throw new Exception("why? alias type is " + aliasType );
			}
			break;
		}

		trace("Retrieving certificate ...");
		Hashtable input = null;
		Hashtable output = null;
		String[] certRevCode = new String[2];
		try{
			input = new Hashtable();
			input.put("AuthToken", ActApplet.session);
			input.put("ra_auth_word", parentDialog.parentApplet.getAW());
			// A reference number from reqCert takes priority; with none, the card serial number
			// known to the applet is sent instead.
			if(refNumber != null){ // per reference number
				input.put("ra_reference_number", refNumber);
				trace("... by reference number: "+refNumber);
			}
			else{                  // per serial number
				String serNum = parentDialog.parentApplet.getAWSerNum();
				input.put("ra_serial_number", serNum);
				trace("... by serial number   : "+serNum);
			}

			Vector params = new Vector();
			params.addElement(input);
			output = (Hashtable)
			 	ServicePortal.execute(
					"it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Retrieve_Certificate",
					params
				);
			try {
				ServicePortal.parseError(output);
			}
			catch(XmlMessages e){
				e.setCtx(ActApplet.dictionary.getString("ServicePortal.error.retCert"));
				throw e;
			}
			// Missing reply keys leave null slots; a null certificate reaches Util.getBytes in
			// installUserCertificate, and a null revocation code is caught by stopWork.
			cert = (String)output.get("cert");
			trace("certificate :\n"+cert);
			certRevCode[0] = cert;
			String revCode = (String)output.get("ra_revocation_code");
			certRevCode[1] = revCode;

			trace("Done.");
			return certRevCode;
		}
		catch(CapiException e){ throw e; }
		catch(XmlMessages e){ throw e; }
		catch(Exception e){ throw e; }
	}


	/**
	 * Writes the retrieved certificate under the alias on the token; the
	 * "InstallCert.ForceKeyUsage" jar parameter becomes the third argument of installCertificate.
	 */
	private void installUserCertificate(String cert) throws CapiException, Exception{
		String alias = parentDialog.parentApplet.getAWAlias();

		switch( parentDialog.parentApplet.getReqType() ) {
		case Const.REQ_TYPE_NEWREQ:
		case Const.REQ_TYPE_RENEW:
		case Const.REQ_TYPE_INSTALL:
			switch( aliasType ){
			case 8:
				break;
			default:
				throw new Exception("why? alias type is " + aliasType );
			}
			break;
		}

		trace("Installing certificate...");
		try{
			boolean renew = parentDialog.parentApplet.getParamJarTrue("InstallCert.ForceKeyUsage");
			ActApplet.tk.installCertificate(
				alias, Util.getBytes(cert), renew);
		}
		catch(CapiException e){ throw e; }
	}


	/**
	 * For new and renew requests, types 1, 2 and 16 get a fresh 1024-bit RSA key pair, and the
	 * card serial number is reported; type 8 keeps the existing keys. Installs with type 8 return
	 * at once, and any other type throws.
	 */
	private void genKeyStatus() throws CapiException, XmlMessages, Exception{
		String alias = parentDialog.parentApplet.getAWAlias();


		// Genero la coppia di chiavi RSA e richiedo il serial number
		// solo se si tratta di nuova emissione o rinnovo.
		// Se la certificate request e` relativa alla
		// modifica dei dati non e` necessaria la generazione
	 	// della coppia di chiavi.
		switch( parentDialog.parentApplet.getReqType() ) {
		case Const.REQ_TYPE_NEWREQ:
		case Const.REQ_TYPE_RENEW:
			switch( aliasType ){
			case 1:
			case 2:
			case 16:
				trace("Generating key pair...");
				ActApplet.tk.generateRSAKeyPair(
					alias,
					parentDialog.parentApplet.getUsageFromAW(),
					1024,
					1
				);
				trace("Getting serial number...");
				String serNum = ActApplet.tk.getSerialNumber();
				trace("Done: "+serNum);
				// If sendSN throws, aliasType stays unchanged, but the resulting abort stops the
				// run before any stage that needs 8.
				sendSN(serNum);
				// Type 8 is what lets genCertReq and the later stages pass their checks.
				aliasType = 8;
				break;
			case 8:
				break;
			default:
				throw new Exception("why? alias type is " + aliasType );
			}
			break;
		case Const.REQ_TYPE_INSTALL: // aggiornamento dati carta
			switch( aliasType ){
			case 8:
				return;         // nessun ritorno
			default:
				throw new Exception("why??? alias type is " + aliasType );
			}
		}
	}


	/**
	 * Sends the card serial number with the auth word to Send_Card_SN; an error reply is rethrown
	 * with its context set.
	 */
	private void		sendSN(String serialNumber) throws XmlMessages, Exception{
		try {
			Hashtable input = new Hashtable();
			input.put("AuthToken", ActApplet.session);
			input.put("ra_serial_number", serialNumber);
			input.put("ra_auth_word", parentDialog.parentApplet.getAW());
			Vector params = new Vector();
			params.addElement(input);
			Hashtable output = (Hashtable)ServicePortal.execute(
				"it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Send_Card_SN",
				params
			);
			try {
				ServicePortal.parseError(output);
			}
			catch(XmlMessages e){
				e.setCtx(ActApplet.dictionary.getString("ServicePortal.error.sendSN"));
				throw e;
			}
		}
		catch(XmlMessages e){ throw e; }
		catch(Exception e){ throw e; }
	}


	/**
	 * ottiene la lista dei certificati delle CA
	 */
	private Vector		getCAList()
		throws CapiException, XmlMessages, Exception
	{
		// Requests the CA certificate list from Get_CA_Certs after the usual alias-type gate,
		// returning the "CAList" vector that instCACerts parses.
		switch( parentDialog.parentApplet.getReqType() ) {
		case Const.REQ_TYPE_NEWREQ:
		case Const.REQ_TYPE_RENEW:
		case Const.REQ_TYPE_INSTALL:
			switch( aliasType ){
			case 8:
				break;
			default:
				throw new Exception("why? alias type is " + aliasType );
			}
			break;
		}

		trace("Getting CA certificates...");
		try {
			Hashtable input = new Hashtable();
			input.put("AuthToken", ActApplet.session);
			input.put("ra_auth_word", parentDialog.parentApplet.getAW());
			Vector params = new Vector();
			params.addElement(input);
			Hashtable output = (Hashtable)ServicePortal.execute(
				"it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Get_CA_Certs",
				params
			);
			try{
				ServicePortal.parseError(output);
			}
			catch(XmlMessages e){
				e.setCtx(ActApplet.dictionary.getString("ServicePortal.error.getCACerts"));
				throw e;
			}

			// Each element is expected as a String "alias;base64", which is the format instCACerts
			// splits on.
			Vector caList = (Vector)output.get("CAList");
			trace("Done.");
			return caList;
		}
		catch(CapiException e){ throw e; }
		catch(XmlMessages e){ throw e; }
		catch(Exception e){ throw e; }
	}

	/**
	 * Installs each CA certificate from the list on the token under the alias in front of the
	 * separator.
	 */
	private void		instCACerts(Vector caList) throws Exception{
		switch( parentDialog.parentApplet.getReqType() ) {
		case Const.REQ_TYPE_NEWREQ:
		case Const.REQ_TYPE_RENEW:
		case Const.REQ_TYPE_INSTALL:
			switch( aliasType ){
			case 8:
				break;
			default:
				throw new Exception("why? alias type is " + aliasType );
			}
			break;
		}
		// parse e installa i certificati CA
		trace("Parsing CAList...");
		try {
			trace("Setting CA certificates...");

			for (int i = 0; i < caList.size(); i++) {
				String cur = (String)caList.elementAt(i);
				trace(i+"- CAcert:\n"+cur);
				// formato: alias;certificato base64
				int x = cur.indexOf(";");
				String alias = cur.substring(0, x );
				trace("- CAcert alias(=certID):"+alias);

				// Example: the entry at i = 2 with nothing before ';' is stored as "CAcert_2", so
				// each empty alias still gets a distinct name.
				if( alias.length() == 0 ){ // se alias vuoto
					alias = "CAcert_" + i; // forzo un alias fasullo (contatore)
					trace("- CAcert alias forced  :"+alias);
				}
				cur = cur.substring( x+1 );
				trace("- CAcert base64:\n"+cur);
				ActApplet.tk.setCertificate(
					alias,
					Util.getBytes(cur), // base64 data
					1
				);

			}
			trace("Done");
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Calls Logout_User with the session token; error replies and exceptions are only traced, so a
	 * failed logout does not change the outcome of the run.
	 */
	private void logoutUser(){
		try{ 
			trace("logout user ...");
			Hashtable input = new Hashtable();
			input.put("AuthToken", ActApplet.session);
			Vector params = new Vector();
			params.addElement(input);

			Hashtable output = (Hashtable)
			 	ServicePortal.execute(
					"it.sellatec.spmw.wsxmlrpc.SellatecCALogin.Logout_User",
					params
				);
			try{
				ServicePortal.parseError(output);
			}
			catch(XmlMessages ex){
				trace("logout user error:" + ex.getMessage() );
				return;
			}
			trace("logout user done.");
		}
		catch(Exception e){
			trace("logout user error:" + e.getMessage() );
		}
	}


	/**
	 * Reads the alias type, then applies the rule for the request type; it returns true after
	 * setting abort, errorMsg and stopStatus, and false when the stages may run.
	 */
	private boolean verifyOperStatus(){
		setAliasType(); trace("alias type is " + aliasType);

		switch( parentDialog.parentApplet.getReqType() ) {
		case Const.REQ_TYPE_NEWREQ:
			if(parentDialog.parentApplet.isAuthorized() == false){
				abort = true;
				errorMsg = null;
				stopStatus = PostMessages.ERROR_NO_AUT_CERTS;
				return true;
			}
			switch( aliasType ){
			// Type 4 under the alias is moved aside by renaming it with "_old" when isAWEncrypt
			// holds; otherwise it is overwritten only if the user confirms.
			case 4:
				if( parentDialog.parentApplet.isAWEncrypt() )
					{renameAlias("_old"); if( abort ) return true; }
				else{
					execute(OVERWRITE_CREDOPT);
					if( yesOption != JOptionPane.YES_OPTION ){
						abort = true;
						errorMsg = null;
						stopStatus = PostMessages.ERROR_USER_ABORT;     // annulla
						return true;
					}
				}
				// Setting 16 sends genKeyStatus down the key-generation path.
				aliasType = 16;
				break;
			}
			break;

		case Const.REQ_TYPE_RENEW:
			if(parentDialog.parentApplet.isPublished() == false){
				abort = true;
				errorMsg = null;
				stopStatus = PostMessages.ERROR_NO_PUB_CERTS;
				return true;
			}
			switch( aliasType ){
			case 4:
				// A rename failure sets abort through performedAppletCapi instead of throwing,
				// which is why abort is checked right after.
				renameAlias("_expiring");
				if( abort ) return true;
				aliasType = 16;
				break;
			}
			break;

		case Const.REQ_TYPE_INSTALL: // aggiornamento dati carta
			if(parentDialog.parentApplet.isPubIssued() == false){
				abort = true;
				errorMsg = null;
				stopStatus = PostMessages.ERROR_NO_ISS_PUB_C;
				return true;
			}
			// Installs may continue only for alias types other than 1, 2, 4 and 16; later stages
			// then accept only 8 and throw for anything else.
			switch( aliasType ){
			case 1:
			case 2:
			case 16:
								abort = true;
								errorMsg = null;
								stopStatus = PostMessages.ERROR_CERTISS_NOKY;
								return true;

			case 4:
								abort = true;
								errorMsg = null;
								stopStatus = PostMessages.ERROR_ALREADY_INST;
								return true;
			}
		break;

		// Any unknown request type aborts with ERROR_OTHER and "Unknown reqtype".
		default:
			trace("reqType unknown");
			abort = true;
			errorMsg = "Unknown reqtype";
			stopStatus = PostMessages.ERROR_OTHER;
			return true;
		}
		return false;
	}


 	/**
 	 * Falls back to 16 when getObjectType throws, which verifyOperStatus and genKeyStatus treat
 	 * like types 1 and 2.
 	 */
 	private void	setAliasType(){
		String alias = parentDialog.parentApplet.getAWAlias();
		aliasType = 16;
		try{
			aliasType = ActApplet.tk.getObjectType( alias );
		}
		catch( CapiException e ){
			aliasType = 16;
		}
 	}

	/**
	 * Renames the alias object to alias plus ext; failures are reported through
	 * performedAppletCapi, which sets abort, rather than thrown.
	 */
	private void	renameAlias(String ext){
		String alias = parentDialog.parentApplet.getAWAlias();
		try{
			ActApplet.tk.renameObject(alias, alias+ext, 1);
		}catch (CapiException e){
			performedAppletCapi(e);
		}
	}


	protected void performedAppletCapi(CapiException e){
		if(SaveOutput.isLogginActive()) e.printStackTrace();
		abort = true;
		errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
		trace("Capi "+e.getErrorCode()+": "+errorMsg);

		// Maps token error codes to statuses; for example 2007 becomes ERROR_PIN_BLOCKED and 10011
		// becomes ERROR_TK_NOT_FOUND.
		switch( e.getErrorCode() ){
		case 2003:
		case 2007:
		case 2008:
		case 2010:
			stopStatus = PostMessages.ERROR_PIN_BLOCKED;
			break;

		case 10000:
		case 10010:
		case 10011:
		case 10012:
		case 10013:
			stopStatus = PostMessages.ERROR_TK_NOT_FOUND; // richiedo di ripetere l'operazione
			break;

		case 10023:
		case 10025:
			stopStatus = PostMessages.ERROR_CERTNOTFOUND;
			break;

		default:
			stopStatus = PostMessages.ERROR_CAPI_OTHER;
			// Example: code 5 gives the ERROR_CAPI_OTHER text, then " 5: ", then the mapped
			// message.
			errorMsg = PostMessages.errorString( stopStatus, true ) +
			" " + Integer.toString(e.getErrorCode()) + ": " +
			ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			break;
		}

	}


	protected void performedAppletExc(Exception e){
		if(SaveOutput.isLogginActive()) e.printStackTrace();
		abort = true;
		// Any exception that is neither CapiException nor XmlMessages ends up here, and its
		// message becomes errorMsg.
		errorMsg = e.getMessage();
		trace("Error:"+errorMsg);
		stopStatus=PostMessages.ERROR_OTHER;

	}

	protected void performedAppletCA(XmlMessages e){
		if(SaveOutput.isLogginActive()) e.printStackTrace();
		abort = true;
		errorMsg = e.getMsg();
		// The CA reply error already carries its PostMessages code, so no mapping is needed here.
		stopStatus = e.getPostErrCode();
		trace("CA error: "+e.getPostErrCode()+": "+errorMsg);
	}

	protected PersCardWK( PersCardDialog parentDialog) {
		super();
		// The dialog is used for icons, visibility and, through parentApplet, every applet query,
		// so it must not be null.
		this.parentDialog	= parentDialog;
	}

	/**
	 * Prefixes every log line with the class tag.
	 */
	private void trace( String msg ){ SaveOutput.println("[PersCardWK]" + msg ); }

}
