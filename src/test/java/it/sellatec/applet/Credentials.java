/*
 * Test helper that creates software tokens holding signing keys, issues their certificates from a
 * CA key pair kept only in memory, opens tokens by PIN and verifies CMS envelopes. softToken
 * generates a key and a certificate request on the token, passes the request to issue, and
 * installs the certificate it returns. verify checks each signer of an envelope against its own
 * certificate in that envelope.
 */
package it.sellatec.applet;

import it.sellatec.ellips.capi.Token;
import it.sellatec.ellips.capi.Util;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/** Software tokens holding a signing credential, issued by a test CA. */
class Credentials {
    /**
     * softToken logs in with this value, so open must be given it to reach those tokens.
     */
    static final String PIN = "12345678";
    private static KeyPair ca;

    /** Adds to the software token in dir (a new one when there is none) a key pair under alias and its certificate, valid for days. */
    static void softToken(File dir, String alias, int days) throws Exception {
        Token tk = new Token();
        boolean exists = new File(dir, "Ellips.tok").exists();
        // A directory without Ellips.tok is initialized with a token label, which creates a new
        // token; an existing one is opened with the directory alone.
        tk.init("SoftToken", exists ? new String[] { dir.getPath() } : new String[] { dir.getPath(), "test token" }, false);
        tk.login(PIN);
        tk.generateRSAKeyPair(alias, 1, 1024, 1);
        String p10 = tk.certificateRequest(alias, "CN,C", "Mario Rossi " + alias, "IT");
        tk.installCertificate(alias, issue(p10, days), false);
        tk.destroy();
    }

    /** The software token in dir, logged in with pin. */
    static Token open(File dir, String pin) throws Exception {
        Token t = new Token();
        t.init("SoftToken", new String[] { dir.getPath() }, false);
        t.login(pin);
        return t;
    }

    static synchronized byte[] issue(String p10Pem, int days) throws Exception {
        // The CA key pair is created once per run and reused; synchronized keeps concurrent
        // callers from generating two.
        if (ca == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            ca = g.generateKeyPair();
        }
        PKCS10CertificationRequest req = (PKCS10CertificationRequest) new PEMParser(new StringReader(p10Pem)).readObject();
        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds, and validity runs from one day
        // (86400000 ms) back to days days ahead, so days 0 ends at issue time.
        return new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + days * 86400000L), req.getSubject(), req.getSubjectPublicKeyInfo())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
    }

    /** Verifies each signer of a DER or base64 envelope against its certificate; returns the signers. */
    static Collection<SignerInformation> verify(byte[] envelope) throws Exception {
        // A leading 0x30 byte means raw DER; otherwise the PEM armor lines are stripped and the
        // rest MIME-decoded, which ignores line breaks.
        CMSSignedData cms = new CMSSignedData(envelope[0] == 0x30 ? envelope
            : java.util.Base64.getMimeDecoder().decode(Util.newString(envelope).replaceAll("-----[^-]+-----", "")));
        Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
        for (SignerInformation si : signers) {
            // Uses the first certificate in the envelope that matches the signer; if none matches,
            // next throws NoSuchElementException.
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
                throw new AssertionError("signer does not verify");
        }
        return signers;
    }
}
