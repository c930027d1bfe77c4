// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

/** An X.509 certificate, read with BouncyCastle and shown as text. */
public class Certificate {
    private static final int[] KU_BITS = {KeyUsage.digitalSignature, KeyUsage.nonRepudiation,
        KeyUsage.keyEncipherment, KeyUsage.dataEncipherment, KeyUsage.keyAgreement,
        KeyUsage.keyCertSign, KeyUsage.cRLSign, KeyUsage.encipherOnly, KeyUsage.decipherOnly};
    private static final String[] KU_NAMES = {"digitalSignature", "nonRepudiation",
        "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign",
        "encipherOnly", "decipherOnly"};
    private static final Map<KeyPurposeId, String> EKU_NAMES = Map.of(
        KeyPurposeId.id_kp_serverAuth, "serverAuth", KeyPurposeId.id_kp_clientAuth, "clientAuth",
        KeyPurposeId.id_kp_codeSigning, "codeSigning", KeyPurposeId.id_kp_emailProtection, "emailProtection",
        KeyPurposeId.id_kp_timeStamping, "timeStamping", KeyPurposeId.id_kp_OCSPSigning, "OCSPSigning");
    private static final String[] NAME_TAGS = {"otherName", "email", "DNS", "x400Address",
        "DirName", "ediPartyName", "URI", "IP", "RID"};

    final X509CertificateHolder holder;
    final byte[] der;
    private final Extensions exts;

    /** From DER, or from base64/PEM text. */
    public Certificate(byte[] data) throws CapiException {
        try {
            holder = new X509CertificateHolder(Util.toDer(data));
            der = holder.getEncoded();
        } catch (IOException | RuntimeException e) {
            throw new CapiException(3001, "Not a certificate", e);
        }
        exts = holder.getExtensions() != null ? holder.getExtensions() : Extensions.getInstance(new org.bouncycastle.asn1.DERSequence());
    }

    public void isValid() throws CertificateExpiredException, CertificateNotYetValidException {
        Date now = new Date();
        if (now.before(holder.getNotBefore()))
            throw new CertificateNotYetValidException("Certificate valid from " + holder.getNotBefore());
        if (now.after(holder.getNotAfter()))
            throw new CertificateExpiredException("Certificate expired on " + holder.getNotAfter());
    }

    /** Whole days left until the end of validity, negative once expired. */
    public int getRemainingValidityDays() {
        return (int) Math.floorDiv(holder.getNotAfter().getTime() - System.currentTimeMillis(), 86400000L);
    }

    public String getValidityNotBefore(String pattern) {
        return Util.formatDate(holder.getNotBefore(), pattern);
    }

    public String getValidityNotAfter(String pattern) {
        return Util.formatDate(holder.getNotAfter(), pattern);
    }

    public int getVersion() {
        return holder.getVersionNumber();
    }

    public String getIssuerDN() {
        return holder.getIssuer().toString();
    }

    public String getSubjectDN() {
        return holder.getSubject().toString();
    }

    public BigInteger getSerialNumber() {
        return holder.getSerialNumber();
    }

    /** Digest of the encoded certificate as colon-separated hex, e.g. getFingerprint("SHA-1"). */
    public String getFingerprint(String algorithm) throws CapiException {
        return iaik.utils.Util.toString(new Crypto().hash(der, algorithm), ":");
    }

    public String getSubjectPublicKeyInfo() throws CapiException {
        try {
            return new JcaX509CertificateConverter().getCertificate(holder).getPublicKey().toString();
        } catch (java.security.cert.CertificateException e) {
            throw new CapiException(3001, "Unreadable public key", e);
        }
    }

    public boolean hasBasicConstraints() {
        return exts.getExtension(Extension.basicConstraints) != null;
    }

    /** True for a CA certificate. */
    public boolean getBasicConstraints() {
        BasicConstraints bc = BasicConstraints.fromExtensions(exts);
        return bc != null && bc.isCA();
    }

    /** -1 when no path length is given. */
    public int getBasicConstraintsPathLen() {
        BasicConstraints bc = BasicConstraints.fromExtensions(exts);
        return bc == null || bc.getPathLenConstraint() == null ? -1 : bc.getPathLenConstraint().intValue();
    }

    /** Key usage bits as BouncyCastle's KeyUsage constants, 0 when absent. */
    public int getKeyUsage() {
        KeyUsage ku = KeyUsage.fromExtensions(exts);
        return ku == null ? 0 : ((ASN1BitString) ku.toASN1Primitive()).intValue();
    }

    public String keyUsageToString(int keyUsage) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < KU_BITS.length; i++)
            if ((keyUsage & KU_BITS[i]) != 0) names.add(KU_NAMES[i]);
        return String.join(", ", names);
    }

    public String[] getExtendedKeyUsage() {
        List<String> out = new ArrayList<>();
        ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(exts);
        if (eku != null)
            for (KeyPurposeId p : eku.getUsages()) out.add(EKU_NAMES.getOrDefault(p, p.getId()));
        return out.toArray(new String[0]);
    }

    /** URLs of the CRL distribution points; empty, never null, when there are none. */
    public String[] getCdpURLs() {
        List<String> out = new ArrayList<>();
        CRLDistPoint cdp = CRLDistPoint.fromExtensions(exts);
        if (cdp != null)
            for (DistributionPoint dp : cdp.getDistributionPoints()) {
                DistributionPointName n = dp.getDistributionPoint();
                if (n != null && n.getType() == DistributionPointName.FULL_NAME)
                    for (GeneralName g : GeneralNames.getInstance(n.getName()).getNames())
                        if (g.getTagNo() == GeneralName.uniformResourceIdentifier) out.add(g.getName().toString());
            }
        return out.toArray(new String[0]);
    }

    /** One entry per policy: its OID, then its qualifiers (CPS URI, notice text), joined by separator. */
    public String[] getPolicies(char separator) {
        List<String> out = new ArrayList<>();
        CertificatePolicies cp = CertificatePolicies.fromExtensions(exts);
        if (cp != null)
            for (PolicyInformation pi : cp.getPolicyInformation()) {
                StringBuilder s = new StringBuilder(pi.getPolicyIdentifier().getId());
                if (pi.getPolicyQualifiers() != null)
                    for (ASN1Encodable q : pi.getPolicyQualifiers()) {
                        ASN1Encodable v = PolicyQualifierInfo.getInstance(q).getQualifier();
                        if (v instanceof ASN1String) s.append(separator).append(((ASN1String) v).getString());
                        else if (UserNotice.getInstance(v).getExplicitText() != null)
                            s.append(separator).append(UserNotice.getInstance(v).getExplicitText().getString());
                    }
                out.add(s.toString());
            }
        return out.toArray(new String[0]);
    }

    public byte[] getSubjectKeyIdentifier() {
        SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(exts);
        return ski == null ? null : ski.getKeyIdentifier();
    }

    public byte[] getAuthorityKeyIdentifier() {
        AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(exts);
        return aki == null ? null : aki.getKeyIdentifierOctets();
    }

    /** "OCSP: url", "CA Issuers: url" (or the method OID). */
    public String[] getAuthorityInfoAccess() {
        List<String> out = new ArrayList<>();
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(exts);
        if (aia != null)
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                ASN1ObjectIdentifier m = ad.getAccessMethod();
                String method = m.equals(AccessDescription.id_ad_ocsp) ? "OCSP"
                              : m.equals(AccessDescription.id_ad_caIssuers) ? "CA Issuers" : m.getId();
                out.add(method + ": " + ad.getAccessLocation().getName());
            }
        return out.toArray(new String[0]);
    }

    public String[] getSubjectAltName() {
        return names(Extension.subjectAlternativeName);
    }

    public String[] getIssuerAltName() {
        return names(Extension.issuerAlternativeName);
    }

    /** Ids: 1 authority key id, 2 basic constraints, 3 policies, 4 CRL distribution points,
     *  5 issuer alt name, 6 key usage, 11 subject alt name, 12 subject key id,
     *  14 authority info access, 30 extended key usage. */
    public boolean isCritical(int id) {
        ASN1ObjectIdentifier oid;
        switch (id) {
            case 1: oid = Extension.authorityKeyIdentifier; break;
            case 2: oid = Extension.basicConstraints; break;
            case 3: oid = Extension.certificatePolicies; break;
            case 4: oid = Extension.cRLDistributionPoints; break;
            case 5: oid = Extension.issuerAlternativeName; break;
            case 6: oid = Extension.keyUsage; break;
            case 11: oid = Extension.subjectAlternativeName; break;
            case 12: oid = Extension.subjectKeyIdentifier; break;
            case 14: oid = Extension.authorityInfoAccess; break;
            case 30: oid = Extension.extendedKeyUsage; break;
            default: return false;
        }
        Extension e = exts.getExtension(oid);
        return e != null && e.isCritical();
    }

    public String toString() {
        return getSubjectDN() + " (serial " + Util.bigIntToHexStr(getSerialNumber()) + ")";
    }

    private String[] names(ASN1ObjectIdentifier oid) {
        List<String> out = new ArrayList<>();
        GeneralNames gn = GeneralNames.fromExtensions(exts, oid);
        if (gn != null)
            for (GeneralName g : gn.getNames()) out.add(NAME_TAGS[g.getTagNo()] + ": " + g.getName());
        return out.toArray(new String[0]);
    }
}
