package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.EncryptedEnvelope;
import it.sellatec.ellips.capi.StreamEncryptedEnvelope;
import it.sellatec.ellips.capi.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Provides various services to deal with Encrypted Envelopes. It lets to
 * load, create and save envelopes in DER and PEM format.
 * Mainly, it lets to encrypt data, decrypt data and add/list recipients.
 */
public class CiphEnvelope {
    /** If the object deal with streams this flag is set. */
    private boolean stream  = false;
    /** Prefix used to build the temporary file names. */
    private String tmpDir   = null;

    /** Instance of an encrypted envelope object. */
    private EncryptedEnvelope envelope        = null;
    /** Instance of an encrypted envelope stream object. */
    private StreamEncryptedEnvelope s_envelope;

    /**
     * Set only by the fallback path of load; when true, free() deletes dataFileName, so it must
     * never be true for a file the caller owns.
     */
    private boolean dataIsTmp      = false;
    private String dataFileName    = null;
    private String tmpFileName     = null;
    private String tmpNoHeadersFileName     = null;

    /*----------------------------------------------------------------------
     Constructor
    ----------------------------------------------------------------------*/
    public CiphEnvelope(){
        // stream is always false at this point, so this always reports NORMAL; load sets it once
        // the stream envelope has parsed the file.
        trace("Envelope in " + (stream? "STREAM" : "NORMAL") + " format");

    }
  /*----------------------------------------------------------------------
  Encryption operations
  ----------------------------------------------------------------------*/
    /**
    Set the file that will be encrypted.

    @param filename			Filename containing the data to encrypt.
    @exception Exception
    */
    public void setData(String filename) throws CapiException {
        trace("[setData] Reading data from file " + filename );
        // The whole file is read into memory; the stream envelope path exists for inputs too large
        // for this.
        byte[] bytes = Util.readFile(filename);
        envelope = new EncryptedEnvelope();
        envelope.setData(bytes);
        dataFileName = filename;
        // The caller owns this file, so free() must not delete it.
        dataIsTmp = false;;
    }

    /**
     * Tries, in order, PEM text, DER bytes (re-encoded to base64 for the parser), then the stream
     * envelope as DER and as PEM. With strict set, the first parse error is rethrown instead of
     * falling through. Returns false only when no form could be parsed, leaving a fresh stream
     * envelope on the data file.
     */
    public boolean load(String filename, boolean strict) throws CapiException{
        boolean ret;
        byte[] bytes = Util.readFile(filename);
        try{
            trace("Constructing the Encrypted Envelope in PEM format...");
            // The bytes are decoded with the platform default charset; PEM is ASCII, so this holds
            // for any common charset.
            envelope = new EncryptedEnvelope(new String(bytes));
            ret = true;
        } catch (CapiException ex2){
            if (SaveOutput.isLogginActive()) ex2.printStackTrace();
            try{
                trace("Constructing the Encrypted Envelope in DER format...");
                // The parser accepts only base64 text, so raw DER bytes are encoded before being
                // passed in.
                envelope = new EncryptedEnvelope(new String(Util.base64Encode(bytes)));
                ret = true;
            } catch (CapiException ex3){
                if (SaveOutput.isLogginActive()) ex3.printStackTrace();
                // The PEM error is rethrown, not the DER one, so the caller sees the first
                // failure.
                if (strict)
                    throw ex2;

                trace("Constructing a new Signed Envelope from data...");
                // Reached only in non-strict mode: the file is kept as plain data for a new
                // envelope.
                envelope = new EncryptedEnvelope();
                envelope.setData(bytes);
                // Both names come from currentTimeMillis, so two calls in the same millisecond
                // differ only by their extension.
                tmpFileName = getTmpName("tmp");
                tmpNoHeadersFileName = getTmpName("b64");

                try{
                    try{
                        trace("Constructing the Stream Encrypted Envelope in DER format...");
                        s_envelope = new StreamEncryptedEnvelope(new FileInputStream(filename));
                        trace("OK env is DER");
                        ret = true;
                    } catch (CapiException ex4){
                        if (SaveOutput.isLogginActive()) ex4.printStackTrace();
                        try{
                            // Strips PEM header lines into tmpNoHeadersFileName; true means
                            // headers were present and the remaining base64 body still needs
                            // decoding.
                            if (Util.fromPemString(new FileInputStream(filename), new FileOutputStream(tmpNoHeadersFileName), true)) {
                                trace("Headers found");
                                Util.base64Decode(new FileInputStream(tmpNoHeadersFileName), new FileOutputStream(tmpFileName));
                            }else{
                                // No headers were found, so the whole file is treated as a bare
                                // base64 body and decoded directly.
                                delFile(tmpNoHeadersFileName);
                                trace("Constructing the Encrypted Envelope in PEM format...");
                                Util.base64Decode(new FileInputStream(filename), new FileOutputStream(tmpFileName));
                            }
                            s_envelope = new StreamEncryptedEnvelope(new FileInputStream(tmpFileName));
                            trace("OK env is PEM");
                            ret = true;
                        } catch (CapiException ex5){
                            if (SaveOutput.isLogginActive()) ex5.printStackTrace();
                            if (strict)
                                throw ex4;
                            ret = false;
                        }
                    }
                } catch (CapiException ex7){
                    // Rethrown unchanged so the strict-mode exceptions above get past the broader
                    // catch below.
                    throw ex7;
                } catch (FileNotFoundException ex8){
                    if (SaveOutput.isLogginActive()) ex8.printStackTrace();
                    ret = false;
                } catch (Exception ex9){
                    if (SaveOutput.isLogginActive()) ex9.printStackTrace();
                    ret = false;
                } finally{
                    // Runs on every path, so the decoded temp files never outlive load; the
                    // streams opened on them are not closed here.
                    delFile(tmpFileName);
                    delFile(tmpNoHeadersFileName);
                }

                // The parsed stream envelope is the one the operations use from now on
                stream = ret;

                // No envelope could be parsed: start a new one on the data file
                if (!ret) {
                    trace("Constructing a new Signed Envelope from data...");
                    // The original file becomes the data source for a later save in stream mode.
                    dataFileName = filename;
                    dataIsTmp = false;;
                    s_envelope = new StreamEncryptedEnvelope();
                }
            }
        }
        return ret;
    }

    /**
    Adds a Recipient to the envelope

    @param certificate  Certificate of the final user.
    @exception Exception
    */
    public void addRecipient(byte[] certificate) throws CapiException {
        if(!stream)
            envelope.addRecipient(certificate);
        else
            s_envelope.addRecipient(certificate);
    }

    /**
    Adds a Recipient to the envelope

    @param alias	Certificate alias on the token.
    @exception Exception
    */
    public void addRecipientFromToken(String alias) throws CapiException {
        if(!stream)
            envelope.addRecipientFromToken(alias);
        else
            s_envelope.addRecipientFromToken(alias);
    }

    /**
    Returns the encription algorithm used.

    @return String  return a string containing the encription algorithm used.
    @exception Exception
    */
    public String getEncryptionAlgorithm() throws CapiException {
        if(!stream)
            return envelope.getEncryptionAlgorithm();
        else
            return s_envelope.getEncryptionAlgorithm();

    }

    /**
    Return an array of the Recipients certificates.

    @param tokenName    Name of the token used.
    @return             An array of the Recipients certificates.
    @exception Exception
    */
    public String[] listRecipients(String tokenName) throws CapiException {
        if(!stream)
            return envelope.listRecipients(tokenName);
        else
            return s_envelope.listRecipients(tokenName);
    }

    /**
    Saves the envelope to filename.

    @param filename     Name of the file in which data is to be saved.
    @param isPEMfrmat   If is true the file will be saved in PEM format.
    @exception Exception
    */
    public void save(String filename, boolean isPEMfrmat) throws Exception {
        // In non-stream mode getEncoded returns PEM text; DER output is that text base64-decoded.
        if(!stream){
            if(isPEMfrmat){
                trace("saving in PEM format");
                Util.saveToFile(envelope.getEncoded().getBytes(), filename);
            }else{
                trace("saving in DER format");
                Util.saveToFile(Util.base64Decode(envelope.getEncoded().getBytes()), filename);
            }
        }else{
            //tmpFileName the temporary file in which we save the P7 data
            tmpFileName = getTmpName("pem");
            try {
                s_envelope.getEncoded(new FileInputStream(dataFileName), new FileOutputStream(tmpFileName));
            } catch (CapiException ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                // On a CAPI failure the target file is removed and the error is rethrown; other
                // exceptions only remove the temp file and fall through to the format step.
                delFile(filename);
                throw ex;
            } catch (Exception ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                delFile(tmpFileName);
            }
            if(isPEMfrmat){
                try{
                    trace("saving in PEM format");
                    Util.base64Encode(new FileInputStream(tmpFileName), new FileOutputStream(filename));
                } catch (CapiException ex2) {
                    if (SaveOutput.isLogginActive()) ex2.printStackTrace();
                    delFile(tmpFileName);
                    delFile(filename);
                    throw ex2;
                } catch (Exception ex2) {
                    if (SaveOutput.isLogginActive()) ex2.printStackTrace();
                    delFile(tmpFileName);
                    delFile(filename);
                }
            }else{
                trace("saving in DER format");
                copyFile(tmpFileName, filename);
            }
        }
    }

    /**
    Saves the data file (encrypted) to filename.

    @param filename     Name of the file in which data is to be saved.
    @exception Exception
    */
    public void saveData(String filename) throws CapiException {
        try{
            trace("Saving file " + filename );
            // Copies the data file byte for byte, with no encryption step in this method.
            Util.saveToFile(Util.readFile(dataFileName), filename);
            trace("File saved");
        } catch (CapiException ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
            delFile(filename);
            throw ex;
        }
    }

    /**
    Saves the decrypted data to filename.

    @param pin	PIN that can decypher the envelope.
    @param filename	Name of the file in which data is to be saved.
    @exception Exception
    */
    public void saveData(String pin, String filename) throws CapiException {
        // On failure the partial output file is deleted, so a failed decryption never leaves a
        // truncated plaintext file behind.
        if(!stream)
        {
            try
            {
                trace("Saving file " + filename );
                Util.saveToFile(envelope.decrypt(pin), filename);
                trace("File saved");
            } catch (CapiException ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                delFile(filename);
                throw (ex);
            }
        }else{
            try
            {
                trace("Saving file " + filename );
                s_envelope.decrypt(pin, new FileOutputStream(filename));
                trace("File saved");
            } catch (CapiException ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                delFile(filename);
                throw (ex);
            } catch (Exception ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace();
                // Non-CAPI errors, such as an unopenable output file, are swallowed after cleanup,
                // so the caller sees no failure.
                delFile(filename);
            }
        }
    }

    /**
    Deallocate all used resources.
    */
    public void free(){
            // The data file is deleted only when this object created it.
            if(dataIsTmp) delFile(dataFileName);
            delFile(tmpFileName);
    }

    /*----------------------------------------------------------------------
    Destructor -> try to exit in a clean way
    ----------------------------------------------------------------------*/
    public void finalize(){
        // Relies on the garbage collector, so cleanup time is not fixed; call free() directly for
        // timely deletion.
        free();
    }

    /*----------------------------------------------------------------------
    Utils
    ------------------------------------- ---------------------------------*/
    /**
    Gets the stream field

    @return true if object deals with streams.
    */
    protected boolean isStream(){
        return stream;
    }

    /**
    Simulates a temporary file name.

    @return The temporary file name.
    */
    private String getTmpName(String ext){
        // With a null tmpDir the prefix is the literal text "null", for example
        // "null~pem1700000000000", so the file lands in the working directory.
        return tmpDir + '~' + ext + System.currentTimeMillis();
    }

    /**
    Deletes filename if present.

    @param filename Name of the file that has to be deleted.
    */
    private void delFile(String filename){
        if(filename == null)
            return;
        trace("deleting file " + filename);
        try{
            File f = new File(filename);
            // If delete fails, the file is removed at JVM exit instead; deleteOnExit entries
            // cannot be undone.
            if (f.exists()) {
                //Try to delete it
                if (!f.delete()){
                    //If the file can't be deleted it is marked to be later deleted
                    f.deleteOnExit();
                }
            }else{
                trace("file doesn't exist");
            }
        } catch (Exception ex) {
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
        }
    }

    /**
    Does a copy of a file.

    @param srcFileName		Name of the file that has to be copied.
    @param dstFileName	Name of the file that will be copyed.
    @exception Exception
    */
    protected void copyFile(String srcFileName, String dstFileName)
        throws Exception {

        byte[] buf = new byte[1024] ;
        FileInputStream srcFile = null ;
        FileOutputStream dstFile = null ;

        try
        {
            // Open source file
            srcFile = new FileInputStream(srcFileName) ;

            // Open destination file
            try {
                // If the destination cannot be opened, dstFile stays null and the first write
                // (or the close) throws into the outer catch.
                dstFile = new FileOutputStream(dstFileName, false) ;
            } catch (FileNotFoundException ex) {
                if (SaveOutput.isLogginActive()) ex.printStackTrace() ;
            }

            byte[] buf2 = new byte[1024];


            int r;
            int i = 0;
            // read returns -1 at end of stream; a 0 return also stops the loop.
            while ((r = srcFile.read(buf2)) > 0) {
                try {
                    dstFile.write(buf2, 0, r);
                } catch (Exception ex) {
                    if (SaveOutput.isLogginActive()) ex.printStackTrace();
                    throw ex;
                }
            }

            dstFile.close();
            srcFile.close();

        }
        catch (Exception e)
        {
            if (SaveOutput.isLogginActive()) e.printStackTrace();
            // On any failure both files are closed, the partial destination is removed and the
            // exception goes on to the caller.
            try { if (dstFile != null) dstFile.close(); } catch (Exception ex) { }
            try { if (srcFile != null) srcFile.close(); } catch (Exception ex) { }
            delFile(dstFileName);
            throw e;
        }
    }

    // DEBUG: print message passed
    private void trace(String s){
        SaveOutput.println("[CiphEnvelope]" + s);
    }

}
