// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

/** Thrown by Certificate.isValid() after the end of the validity period. */
public class CertificateExpiredException extends CapiException {
    CertificateExpiredException(String message) {
        super(3003, message);
    }
}
