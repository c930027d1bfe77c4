package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;

import javax.swing.JOptionPane;

/**
 * Implements the worker to change PIN.
 */
public class ChangePINDialogWK extends ThreadWorker {
    
    /**
     * Runs the PIN change off the Swing thread; UI updates go through execute and swingFunctions.
     */
    ChangePINDialog parentDialog;
    boolean abort_operation = false;
    
    private String errorMsg = null;
    
    /* operation constants */
    private final int CHANGEPIN_EXEC = 1;
    private final int STOP_EXEC = 3;

    private String currentPIN = null;
    private String newPIN = null;

    /**
     * Pin change.
     */
    protected void doWork() {
        // Shows the progress message before the token call, which may take a while.
        execute(CHANGEPIN_EXEC);
        try {
            ActApplet.tk.changePIN(currentPIN, newPIN);
            // The stored PIN is updated only when changePIN returns without an exception, so a
            // failed change keeps the old value.
            parentDialog.parentApplet.old = newPIN;
        }
        catch (CapiException cEx) {
            trace("[doWork] Error: " + cEx.getMessage());
            if (SaveOutput.isLogginActive()) {
                cEx.printStackTrace();
            }
            // The exception message is the fallback when the code has no dictionary entry; code 0
            // yields null, so the code and the message are shown instead and stopWork still
            // reports the failure.
            errorMsg = ApiMessages.getMsg(cEx.getErrorCode(), cEx.getMessage());
            if (errorMsg == null) errorMsg = cEx.getErrorCode() + ": " + cEx.getMessage();
            // Both paths end in STOP_EXEC so the UI always leaves the busy state.
            execute(STOP_EXEC);
            return;
        }
        execute(STOP_EXEC);
    }
    
    /**
     * Allow to execute swing operations.
     */
    protected void swingFunctions() {
        switch(execType) {
            case CHANGEPIN_EXEC: parentDialog.parentApplet.setMessage(ActApplet.dictionary.getString("Applet.message.changePINExec"));
                break;

            case STOP_EXEC: stopWork();
                break;
        }
    }
    
    /**
     * Actions after PIN change execution is done.
     */
    private void stopWork() {
        trace("[stopWork]");
        // A non-null errorMsg is the only sign of failure; on failure the applet goes back to the
        // start of the PIN change, otherwise to the logged-in state.
        if (errorMsg != null) {
            JOptionPane.showMessageDialog(
                    parentDialog.parentApplet,
                    errorMsg,
                    ActApplet.dictionary.getString("ChangePINDialog.changePINError.title"),
                    JOptionPane.ERROR_MESSAGE);
            parentDialog.parentApplet.performedPINChangeStart();
        } else {
            JOptionPane.showMessageDialog(
                    parentDialog.parentApplet, 
                    ActApplet.dictionary.getString("ChangePINDialog.changePINConfirmed.text"),
                    ActApplet.dictionary.getString("Applet.title.Done"),
                    JOptionPane.INFORMATION_MESSAGE);
            parentDialog.parentApplet.performedTokenLogin();
        }
    }
    
    /**
     * Costructor.
     * @param parentDialog the parent.
     * @param currentPIN   the current PIN.
     * @param newPIN       the new PIN.
     */
    public ChangePINDialogWK(ChangePINDialog parentDialog, String currentPIN, String newPIN) {
        this.parentDialog = parentDialog;
        this.currentPIN = currentPIN;
        this.newPIN = newPIN;
    }
    
    private void trace(String s) {
        SaveOutput.println("[ChangePINDialogWK]" + s);
    }
}
