package it.sellatec.applet;

/**
 *
 * Definizione degli messaggi applet
 * In questa classe vengono definiti ed associati i codici di errore e le stringhe 
 * relative ai messaggi visualizzati dentro l'applet 
 */
public class PostMessages {
    /**
     * Nessun errore
     */
    public static final int ERROR_NONE = 0;
    /**
     * JRE non supportato
     */
    public static final int ERROR_JRE_NOT_SUPP = 1;
    /**
     * Parametro HTML troppo lungo
     */
    public static final int ERROR_PARAM_LONG = 2;
    /**
     * Parametro HTML non fornito
     */
    public static final int ERROR_NO_PARAM = 3;
    /**
     * Pin bloccato
     */
    public static final int ERROR_PIN_BLOCKED = 4;
    /**
     * L'utente ha terminato l'applet premendo esci
     */
    public static final int ERROR_USER_ABORT = 5;
    /**
     * Il mimetype indicato non è supportato da questa applet.
     * Es. il mimetype richiesta è TXT ma il CSP non lo gestisce.
     */
    public static final int ERROR_MIMENOT_SUPP = 6;
    /**
     * Il programma non ha trovato i file imput
     */
    public static final int ERROR_DATANOTFOUND = 7;
    /**
     * Certificato non trovato
     */
    public static final int ERROR_CERTNOTFOUND = 8;
    /**
     * Il certificato e' in stato pending; ad esempio per i sospesi (suspended)
     */
    public static final int ERROR_CERT_PENDING = 9;
    /**
     * Token fisico non trovato
     */
    public static final int ERROR_TK_NOT_FOUND = 10;
    /**
     * Certificato utente revcato
     */
    public static final int ERROR_CERTISS_NOKY = 11;
    /**
     * Nessun certificato autenticato
     */
    public static final int ERROR_NO_AUT_CERTS = 12;
    /**
     * Nessun cetificato issuer disponibile sul token
     */
    public static final int ERROR_NO_ISS_PUB_C = 13;
    /**
     * Il Cetificato e gia installato sul token
     */
    public static final int ERROR_ALREADY_INST = 14;
    /**
     * Situazione non prevista dal programma
     */
    public static final int ERROR_UNKNOWN_STAT = 15;
    /**
     * Certificato non trovato nel token utente
     */
    public static final int ERROR_NO_PUB_CERTS = 16;
    /**
     * Situazione particolare da visualizzare con messaggio SPECIAL
     */
    public static final int ERROR_CA_00003 = 17;
    /**
     * Richiesta aperta
     */
    public static final int ERROR_CA_00011 = 18;
    /**
     * Operazione richiesta gia eseguita
     */
    public static final int ERROR_CA_10100 = 19;
    /**
     * Codice CA 10999
     */
    public static final int ERROR_CA_10999 = 20;

    
    /**
     * Errore CAPI di tipo non previsto
     */
    public static final int ERROR_CAPI_OTHER = 97;
    /**
     * Errore generico
     */
    public static final int ERROR_OTHER = 98;    
    /**
     * Errore ritornato del codice CA
     */
    public static final int ERROR_CA_OTHER = 99;

    /**
     * Warning di cancellazione
     */
    public static final int ERROR_WARNING_CANCEL = 100;

    // Dizionario dei messaggi
    private static MyResourceBundle errDict;
    /**
     * Torna la stringa con messaggio di errore relativo al
     * codice di errore dato.
     * @param errID Codice di errore
     * @see PostMessages
     */
    public static String errorString(int errID)
    {
        return errorString(errID, false);
    }
    /**
     * Torna messaggio di errore
     * @param errID Codice errore
     * @param codesOnly se true torna solo il messaggio dell'errore se false torna il codice dell'errore seguito dal messaggio
     */
    public static String errorString(int errID, boolean codesOnly)
    {
        // The two-digit code string is also the key looked up in the dictionary.
        String err = errToString(errID);
        // With codesOnly false, code 4 gives "04 " followed by the text stored under key "04".
        return (codesOnly ? getMsg(err) : (err + " " + getMsg(err)));
    }


    /**
     * Imposta il dizionario dei messaggi
     */
    public static void setDict(MyResourceBundle dict)
    {
        errDict= dict;
    }


    /**
     * torna il messaggio di applet
     */
    private static String getMsg(String key)
    {
        String rc=null;
        try{
          // errDict stays null until setDict is called; the catch below turns that case into a
          // message built from the key instead of throwing.
          rc=errDict.getString(key);
        }catch(NullPointerException e)
        {
           // Only a null dictionary is caught here; a missing key still returns null.
           rc =key + " General runtime error: " + e.getMessage();
        }
        return rc;
    }

    /**
     * Torna il codice a stringa
     */
    public static String errToString(int err)
    {
        // Each constant maps to its own two-digit key, so a new constant needs a case here and a
        // matching entry in the resource file.
        switch(err)
        {
            case ERROR_NONE:
                return "00";
            case ERROR_JRE_NOT_SUPP:
                return "01";
            case ERROR_PARAM_LONG:
                return "02";
            case ERROR_NO_PARAM:
                return "03";
            case ERROR_PIN_BLOCKED:
                return "04";
            case ERROR_USER_ABORT:
                return "05";
            case ERROR_MIMENOT_SUPP:
                return "06";

            case ERROR_DATANOTFOUND:
                return "07";
            case ERROR_CERTNOTFOUND:
                return "08";
            case ERROR_CERT_PENDING:
                return "09";
            case ERROR_TK_NOT_FOUND:
                // Codes from 10 up are already two digits and are returned as they stand.
                return "10";

            case ERROR_CERTISS_NOKY:
                return "11";
            case ERROR_NO_AUT_CERTS:
                return "12";
            case ERROR_NO_ISS_PUB_C:
                return "13";
            case ERROR_ALREADY_INST:
                return "14";

            case ERROR_UNKNOWN_STAT:
                return "15";
            case ERROR_NO_PUB_CERTS:
                 return "16";

            case ERROR_CA_00003:
                 return "17";
            case ERROR_CA_00011:
                 return "18";
            case ERROR_CA_10100:
                 return "19";
            case ERROR_CA_10999:
                 return "20";



            case ERROR_CAPI_OTHER:
                return "97";
            case ERROR_OTHER:
                return "98";
            case ERROR_CA_OTHER:
                return "99";
            case ERROR_WARNING_CANCEL:
                return "100";
            // Unknown codes fall back to "98", the same key as ERROR_OTHER.
            default:
                return "98";
        }
    }
}
