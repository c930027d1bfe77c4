package it.sellatec.applet;

import it.sellatec.applet.util.Const;

import java.util.Hashtable;
import java.util.Vector;

/**
 * La classe serve per richiedere
 * il tipo di supporto in background.
 */
public class InitWorker extends ThreadWorker {

	/** Prepara il thread */
	private static final int PREPARE_EXEC = 1;

	/** Fine esecuzione */
	private static final int STOP_EXEC = 2;

	/** Applet chiamante */
	private ActApplet parentApplet;

	/** Messaggio xml di errore restituito dal server */
	private XmlMessages xmlerr = null;

	/** Messaggio Errore Applet */
	private String errorMsg = null;

	private boolean abort = false;

	/**
	 * <p>Esegue un thread con queste operazioni:
	 * 	<ul>
	 *  <li> richiesta del tipo supporto all'applet
	 *  <li> richiesta del tipo supporto e della libreria al server
	 *  </ul>
	 *</p>
	 *
	 */
	protected void doWork() {

		execute(PREPARE_EXEC);

		//richiede il codice identificativo di supporto alla ws
		parentApplet.getTokenTypeFromAW();

		// con il tipo di richiesta 4 termina subito
		if (parentApplet.getReqType() == Const.REQ_TYPE_CHG_PIN) {
			// Change-PIN requests skip the server call; with no error set, stopWork goes straight
			// to performedTokenIdent.
			execute(STOP_EXEC);
			return;
		}

		try {

		    Hashtable request = new Hashtable();
			request.put("AuthToken", ActApplet.session);
	        request.put("ra_auth_word", parentApplet.getAW());

	        Vector params = new Vector();
			params.addElement(request);

			Hashtable my_hash_table = (Hashtable) ServicePortal.
					execute("it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Get_Token_Type",
							params);

		// parseError throws when the reply carries a server error. That error is then reported
		// with the service prefix instead of the token data being read.
		try {
			ServicePortal.parseError(my_hash_table);
		} catch( XmlMessages xml_errs ){
		    xml_errs.setCtx( ActApplet.dictionary.getString("ServicePortal.error.prefix" ) );
		    xmlerr = xml_errs;
		    execute(STOP_EXEC);
			return;
		}

		// se non ci sono errori legge tipo supporto e libreria
		String tokenType = (String) my_hash_table.get("TokenType");
		String libpath = (String) my_hash_table.get("TokenArgs");
		trace(new StringBuffer().append("Token type: ")
								.append(tokenType)
								.append(" lib: ")
								.append(libpath)
								.toString()
		);

		trace("Done.");

		} catch( Exception e ){

			// The stack trace is printed only when logging is active, but the user sees the
			// message in every case.
			if( SaveOutput.isLogginActive() ) e.printStackTrace();
		    // Visualizza un messaggio di errore
		    errorMsg = new StringBuffer().append(ActApplet.dictionary.
		    								getString("ServicePortal.error.prefix")
		                                   ).append("\n").append(
								   e.getMessage()).toString();
		    // Each path runs STOP_EXEC exactly once, because every exit after it returns.
		    execute(STOP_EXEC);
			return;
		  }

		execute( STOP_EXEC );

	} // doWork

	/**
	 *	Task swing della classe
	 */
	protected void swingFunctions() {

        // Only STOP_EXEC has work on the Swing side; PREPARE_EXEC does nothing here.
        switch( execType ){

		case STOP_EXEC:{
			stopWork();
		} break;
		} // switch
	} // swingFunctions

	/**
	 * Il metodo rappresenta l'ultima operazione da compiere:
	 * segnala all'applet l'eventuale errore oppure
	 * la conclusione dell'identificazione del supporto.
	 */
	private void stopWork(){
	    // controlla i messaggi di errore da tipo supporto
	    if( xmlerr != null ){
	        // The server error is checked first. At most one of xmlerr and errorMsg is set,
	        // because each failure path returns at once.
	        parentApplet.performedApplet(xmlerr.getPostErrCode(), xmlerr.getMsg());
	        return;
	    }
	    if( errorMsg != null)
	    {
			parentApplet.performedApplet(PostMessages.ERROR_OTHER, errorMsg);
	        return;
	    }
	    // conclusione corretta, procedi
	    parentApplet.performedTokenIdent();
	}

	// costruttore
	protected InitWorker(ActApplet parent) {
		parentApplet = parent;
	}

	private void trace( String str ){
	    SaveOutput.println( new StringBuffer().append("[InitWorker]").append(str).toString() );
	}

} // classe
