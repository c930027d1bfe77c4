/*
 * Logs the user in from a LoginDialog in the background and picks the one certificate record the
 * session will use. doWork reads the jTextFieldCF text and the password, sends the text with the
 * hex SHA-1 digest of the password to the Login_User service, and stores the returned AuthToken in
 * ActApplet.session. It then keeps only returned records of the same class as the applet's auth
 * word and in status AUT, ISS or PUB. The outcome is left in abort, stopStatus, errorMsg and
 * xmlerr before execute(STOP_EXEC), and stopWork reads those fields to report a failure, reopen
 * the dialog with an error, or call performedLogin.
 */
package it.sellatec.applet;

import it.sellatec.applet.util.Const;
import it.sellatec.applet.util.Utilities;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Crypto;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * La classe serve effettuare il
 * login in background.
 */
public class LoginWorker extends ThreadWorker {

    /** Preparazione esecuzione */
    private static final int PREPARE_EXEC = 1;

    /** Fine esecuzione */
    private static final int STOP_EXEC = 2;

    /** Il frame da cui ricevo le informazioni */
    private LoginDialog parentDialog;

    /** Messaggio Errore corrente */
	private String errorMsg = null;

    /** Errore xml restituito dal server */
    private XmlMessages xmlerr = null;

    /** Forza o meno l'uscita, default a false */
    private boolean abort = false;

    /** Stato di codifica dell'uscita anormale */
    private int stopStatus = PostMessages.ERROR_NONE;

    /**
     * Metodo per il login
     */
    protected void doWork() {
        Vector params, certificate_vector;
        Hashtable my_hash_table, my_user_record;
        // Step PREPARE_EXEC is one of the codes swingFunctions switches on; there it hides the
        // login dialog while the request runs.
        execute(PREPARE_EXEC);
        trace("Trying to login...");

        String cf = parentDialog.jTextFieldCF.getText();
        trace(new StringBuffer().append("cf: ").append(cf).toString());

        // getPassword returns a char array; getBytes() below encodes it with the platform default
        // charset, so the digest of a non-ASCII password depends on that charset.
        String crp = new String(parentDialog.jPasswordFieldCRP.getPassword());
        // Calcolo il digest dalla password presa dall'applet
        try {
            // The 20-byte SHA-1 digest is turned into text by Utilities.toHexString and sent as
            // ra_hcrp; the plain password itself is never put in the request.
            byte[] hash = new Crypto().hash(crp.getBytes(), "SHA-1");
            String hcrp = Utilities.toHexString(hash);

            my_hash_table = new Hashtable();
            my_hash_table.put("ra_cf", cf);
            my_hash_table.put("ra_hcrp", hcrp);

            params = new Vector();
            params.addElement(my_hash_table);

            my_hash_table = (Hashtable) ServicePortal.
                            execute("it.sellatec.spmw.wsxmlrpc.SellatecCALogin.Login_User",
                                    params);
            // parseError throws XmlMessages when the reply carries a server error; the prefixed
            // error is kept in xmlerr so stopWork can choose between asking again and ending the
            // flow.
            try {
                ServicePortal.parseError(my_hash_table);
            } catch (XmlMessages xml_errs) {
                xml_errs.setCtx(ActApplet.dictionary.
                                getString("ServicePortal.error.prefix"));
                xmlerr = xml_errs;
                execute(STOP_EXEC);
                return;
            }
            // acquisisci l'ID di sessione in caso di successo
            trace("User logged in...");
            // The token is stored in a static field that other workers read, as InitWorker does
            // when it puts ActApplet.session under the AuthToken key.
            ActApplet.session = (String) my_hash_table.get("AuthToken");
            trace("session AuthToken acquired");

            // Login ok , ora visualizza tutti i certificati di autenticazione
            // dell'utente per capire quali sono validi e scartare quelli revocati
            certificate_vector = (Vector) my_hash_table.
                                 get("ra_auth_word_array");

            // Collects only the records that pass both the class check and the status check; its
            // size alone decides the switch below.
            Vector certificates = new Vector();
            trace(new StringBuffer().append("User has ")
                                    .append(certificate_vector.size())
                                    .append(" certificates")
                                    .toString()
                );
			// se trovo certificati con stati != da quelli richiesti => switch
			boolean pending_or_fulfilled = false;
			// Set only by same-class records that are skipped: pending_or_fulfilled for status PEN
			// or PFR, other for any other skipped status. For example, skipped statuses REV and
			// PEN set both flags.
			boolean other = false;

            // Records whose ra_auth_word is not in the same class as the applet's auth word are
            // ignored completely and do not touch either flag.
            for (int i = 0; i < certificate_vector.size(); i++) {
                // recupera il certificato
                my_user_record = (Hashtable) certificate_vector.elementAt(i);
                // identificativo del certificato
                String aw = (String) my_user_record.get("ra_auth_word");
                String status = (String) my_user_record.get("ra_cert_status");
                trace(new StringBuffer().append(i).append(" status:").append(status).append(" authWord:").append(aw).toString());

                // se i certificati sono praticamente uguali tratta
                if (parentDialog.parentApplet.sameClass(aw,
                        parentDialog.parentApplet.getAW())) {
                    // cerchiamo i certificati in stato valido (AUT, ISS e PUB)
                    // accodali a certificates
                    if (status.equalsIgnoreCase("AUT") ||
                        status.equalsIgnoreCase("ISS") ||
                        status.equalsIgnoreCase("PUB") ) {
                        trace( new StringBuffer().append(i).append(" Adding certificate ").append(status).toString() );
                        certificates.addElement(my_user_record);
                    } else {
                    	pending_or_fulfilled |= status.equalsIgnoreCase("PEN") || status.equalsIgnoreCase("PFR");
                    	other |= !(status.equalsIgnoreCase("PEN") || status.equalsIgnoreCase("PFR"));
                        trace( new StringBuffer().append(i).append(" Skipping certificate ").append(status).append(":pending=").append(pending_or_fulfilled).append(":others=").append(other).toString() );
                    }
                }
            }

            trace(new StringBuffer().append("User selected ")
								.append(certificates.size())
								.append(" certificates")
								.toString()
				);

            // esci se hai nessuno o più di un certificato
            switch ( certificates.size() ) {
                // No eligible record. abort is set with a null errorMsg, so stopWork reports
                // straight to the applet without reopening the dialog. The code is
                // ERROR_CERT_PENDING if any PEN or PFR record was seen, and ERROR_NO_AUT_CERTS
                // otherwise.
                case 0: {
	                // forza il doStop() ed esci
	                errorMsg = null;
					stopStatus = pending_or_fulfilled ? PostMessages.ERROR_CERT_PENDING : PostMessages.ERROR_NO_AUT_CERTS;
					abort = true;
	                execute(STOP_EXEC);
		            return;
    	        }
                // Exactly one eligible record, whose status must also match the request type.
                case 1: {

	                String status = (String) (( (Hashtable) (certificates.elementAt(0)) )
                                               .get("ra_cert_status"));

	                switch( parentDialog.parentApplet.getReqType() ){

		                // A new request accepts only AUT; ISS or PUB ends with ERROR_NO_AUT_CERTS.
		                case Const.REQ_TYPE_NEWREQ:
		                	if ( !status.equalsIgnoreCase("AUT") ) {
		                    	abort = true;
		                        errorMsg = null;
								stopStatus = PostMessages.ERROR_NO_AUT_CERTS;
		                        execute(STOP_EXEC);
		                        return;
	                		}
	                	break;

		                // A renewal accepts only PUB.
		                case Const.REQ_TYPE_RENEW:
		                	if ( !status.equalsIgnoreCase("PUB") ) {
		                    	abort = true;
		                        errorMsg = null;
								stopStatus = PostMessages.ERROR_NO_PUB_CERTS;
		                        execute(STOP_EXEC);
		                        return;
	                		}
	                	break;

		                // An install accepts ISS or PUB, so only AUT is rejected here.
		                case Const.REQ_TYPE_INSTALL:
		                	// se trovo certificati con stati != da quelli richiesti => switch
		                	if ( !status.equalsIgnoreCase("ISS") && !status.equalsIgnoreCase("PUB") ) {
		                    	abort = true;
		                        errorMsg = null;
								stopStatus = PostMessages.ERROR_NO_ISS_PUB_C;
		                        execute(STOP_EXEC);
		                        return;
	                		}
	                	break;

	                    // Any other request type aborts with ERROR_OTHER and a literal message
	                    // rather than a dictionary string.
	                    default: {
	                    	trace("reqType unknown");
		                    abort = true;
		                    errorMsg = "Unknown reqtype";
		                    // exit value
		                    stopStatus = PostMessages.ERROR_OTHER;
		                    execute(STOP_EXEC);
		                    return;
		                }

	                } // switch reqtype

                    // Transform the user selction to the internal application
                    // data

                    Hashtable cert_attr = (Hashtable) certificates.elementAt(0);

                    String awAlias = parentDialog.parentApplet.getAWAlias();



                    // Hands the fields of the chosen record and the applet's alias to the applet.
                    // On this path abort stays false and errorMsg and xmlerr stay null, so the
                    // final STOP_EXEC leads to performedLogin.
                    parentDialog.parentApplet.setAuthWordRecord(
                            (String) (cert_attr.get("ra_auth_word")),
                            (String) (cert_attr.get("ra_cert_status")),
                            (String) (cert_attr.get("ra_serial_number")),
                            (String) (cert_attr.get("ra_invalidity_date")),
                            (String) (cert_attr.get("ra_certificate_id")),
                            awAlias
                            );
                }
                break;

                // Two or more eligible records are treated as ambiguous and end with
                // ERROR_UNKNOWN_STAT.
                default: {
	                /** Più certificati validi **/
	                errorMsg = null;
					stopStatus = PostMessages.ERROR_UNKNOWN_STAT;
					abort = true;
	                execute(STOP_EXEC);
    	            return;
				}
            } /* Controllo del numero di certificati */

        }
        catch (CapiException ce) {
        	// A CapiException comes from the Crypto hash. Its code is mapped to text by
        	// ApiMessages. There is no return, so control reaches the final STOP_EXEC with abort
        	// false, and stopWork then shows the error and reopens the dialog.
        	if( SaveOutput.isLogginActive() ) ce.printStackTrace();
            // Visualizza un messaggio di errore
            errorMsg = new StringBuffer().append(ActApplet.dictionary.
                    getString("ServicePortal.error.prefix")).append(ApiMessages.
                                 getMsg(ce.getErrorCode(), ce.getMessage())).
                                 toString();
        }
        catch (Exception e) {
        	// Any other exception, including one from the service call or from casting reply
        	// fields, is handled like the branch above: it is shown and the user may retry.
        	if( SaveOutput.isLogginActive() ) e.printStackTrace();
            // Visualizza un messaggio di errore
            errorMsg = new StringBuffer().append(ActApplet.dictionary.
                    getString("ServicePortal.error.prefix")).append(e.
                    getMessage()).toString();
        }
        // Reached after a successful selection and after either catch block; every early exit
        // above issues its own STOP_EXEC.
        execute(STOP_EXEC);
    }

    protected void swingFunctions() {

		switch(execType){
        case PREPARE_EXEC: {
			// The trace fires only if errorMsg already holds a message when this step runs.
			if( errorMsg != null )
            	trace(new StringBuffer().append("Error during login: ").append( errorMsg ).toString() );
            parentDialog.setVisible(false);
        } break;

		case STOP_EXEC:
        	stopWork();
        break;
		}
    }

    /**
     * Precedence: abort, then xmlerr, then errorMsg. Only ERROR_CA_00003 and ERROR_CA_00011 among
     * server errors fall through to the retry path; any other server code ends the flow.
     */
    private void stopWork(){
        // controllo eventuali errori
        if (abort){
            parentDialog.parentApplet.performedApplet(stopStatus, errorMsg);
            return;
        }
        if (xmlerr != null) {
        	int postErrCode = xmlerr.getPostErrCode();
            switch(postErrCode){
		        case PostMessages.ERROR_CA_00003:
		        case PostMessages.ERROR_CA_00011:
		        	errorMsg = xmlerr.getMsg();
	            break;

		        default:
		        	parentDialog.parentApplet.performedApplet(postErrCode,
		                                      xmlerr.
		                                      getMsg());
				return;
		        }
        }

        // Retry path: shows the error, makes the login dialog visible again and sets the
        // login-required prompt, leaving the user to submit again.
        if (errorMsg != null) {
            JOptionPane.showMessageDialog(parentDialog.parentApplet,
                                          errorMsg,
                                          ActApplet.dictionary.getString(
                    "Applet.Error.title"),
                                          JOptionPane.
                                          ERROR_MESSAGE);
            parentDialog.setVisible(true);
            parentDialog.parentApplet.setMessage(ActApplet.dictionary.
                                      getString("Applet.message.loginReq"));
        }
        else
            parentDialog.parentApplet.performedLogin();

    }


    // costruttore
    protected LoginWorker(LoginDialog frame) {
        parentDialog = frame;
    } // Login

	/**
	 * Prefixes every log line with the class tag so lines from concurrent workers can be told
	 * apart.
	 */
	private void trace( String str ){
	    SaveOutput.println( new StringBuffer().append("[LoginWorker]").append(str).toString() );
	}


} // LoginWorker
