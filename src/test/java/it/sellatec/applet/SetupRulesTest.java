/*
 * Checks, one at a time, the decisions that Setup's jobs rest on: how portal answers become post
 * error codes, how auth words and request types are read, and which branch personalisation takes
 * on a fake token. A Setup subclass records each ending as "code:message" in a queue instead of
 * reporting it, and personalise() takes one entry per run. Only loginChoosesCertificate starts the
 * servers, through SetupRun with extra users. The dictionaries are loaded once into static fields,
 * and every window is disposed after each test.
 */
package it.sellatec.applet;

import static it.sellatec.applet.SetupRun.*;
import static org.junit.jupiter.api.Assertions.*;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Token;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The rules Setup's jobs rest on: portal errors, auth word, personalisation and login branches. */
@Timeout(180)
class SetupRulesTest {
    @TempDir Path home;
    /**
     * A blocking queue, so personalise() can wait for an outcome with a timeout.
     */
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    /** Setup whose outcomes are only recorded ("code:message"). */
    private final Setup applet = new Setup() {
        @Override protected void performedApplet(int code, String msg) { outcomes.add(code + ":" + msg); }
    };

    @BeforeAll
    static void dictionaries() throws Exception {
        // The texts compared below, from PostMessages.errorString and ApiMessages.getMsg, come
        // from these dictionaries, loaded once for the whole class.
        ActApplet.config = MyResourceBundle.load("Config.properties");
        ActApplet.dictionary = MyResourceBundle.load("Dictionary_it.properties");
        ApiMessages.setDict(MyResourceBundle.load("apimsg_it.properties"));
        PostMessages.setDict(MyResourceBundle.load("posterr_it.properties"));
    }

    @AfterEach
    void dispose() throws Exception {
        // Disposing on the event thread and waiting for it clears boxes that a failed case left,
        // before the next test starts.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /** ServicePortal.parseError and XmlMessages: the portal's ErrorCode/ErrorExtCode become outcomes. */
    @Test
    void portalErrorsBecomeOutcomes() throws Exception {
        // ErrorCode "0" means success, so parseError returns without throwing.
        ServicePortal.parseError(answer("0", null));
        // Each row holds ErrorCode, ErrorExtCode and the expected post code. ErrorCode 2 with ext
        // 3 gives 17, while 2 with ext 11 gives 18, so the extended code counts too.
        int[][] cases = { { 10999, 3, 20 }, { 1, 10100, 19 }, { 2, 3, 17 }, { 2, 11, 18 } };
        for (int[] c : cases) {
            XmlMessages e = assertThrows(XmlMessages.class, () -> ServicePortal.parseError(answer("" + c[0], "" + c[1])));
            assertEquals(c[2], e.getPostErrCode());
            assertEquals(PostMessages.errorString(c[2], true), e.getMsg());
        }
        // A pair with no mapping falls back to 99.
        XmlMessages e = assertThrows(XmlMessages.class, () -> ServicePortal.parseError(answer("3", "42")));
        assertEquals(99, e.getPostErrCode());
        // A context is put first on its own line, and for 99 the raw codes follow as "3-42".
        e.setCtx("Login");
        assertEquals("Login\n" + PostMessages.errorString(99, true) + " 3-42", e.getMsg());
    }

    /** ActApplet: sameClass, the auth word's usage and token type, the record's status, setReqType. */
    @Test
    void authWordAndRequestRules() {
        // These are the same class even though the last four characters differ, or the first
        // character is 8 instead of 0.
        assertTrue(applet.sameClass("04210009", "0421FFF6"));
        assertTrue(applet.sameClass("84210009", "04210009"));
        // A difference in the second, third or fourth character, text that is not an auth word, or
        // null: none of these is the same class.
        for (String other : new String[] { "04220009", "04410009", "08210009", "zz", null })
            assertFalse(applet.sameClass("04210009", other), other);
        // Each row holds the auth word, its usage, whether it is encrypted, and its token type;
        // for example 04220007 gives usage 3, encrypted, PKCS11Token.
        String[][] aws = { { "04210009", "1", "false", "SoftToken" }, { "04220007", "3", "true", "PKCS11Token" },
                           { "0421000A", "2", "true", "SoftToken" }, { "04230001", "1", "false", "DoNotCare" } };
        for (String[] aw : aws) {
            // Only the auth word is set; the other five record fields stay null.
            applet.setAuthWordRecord(aw[0], null, null, null, null, null);
            assertEquals(Integer.parseInt(aw[1]), applet.getUsageFromAW(), aw[0]);
            assertEquals(Boolean.parseBoolean(aw[2]), applet.isAWEncrypt(), aw[0]);
            applet.getTokenTypeFromAW();
            assertEquals(aw[3], applet.getTokenType(), aw[0]);
        }
        // With no auth word the type falls back to DoNotCare, even after SoftToken was set by
        // hand.
        applet.setAuthWordRecord(null, null, null, null, null, null);
        applet.setTokenType("SoftToken");
        applet.getTokenTypeFromAW();
        assertEquals("DoNotCare", applet.getTokenType());
        // AUT sets only authorized, PUB sets published and pub-issued, ISS sets pub-issued alone,
        // and PEN and null set none.
        String[] status = { "AUT", "ISS", "PUB", "PEN", null };
        String[] expected = { "100", "001", "011", "000", "000" }; // authorized, published, pub/issued
        for (int i = 0; i < status.length; i++) {
            applet.setAuthWordRecord("04210009", status[i], null, null, null, null);
            assertEquals(expected[i], (applet.isAuthorized() ? "1" : "0") + (applet.isPublished() ? "1" : "0")
                                      + (applet.isPubIssued() ? "1" : "0"), status[i]);
        }
        // setReqType does not trim: " 2" is rejected just like "x" and null, and all three give 0.
        String[] types = { "1", "4", " 2", "x", null };
        int[] reqs = { 1, 4, 0, 0, 0 };
        for (int i = 0; i < types.length; i++) {
            applet.setReqType(types[i]);
            assertEquals(reqs[i], applet.getReqType(), types[i]);
        }
    }

    /** PersCardWK: token errors grouped into outcomes 4, 10, 8, and 97 with the code. */
    @Test
    void persCardMapsTokenErrors() throws Exception {
        // Each token error code and the outcome it maps to: 2007 gives 4, 10012 and 10000 give 10,
        // and 10025 gives 8.
        int[][] cases = { { 2007, 4 }, { 10012, 10 }, { 10000, 10 }, { 10025, 8 } };
        for (int[] c : cases)
            assertTrue(personalise(new FakeToken(16, c[0]), 1, "AUT", AW, -1).startsWith(c[1] + ":"), "" + c[0]);
        assertEquals("8:" + ApiMessages.getMsg(10025, null), personalise(new FakeToken(16, 10025), 1, "AUT", AW, -1));
        // A code outside these groups gives 97, followed by the code and its API message.
        assertEquals("97:" + PostMessages.errorString(97, true) + " 1001: " + ApiMessages.getMsg(1001, null),
                     personalise(new FakeToken(16, 1001), 1, "AUT", AW, -1));
    }

    /** PersCardWK: the request type against the record's status and the alias already on the token. */
    @Test
    void persCardRequestAgainstAlias() throws Exception {
        // Each of these runs stops before key generation, with no message. For example, ReqType 1
        // on a PUB record gives 12, and ReqType 3 on an ISS record gives 11.
        assertEquals("12:null", personalise(new FakeToken(16, 1001), 1, "PUB", AW, -1));
        assertEquals("16:null", personalise(new FakeToken(4, 1001), 2, "AUT", AW, -1));
        assertEquals("13:null", personalise(new FakeToken(8, 1001), 3, "AUT", AW, -1));
        assertEquals("11:null", personalise(new FakeToken(16, 1001), 3, "ISS", AW, -1));
        assertEquals("14:null", personalise(new FakeToken(4, 1001), 3, "PUB", AW, -1));
        // a signing credential under the alias: overwrite only if the user says yes
        FakeToken t = new FakeToken(4, 1001);
        // Refusing ends in outcome 5, and nothing is renamed.
        assertEquals("5:null", personalise(t, 1, "AUT", AW, JOptionPane.NO_OPTION));
        assertNull(t.renamed);
        // a ciphering one is kept aside as <alias>_old, then new keys
        assertTrue(personalise(t, 1, "AUT", "0421000B", -1).startsWith("97:"));
        assertEquals("firma_old", t.renamed);
    }

    /** LoginWorker: no certificate of the class, pending only, several, or one in the wrong status. */
    @Test
    void loginChoosesCertificate() throws Exception {
        // None of these users has one usable certificate of the class. NESSUNCERTIFICAT has one of
        // another class (04220009) and one revoked, INATTESADIEMISSI has only pending or expired
        // ones, and PIUCERTIFICATIXX has two of the class, one AUT and one PUB.
        String users = record("2001", "NESSUNCERTIFICAT", "04220009", "AUT") + record("2002", "NESSUNCERTIFICAT", "04210009", "REV")
                     + record("2003", "INATTESADIEMISSI", "04210009", "PEN") + record("2004", "INATTESADIEMISSI", "04210009", "EXP")
                     + record("2005", "PIUCERTIFICATIXX", "04210009", "AUT") + record("2006", "PIUCERTIFICATIXX", "04210005", "PUB");
        // Each row holds the user, the ReqType and the expected outcome; the last two rows use
        // CF's own record from the stub file.
        Object[][] cases = { { "NESSUNCERTIFICAT", "1", 12 }, { "INATTESADIEMISSI", "1", 9 },
                             { "PIUCERTIFICATIXX", "1", 15 }, { CF, "2", 16 }, { CF, "3", 13 } };
        try (SetupRun r = new SetupRun(home, users)) {
            for (Object[] c : cases) {
                r.start("ReqType", (String) c[1], "AuthWord", AW, "Alias", "firma").setup();
                // The extra users log in with "pw", as record() sets it, while CF keeps PASSWORD.
                portalLogin(Gui.await(LoginDialog.class, null), (String) c[0], CF.equals(c[0]) ? PASSWORD : "pw");
                // The box text and the outcome code must both match the expected outcome.
                assertEquals(PostMessages.errorString((Integer) c[2], true), r.outcome((Integer) c[2]), (String) c[0]);
            }
        }
    }

    private static String record(String id, String cf, String aw, String status) {
        // One user line and three cert lines; a user with two records gets the same password line
        // twice.
        return "user." + cf + ".password = pw\ncert." + id + ".user = " + cf + "\ncert." + id + ".authword = " + aw
             + "\ncert." + id + ".status = " + status + "\n";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Hashtable answer(String code, String ext) {
        Hashtable h = new Hashtable();
        h.put("ErrorCode", code);
        h.put("ErrorMsg", "msg");
        if (ext != null) h.put("ErrorExtCode", ext);
        h.put("ErrorExtMsg", "ext msg");
        return h;
    }

    /** Runs PersCardWK on the token for the request; answers the overwrite box when asked. */
    private String personalise(Token tk, int req, String status, String aw, int answer) throws Exception {
        // Personalisation reads the request type and the record from the applet; the record id
        // 1001 and alias "firma" are fixed.
        applet.setReqType("" + req);
        applet.setAuthWordRecord(aw, status, "", "", "1001", "firma");
        // ActApplet.tk is static: the fake is put in for this run, and finally puts the previous
        // token back even if an assertion fails.
        Token was = ActApplet.tk;
        ActApplet.tk = tk;
        try {
            new PersCardWK(new PersCardDialog(applet)).start();
            // A non-negative value (YES is 0, NO is 1) answers the box that comes up.
            if (answer >= 0) Gui.answer(answer);
            // One outcome per run, waited for up to Gui.TIMEOUT ms; null means the run never
            // ended.
            String out = outcomes.poll(Gui.TIMEOUT, TimeUnit.MILLISECONDS);
            assertNotNull(out, "no outcome");
            return out;
        } finally {
            ActApplet.tk = was;
        }
    }

    /** A token whose alias is of the given type and whose key generation fails with the given code. */
    private static class FakeToken extends Token {
        /**
         * The same object type is returned for every alias.
         */
        final byte type;
        final int fail;
        /**
         * The last new alias passed to renameObject; it stays null if nothing was renamed.
         */
        String renamed;
        FakeToken(int type, int fail) { this.type = (byte) type; this.fail = fail; }
        @Override public byte getObjectType(String alias) { return type; }
        @Override public void renameObject(String alias, String newAlias, int overwrite) { renamed = newAlias; }
        /**
         * Always fails, so every personalisation run that gets this far ends with the outcome
         * chosen by this code.
         */
        @Override public void generateRSAKeyPair(String alias, int usage, int bits, int overwrite) throws CapiException {
            throw new CapiException(fail, "fake");
        }
    }
}
