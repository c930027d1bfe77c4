/*
 * Fills a CredList with one row per credential alias held in the applet's creds array. For each
 * alias, doWork reads the certificate from ActApplet.tk, checks its validity, computes the
 * remaining days and the expiry date formatted as dd/MM/yyyy, and records these with setCert at
 * the alias index. It also looks up a usage label and then requests ADD_LINE. swingFunctions runs
 * the requested step: PREPARE_EXEC shows the dialog, ADD_LINE appends a row from the fields alias,
 * usage, datfmt, datnum and valid, and STOP_EXEC enables the done control. Those fields are the
 * state shared between doWork and the ADD_LINE step.
 */
package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.CertificateExpiredException;
import it.sellatec.ellips.capi.CertificateNotYetValidException;
import it.sellatec.ellips.capi.Util;

/**
 * This worker executes operations on list of credentials (certificate and keys).
 */

public class CredListWK extends ThreadWorker {
    

        
        /* variabili di stato */
        private static final int PREPARE_EXEC = 1;
        private static final int ADD_LINE     = 2;
        private static final int STOP_EXEC    = 3;
        
        private String errorMsg = null;
        
        /* aggiungo */
        private String alias = null;
        private String usage = null;
        
        /* formattazione data */
        private String datfmt = null;
        private int datnum = 0;
        
        /* control value*/
        private boolean valid = false;
        
        /* thread parent */
        private TokenLoggedList parentDialog;
        
        /* container */
        CredList parent;
        
        /**
         * Worker that gets the informations for each credential and show them in the list.
         */
        protected void doWork() {
            Certificate cert;
            
            // The dialog is shown before any certificate is read, so rows appear while they are
            // being loaded.
            execute(PREPARE_EXEC);
            
            // With no aliases the list stays empty, but STOP_EXEC still runs, so the done control
            // is enabled.
            if ((parentDialog.parentApplet.creds == null) || 
                    (parentDialog.parentApplet.creds.length == 0)) { 
                execute(STOP_EXEC);
                return;
            }
            
            // Every pass through the loop, whether the try succeeds, fails with a CapiException or
            // fails with any other Exception, ends in exactly one ADD_LINE. This keeps the table's
            // row number equal to count, which setCert and setExpiring rely on.
            for (int count=0; count<parentDialog.parentApplet.creds.length; count++) {

                try {
                    alias = parentDialog.parentApplet.creds[count];
                    usage = "";
                    datfmt = "";
                    // Defaults are set before each fetch so that a failure still adds a row. That
                    // row has an empty date, -1 days and valid false, and CredList.addToList marks
                    // it red because it is invalid.
                    datnum = -1;
                    valid = false;
                    
                    // A null certificate is recorded first, so if the fetch fails the detail
                    // button does nothing for this row.
                    parent.setCert(count, null, datnum, valid);
                    
                    cert = new Certificate(Util.getBytes(ActApplet.tk.getCertificate(alias)));
                    
                    valid = false;
                    
                    // An expired or not-yet-valid certificate, or any other exception thrown here,
                    // leaves valid false. The remaining days and the expiry date are still read
                    // below.
                    try {
                        cert.isValid();
                        valid = true;
                    }
                    catch (CertificateExpiredException cExEx) { }
                    catch (CertificateNotYetValidException cNYVEx) { }
                    catch (Exception ex) { }
                        
                    datnum = cert.getRemainingValidityDays();
                    datfmt = cert.getValidityNotAfter("dd/MM/yyyy");
                    
                    parent.setCert(count, cert, datnum, valid);
                    
                    // usage
                    switch(ActApplet.tk.getKeyUsage(alias)) {
                        // Key usage codes 1, 2 and 3 pick a dictionary label. Any other code
                        // leaves usage empty, so the row shows "alias - " with nothing after it.
                        case 1:
                            usage = ActApplet.dictionary.getString("CredList.Usage.sign");
                            break;
                        case 2:
                            usage = ActApplet.dictionary.getString("CredList.Usage.ciph");
                            break;
                        case 3:
                            usage = ActApplet.dictionary.getString("CredList.Usage.any");
                            break;
                        default:
                            break;
                    }
                    
                    execute(ADD_LINE);
                }
                catch (CapiException capiEx) {
                    trace("Capi " + capiEx.getErrorCode() + ": " + capiEx.getMessage());
                    execute(ADD_LINE);
                }
                catch (Exception ex) {
                    trace("Exception : " + ex.getMessage());
                    execute(ADD_LINE);
                }
            }
            
            execute(STOP_EXEC);    
        }
        
        /**
         * Allow to execute operations swing.
         */
        protected void swingFunctions() {
            
            switch (execType) {
                
                case PREPARE_EXEC: parentDialog.setVisible(true);
                    break;
                    
                case ADD_LINE: 
                    trace("[swingFunctions]Executing ADD_LINE...");
                    // The row text joins the alias and the usage label with " - ".
                    parent.addToList(alias + " - " + usage,  datfmt, datnum, valid);
                    trace("[swingFunctions]ADD_LINE Done.");
                    break;
                    
                case STOP_EXEC: stopWork();
                    break;
            }
        }
        
        /**
         * Actions after list generation is completed.
         */
        private void stopWork() {
            // The done control is enabled only here, after every alias has had its row added.
            parentDialog.enableDone();
            parentDialog.setVisible(true);
        }
        
        /**
         * Costructor.
         * @param parentDialog the main dialog.
         * @param parent       the credentials list.
         */
        public CredListWK(TokenLoggedList parentDialog, CredList parent) {
            this.parentDialog = parentDialog;
            this.parent = parent;
        }
        
        /**
         * Log intermediate operation.
         */
        private void trace(String s) {
            SaveOutput.println("[CredListWK]" + s);
        }
}
