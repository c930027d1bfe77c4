// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

public class Version {
    public static String getVersion() {
        return "Ellips stand-in 1.0 (JDK + BouncyCastle)";
    }
}
