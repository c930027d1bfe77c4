package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.SignedEnvelope;
import it.sellatec.ellips.capi.StreamSignedEnvelope;
import it.sellatec.ellips.capi.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Thread parallelo atto all'esecuzione delle funzionalita' di salvataggio del documento, della busta, di firma, oltre che di trasferimento dati da e verso applicazione remota
 */
public class SignDialogWK extends ThreadWorker {

    /**
     * Step codes passed to execute and setIcon; their order matters because stopWork marks as
     * failed every step from the failed one onward.
     */
    private static final int PREPARE_EXEC = 1;  //preparazione esecuzione
    protected static final int SAVE_DOC   = 2;  //salvataggio del documento
    protected static final int SIGN_DOC   = 3;  //generazione della busta
    protected static final int SAVE_ENV   = 4;  //salvataggio della busta
    protected static final int POST_ENV   = 5;  //trasferimento della busta
    private static final int STOP_EXEC    = 6;  //fine esecuzione

    private String errorMsg        = null;    //errore generico
    private CapiException capiExc  = null;    //eventuale eccezione scatenata dal driver
    private boolean abort_operation = false;  //flag immediata terminazione operazioni anche in corso
    private SignDialog parentDialog;          //riferimento all'oggetto di dialog stessa
    private int lastWrongOp = 0;              //prevede l'ultima operazione andata in errore al fine di
                                              //scegliere quali componenti attivare/disattivare

    private File pemenv;                      //file di salvataggio della busta
    private File fildat;                      //file dei dati relativi alla busta stessa

    private int credspos = -1;                //posizione del certificato con cui eseguire l'operazione
    private String savepath = null;           //path dove salvare il documento
    private boolean noPost = false;           //flag di trasferimento dati verso applicazione remota

    private File tmpfile = null;              //file temporaneo contenente il documento da firmare
    private File datfile = null;              //file temporaneo contenente i dati della busta gia esistente
    private File derfile = null;              //file temporaneo contenente la busta esistente convertita in formato DER
    private File pemfile = null;              //file temporaneo contenente la busta firmata in formato PEM
    private File envfile = null;              //file temporaneo contenente la busta firmata in formato DER
    private String   extfile = null;          //estensione che avra' il file temporaneo con il dato

    private StreamSignedEnvelope sse = null;  //busta in formato stream

    /**
     * metodo esecutore delle funzionalita', stabilisce la casistica con cui opera durante l'amministrazione della busta
     */
    protected void doWork() {

        execute(PREPARE_EXEC);

        //SAVE DOC
        if (parentDialog.parentApplet.guiDoc()) {
            execute (SAVE_DOC);
            parentDialog.setIcon(SignDialogWK.SAVE_DOC, true, false); //icona di lettura
            try {
                saveDoc();
                parentDialog.setIcon (SignDialogWK.SAVE_DOC, false, true); //icona di operazione andata
            } catch (CapiException ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                trace ("Capi " + ex.getErrorCode() + ": " + ex.getMessage());
                this.capiExc = ex;
                lastWrongOp = SignDialogWK.SAVE_DOC;
            } catch (Exception ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                trace ("Exception : " + ex.getMessage());
                this.errorMsg = ex.getMessage();
                lastWrongOp = SignDialogWK.SAVE_DOC;
            }
        }

        //se problemi o annullamento stop esecuzione
        if (lastWrongOp != 0 || abort_operation) {
           abort_operation = true;
           execute(STOP_EXEC);
           return;
        }

        //SIGN DOC
        execute (SIGN_DOC);
        parentDialog.setIcon(SignDialogWK.SIGN_DOC, true, false); //icona di lettura
        try {
            signDoc();
            // The PEM text is read into memory here because finalize later deletes pemfile; the
            // applet keeps its own copy.
            String pemSignEnvelope = Util.newString(Util.readFile(pemfile.toString()));
            parentDialog.parentApplet.setPemEnvelope(pemSignEnvelope);
            parentDialog.setIcon (SignDialogWK.SIGN_DOC, false, true); //icona di operazione andata
        } catch (CapiException ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
            trace ("Capi " + ex.getErrorCode() + ": " + ex.getMessage());
            this.capiExc = ex;
            lastWrongOp = SignDialogWK.SIGN_DOC;
        } catch (Exception ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
            trace ("Exception : " + ex.getMessage());
            this.errorMsg = ex.getMessage();
            lastWrongOp = SignDialogWK.SIGN_DOC;
        }

        //se problemi o annullamento stop esecuzione
        if (lastWrongOp != 0 || abort_operation) {
           abort_operation = true;
           execute(STOP_EXEC);
           return;
        }

        //SAVE ENV
        if (parentDialog.parentApplet.guiEnv()) {
            execute(SAVE_ENV);
            parentDialog.setIcon(SignDialogWK.SAVE_ENV, true, false); //icona di lettura
            try {
                saveEnv();
                parentDialog.setIcon(SignDialogWK.SAVE_ENV, false, true); //icona di operazione andata
            } catch (CapiException ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                trace ("Capi " + ex.getErrorCode() + ": " + ex.getMessage());
                this.capiExc = ex;
                lastWrongOp = SignDialogWK.SAVE_ENV;
            } catch (Exception ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                trace ("Exception : " + ex.getMessage());
                this.errorMsg = ex.getMessage();
                lastWrongOp = SignDialogWK.SAVE_ENV;
            }
        }

        //se problemi o annullamento stop esecuzione
        if (lastWrongOp != 0 || abort_operation) {
           abort_operation = true;
           execute(STOP_EXEC);
           return;
        }

        //POST ENV
        execute(POST_ENV);
        parentDialog.setIcon(SignDialogWK.POST_ENV, true, false); //icona di lettura
        try {
            postEnv();
            parentDialog.setIcon(SignDialogWK.POST_ENV, false, true); //icona di operazione andata
        } catch (IOException ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
            trace ("Exception : " + ex.getMessage());
            this.errorMsg = ActApplet.dictionary.getString("Sign.error.connection");
            lastWrongOp = SignDialogWK.POST_ENV;
        } catch (Exception ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
            trace ("Exception : " + ex.getMessage());
            this.errorMsg = ex.getMessage();
            lastWrongOp = SignDialogWK.POST_ENV;
        }

        //se problemi stop esecuzione
        if (lastWrongOp != 0) {
           abort_operation = true;
           execute(STOP_EXEC);
           return;
        }

        //FINE ESECUZIONE
        execute(STOP_EXEC);
    }

    /**
     * imposta i valori di avvio della funzionalita'
     */
    protected void swingFunctions() {
        switch(execType) {
        case PREPARE_EXEC: //preparazione esecuzione
            trace("[swingFunctions]PREPARE_EXEC Done.");
            break;
        case SAVE_DOC: //salvataggio del doc
            parentDialog.parentApplet.setMessage(ActApplet.dictionary.getString("SignDialog.jLabelSaveDocStatus.text"));
            break;
        case SIGN_DOC: //generazione della busta
            parentDialog.parentApplet.setMessage(ActApplet.dictionary.getString("SignDialog.jLabelSignDocStatus.text"));
            break;
        case SAVE_ENV : //salvataggio della busta
            parentDialog.parentApplet.setMessage(ActApplet.dictionary.getString("SignDialog.jLabelSaveEnvStatus.text"));
            break;
        case POST_ENV:  //trasferimento  della busta
            parentDialog.parentApplet.setMessage(ActApplet.dictionary.getString("SignDialog.jLabelPostEnvStatus.text"));
            break;
        case STOP_EXEC: //fine esecuzione
            stopWork();
            break;
        }
    }

    /**
     * completa l'esecuzione di funzionalita' e avverte dialog di stato operazioni della sua fine
     */
    private void stopWork() {
        //termina esecuzioni
        this.finalize();

        //ANNULLA ESECUZIONE (ERRORE)
        if (abort_operation) {
            // The missing breaks are deliberate: a failure at one step also marks every later step
            // as failed, so SIGN_DOC failing turns SIGN_DOC, SAVE_ENV and POST_ENV red while
            // SAVE_DOC keeps its OK icon.
            switch (lastWrongOp) {
            case SignDialogWK.SAVE_DOC: //SAVE_DOC in errore
                parentDialog.setIcon(SignDialogWK.SAVE_DOC,   false, false); //icona di operazione fallita
                //prosegue marcando in errore anche le operazioni successive
            case SignDialogWK.SIGN_DOC: //SIGN_DOC in errore
                parentDialog.setIcon(SignDialogWK.SIGN_DOC,   false, false); //icona di operazione fallita
                //prosegue marcando in errore anche le operazioni successive
            case SignDialogWK.SAVE_ENV: //SAVE_ENV in errore
                parentDialog.setIcon(SignDialogWK.SAVE_ENV,   false, false); //icona di operazione fallita
                //prosegue marcando in errore anche le operazioni successive
            case SignDialogWK.POST_ENV: //POST_ENV in errore
                parentDialog.setIcon(SignDialogWK.POST_ENV,   false, false); //icona di operazione fallita
            }
            //avvisa per posting terminato
            if (capiExc != null) {
                parentDialog.parentApplet.performedAppletCapi (capiExc);
            } else {
                // 98 is the result code used for any failure that is not a CapiException; 0 below
                // means success.
                parentDialog.parentApplet.performedApplet(PostMessages.ERROR_OTHER, errorMsg);
            }
            return;
        }

        // ESECUZIONE TERMINATA CON BUON FINE

        //avvisa per posting terminato
        parentDialog.parentApplet.performedApplet(PostMessages.ERROR_NONE, null);
    }

    // costruttore
    public SignDialogWK(SignDialog parentDialog, int credspos,String savepath,boolean noPost) {
        this.parentDialog = parentDialog;
        this.credspos = credspos;
        this.savepath = savepath;
        this.noPost = noPost;
        this.tmpfile = parentDialog.parentApplet.getTmpDataFile();
        this.extfile = parentDialog.parentApplet.getTmpDataFileExt();
    }

    /**
     * arresta l'esecuzione corrente
     */
    public void stopExec() {
        abort_operation = true;
        errorMsg = null;
    }

    /**
     * ricostruisce i dati relativi alla busta inserendo anche il nuovo firmatario, restituisce true se i dati hanno potuto essere
     * decodificati (busta non detached), false altrimenti
     */
    private boolean add2env(File env, String prefix) throws CapiException {
        //converte l'eventuale busta PEM in DER
        boolean pemheader = pem2der(env);
        //ricostruisce i dati relativi alla busta inserendo anche il nuovo firmatario
        try {
            datfile = File.createTempFile("dat", prefix);
            trace("parsing a DER format...");
            InputStream dataBuffer;
            // When the PEM-to-DER conversion succeeded the parsed stream is derfile, otherwise the
            // raw file is tried as DER.
            if (pemheader) dataBuffer = new FileInputStream(derfile);
            else           dataBuffer = new FileInputStream(env);
            sse = new StreamSignedEnvelope (dataBuffer, new FileOutputStream (datfile));
            trace("OK env is DER: data saved in " + datfile);
            // In external mode the extracted data are discarded and a fresh envelope is built, so
            // the method reports that it did not add to an existing envelope.
            if (parentDialog.parentApplet.isExt()) {
                //diventato Ext data inutile
                ActApplet.delFile(datfile);
                // Mode 2 builds a detached envelope and mode 1 an attached one.
                sse = new StreamSignedEnvelope (parentDialog.parentApplet.isDetach() ? 2 : 1); //2 = detached, 1 = attached
                return false;
            } else {
                return true;
            }
        } catch (IOException ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
            ActApplet.delFile(datfile);
        } catch (CapiException ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
            ActApplet.delFile(datfile);
        }

        //creazione nuova busta anche non detach
        trace("Constructing a new Signed Envelope from data...");
        sse = new StreamSignedEnvelope(parentDialog.parentApplet.isDetach() ? 2 : 1); //2 = detached, 1 = attached
        return false;
    }

    /**
     * converte la busta in formato DER (decodifica base64, eliminando gli eventuali headers PEM ---- BEGIN ---),
     * restituisce true se la conversione e' riuscita
     */
    private boolean pem2der(File env) {
        boolean res=false;
        File noHeadersFile=null;
        try {
            noHeadersFile = File.createTempFile("pem", ".p7m");
            derfile = File.createTempFile("env", ".der");
            // A true return means PEM headers were found and stripped into noHeadersFile, which is then
            // Base64-decoded; otherwise the whole file is decoded as Base64.
            if (Util.fromPemString(new FileInputStream(env), new FileOutputStream(noHeadersFile), true)) {
                trace ("Headers found");
                Util.base64Decode(new FileInputStream(noHeadersFile), new FileOutputStream(derfile), true);
            } else {
                Util.base64Decode(new FileInputStream(env), new FileOutputStream(derfile), true);
            }
            // Any exception leaves res false; derfile may still exist and is removed later by
            // finalize.
            res = true;
        } catch (CapiException ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
        } catch (Exception ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
        } finally {
            // The intermediate file is always deleted, whether decoding succeeded or not.
            ActApplet.delFile(noHeadersFile);
        }
        return res;
    }

    /**
     * elimina eventuali file temporanei rimasti
     */
    public void finalize() {
        ActApplet.delFile(pemfile);
        ActApplet.delFile(datfile);
        ActApplet.delFile(tmpfile);
        ActApplet.delFile(derfile);
        ActApplet.delFile(envfile);
        ActApplet.delFile(getDat());
        ActApplet.delFile(getEnv());
        // Also deletes the applet's temporary data file, which may be the same file as tmpfile;
        // deleting it twice is expected here.
        ActApplet.delFile(parentDialog.parentApplet.getTmpDataFile());
    }

    /**
     * salva il documento nel path di salvataggio, se il file esiste salva quello nuovo con un nome contenente data e ora
     */
    private void saveDoc() throws CapiException, Exception {
        //salva file sul disco
        String doc_name = parentDialog.parentApplet.getDocName();
        File docfile    = new File(savepath + File.separator + doc_name);
        //se file esiste crea nuovo
        if (docfile.exists()) {
            //genera un nuovo nome per il documento
            trace ("renaming existent doc. " + docfile.toString());
            // The timestamp is inserted before the extension: "doc.pdf" becomes for example
            // "doc_20240101_120000_000.pdf"; a name with no dot just gets the suffix appended.
            String str_date = Util.formatDate(new Date(), "_yyyyMMdd_HHmmss_SSS");
            trace ("date formatted to " + str_date);
            int last_pos    = doc_name.lastIndexOf('.');
            if (last_pos == -1)
              docfile = new File (savepath + File.separator + doc_name + str_date);
            else
              docfile = new File (savepath + File.separator + doc_name.substring(0, last_pos) +
                                str_date + doc_name.substring(last_pos));
        }
        trace ("saving doc. " + docfile.toString());
        // Rejects a document name that resolves outside savepath, for example one containing
        // "../", before anything is written.
        checkInSavePath(docfile);
        ActApplet.copyFile(new FileInputStream(tmpfile), new FileOutputStream(docfile));
        try {
          // Failing to remember the last path is ignored, so the save itself still counts as
          // successful.
          parentDialog.parentApplet.setCfg("Sign.Last.EnvPath", new File(savepath).getCanonicalPath().replace('\\','/'));
        }
        catch (Exception ex) {
        }
    }

    /**
     * firma il documento con il certificato selezionato, chiude la sessione
     * e salva la busta in un file temporaneo
     */
    private void signDoc() throws CapiException, Exception {
      /* gestisce l'opzione hash */
      if (parentDialog.parentApplet.getSignDataSource().equalsIgnoreCase("Hash")) {
          envfile = null;
          // In Hash mode the envelope is always detached and built in memory from the whole file
          // content, with no PIN retry loop.
          int hashId = 2;  //algoritmo di hash
          int mode = 2;    //busta detached
          SignedEnvelope aenv = new SignedEnvelope(mode);
          // Settiamo i dati da firmare
          byte [] bData = iaik.utils.Util.toByteArray (Util.newString(Util.readFile(tmpfile.getAbsolutePath())));
          aenv.setData (bData, hashId);
          aenv.addSigner (ActApplet.creds[credspos], parentDialog.parentApplet.hasTime());
          try {
            ActApplet.tk.logout();
          }
          catch (CapiException ex) {
            trace (ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage()));
          }
          pemfile = File.createTempFile("envpem", ".p7m");
          // Salviamo la busta
          Util.saveToFile(Util.getBytes(aenv.getEncoded()), pemfile.getAbsolutePath());
          trace ("saved envelope :" + pemfile.toString());
          trace ("from  data     :" + tmpfile.toString());
          setEnv(pemfile, tmpfile);
      }
      else    // firma non hash
      {
          boolean addsign = false;
          int counterPinStrongSigning = 3;
          boolean loop_strongsign = false;
          // Retries the signature while the user accepts, starting from 3 attempts; each retry
          // rebuilds envfile and the envelope from scratch.
          do {
              loop_strongsign = false;
              try {
                  envfile = File.createTempFile("envout", ".der");
                  //ricostruisce i dati relativi alla busta inserendo anche il nuovo firmatario
                  addsign = add2env(tmpfile, extfile);
                  if (addsign) {
                      trace("adding signer to envelope ...");
                      sse.addSigner(ActApplet.creds[credspos], parentDialog.parentApplet.hasTime(), new FileInputStream(datfile), new FileOutputStream(envfile));
                      trace("Counter Pin strong signing: " + counterPinStrongSigning);
                      // Setting the counter to 0 ends the loop after a successful signature,
                      // whatever loop_strongsign holds.
                      counterPinStrongSigning = 0;
                  }
                  else {
                      trace("adding signer to new envelope ...");
                      sse.addSigner (ActApplet.creds[credspos], parentDialog.parentApplet.hasTime(), new FileInputStream(tmpfile), new FileOutputStream(envfile));
                      trace("Counter Pin strong signing: " + counterPinStrongSigning);
                      counterPinStrongSigning = 0;
                  }
              } catch (CapiException ex) {
                  // Error 2001 is the one case handled as a wrong strong-signing PIN; every other
                  // CapiException ends signing at once.
                  if (ex.getErrorCode() == 2001) {
                      trace("Failed inserting strong signing PIN");
                      // The dialog shows counterPinStrongSigning-1 as the attempts left, e.g. 2
                      // after the first wrong PIN; showConfirmDialog returning 0 means YES. With no
                      // attempt left the error ends signing like a NO.
                      int ret = ActApplet.showConfirmDialog(parentDialog, ActApplet.dictionary.getString("SignDialog.strongSigning.wrongPin")  + (counterPinStrongSigning-1), ActApplet.dictionary.getString("SignDialog.Title.text"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                      if (ret == JOptionPane.YES_OPTION && counterPinStrongSigning > 1){ // yes
                          counterPinStrongSigning--;
                          loop_strongsign = true;
                      }
                      else {
                          throw ex;
                      }
                  }
                  else {
                      throw ex;
                  }
              } catch (Exception ex) {
                  throw ex;
              }
          } while (counterPinStrongSigning>=1 && loop_strongsign);
          // The token session is closed even though signing may have ended; a logout failure is
          // only traced, never propagated.
          try {
              ActApplet.tk.logout();
          }
          catch (CapiException ex) {
              trace (ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage()));
          }
          pemfile = File.createTempFile("envpem", ".p7m");
          Util.base64Encode(new FileInputStream(envfile), new FileOutputStream(pemfile));
          // Salviamo la busta
          if (addsign) {
              trace("saved envelope :" + pemfile.toString());
              trace("from  envelope :" + datfile.toString());
              setEnv(pemfile, datfile);
              ActApplet.delFile(tmpfile);
          }
          else {
              trace("saved envelope :" + pemfile.toString());
              trace("from  data     :" + tmpfile.toString());
              setEnv(pemfile, tmpfile);
              ActApplet.delFile(datfile);
          }
      }
    }

    /**
     * salva la busta nel path di salvataggio, se il file esiste salva quella nuova con un nome contenente data e ora
     */
    private void saveEnv() throws CapiException, Exception {
        //salva file sul disco
        String doc_name = parentDialog.parentApplet.getDocName();
        File docfile    = new File(savepath + File.separator + doc_name + ".p7m");
        //se file esiste crea nuovo
        if (docfile.exists()) {
            //genera un nuovo nome per la busta
            trace ("renaming existent env. " + docfile.toString());
            String str_date = Util.formatDate(new Date(), "_yyyyMMdd_HHmmss_SSS");
            trace ("date formatted to " + str_date);
            // Unlike saveDoc, the timestamp goes before the ".p7m" suffix that is appended to the
            // full document name.
            docfile = new File (savepath + File.separator + doc_name + str_date  + ".p7m");
        }
        trace ("saving doc. " + docfile.toString());
        checkInSavePath(docfile);
        ActApplet.copyFile(new FileInputStream(getEnv()), new FileOutputStream(docfile));
        try {
          parentDialog.parentApplet.setCfg("Sign.Last.EnvPath", new File(savepath).getCanonicalPath().replace('\\','/'));
        }
        catch (Exception ex) {
        }
    }

    /**
     * verifica che il file indicato si trovi all'interno del path di salvataggio
     */
    private void checkInSavePath(File f) throws IOException {
        String base = new File(savepath + File.separator).getCanonicalPath();
        // Adding a trailing separator stops a sibling folder such as "/save2" from matching the
        // base "/save".
        if (!base.endsWith(File.separator)) base = base + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid document name: " + parentDialog.parentApplet.getDocName());
        }
    }

    /**
     * effettua il post della busta al termine delle operazioni firma, salvataggio busta e documento sul disco
     */
    private void postEnv() throws Exception {
        // The post is made even when noPost is true; the flag is passed to postData, which decides
        // whether to actually send.
        parentDialog.parentApplet.postData(parentDialog.parentApplet.getSignPostURL(), true, parentDialog.parentApplet.getSignPostParams(), noPost, getEnv(), 0, null);
    }

    /**
     * salva i percorsi dei files
     *
     * @param pemenv file di salvataggio della busta
     * @param fildat file dei dati relativi alla busta
     */
    private void setEnv(File pemenv, File fildat) {
        this.pemenv = pemenv;
        this.fildat = fildat;
    }

    /**
     * restituisce il file dove e' stata salvata la busta
     *
     * @return file salvataggio busta
     */
    private File getEnv() {
        return pemenv;
    }

    /**
     * restituisce il file dove e' stato salvati dati relativi alla busta, puo' essere anche nullo se la busta e' detached
     *
     * @return file dati
     */
    private File getDat() {
        return fildat;
    }

    private void trace(String msg) {
        SaveOutput.println("[SignDialogWK]" + msg);
    }

}
