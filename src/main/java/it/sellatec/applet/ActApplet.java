/*
 * Abstract applet base that loads the page's applet parameters into paramHT and reads settings
 * from the jar's Config.properties (config) and the local configuration file (locfg). It keeps the
 * request state that dialogs and workers read through its getters. Static fields such as
 * dictionary, config, tk, creds and currentFont are shared across the package, so config must be
 * loaded and locfg assigned before the configuration getters run. Subclasses drive the flow
 * through the abstract callbacks. performedAppletCapi turns token errors into outcome codes, and
 * postData sends the outcome form-encoded and keeps the address the server returns for showDoc.
 */
package it.sellatec.applet;

import it.sellatec.applet.util.ClientConfigFile;
import it.sellatec.applet.util.Const;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Token;
import it.sellatec.ellips.capi.Util;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Classe base delle applet Sign e Setup: parametri della pagina, configurazione
 * del jar e locale, stato condiviso da dialog e worker, invio dell'esito al server.
 */
public abstract class ActApplet extends Applet {

    // Valori del parametro JS.cachePinStatus
    public static final String CACHEPIN_NOCB         = "0"; // nessun check box
    public static final String CACHEPIN_CBNOCHECKED  = "1"; // check box non selezionato
    /**
     * Only this value turns cachePinStatus on in setCachePinStatus; the other two values, and any
     * unknown or null status, leave it false.
     */
    public static final String CACHEPIN_CBCHECKED    = "2"; // check box selezionato

    /** Parametri del tag applet letti dalle applet */
    private static final String[] TAG_PARAMS = {
        "NO_POST", "Trace.Log",
        "Sign.AutoStart", "Sign.PostURL", "Sign.PostParams", "Sign.IncludeTime", "Sign.Type",
        "Sign.Multiple", "Sign.DataSource", "Sign.Data", "Sign.DataURL", "Sign.TokenType",
        "Sign.TokenArgs",
        "Setup.AutoStart", "Setup.PostURL", "Setup.PostParams", "Setup.UseTokenSoftSia",
        "Setup.showWarningDialog",
        "JS.LoginInfo", "JS.autoSelect", "JS.cachePinStatus", "JS.performLogin", "JS.useCachedPin",
        "JS.useSameSigner", "JS.useUniqueSigner", "JS.waitATR", "js.performShowDoc",
        "Cert.msgExpiringCert", "Cert.DayToExpire",
        "GUI.Language", "GUI.CharFont", "GUI.CharSize", "GUI.DocName", "GUI.ViewSaveDoc", "GUI.SaveEnv",
        "ReqType", "ServicePortal", "AuthToken", "AuthWord", "Alias", "Status", "SerialNumber",
        "InvalidityDate", "CertID", "PKCS11ID", "InstallCert.ForceKeyUsage"
    };

    public static MyResourceBundle dictionary = null;   // testi della GUI
    public static MyResourceBundle config = null;       // Config.properties del jar
    public static Token tk = null;                      // token in uso
    public static String session = null;                // AuthToken XML-RPC
    public static boolean sessionLogged = false;        // AuthToken fornito dalla pagina
    /**
     * Filled by getTokenCreds; on its token-reading path it is a non-null array, empty when no
     * alias qualifies.
     */
    public static String[] creds = null;                // alias delle credenziali di firma
    /**
     * When JS.useSameSigner is true and this is not null, getTokenCreds copies it into creds
     * instead of reading the token.
     */
    public static String[] credsforSameSigner = null;
    /**
     * Used by getTokenCreds the same way under JS.autoSelect, but only when the same-signer value
     * did not already apply.
     */
    public static String[] credsforAutoSelect = null;
    /**
     * Set by setTraceLevel: true whenever the configured debug level parses to a number above
     * zero.
     */
    public static boolean debug = false;

    /**
     * Null until setCurrentFont runs; WarningDialog applies it to each of its components, so it
     * must be set before that window is built.
     */
    private static Font currentFont = null;

    /**
     * Holds only the tag parameters the page actually supplied; a missing parameter has no key
     * here, which is what lets getParam fall back to its default.
     */
    protected Hashtable paramHT = new Hashtable();
    /**
     * Must be assigned before getCfgJar, setCfg, getTraceLevel or saveCachePin, which call it
     * directly.
     */
    protected ClientConfigFile locfg = null;
    protected boolean isForward = false;
    protected String keepNIP = null;    // PIN digitato al login
    protected String old = null;        // PIN corrente
    protected int oldPaneHWSW = 30;     // 30 = nessuna scheda scelta

    private StartupPanel startupPanel = null;

    // richiesta ed esito
    private boolean noPost = false;
    private String signPostURL, signPostParams, setupPostURL, setupPostParams;
    private int statusCode = 0;
    private String urlShowDoc = null;

    // richiesta di firma
    private String docName, signType, multiple, dayToExpire, dataSource, data, dataURL;
    private boolean viewSaveDoc, saveEnv, includeTime;
    private File tmpDataFile = null;
    private String tmpDataFileExt = null;

    // scelta del token
    private String tokenType = "DoNotCare";
    private boolean tokenSoftSia = false;
    private String[] pkcs11ID = null;
    private String defHWLib = null, defSWPos = null;
    private boolean cachePinStatus = false;
    private String cachedPin = null;

    // richiesta di certificato
    private int reqType = Const.REQ_TYPE_NONE;
    /**
     * Filled by setAuthWordRecord; aw is the hexadecimal auth word that the bit helpers below
     * decode.
     */
    private String aw, awStatus, awSerNum, awInvDate, awCertId, awAlias;

    //------------------------------------------------------------------
    //  Metodi implementati da Sign e Setup
    //------------------------------------------------------------------
    protected abstract void performTagParam();
    protected abstract void performedLogin();
    protected abstract void performTokenIdent();
    protected abstract void performedTokenIdent();
    protected abstract void requestTokenLogin();
    protected abstract void performedTokenLogin();
    protected abstract void performedPINChangeStart();
    protected abstract void showRevCode(String revCode);
    protected abstract void performingSign(int pos, String savepath);
    /**
     * Final report of an outcome code and message; performedAppletCapi and the warning window's
     * cancel action both end here.
     */
    protected abstract void performedApplet(int errCod, String msg);
    protected abstract boolean createEmptyToken();
    protected abstract void setPemEnvelope(String pemEnvelope);
    protected abstract String getPemEnvelope();

    //------------------------------------------------------------------
    //  Parametri e configurazione
    //------------------------------------------------------------------
    protected void loadTagParameterInHashTable() {
        // Queries every known name; getParameter returns null for names the tag lacks, and those
        // are skipped.
        for (int i = 0; i < TAG_PARAMS.length; i++) {
            String v = getParameter(TAG_PARAMS[i]);
            if (v != null)
                paramHT.put(TAG_PARAMS[i], v);
        }
        trace("tag parameters: " + paramHT.keySet());
    }

    /**
     * Returns the page value when present, else def; an empty page value is kept, not replaced by
     * def.
     */
    protected String getParam(String name, String def) {
        String v = (String) paramHT.get(name);
        return v == null ? def : v;
    }

    protected String getParameterHT(String name) {
        return (String) paramHT.get(name);
    }

    /**
     * Case-insensitive: "TRUE" or "True" count as true, any other text or a null default counts as
     * false.
     */
    protected boolean getParamTrue(String name, String def) {
        return "true".equalsIgnoreCase(getParam(name, def));
    }

    /** Valore della pagina, altrimenti quello di Config.properties */
    protected String getParamJar(String name) {
        // The page wins over the jar: the Config.properties value is only the default passed to
        // getParam, so config must already be loaded.
        return getParam(name, config.getString(name));
    }

    protected boolean getParamJarTrue(String name) {
        return "true".equalsIgnoreCase(getParamJar(name));
    }

    /** Valore della configurazione locale, "" se assente */
    protected String getCfgJar(String key) {
        // Missing keys give "" rather than null, so callers can trim or compare without a null
        // check.
        return locfg.getElement(key, "");
    }

    protected void setCfg(String key, String value) {
        locfg.setElement(key, value);
    }

    protected String getLocCfgPath() {
        // The local configuration file sits in the user's home directory, under the file name
        // given by Config.properties.
        return System.getProperty("user.home") + File.separator + config.getString("LocalConfig.filename");
    }

    protected String getTraceLogPath(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name).getPath();
    }

    protected int getTraceLevel() {
        try {
            // An empty or non-numeric level gives 0: "" throws NumberFormatException and falls to
            // the catch, while " 3 " is trimmed and yields 3.
            return Integer.parseInt(getCfgJar(ClientConfigFile.CFGK_DEBUG_LEVEL).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected void setTraceLevel() {
        debug = getTraceLevel() > 0;
    }

    protected String getVersion(String appletName, String version) {
        String v = appletName + " version " + version;
        trace(v);
        return v;
    }

    /** true se la JVM e' piu' vecchia del minimo in Config.properties (Java.minVersion) */
    protected boolean oldJvmVersion() {
        // Compares major versions only, so "1.8" against a minimum of "11" compares 8 with 11 and
        // reports an old JVM.
        return majorVersion(System.getProperty("java.specification.version"))
            < majorVersion(config.getString("Java.minVersion"));
    }

    private static int majorVersion(String v) {
        // Drops the legacy "1." prefix: "1.8.0" becomes "8.0".
        if (v.startsWith("1."))
            v = v.substring(2);
        int dot = v.indexOf('.');
        // Keeps the digits before the first dot: "8.0" gives 8, and "17" has no dot and gives 17.
        // A non-numeric major part throws NumberFormatException to the caller.
        return Integer.parseInt(dot < 0 ? v : v.substring(0, dot));
    }

    protected void setCurrentFont(String name, String size) {
        // size must be a decimal integer; otherwise NumberFormatException propagates and
        // currentFont keeps its previous value.
        currentFont = new Font(name, Font.PLAIN, Integer.parseInt(size));
    }

    public static Font getCurrentFont() {
        return currentFont;
    }

    protected StartupPanel newStartupPanel() {
        startupPanel = new StartupPanel();
        return startupPanel;
    }

    protected void setMessage(String msg) {
        // Messages sent before newStartupPanel has run are dropped without notice.
        if (startupPanel != null)
            startupPanel.setMessage(msg, true);
    }

    //------------------------------------------------------------------
    //  Utilita'
    //------------------------------------------------------------------
    public static int showConfirmDialog(Component parent, String msg, String title, int optionType, int messageType) {
        return JOptionPane.showConfirmDialog(parent, msg, title, optionType, messageType);
    }

    public static void delFile(File f) {
        // A file that cannot be deleted now is scheduled for deletion when the JVM exits; null or
        // nonexistent files are ignored.
        if (f != null && f.exists() && !f.delete())
            f.deleteOnExit();
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Takes ownership of both streams: they are closed in the finally block even when reading
        // or writing throws.
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    //------------------------------------------------------------------
    //  Richiesta ed esito
    //------------------------------------------------------------------
    protected void setParamNoPost(String value) {
        // Only a case-insensitive "true" enables it; null or any other value clears it.
        noPost = "true".equalsIgnoreCase(value);
    }

    protected boolean getParamNoPost() {
        return noPost;
    }

    protected void setSignPostURL(String url, String params) {
        signPostURL = url;
        signPostParams = params;
    }

    protected String getSignPostURL() {
        return signPostURL;
    }

    protected String getSignPostParams() {
        return signPostParams;
    }

    protected void setSetupPostURL(String url, String params) {
        setupPostURL = url;
        setupPostParams = params;
    }

    protected String getSetupPostURL() {
        return setupPostURL;
    }

    protected String getSetupPostParams() {
        return setupPostParams;
    }

    /**
     * Invia (form-encoded) i PostParams della pagina, il codice d'esito, la sua descrizione e,
     * per la firma, la busta PEM. Il server risponde con l'indirizzo della pagina da mostrare.
     */
    protected void postData(String url, boolean sign, String postParams, boolean noPost,
                            File envelope, int errorCode, String errorDesc) throws Exception {
        // With no post, or no URL, nothing is sent and statusCode and urlShowDoc keep their
        // earlier values.
        if (noPost || url == null)
            return;
        StringBuffer body = new StringBuffer();
        // postParams is appended as given, without encoding, so it must arrive already
        // form-encoded; "id=7" yields a body starting "id=7&ErrorCode=".
        if (postParams != null)
            body.append(postParams).append('&');
        body.append("ErrorCode=").append(PostMessages.errToString(errorCode));
        if (errorDesc != null)
            body.append("&ErrorDesc=").append(URLEncoder.encode(errorDesc, "UTF-8"));
        // The envelope is sent only for signing requests; it is read whole from disk and
        // URL-encoded as UTF-8.
        if (sign && envelope != null)
            body.append("&Envelope=").append(URLEncoder.encode(
                Util.newString(Util.readFile(envelope.getPath())), "UTF-8"));
        trace("[postData] posting to " + url);

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = con.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // Stored before the status check, so getStatusCode reports the code even when the next
        // line throws for a 4xx or 5xx reply.
        statusCode = con.getResponseCode();
        trace("[postData] HTTP status " + statusCode);
        if (statusCode >= 400)
            throw new IOException("HTTP " + statusCode + " " + con.getResponseMessage());
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        // copyFile closes the response stream after reading it fully.
        copyFile(con.getInputStream(), resp);
        // The trimmed reply body is the address of the page to show; an empty body becomes null,
        // so showDoc then does nothing.
        urlShowDoc = resp.toString("UTF-8").trim();
        if (urlShowDoc.length() == 0)
            urlShowDoc = null;
    }

    protected void showDoc() throws Exception {
        // Does nothing unless a previous postData received a non-empty address; a malformed
        // address throws MalformedURLException.
        if (urlShowDoc != null)
            getAppletContext().showDocument(new URL(urlShowDoc));
    }

    protected int getStatusCode() {
        return statusCode;
    }

    protected String getUrlShowDoc() {
        return urlShowDoc;
    }

    /** Converte un errore del token in un codice d'esito, come PersCardWK */
    protected void performedAppletCapi(CapiException e) {
        String msg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
        int code;
        // Listed token error codes fall into three specific outcomes, and for those the message
        // from ApiMessages is passed on unchanged.
        switch (e.getErrorCode()) {
        case 2003: case 2007: case 2008: case 2010:
            code = PostMessages.ERROR_PIN_BLOCKED;
            break;
        case 10000: case 10010: case 10011: case 10012: case 10013:
            code = PostMessages.ERROR_TK_NOT_FOUND;
            break;
        case 10023: case 10025:
            code = PostMessages.ERROR_CERTNOTFOUND;
            break;
        default:
            code = PostMessages.ERROR_CAPI_OTHER;
            // Any other code becomes ERROR_CAPI_OTHER, and the outcome text plus the numeric token
            // code are put before the message, as in "<outcome text> 1234: <token text>".
            msg = PostMessages.errorString(code, true) + " " + e.getErrorCode() + ": " + msg;
        }
        performedApplet(code, msg);
    }

    //------------------------------------------------------------------
    //  Richiesta di firma
    //------------------------------------------------------------------
    protected void setSignRecord(String docName, boolean viewSaveDoc, boolean saveEnv,
                                 boolean includeTime, String signType, String multiple,
                                 String dayToExpire, String dataSource, String data, String dataURL) {
        this.docName = docName;
        this.viewSaveDoc = viewSaveDoc;
        this.saveEnv = saveEnv;
        this.includeTime = includeTime;
        this.signType = signType;
        this.multiple = multiple;
        this.dayToExpire = dayToExpire;
        this.dataSource = dataSource;
        this.data = data;
        this.dataURL = dataURL;
    }

    protected String getDocName() {
        return docName;
    }

    protected boolean guiDoc() {
        return viewSaveDoc;
    }

    protected boolean guiEnv() {
        return saveEnv;
    }

    protected boolean hasTime() {
        return includeTime;
    }

    protected boolean isDetach() {
        // Any other signType, including null, makes this false.
        return "detached".equalsIgnoreCase(signType);
    }

    /** Sign.Multiple=ext: nuova busta che contiene quella esistente */
    protected boolean isExt() {
        return "ext".equalsIgnoreCase(multiple);
    }

    /**
     * An absent or non-numeric Sign.DayToExpire gives 0; catching Exception also covers a null
     * value, whose trim throws NullPointerException.
     */
    protected int expirDays() {
        try {
            return Integer.parseInt(dayToExpire.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    protected String getSignDataSource() {
        return dataSource;
    }

    protected String getSignDataArgs() {
        // With data source "URL" (any case) the arguments are the data URL, otherwise the inline
        // data value.
        return "URL".equalsIgnoreCase(dataSource) ? dataURL : data;
    }

    /**
     * Overwrites only data, so when the source is URL getSignDataArgs still returns the URL.
     */
    protected void setSignDataArgs(String data) {
        this.data = data;
    }

    protected void setTmpDataFile(File f) {
        tmpDataFile = f;
    }

    protected File getTmpDataFile() {
        return tmpDataFile;
    }

    protected void setTmpDataFileExt(String ext) {
        tmpDataFileExt = ext;
    }

    protected String getTmpDataFileExt() {
        return tmpDataFileExt;
    }

    //------------------------------------------------------------------
    //  Scelta del token
    //------------------------------------------------------------------
    protected void setTokenType(String type) {
        tokenType = type;
    }

    protected String getTokenType() {
        return tokenType;
    }

    protected void setTokenSoftSia(boolean sia) {
        tokenSoftSia = sia;
    }

    protected boolean getTokenSoftSia() {
        return tokenSoftSia;
    }

    protected void setPKCS11ID(String ids) {
        // A null list clears any earlier IDs.
        if (ids == null) {
            pkcs11ID = null;
            return;
        }
        // Splits on commas and trims each entry: "a, b ,c" gives ["a", "b", "c"], while an empty
        // string gives one empty entry.
        pkcs11ID = ids.split(",");
        for (int i = 0; i < pkcs11ID.length; i++)
            pkcs11ID[i] = pkcs11ID[i].trim();
    }

    protected String[] getPKCS11ID() {
        return pkcs11ID;
    }

    protected void setDefHWLib(String lib) {
        defHWLib = lib;
    }

    protected String getDefHWLib() {
        return defHWLib;
    }

    protected void setDefSWPos(String pos) {
        defSWPos = pos;
    }

    protected String getDefSWPos() {
        return defSWPos;
    }

    /**
     * Imposta creds con gli alias delle credenziali di firma del token; con JS.useSameSigner o
     * JS.autoSelect e un alias tenuto da una firma precedente, solo quello.
     */
    protected void getTokenCreds() {
        String[] kept = null;
        // Same-signer takes precedence: autoSelect is only checked when no same-signer list
        // applied.
        if (getParamTrue("JS.useSameSigner", "false"))
            kept = credsforSameSigner;
        if (kept == null && getParamTrue("JS.autoSelect", "false"))
            kept = credsforAutoSelect;
        // A kept list replaces creds directly and the token is not queried.
        if (kept != null) {
            creds = kept;
            return;
        }
        Vector v = new Vector();
        try {
            // tk must already be initialized; each listed alias is kept only if its key usage has
            // bit 0 set.
            String[] all = tk.listObjects(null, (byte) 4);
            for (int i = 0; all != null && i < all.length; i++)
                if ((tk.getKeyUsage(all[i]) & 1) != 0)
                    v.addElement(all[i]);
        } catch (CapiException e) {
            // A token error is only traced: creds then holds the aliases collected before the
            // error, possibly none.
            trace("[getTokenCreds] " + ApiMessages.getMsg(e.getErrorCode(), e.getMessage()));
        }
        creds = new String[v.size()];
        v.copyInto(creds);
    }

    // PIN in cache
    protected void setCachePinStatus(String status) {
        cachePinStatus = CACHEPIN_CBCHECKED.equals(status);
    }

    protected boolean getCachePinStatus() {
        return cachePinStatus;
    }

    /** Salva il PIN (cifrato) in Sign.Last.cachedPin, o lo cancella */
    protected void saveCachePin(boolean status, String pin) throws Exception {
        // Disabling the cache, or a null PIN, writes "", which setCachedPin later reads as no
        // cached PIN.
        setCfg(ClientConfigFile.CFGK_LAST_CACHEDPIN, status && pin != null ? cypherXB(pin, true) : "");
    }

    /** Nessun PIN in cache se il valore salvato e' vuoto */
    protected void setCachedPin(String pin) {
        // Turns an empty value into null, so callers need only a null check.
        cachedPin = pin == null || pin.length() == 0 ? null : pin;
    }

    protected String getCachedPin() {
        return cachedPin;
    }

    /** Codifica reversibile (XOR e base64) del PIN salvato; null o "" restano tali */
    protected String cypherXB(String s, boolean encipher) {
        // Null and empty input are returned unchanged in both directions.
        if (s == null || s.length() == 0)
            return s;
        // The key is the bytes of this class's fully qualified name, 28 characters, so moving or
        // renaming the class makes saved PINs decode to different text.
        byte[] key = ActApplet.class.getName().getBytes();
        // Deciphering decodes base64 first, so a stored value that is not valid base64 throws
        // IllegalArgumentException.
        byte[] b = encipher ? Util.getBytes(s) : Base64.getDecoder().decode(s);
        // XOR is its own inverse: byte i uses key[i % 28], so the 29th byte reuses key[0], and
        // running the loop again restores the original bytes.
        for (int i = 0; i < b.length; i++)
            b[i] ^= key[i % key.length];
        return encipher ? Base64.getEncoder().encodeToString(b) : Util.newString(b);
    }

    //------------------------------------------------------------------
    //  Richiesta di certificato
    //------------------------------------------------------------------
    protected void setReqType(String type) {
        try {
            // Any non-numeric or null type leaves REQ_TYPE_NONE.
            reqType = Integer.parseInt(type);
        } catch (Exception e) {
            reqType = Const.REQ_TYPE_NONE;
        }
    }

    protected int getReqType() {
        return reqType;
    }

    protected void setAuthWordRecord(String aw, String status, String serialNumber,
                                     String invalidityDate, String certId, String alias) {
        this.aw = aw;
        this.awStatus = status;
        this.awSerNum = serialNumber;
        this.awInvDate = invalidityDate;
        this.awCertId = certId;
        this.awAlias = alias;
    }

    protected String getAW() {
        return aw;
    }

    protected String getAWStatus() {
        return awStatus;
    }

    protected String getAWSerNum() {
        return awSerNum;
    }

    protected String getAWInvDate() {
        return awInvDate;
    }

    protected String getAWCertId() {
        return awCertId;
    }

    protected String getAWAlias() {
        return awAlias;
    }

    protected boolean isAuthorized() {
        return Const.STATUS_AUT.equalsIgnoreCase(awStatus);
    }

    protected boolean isPublished() {
        return Const.STATUS_PUB.equalsIgnoreCase(awStatus);
    }

    protected boolean isPubIssued() {
        // True for published or issued status, compared case-insensitively.
        return isPublished() || Const.STATUS_ISS.equalsIgnoreCase(awStatus);
    }

    /** L'auth word e' un numero a 32 bit in esadecimale */
    private static int awBits(String authWord) {
        // Parsed as a long so hex values above 7FFFFFFF, such as FFFFFFFF, don't overflow, then
        // cut to the low 32 bits; null or non-hex text throws.
        return (int) Long.parseLong(authWord.trim(), 16);
    }

    /** Stesso ambiente, classe e profilo */
    protected boolean sameClass(String aw1, String aw2) {
        try {
            // Compares only the bits selected by MASK_ENVCLSPRF; any parse failure, including a
            // null auth word, yields false rather than throwing.
            return (awBits(aw1) & Const.MASK_ENVCLSPRF) == (awBits(aw2) & Const.MASK_ENVCLSPRF);
        } catch (Exception e) {
            return false;
        }
    }

    /** bit 0-1: 1 firma, 2 cifratura, 3 entrambe */
    protected int getUsageFromAW() {
        // Requires aw to be set to valid hex; for aw "6" (binary 0110) the usage is 2, encryption
        // only.
        return awBits(aw) & 3;
    }

    protected boolean isAWEncrypt() {
        // True for usage 2 or 3.
        return (getUsageFromAW() & 2) != 0;
    }

    /** bit 2-3: 0 DoNotCare, 1 PKCS11Token, 2 SoftToken */
    protected void getTokenTypeFromAW() {
        // A null aw counts as DoNotCare; for aw "6" the bits give (6 >> 2) & 3 = 1, PKCS11Token.
        int t = aw == null ? 0 : (awBits(aw) >> 2) & 3;
        // The value 3 has no token type of its own and falls back to DoNotCare.
        setTokenType(t == 1 ? ClientConfigFile.PKCS11_TK_TYPE
                   : t == 2 ? ClientConfigFile.SOFT_TK_TYPE : "DoNotCare");
    }

    private void trace(String msg) {
        SaveOutput.println("[ActApplet] " + msg);
    }
}
