// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.util;

/** The inserted card is not one the library knows (Token.init()). */
public class ATRException extends Exception {
    private final int code;

    public ATRException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
