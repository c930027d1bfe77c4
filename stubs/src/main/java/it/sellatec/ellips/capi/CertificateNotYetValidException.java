// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

/** Thrown by Certificate.isValid() before the start of the validity period. */
public class CertificateNotYetValidException extends CapiException {
    CertificateNotYetValidException(String message) {
        super(3004, message);
    }
}
