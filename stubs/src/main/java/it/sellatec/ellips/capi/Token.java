// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import it.sellatec.ellips.util.ATRException;

/**
 * The smart card or software token. A software token is the file Ellips.tok (SIAsecure.tok for
 * SIA) in a folder; the stand-in "card" is a folder named by the system property ellips.card.dir
 * holding the same file. The file holds the token label and serial number in clear, then the
 * objects encrypted with AES-GCM under a key derived from the PIN (PBKDF2).
 * Object types: 1 certificate, 2 data, 4 key pair with its certificate, 8 key pair waiting for
 * its certificate, 16 no such object. The int last argument of the writing methods is 1 to
 * replace an object already under that alias, 0 to refuse.
 */
public class Token {
    private static final String LIBRARY = "Ellips stand-in token library";
    private static final String CARD_DIR = "ellips.card.dir";

    /** The token logged in last: the envelopes sign with its keys. */
    private static Token logged;

    private File file;                   // null until init
    private String label, serial;
    private byte[] salt, sealed;         // sealed: encrypted objects as on file, null until written
    private SecretKey key;               // from the PIN, while logged in
    private Map<String, Obj> objects;    // while logged in

    /** A token object: data, certificate DER, and for key pairs the keys (PKCS#8 / X.509) and usage. */
    private static class Obj {
        byte type;
        int usage;
        byte[] priv = {}, pub = {}, value = {};
    }

    public void init(String type, String[] args, boolean sia) throws CapiException {
        if (!type.equalsIgnoreCase("SoftToken")) throw new CapiException(1002, "Unknown token type " + type);
        File f = new File(args[0], sia ? "SIAsecure.tok" : "Ellips.tok");
        if (args.length < 2) {
            open(f);
            return;
        }
        close();
        file = f;
        label = args[1];
        byte[] sn = new byte[8];
        new SecureRandom().nextBytes(sn);
        serial = iaik.utils.Util.toString(sn, "");
    }

    public void init() throws CapiException, ATRException {
        File f = new File(cardDir(), "Ellips.tok");
        if (!f.exists()) throw new ATRException(1, "Carta non riconosciuta: nessun token in " + f.getParent());
        open(f);
    }

    /** The stand-in has a single library: the PKCS#11 ids and the flag do not change how the card is reached. */
    public void init(String[] pkcs11ID, boolean flag) throws CapiException {
        open(new File(cardDir(), "Ellips.tok"));
    }

    /** Fails while no card is inserted; the stand-in card has no ATR, its folder stands for it. */
    public static String getATR() throws CapiException {
        return cardDir().getPath();
    }

    public void login(String pin) throws CapiException {
        checkInit();
        if (sealed == null) {                   // new token: its PIN is the first one given
            salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            key = pinKey(pin, salt);
            objects = new TreeMap<>();
        } else {
            SecretKey k = pinKey(pin, salt);
            objects = decode(crypt(Cipher.DECRYPT_MODE, k, sealed));
            key = k;
        }
        logged = this;
    }

    public void logout() throws CapiException {
        checkInit();
        objects = null;
        key = null;
        if (logged == this) logged = null;
    }

    public void destroy() throws CapiException {
        logout();
        close();
    }

    public void changePIN(String oldPin, String newPin) throws CapiException {
        checkLogged();
        if (!Arrays.equals(pinKey(oldPin, salt).getEncoded(), key.getEncoded()))
            throw new CapiException(2001, "Wrong PIN");
        new SecureRandom().nextBytes(salt);
        key = pinKey(newPin, salt);
        save();
    }

    /** Description (the token label) and library name. */
    public String[] getInfo() throws CapiException {
        checkInit();
        return new String[] {label, LIBRARY};
    }

    public String getSerialNumber() throws CapiException {
        checkInit();
        return serial;
    }

    /** Aliases of the objects named label (any name when null) whose type is in mask. */
    public String[] listObjects(String label, byte mask) throws CapiException {
        checkLogged();
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Obj> e : objects.entrySet())
            if ((label == null || label.equals(e.getKey())) && (e.getValue().type & mask) != 0) out.add(e.getKey());
        return out.toArray(new String[0]);
    }

    public byte getObjectType(String alias) throws CapiException {
        checkLogged();
        Obj o = objects.get(alias);
        return o == null ? 16 : o.type;
    }

    /** The certificate as base64 text. */
    public String getCertificate(String alias) throws CapiException {
        return Base64.getEncoder().encodeToString(cert(alias).value);
    }

    /** 1 sign, 2 cipher, 3 both (0 for objects that are not keys). */
    public int getKeyUsage(String alias) throws CapiException {
        return get(alias).usage;
    }

    public void renameObject(String alias, String newAlias, int overwrite) throws CapiException {
        Obj o = get(alias);
        checkFree(newAlias, overwrite);
        objects.remove(alias);
        objects.put(newAlias, o);
        save();
    }

    public void deleteObject(String alias) throws CapiException {
        get(alias);
        objects.remove(alias);
        save();
    }

    public void setData(String alias, byte[] data, int overwrite) throws CapiException {
        Obj o = new Obj();
        o.type = 2;
        o.value = data;
        put(alias, o, overwrite);
    }

    /** Stores a (CA) certificate given as DER, base64 or PEM. */
    public void setCertificate(String alias, byte[] cert, int overwrite) throws CapiException {
        Obj o = new Obj();
        o.type = 1;
        o.value = new Certificate(cert).der;
        put(alias, o, overwrite);
    }

    /** A new RSA key pair waiting for its certificate (type 8). */
    public void generateRSAKeyPair(String alias, int usage, int bits, int overwrite) throws CapiException {
        KeyPair kp;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits);
            kp = g.generateKeyPair();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CapiException(1001, "Key generation failed", e);
        }
        Obj o = new Obj();
        o.type = 8;
        o.usage = usage;
        o.priv = kp.getPrivate().getEncoded();
        o.pub = kp.getPublic().getEncoded();
        put(alias, o, overwrite);
    }

    /**
     * PKCS#10 request in PEM, signed with the alias's key. names lists the subject attributes
     * (CN, O, OU1, OU2, C, D = description) matching, in order, the values that are not null.
     */
    public String certificateRequest(String alias, String names, String... values) throws CapiException {
        Obj o = key(alias);
        String[] attrs = names.split(",");
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        int n = 0;
        for (String v : values) {
            if (v == null) continue;
            if (n == attrs.length) throw new CapiException(1002, "More values than names in " + names);
            subject.addRDN(attribute(attrs[n++].trim()), v);
        }
        if (n != attrs.length) throw new CapiException(1002, "Fewer values than names in " + names);
        try {
            StringWriter pem = new StringWriter();
            try (PemWriter w = new PemWriter(pem)) {
                w.writeObject(new PemObject("CERTIFICATE REQUEST", new PKCS10CertificationRequestBuilder(
                    subject.build(), SubjectPublicKeyInfo.getInstance(o.pub))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey(o))).getEncoded()));
            }
            return pem.toString();
        } catch (OperatorCreationException | IOException e) {
            throw new CapiException(1001, "Certificate request failed", e);
        }
    }

    /** Installs the certificate of a key pair (type 8 becomes 4); with forceKeyUsage the key's
     *  usage is taken from the certificate's key usage extension. */
    public void installCertificate(String alias, byte[] cert, boolean forceKeyUsage) throws CapiException {
        Obj o = key(alias);
        Certificate c = new Certificate(cert);
        if (!Arrays.equals(c.holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes(),
                           SubjectPublicKeyInfo.getInstance(o.pub).getPublicKeyData().getBytes()))
            throw new CapiException(3002, "The certificate is not for the key " + alias);
        int ku = c.getKeyUsage();
        if (forceKeyUsage && ku != 0)
            o.usage = ((ku & (KeyUsage.digitalSignature | KeyUsage.nonRepudiation)) != 0 ? 1 : 0)
                    | ((ku & (KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement)) != 0 ? 2 : 0);
        o.type = 4;
        o.value = c.der;
        save();
    }

    // ---- for the envelopes ----

    static Token loggedIn() throws CapiException {
        if (logged == null) throw new CapiException(2002, "No token logged in");
        return logged;
    }

    PrivateKey signingKey(String alias) throws CapiException {
        return privateKey(credential(alias));
    }

    X509CertificateHolder certificate(String alias) throws CapiException {
        try {
            return new X509CertificateHolder(credential(alias).value);
        } catch (IOException e) {
            throw new CapiException(3001, "Not a certificate", e);
        }
    }

    // ---- inside ----

    private static File cardDir() throws CapiException {
        String dir = System.getProperty(CARD_DIR);
        if (dir == null || !new File(dir).isDirectory()) throw new CapiException(10010, "No card inserted");
        return new File(dir);
    }

    private void open(File f) throws CapiException {
        if (!f.exists()) throw new CapiException(10010, "Token not found: " + f);
        close();
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            label = in.readUTF();
            serial = in.readUTF();
            salt = new byte[16];
            in.readFully(salt);
            sealed = in.readAllBytes();
            file = f;
        } catch (IOException e) {
            throw new CapiException(1003, "Cannot read token " + f, e);
        }
    }

    private void close() {
        if (logged == this) logged = null;
        file = null;
        objects = null;
        key = null;
        sealed = null;
    }

    private void save() throws CapiException {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            for (Map.Entry<String, Obj> e : objects.entrySet()) {
                Obj o = e.getValue();
                d.writeUTF(e.getKey());
                d.writeByte(o.type);
                d.writeByte(o.usage);
                for (byte[] a : new byte[][] {o.priv, o.pub, o.value}) {
                    d.writeInt(a.length);
                    d.write(a);
                }
            }
            sealed = crypt(Cipher.ENCRYPT_MODE, key, b.toByteArray());
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeUTF(label);
                out.writeUTF(serial);
                out.write(salt);
                out.write(sealed);
            }
        } catch (IOException e) {
            throw new CapiException(1003, "Cannot write token " + file, e);
        }
    }

    private static Map<String, Obj> decode(byte[] plain) throws CapiException {
        Map<String, Obj> map = new TreeMap<>();
        try (DataInputStream d = new DataInputStream(new ByteArrayInputStream(plain))) {
            while (d.available() > 0) {
                String alias = d.readUTF();
                Obj o = new Obj();
                o.type = d.readByte();
                o.usage = d.readByte();
                o.priv = d.readNBytes(d.readInt());
                o.pub = d.readNBytes(d.readInt());
                o.value = d.readNBytes(d.readInt());
                map.put(alias, o);
            }
        } catch (IOException e) {
            throw new CapiException(1003, "Damaged token", e);
        }
        return map;
    }

    /** AES-GCM; the 12-byte IV leads the encrypted bytes. A wrong PIN fails the GCM tag. */
    private static byte[] crypt(int mode, SecretKey k, byte[] data) throws CapiException {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                c.init(mode, k, new GCMParameterSpec(128, iv));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(iv);
                out.write(c.doFinal(data));
                return out.toByteArray();
            }
            c.init(mode, k, new GCMParameterSpec(128, data, 0, 12));
            return c.doFinal(data, 12, data.length - 12);
        } catch (AEADBadTagException e) {
            throw new CapiException(2001, "Wrong PIN", e);
        } catch (GeneralSecurityException | IOException e) {
            throw new CapiException(1001, "Token encryption failed", e);
        }
    }

    private static SecretKey pinKey(String pin, byte[] salt) throws CapiException {
        try {
            byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 100000, 256)).getEncoded();
            return new SecretKeySpec(k, "AES");
        } catch (GeneralSecurityException e) {
            throw new CapiException(1001, "PIN key derivation failed", e);
        }
    }

    private static ASN1ObjectIdentifier attribute(String name) throws CapiException {
        if (name.equals("CN")) return BCStyle.CN;
        if (name.equals("O")) return BCStyle.O;
        if (name.startsWith("OU")) return BCStyle.OU;
        if (name.equals("C")) return BCStyle.C;
        if (name.equals("D")) return BCStyle.DESCRIPTION;
        throw new CapiException(1002, "Unknown subject attribute " + name);
    }

    private static PrivateKey privateKey(Obj o) throws CapiException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(o.priv));
        } catch (GeneralSecurityException e) {
            throw new CapiException(1001, "Unreadable private key", e);
        }
    }

    private void checkInit() throws CapiException {
        if (file == null) throw new CapiException(10000, "Token not initialized");
    }

    private void checkLogged() throws CapiException {
        checkInit();
        if (objects == null) throw new CapiException(2002, "Login required");
    }

    private void checkFree(String alias, int overwrite) throws CapiException {
        if (overwrite == 0 && objects.containsKey(alias)) throw new CapiException(10024, "Object exists: " + alias);
    }

    private Obj get(String alias) throws CapiException {
        checkLogged();
        Obj o = objects.get(alias);
        if (o == null) throw new CapiException(10023, "No object " + alias);
        return o;
    }

    /** A key pair (type 4 or 8). */
    private Obj key(String alias) throws CapiException {
        Obj o = get(alias);
        if (o.type != 4 && o.type != 8) throw new CapiException(10023, "No key " + alias);
        return o;
    }

    /** A key pair with its certificate (type 4). */
    private Obj credential(String alias) throws CapiException {
        Obj o = key(alias);
        if (o.type != 4) throw new CapiException(10025, "No certificate for " + alias);
        return o;
    }

    /** An object holding a certificate (type 1 or 4). */
    private Obj cert(String alias) throws CapiException {
        Obj o = get(alias);
        if (o.type != 1 && o.type != 4) throw new CapiException(10025, "No certificate for " + alias);
        return o;
    }

    private void put(String alias, Obj o, int overwrite) throws CapiException {
        checkLogged();
        checkFree(alias, overwrite);
        objects.put(alias, o);
        save();
    }
}
