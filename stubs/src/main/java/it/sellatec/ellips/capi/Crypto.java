// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto {
    /** Digest of data with a JDK algorithm name such as "SHA-1" or "SHA-256". */
    public byte[] hash(byte[] data, String algorithm) throws CapiException {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new CapiException(1002, "Unknown hash algorithm: " + algorithm, e);
        }
    }
}
