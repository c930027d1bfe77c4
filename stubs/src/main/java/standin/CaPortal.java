/*
 * Stand-in for the CA's XML-RPC service portal, which cannot be had here. It answers the calls
 * of LoginWorker, InitWorker and PersCardWK (Setup) with the same Hashtable keys, doing the
 * work for real: users and certificate records from a small data file, SHA-1 password check,
 * sessions, PKCS#10 check and X.509 issuing with a CA key made at start (BouncyCastle).
 * All state lives in memory; a restart reads the data file again.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CaPortal {
    public static final String LOGIN = "it.sellatec.spmw.wsxmlrpc.SellatecCALogin";
    public static final String SERVICES = "it.sellatec.spmw.wsxmlrpc.SellatecCAServices";
    /** Alias of the CA certificate in Get_CA_Certs' "alias;base64" entries. */
    public static final String CA_ALIAS = "StandInCA";

    /** Error codes (ErrorCode = ErrorExtCode): 3, 11, 10100 and 10999 are the ones XmlMessages maps. */
    public static final int E_SESSION = 1, E_PARAM = 2, E_LOGIN = 3, E_NOT_FOUND = 4,
            E_STATUS = 5, E_PKCS10 = 6, E_NOT_ISSUED = 7, E_DONE = 10100, E_INTERNAL = 10999;

    /** A certificate record: what Login_User lists and the services work on. */
    public static final class Record {
        private final String certId, user, authWord;
        private final Map<String, String> dn; // keys cn o ou1 ou2 c d
        private String status, serial, invalidity, revocationCode, reference;
        private X509Certificate cert;

        Record(String certId, String user, String authWord, String status, String serial,
               String invalidity, Map<String, String> dn) {
            this.certId = certId; this.user = user; this.authWord = authWord; this.status = status;
            this.serial = serial; this.invalidity = invalidity; this.dn = dn;
        }
        public String certId() { return certId; }
        public String user() { return user; }
        public String authWord() { return authWord; }
        public synchronized String status() { return status; }
        /** The card serial number that Send_Card_SN recorded ("" before). */
        public synchronized String serial() { return serial; }
        public synchronized String invalidity() { return invalidity; }
        public synchronized String revocationCode() { return revocationCode; }
        public synchronized String reference() { return reference; }
        public synchronized X509Certificate certificate() { return cert; }
        public String dn(String field) { return dn.getOrDefault(field, ""); }
        int usage() { return awBits(authWord) & 3; }
        int tokenType() { return (awBits(authWord) >> 2) & 3; }
        boolean active() { return status.equalsIgnoreCase("AUT") || status.equalsIgnoreCase("ISS") || status.equalsIgnoreCase("PUB"); }
    }

    /** An answer with a non-zero ErrorCode. */
    private static final class CaError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        CaError(int code, String msg) { super(msg); this.code = code; }
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Record> records = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // AuthToken -> fiscal code
    private final Map<String, Record> references = new HashMap<>(); // reference number -> record
    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private int nextReference = 100001;
    private KeyPair caKeys;
    private X509Certificate caCert;
    private Rpc server;
    private int port;

    /** @param port 0 for a free port; @param usersFile the users/records data file */
    public CaPortal(int port, Path usersFile) throws IOException {
        this.requestedPort = port;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) { p.load(r); }
        for (String key : p.stringPropertyNames()) {
            String[] k = key.split("\\.");
            if (k.length == 3 && k[0].equals("user") && k[2].equals("password"))
                passwords.put(k[1].toUpperCase(), p.getProperty(key).trim());
        }
        p.stringPropertyNames().stream().filter(k -> k.matches("cert\\.[^.]+\\.user")).sorted().forEach(key -> {
            String id = key.split("\\.")[1];
            String pre = "cert." + id + ".";
            Map<String, String> dn = new LinkedHashMap<>();
            for (String f : new String[] {"cn", "o", "ou1", "ou2", "c", "d"})
                dn.put(f, p.getProperty(pre + f, "").trim());
            String aw = String.format("%08X", awBits(p.getProperty(pre + "authword", "0")));
            records.put(id, new Record(id, p.getProperty(key).trim().toUpperCase(), aw,
                    p.getProperty(pre + "status", "AUT").trim().toUpperCase(),
                    p.getProperty(pre + "serial", "").trim(), p.getProperty(pre + "invalidity", "").trim(), dn));
        });
    }

    /** Makes the CA key and certificate, then listens on the loopback address. */
    public synchronized void start() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048, random);
        caKeys = g.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in CA, O=Sellatec stand-in, C=IT");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86_400_000L), new Date(now + 10 * 365 * 86_400_000L), name, caKeys.getPublic());
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(caKeys.getPublic()));
        caCert = new JcaX509CertificateConverter().getCertificate(b.build(signer()));

        server = new Rpc(requestedPort);
        server.addHandler(LOGIN, new Handler());
        server.addHandler(SERVICES, new Handler());
        server.start();
        port = server.boundPort();
    }

    /** Stops listening; returns when the port is closed. */
    public synchronized void stop() {
        if (server == null) return;
        Thread t = server.listenerThread();
        server.shutdown();
        try { if (t != null) t.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        server = null;
    }

    public int getPort() { return port; }
    /** The address to give the applet as the ServicePortal parameter. */
    public String url() { return "http://127.0.0.1:" + port + "/RPC2"; }
    public X509Certificate caCertificate() { return caCert; }
    public synchronized Record record(String certId) { return records.get(certId); }
    public synchronized List<Record> records() { return new ArrayList<>(records.values()); }

    // ---------------------------------------------------------------- services

    private final class Handler implements XmlRpcHandler {
        public Object execute(String method, Vector params) throws Exception {
            String name = method.substring(method.lastIndexOf('.') + 1);
            Hashtable in = params.size() > 0 && params.get(0) instanceof Hashtable ? (Hashtable) params.get(0) : new Hashtable();
            Hashtable out;
            synchronized (CaPortal.this) {
                try {
                    out = call(name, in);
                    out.put("ErrorCode", "0");
                } catch (CaError e) {
                    out = error(e.code, e.getMessage());
                } catch (XmlRpcException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    out = error(E_INTERNAL, "Errore interno: " + e);
                }
            }
            log(name + " -> ErrorCode " + out.get("ErrorCode") + (out.containsKey("ErrorMsg") ? " " + out.get("ErrorMsg") : ""));
            return out;
        }
    }

    private Hashtable call(String name, Hashtable in) throws Exception {
        switch (name) {
        case "Login_User": return login(in);
        case "Logout_User":
            user(in);
            sessions.remove(in.get("AuthToken").toString());
            return new Hashtable();
        case "Get_Token_Type": {
            Record r = byAuthWord(user(in), arg(in, "ra_auth_word"));
            Hashtable out = new Hashtable();
            out.put("TokenType", new String[] {"DoNotCare", "PKCS11Token", "SoftToken", "DoNotCare"}[r.tokenType()]);
            out.put("TokenArgs", "DoNotCare");
            return out;
        }
        case "Get_Subject_DN_Fields": {
            Record r = byId(user(in), arg(in, "ra_certificate_id"));
            Hashtable out = new Hashtable();
            out.put("ra_subject_cn", r.dn("cn"));
            out.put("ra_org", r.dn("o"));
            out.put("ra_org_unit1", r.dn("ou1"));
            out.put("ra_org_unit2", r.dn("ou2"));
            out.put("ra_org_country", r.dn("c"));
            out.put("ra_description", r.dn("d"));
            return out;
        }
        case "Request_Certificate": return request(in, false);
        case "P10_Renew_Certificate": return request(in, true);
        case "Send_Card_SN": {
            Record r = byAuthWord(user(in), arg(in, "ra_auth_word"));
            String sn = arg(in, "ra_serial_number");
            synchronized (r) { r.serial = sn; }
            log("card " + sn + " recorded for certificate " + r.certId);
            return new Hashtable();
        }
        case "Get_CA_Certs": {
            user(in);
            Vector list = new Vector();
            list.add(CA_ALIAS + ";" + Base64.getEncoder().encodeToString(caCert.getEncoded()));
            Hashtable out = new Hashtable();
            out.put("CAList", list);
            return out;
        }
        case "Retrieve_Certificate": return retrieve(in);
        default: throw new XmlRpcException(0, "Metodo sconosciuto: " + name);
        }
    }

    private Hashtable login(Hashtable in) throws Exception {
        String cf = arg(in, "ra_cf").trim().toUpperCase();
        String hcrp = arg(in, "ra_hcrp").replace(":", "").trim();
        String pw = passwords.get(cf);
        if (pw == null || !sha1Hex(pw).equalsIgnoreCase(hcrp))
            throw new CaError(E_LOGIN, "Codice fiscale o password errati");
        byte[] t = new byte[16];
        random.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        sessions.put(token, cf);
        Vector list = new Vector();
        for (Record r : records.values()) {
            if (!r.user.equals(cf)) continue;
            synchronized (r) {
                Hashtable h = new Hashtable();
                h.put("ra_auth_word", r.authWord);
                h.put("ra_cert_status", r.status);
                h.put("ra_serial_number", r.serial);
                h.put("ra_invalidity_date", r.invalidity);
                h.put("ra_certificate_id", r.certId);
                list.add(h);
            }
        }
        Hashtable out = new Hashtable();
        out.put("AuthToken", token);
        out.put("ra_auth_word_array", list);
        log("login " + cf + ": " + list.size() + " records");
        return out;
    }

    private Hashtable request(Hashtable in, boolean renew) throws Exception {
        Record r = byId(user(in), arg(in, "ra_certificate_id"));
        String aw = (String) in.get("ra_auth_word");
        if (aw != null && awBits(aw) != awBits(r.authWord))
            throw new CaError(E_NOT_FOUND, "Auth word " + aw + " non corrisponde al certificato " + r.certId);
        synchronized (r) {
            if (!renew && !r.status.equals("AUT"))
                throw r.status.equals("ISS") || r.status.equals("PUB")
                    ? new CaError(E_DONE, "Certificato " + r.certId + " gia' emesso (" + r.status + ")")
                    : new CaError(E_STATUS, "Certificato " + r.certId + " in stato " + r.status + ", richiesto AUT");
            if (renew && !r.status.equals("PUB"))
                throw new CaError(E_STATUS, "Certificato " + r.certId + " in stato " + r.status + ", richiesto PUB");
        }
        PKCS10CertificationRequest p10 = parseP10(arg(in, "Pkcs10"));
        RDN[] cns = p10.getSubject().getRDNs(BCStyle.CN);
        if (cns.length > 0 && !r.dn("cn").isEmpty()
                && !IETFUtils.valueToString(cns[0].getFirst().getValue()).equalsIgnoreCase(r.dn("cn")))
            throw new CaError(E_PKCS10, "Il CN della richiesta non corrisponde al titolare: " + p10.getSubject());
        X509Certificate cert = issue(r, p10);
        String ref = String.valueOf(nextReference++);
        synchronized (r) {
            r.cert = cert;
            r.status = "ISS";
            r.reference = ref;
            r.revocationCode = String.format("%04d-%04d", random.nextInt(10000), random.nextInt(10000));
            r.invalidity = new SimpleDateFormat("yyyy-MM-dd").format(cert.getNotAfter());
        }
        references.put(ref, r);
        log((renew ? "renewed " : "issued ") + r.certId + " serial " + cert.getSerialNumber().toString(16) + " ref " + ref);
        Hashtable out = new Hashtable();
        out.put("ra_reference_number", ref);
        return out;
    }

    private Hashtable retrieve(Hashtable in) throws Exception {
        String cf = user(in);
        String aw = arg(in, "ra_auth_word");
        Record r = null;
        String ref = (String) in.get("ra_reference_number");
        if (ref != null && !ref.isEmpty()) {
            r = references.get(ref.trim());
            if (r == null || !r.user.equals(cf) || awBits(r.authWord) != awBits(aw))
                throw new CaError(E_NOT_FOUND, "Numero di riferimento sconosciuto: " + ref);
        } else {
            String sn = arg(in, "ra_serial_number").trim();
            for (Record c : records.values()) {
                synchronized (c) {
                    if (c.user.equals(cf) && c.cert != null && awBits(c.authWord) == awBits(aw)
                            && (sn.equalsIgnoreCase(c.serial) || sn.equalsIgnoreCase(c.cert.getSerialNumber().toString(16))
                                || sn.equals(c.cert.getSerialNumber().toString()))) { r = c; break; }
                }
            }
            if (r == null) throw new CaError(E_NOT_FOUND, "Nessun certificato emesso per il numero di serie " + sn);
        }
        Hashtable out = new Hashtable();
        synchronized (r) {
            if (r.cert == null || !(r.status.equals("ISS") || r.status.equals("PUB")))
                throw new CaError(E_NOT_ISSUED, "Certificato " + r.certId + " non disponibile (" + r.status + ")");
            r.status = "PUB";
            out.put("cert", Base64.getEncoder().encodeToString(r.cert.getEncoded()));
            out.put("ra_revocation_code", r.revocationCode);
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private X509Certificate issue(Record r, PKCS10CertificationRequest p10) throws Exception {
        X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
        if (!r.dn("c").isEmpty()) nb.addRDN(BCStyle.C, r.dn("c"));
        if (!r.dn("o").isEmpty()) nb.addRDN(BCStyle.O, r.dn("o"));
        if (!r.dn("ou1").isEmpty()) nb.addRDN(BCStyle.OU, r.dn("ou1"));
        if (!r.dn("ou2").isEmpty()) nb.addRDN(BCStyle.OU, r.dn("ou2"));
        if (!r.dn("d").isEmpty()) nb.addRDN(BCStyle.DESCRIPTION, r.dn("d"));
        nb.addRDN(BCStyle.CN, r.dn("cn").isEmpty() ? r.user : r.dn("cn"));
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(
                X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                new BigInteger(63, random).setBit(62), new Date(now - 300_000L), new Date(now + 730 * 86_400_000L),
                nb.build(), p10.getSubjectPublicKeyInfo());
        int usage = r.usage(), ku = 0;
        if (usage != 2) ku |= KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        if ((usage & 2) != 0) ku |= KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ku));
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(p10.getSubjectPublicKeyInfo()));
        b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(caCert));
        return new JcaX509CertificateConverter().getCertificate(b.build(signer()));
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    /** PEM or bare base64 text; the signature must verify with the request's own key. */
    private static PKCS10CertificationRequest parseP10(String text) throws CaError {
        PKCS10CertificationRequest p10;
        try {
            String b64 = text.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
            p10 = new PKCS10CertificationRequest(Base64.getDecoder().decode(b64));
        } catch (Exception e) {
            throw new CaError(E_PKCS10, "Richiesta PKCS#10 illeggibile: " + e.getMessage());
        }
        try {
            if (p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getSubjectPublicKeyInfo())))
                return p10;
        } catch (Exception e) {
            throw new CaError(E_PKCS10, "Firma della richiesta PKCS#10 non verificabile: " + e.getMessage());
        }
        throw new CaError(E_PKCS10, "Firma della richiesta PKCS#10 non valida");
    }

    /** The fiscal code of the session named by AuthToken. */
    private String user(Hashtable in) throws CaError {
        Object t = in.get("AuthToken");
        String cf = t == null ? null : sessions.get(t.toString());
        if (cf == null) throw new CaError(E_SESSION, "Sessione non valida o scaduta (AuthToken)");
        return cf;
    }

    private Record byId(String cf, String certId) throws CaError {
        Record r = records.get(certId.trim());
        if (r == null || !r.user.equals(cf)) throw new CaError(E_NOT_FOUND, "Certificato sconosciuto: " + certId);
        return r;
    }

    /** The user's record with this auth word, an active one (AUT, ISS, PUB) first. */
    private Record byAuthWord(String cf, String aw) throws CaError {
        Record found = null;
        int bits;
        try { bits = awBits(aw); } catch (NumberFormatException e) { throw new CaError(E_PARAM, "Auth word non valida: " + aw); }
        for (Record r : records.values())
            if (r.user.equals(cf) && awBits(r.authWord) == bits && (found == null || !found.active() && r.active())) found = r;
        if (found == null) throw new CaError(E_NOT_FOUND, "Auth word sconosciuta: " + aw);
        return found;
    }

    private static String arg(Hashtable in, String key) throws CaError {
        Object v = in.get(key);
        if (v == null || v.toString().isEmpty()) throw new CaError(E_PARAM, "Parametro mancante: " + key);
        return v.toString();
    }

    static int awBits(String aw) {
        String s = aw.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        return (int) Long.parseLong(s, 16);
    }

    static String sha1Hex(String password) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    private static Hashtable error(int code, String msg) {
        Hashtable h = new Hashtable();
        h.put("ErrorCode", String.valueOf(code));
        h.put("ErrorMsg", msg);
        h.put("ErrorExtCode", String.valueOf(code));
        h.put("ErrorExtMsg", msg);
        return h;
    }

    private static void log(String s) { System.out.println("[CaPortal] " + s); }

    /** xmlrpc 2.0.1's WebServer on loopback; port 0 works, the bound port is read back. */
    private static final class Rpc extends WebServer {
        Rpc(int port) { super(port, InetAddress.getLoopbackAddress()); }
        @Override protected ServerSocket createServerSocket(int port, int backlog, InetAddress addr) throws Exception {
            ServerSocket s = new ServerSocket(port, backlog, addr);
            s.setSoTimeout(200); // the listener checks for shutdown between accepts
            return s;
        }
        int boundPort() { return serverSocket.getLocalPort(); }
        Thread listenerThread() { return listener; }
    }
}
