// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/** PKCS#7 (CMS) signed data over a digest computed elsewhere; only detached (mode 2). */
public class SignedEnvelope {
    private static final String[] HASHES = {null, "SHA-1", "SHA-256"};

    private final int mode;
    private byte[] digest;
    private String hash;
    private final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    private CMSSignedData signed;

    /** mode 2: detached. */
    public SignedEnvelope(int mode) {
        this.mode = mode;
    }

    /** digest: the digest of the document; hashId 1 SHA-1, 2 SHA-256. */
    public void setData(byte[] digest, int hashId) throws CapiException {
        if (mode != 2) throw new CapiException(1002, "A digest can only be signed in a detached envelope");
        if (hashId < 1 || hashId >= HASHES.length) throw new CapiException(1002, "Unknown hash id " + hashId);
        this.digest = digest;
        this.hash = HASHES[hashId];
    }

    /** Signs the digest with the key of alias on the token logged in. */
    public void addSigner(String alias, boolean signingTime) throws CapiException {
        // The digest calculator hands over the given digest instead of computing one.
        DigestCalculatorProvider given = algorithm -> new DigestCalculator() {
            public AlgorithmIdentifier getAlgorithmIdentifier() { return algorithm; }
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public byte[] getDigest() { return digest; }
        };
        Token tk = Token.loggedIn();
        try {
            gen.addSignerInfoGenerator(signer(tk, alias, signingTime, hash, given));
            gen.addCertificate(tk.certificate(alias));
            signed = gen.generate(new CMSAbsentContent(), false);
        } catch (CMSException e) {
            throw new CapiException(1001, "Signature failed", e);
        }
    }

    /** The envelope as PEM text. */
    public String getEncoded() throws CapiException {
        try {
            StringWriter pem = new StringWriter();
            try (PemWriter w = new PemWriter(pem)) {
                w.writeObject(new PemObject("PKCS7", signed.getEncoded("DER")));
            }
            return pem.toString();
        } catch (IOException e) {
            throw new CapiException(1001, "Envelope encoding failed", e);
        }
    }

    /** Signer info for alias's key and certificate; signingTime adds the signing-time attribute. */
    static SignerInfoGenerator signer(Token tk, String alias, boolean signingTime, String hash,
                                      DigestCalculatorProvider digests) throws CapiException {
        CMSAttributeTableGenerator attributes = params -> {
            AttributeTable table = new DefaultSignedAttributeTableGenerator().getAttributes(params);
            return signingTime ? table : table.remove(CMSAttributes.signingTime);
        };
        X509CertificateHolder cert = tk.certificate(alias);
        try {
            return new JcaSignerInfoGeneratorBuilder(digests).setSignedAttributeGenerator(attributes)
                .build(new JcaContentSignerBuilder(hash.replace("-", "") + "withRSA").build(tk.signingKey(alias)), cert);
        } catch (OperatorCreationException e) {
            throw new CapiException(1001, "Signature failed", e);
        }
    }
}
