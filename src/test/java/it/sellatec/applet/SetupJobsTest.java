/*
 * Runs each of Setup's jobs end to end. SetupRun starts the CA portal and the web app, loads a new
 * Setup with the page parameters, and the test then plays the user through the dialogs that come
 * up. Each job is checked on three sides: the message box and outcome code Setup ends with, the
 * posts WebApp receives, and what the CA record and the software token hold afterwards. Software
 * tokens are made in the temp home by token(), and the test opens them with Credentials.open to
 * check their content.
 */
package it.sellatec.applet;

import static it.sellatec.applet.SetupRun.*;
import static org.junit.jupiter.api.Assertions.*;

import it.sellatec.ellips.capi.Token;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.CaPortal;

/** Setup's jobs, each run as the page and the user run it. */
@Timeout(180)
class SetupJobsTest {
    /**
     * A fresh folder for each test. SetupRun points user.home at it, so Setup's configuration
     * file, read in warningDialog, is written here too.
     */
    @TempDir Path home;

    /** ReqType 1 through LoginDialog, token login, personalisation, revocation code saved. */
    @Test
    void newCertificate() throws Exception {
        // The token's credential is under "altro", so the alias "firma" that the request uses is
        // free on the token.
        Path tok = token("altro");
        // AW 04210009 maps to SoftToken in SetupRulesTest, which is why the token login below is a
        // TokenSWLogin.
        try (SetupRun r = new SetupRun(home, "").start("ReqType", "1", "AuthWord", AW, "Alias", "firma")) {
            r.setup();
            LoginDialog d = Gui.await(LoginDialog.class, null);
            // The fiscal code without its first character fails Setup's own check: a CFwrong box
            // comes up, and the same LoginDialog is used again for the second try.
            portalLogin(d, CF.substring(1), PASSWORD);
            assertEquals(Gui.t("LoginDialog.CFwrong.message"), Gui.answer(JOptionPane.OK_OPTION));
            portalLogin(d, CF, PASSWORD);
            tokenLogin(Gui.await(TokenSWLogin.class, null), tok, Credentials.PIN);
            SaveCodeDialog s = Gui.await(SaveCodeDialog.class, null);
            // Record 1001 is the certificate the login leads to, and its revocation code must be
            // the one the dialog shows.
            CaPortal.Record rec = r.ca().record("1001");
            assertEquals(rec.revocationCode(), s.jTextAreaRevoc.getText());
            // Save brings up the FileDialog that saveAs fills with the full path of rev.txt.
            Gui.clickLater(s, Gui.t("SaveCodeDialog.jButtonSave.text"));
            saveAs(home.resolve("rev.txt"));
            // Outcome 0 follows the save, and the file then holds a single line: "Revocation code:
            // " followed by the code.
            assertEquals(Gui.t("Applet.message.DoneNewReq"), r.outcome(0));
            assertEquals("Revocation code: " + rec.revocationCode(), Files.readString(home.resolve("rev.txt")).trim());
            // The first post carries "00", and the host was asked to show that post's result URL.
            assertEquals("00", r.post(1).errorCode());
            assertEquals(r.post(1).resultUrl(), r.host.shown.get(0).toString());
            // The CA has published the record, and the certificate under "firma" decodes (MIME
            // Base64) to the DER the CA issued.
            assertEquals("PUB", rec.status());
            Token t = Credentials.open(tok.toFile(), Credentials.PIN);
            assertArrayEquals(rec.certificate().getEncoded(), Base64.getMimeDecoder().decode(t.getCertificate("firma")));
            t.destroy();
        }
    }

    /** ReqType 2 on a published certificate: the old credential kept as firma_expiring. */
    @Test
    void renewal() throws Exception {
        // Here the token already carries "firma"; its certificate is kept to check that it moves
        // to firma_expiring.
        Path tok = token("firma");
        Token t = Credentials.open(tok.toFile(), Credentials.PIN);
        String old = t.getCertificate("firma");
        t.destroy();
        // The extra line makes record 1001 published, which a renewal needs; with the stub's own
        // status, ReqType 2 ends in outcome 16, as loginChoosesCertificate shows.
        try (SetupRun r = new SetupRun(home, "cert.1001.status = PUB").start("ReqType", "2", "AuthWord", AW, "Alias", "firma")) {
            r.setup();
            portalLogin(Gui.await(LoginDialog.class, null), CF, PASSWORD);
            tokenLogin(Gui.await(TokenSWLogin.class, null), tok, Credentials.PIN);
            // Ok rather than Save, so no revocation file is written in this job.
            Gui.clickLater(Gui.await(SaveCodeDialog.class, null), Gui.t("SaveCodeDialog.jButtonOk.text"));
            assertEquals(Gui.t("Applet.message.DoneRenew"), r.outcome(0));
            assertEquals("00", r.post(1).errorCode());
            t = Credentials.open(tok.toFile(), Credentials.PIN);
            // The old certificate survives byte for byte under the new alias, while "firma" now
            // holds the newly issued one.
            assertEquals(old, t.getCertificate("firma_expiring"));
            assertArrayEquals(r.ca().record("1001").certificate().getEncoded(),
                              Base64.getMimeDecoder().decode(t.getCertificate("firma")));
            t.destroy();
        }
    }

    /** ReqType 3 installs the issued certificate onto the keys that wait for it (type 8). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void installOnWaitingKeys() throws Exception {
        Path tok = token("altro");
        try (SetupRun r = new SetupRun(home, "").start("ReqType", "3", "AuthWord", AW, "Alias", "firma")) {
            // an earlier request stopped after sending: keys on the token, certificate issued
            Token t = Credentials.open(tok.toFile(), Credentials.PIN);
            // Keys under "firma" with usage 1, the usage 04210009 maps to, 1024 bits, and
            // overwrite 1.
            t.generateRSAKeyPair("firma", 1, 1024, 1);
            // One table serves both portal calls, so Request_Certificate also receives the
            // session, the auth word and the card serial number.
            Hashtable in = new Hashtable();
            in.put("AuthToken", r.session());
            in.put("ra_auth_word", AW);
            in.put("ra_serial_number", t.getSerialNumber());
            // The portal learns the card's serial number before the certificate request.
            r.portal(CaPortal.SERVICES + ".Send_Card_SN", in);
            in.put("ra_certificate_id", "1001");
            // A PKCS#10 over the new key, with subject fields CN and C given in that order.
            in.put("Pkcs10", t.certificateRequest("firma", "CN,C", "Mario Rossi", "IT"));
            assertEquals("0", r.portal(CaPortal.SERVICES + ".Request_Certificate", in).get("ErrorCode"));
            // The handle is released before Setup logs in to the same folder itself.
            t.destroy();
            r.setup();
            portalLogin(Gui.await(LoginDialog.class, null), CF, PASSWORD);
            tokenLogin(Gui.await(TokenSWLogin.class, null), tok, Credentials.PIN);
            Gui.clickLater(Gui.await(SaveCodeDialog.class, null), Gui.t("SaveCodeDialog.jButtonOk.text"));
            assertEquals(Gui.t("Applet.message.DoneInstall"), r.outcome(0));
            t = Credentials.open(tok.toFile(), Credentials.PIN);
            // Once installed, the alias has type 4, the type SetupRulesTest treats as a signing
            // credential, in place of the waiting keys' type 8.
            assertEquals(4, t.getObjectType("firma"));
            assertArrayEquals(r.ca().record("1001").certificate().getEncoded(),
                              Base64.getMimeDecoder().decode(t.getCertificate("firma")));
            // The CA's own certificate is stored as well, under CaPortal.CA_ALIAS with type 1.
            assertEquals(1, t.getObjectType(CaPortal.CA_ALIAS));
            t.destroy();
        }
    }

    /** The page gives AuthToken and the whole record: no LoginDialog (a DoNotCare token type here). */
    @Test
    void authTokenPath() throws Exception {
        Path tok = token("altro");
        // The windows already open before the run, so the final check only counts LoginDialogs
        // that this run could have made.
        List<Window> before = Arrays.asList(Window.getWindows());
        // Adds record 1003 for CF with auth word 04230001, whose token type is DoNotCare. start is
        // called apart from the constructor because session() needs the servers the constructor
        // starts.
        try (SetupRun r = new SetupRun(home, "cert.1003.user = " + CF + "\ncert.1003.authword = 04230001\ncert.1003.c = IT")) {
            // With AuthToken and the record's fields given as parameters, no portal login is asked
            // for and the run goes straight to the token login.
            r.start("ReqType", "1", "AuthToken", r.session(), "AuthWord", "04230001", "Status", "AUT",
                    "SerialNumber", "", "InvalidityDate", "", "CertID", "1003", "Alias", "firma").setup();
            // DoNotCare gives TokenHWSWLogin, and tokenLogin switches it to the software tab.
            tokenLogin(Gui.await(TokenHWSWLogin.class, null), tok, Credentials.PIN);
            Gui.clickLater(Gui.await(SaveCodeDialog.class, null), Gui.t("SaveCodeDialog.jButtonOk.text"));
            assertEquals(Gui.t("Applet.message.DoneNewReq"), r.outcome(0));
            // Status AUT from the parameters has become PUB on the CA once the job is done.
            assertEquals("PUB", r.ca().record("1003").status());
            assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof LoginDialog && !before.contains(w)));
        }
    }

    /** ReqType 4 shows the token, changes its PIN; Esci logs out and asks the login again. */
    @Test
    void showTokenAndChangePin() throws Exception {
        Path tok = token("firma");
        // ReqType 4 alone is enough: no auth word, alias or portal login is given.
        try (SetupRun r = new SetupRun(home, "").start("ReqType", "4")) {
            r.setup();
            tokenLogin(Gui.await(TokenHWSWLogin.class, null), tok, Credentials.PIN);
            TokenLogged shown = Gui.await(TokenLogged.class, null);
            Token t = Credentials.open(tok.toFile(), Credentials.PIN);
            String text = shown.jTextArea.getText();
            // The text must hold the token's first two info strings, its serial number, and
            // "firma" listed as a signing credential.
            for (String s : new String[] { t.getInfo()[0], t.getInfo()[1], t.getSerialNumber(), "- firma - " + Gui.t("CredList.Usage.sign") })
                assertTrue(text.contains(s), s + " in " + text);
            t.destroy();
            Gui.click(shown, Gui.t("TokenLogged.jButtonPIN.label"));
            ChangePINDialog c = Gui.await(ChangePINDialog.class, Gui.t("ChangePINDialog.ChangePin.title"));
            Gui.type(c.jPasswordFieldNewPin, "nuovo-pin");
            Gui.type(c.jPasswordFieldConfirmPin, "nuovo-pin");
            Gui.click(c, Gui.t("ChangePINDialog.jButtonOk.label"));
            assertEquals(Gui.t("ChangePINDialog.changePINConfirmed.text"), Gui.answer(JOptionPane.OK_OPTION));
            // Opening with the new PIN proves the change reached the token file; a failure here
            // throws.
            Credentials.open(tok.toFile(), "nuovo-pin").destroy();
            // Cancel on TokenLogged logs out and brings the login frame back.
            Gui.click(Gui.await(TokenLogged.class, null), Gui.t("TokenLogged.jButtonCancel.label"));
            TokenHWSWLogin again = Gui.await(TokenHWSWLogin.class, null);
            // After the logout, the token kept in ActApplet.tk refuses to list its objects.
            assertThrows(Exception.class, () -> ActApplet.tk.listObjects(null, (byte) 12));
            Gui.clickLater(again, Gui.t("TokenLoginFrame.jButtonCancel.label"));
            // Cancelling the login ends the job with outcome 5, posted as "05".
            r.outcome(5);
            assertEquals("05", r.post(1).errorCode());
        }
    }

    /** Setup's token login makes a new software token (createEmptyToken) and logs in to it. */
    @Test
    void newSoftwareToken() throws Exception {
        // An empty folder holds no token yet, so the login offers to create one.
        Path tok = Files.createDirectories(home.resolve("nuovo"));
        try (SetupRun r = new SetupRun(home, "").start("ReqType", "4")) {
            r.setup();
            tokenLogin(Gui.await(TokenHWSWLogin.class, null), tok, "pin-nuovo");
            // Answering yes to the creation box leads to a ChangePINDialog that only asks to
            // confirm the typed PIN.
            assertEquals(Gui.t("TokenSWLogin.Create.message"), Gui.answer(JOptionPane.YES_OPTION));
            ChangePINDialog c = Gui.await(ChangePINDialog.class, Gui.t("ChangePINDialog.ConfirmPin.title"));
            Gui.type(c.jPasswordFieldConfirmPin, "pin-nuovo");
            Gui.click(c, Gui.t("ChangePINDialog.jButtonOk.label"));
            Gui.await(TokenLogged.class, null);
            // The new token is the file Ellips.tok in the chosen folder, and it lists no objects.
            assertTrue(Files.isRegularFile(tok.resolve("Ellips.tok")));
            Token t = Credentials.open(tok.toFile(), "pin-nuovo");
            assertEquals(0, t.listObjects(null, (byte) 31).length);
            t.destroy();
        }
    }

    /** Setup.showWarningDialog: cancel ends in 100 and is posted, continue goes on, "don't show again" kept. */
    @Test
    void warningDialog() throws Exception {
        // Only Setup.showWarningDialog is given, so once past the warning, Setup stops on the
        // missing ReqType with outcome 3.
        try (SetupRun r = new SetupRun(home, "").start("Setup.showWarningDialog", "true")) {
            r.setup();
            WarningDialog w = Gui.await(WarningDialog.class, null);
            JCheckBox box = Gui.all(w, JCheckBox.class).get(0);
            // The check box must get at least its preferred height, so its text is not cut off.
            assertTrue(box.getHeight() >= box.getPreferredSize().height, "box height " + box.getHeight());
            Gui.clickLater(w, Gui.t("WarningDialog.jButtonCancel.label"));
            // Cancel gives outcome 100, the first post.
            r.outcome(100);
            assertEquals("100", r.post(1).errorCode());
            // setup() is called on the same Setup without start; the warning comes back because
            // the box was not ticked.
            r.setup();
            w = Gui.await(WarningDialog.class, null);
            // With "don't show again" ticked, Continue goes on to the ReqType check, which makes
            // the second post.
            Gui.all(w, JCheckBox.class).get(0).doClick();
            Gui.clickLater(w, Gui.t("WarningDialog.jButtonContinue.label"));
            assertTrue(r.outcome(3).startsWith("ReqType:"));
            // The third call shows no WarningDialog and goes straight to the ReqType outcome, the
            // third post.
            r.setup();
            assertTrue(r.outcome(3).startsWith("ReqType:"));
            assertEquals("03", r.post(3).errorCode());
            // The choice is kept in sellatec_applet.cfg under user.home, which is the test's temp
            // folder.
            assertTrue(Files.readString(home.resolve("sellatec_applet.cfg")).contains("Setup.cfg.ShowWarningDialog=false"));
        }
    }

    /** Each missing parameter ends in outcome 3 naming it (posted when Setup.PostURL is there). */
    @Test
    void missingParameters() throws Exception {
        // Each row holds the parameter the message must name, then the name/value pairs given to
        // start; a null value drops a default. Row one runs without Setup.PostURL, row two gives
        // nothing and misses ReqType, row three misses AuthWord, and row four misses Alias.
        String[][] cases = { { "Setup.PostURL", "Setup.PostURL", null, "ReqType", "1" },
                             { "ReqType" }, { "AuthWord", "ReqType", "1" },
                             { "Alias", "ReqType", "1", "AuthWord", AW } };
        try (SetupRun r = new SetupRun(home, "")) {
            // Posts counted so far: every row but the first adds one.
            int posts = 0;
            for (String[] c : cases) {
                // start stops the previous Setup but keeps the same servers, so posts add up
                // across rows.
                r.start(Arrays.copyOfRange(c, 1, c.length)).setup();
                Gui.awaitMessage();
                // While the message box is up, another setup() returns 1 at once instead of
                // blocking; the preemptive timeout fails the test if it hangs.
                assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(5), r.setup::setup), "the page waits for the box");
                String msg = r.outcome(3);
                assertEquals(c[0] + ":" + PostMessages.errorString(3, true), msg);
                // Without Setup.PostURL nothing can be posted, so the count stays where it was;
                // otherwise the newest post carries the same message.
                if (c[0].equals("Setup.PostURL"))
                    assertEquals(posts, r.web().posts().size());
                else
                    assertEquals(msg, r.post(++posts).errorDesc());
            }
        }
    }

    /**
     * Makes a software token in home/tok with one credential under the alias, valid 365 days (the
     * span certificateDetail checks in SignJobsTest), and returns the folder.
     */
    private Path token(String alias) throws Exception {
        Path tok = Files.createDirectories(home.resolve("tok"));
        Credentials.softToken(tok.toFile(), alias, 365);
        return tok;
    }
}
