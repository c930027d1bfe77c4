// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

/** Failure of a token or crypto operation; the code picks the text in apimsg_*.properties. */
public class CapiException extends Exception {
    private final int code;

    public CapiException(int code, String message) {
        super(message);
        this.code = code;
    }

    CapiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
