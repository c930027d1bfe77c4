// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * CMS signed data (DER) over a document read from a stream, signed with SHA-256 and RSA by the
 * token logged in. The streams given are closed once read or written.
 */
public class StreamSignedEnvelope {
    private final boolean attached;
    private CMSSignedData signed;   // the envelope read or made last: its signers are kept

    /** mode 1: attached, 2: detached. */
    public StreamSignedEnvelope(int mode) {
        attached = mode != 2;
    }

    /** Reads an existing DER envelope and writes its content to data; fails on anything that is
     *  not a signed envelope with its content inside. */
    public StreamSignedEnvelope(InputStream envelope, OutputStream data) throws CapiException {
        attached = true;
        try (envelope; data) {
            signed = new CMSSignedData(envelope.readAllBytes());
            if (signed.getSignedContent() == null) throw new CapiException(4002, "Detached envelope: no content");
            signed.getSignedContent().write(data);
        } catch (CMSException | RuntimeException e) {
            throw new CapiException(4001, "Not a signed envelope", e);
        } catch (IOException e) {
            throw new CapiException(1003, "Cannot read the envelope", e);
        }
    }

    /** Writes to envelope the data signed by alias, beside the signers already there. */
    public void addSigner(String alias, boolean signingTime, InputStream data, OutputStream envelope) throws CapiException {
        Token tk = Token.loggedIn();
        try (data; envelope) {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509CertificateHolder cert = tk.certificate(alias);
            if (signed != null) {
                gen.addSigners(signed.getSignerInfos());
                gen.addCertificates(signed.getCertificates());
            }
            if (signed == null || signed.getCertificates().getMatches(null).stream().noneMatch(cert::equals))
                gen.addCertificate(cert);
            gen.addSignerInfoGenerator(SignedEnvelope.signer(tk, alias, signingTime, "SHA-256",
                new JcaDigestCalculatorProviderBuilder().build()));
            signed = gen.generate(new CMSProcessableByteArray(data.readAllBytes()), attached);
            envelope.write(signed.getEncoded("DER"));
        } catch (CMSException | OperatorCreationException e) {
            throw new CapiException(1001, "Signature failed", e);
        } catch (IOException e) {
            throw new CapiException(1003, "Cannot read the data or write the envelope", e);
        }
    }
}
