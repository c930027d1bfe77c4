/*
 * Drives the Sign applet end to end. SignPage acts as the page: each test sets page parameters
 * with p.run, then plays the user in the token login, the credential list and the other dialogs.
 * Results are checked on the signed data that p.signed(n) returns, the posts WebApp receives, the
 * files saved on disk, and Sign's own error code, description and PEM envelope. Software tokens
 * are made with Credentials.softToken in p.token, and each credential's subject carries its alias.
 * A new page is built before each test and closed after it.
 */
package it.sellatec.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.StreamSignedEnvelope;
import it.sellatec.ellips.capi.Token;
import it.sellatec.ellips.capi.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebApp;

/** Sign's jobs: the test is the page (parameters, script calls) and the user. */
class SignJobsTest {
    static final String PIN = Credentials.PIN;
    @TempDir Path home;
    SignPage p;

    @BeforeEach
    void page() throws Exception {
        p = new SignPage(home);
    }

    @AfterEach
    void close() {
        p.close();
    }

    /** Missing Sign.PostURL, then missing data source: outcome 3 naming the parameter. */
    @Test
    void missingParameters() throws Exception {
        // Sign.PostURL is dropped (null) while data are given, so the missing post address is what
        // the run stops on.
        Sign s = p.run("Sign.PostURL", null, "Sign.DataSource", "Binary", "Sign.Data", "x");
        Gui.awaitMessage();
        // While the box is up, a second sign() returns 1 at once rather than waiting; the
        // preemptive timeout catches a hang.
        assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(5), s::sign), "the page waits for the box");
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Sign.PostURL:"));
        p.done();
        assertEquals(3, s.getLastErrorCode());
        assertTrue(s.getLastErrorDesc().startsWith("Sign.PostURL:"));
        // Without an address nothing is posted, and the host shows no page.
        assertEquals(0, p.web.posts().size());
        assertTrue(p.host.shown.isEmpty());

        // The second run keeps Sign.PostURL but has no Sign.DataSource: the error is posted as
        // "03" with the same description, and the host shows the post's result URL.
        s = p.run("Sign.Data", "x");
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Sign.DataSource:"));
        WebApp.Post post = p.post(1);
        p.done();
        assertEquals(3, s.getLastErrorCode());
        assertEquals("03", post.errorCode());
        assertEquals(s.getLastErrorDesc(), post.errorDesc());
        assertTrue(post.errorDesc().startsWith("Sign.DataSource:"));
        assertEquals(post.resultUrl(), p.host.shown.get(0).toString());
    }

    /** Page data with a software token: folder and PIN typed, list, OK. */
    @Test
    void signPageData() throws Exception {
        Credentials.softToken(p.token, "firma", 365);
        // Sign.TokenArgs is dropped, so the folder is typed into the login; the later tests pass
        // null as the folder.
        p.run("Sign.DataSource", "Binary", "Sign.Data", "dati della pagina", "Sign.TokenArgs", null);
        p.login(p.token.getPath(), PIN);
        SignPage.signWith(SignPage.list());
        assertEquals("dati della pagina", Util.newString(SignPage.content(p.signed(1))));
    }

    /** A document from the web stand-in, saved with its envelope in the chosen folder. */
    @Test
    void signUrlAndSave() throws Exception {
        Credentials.softToken(p.token, "firma", 365);
        byte[] doc = "contratto di prova".getBytes();
        // WebApp serves files from its docs folder, which has to exist first.
        Files.createDirectories(p.web.docsFolder());
        Files.write(p.web.docsFolder().resolve("contratto.txt"), doc);
        File out = home.resolve("salvati").toFile();
        out.mkdirs();
        // With GUI.ViewSaveDoc and GUI.SaveEnv, both the document and its envelope end up under
        // GUI.DocName in the folder typed into the list's save panel.
        p.run("Sign.DataSource", "URL", "Sign.DataURL", p.web.docUrl("contratto.txt"),
              "GUI.ViewSaveDoc", "true", "GUI.SaveEnv", "true", "GUI.DocName", "contratto.txt");
        p.login(null, PIN);
        TokenLoggedList l = SignPage.list();
        Gui.type(l.jPanelSave.jTextFSave, out.getPath());
        SignPage.signWith(l);
        assertArrayEquals(doc, SignPage.content(p.signed(1)));
        assertArrayEquals(doc, Files.readAllBytes(out.toPath().resolve("contratto.txt")));
        // The saved .p7m is MIME Base64 text: it verifies with one signer and decodes to an
        // envelope that holds the document.
        byte[] saved = Files.readAllBytes(out.toPath().resolve("contratto.txt.p7m"));
        assertEquals(1, Credentials.verify(saved).size());
        assertArrayEquals(doc, SignPage.content(Base64.getMimeDecoder().decode(saved)));

        // a script's address: a query, and a dot in a folder name only
        Files.createDirectories(p.web.docsFolder().resolve("v1.0"));
        Files.write(p.web.docsFolder().resolve("v1.0/contratto"), doc);
        // The address has a folder name with a dot, a last segment with no extension, and a query,
        // and the document must still be fetched.
        p.run("Sign.DataSource", "URL", "Sign.DataURL", p.web.url() + "/docs/v1.0/contratto?id=7");
        p.login(null, PIN);
        SignPage.signWith(SignPage.list());
        assertArrayEquals(doc, SignPage.content(p.signed(2)));
    }

    /** A hash: a detached envelope over the given digest. */
    @Test
    void signHash() throws Exception {
        Credentials.softToken(p.token, "firma", 365);
        byte[] doc = "documento calcolato dalla pagina".getBytes();
        // The page gives only the SHA-256 in hex; the document itself never reaches Sign.
        String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(doc));
        p.run("Sign.DataSource", "Hash", "Sign.Data", hex);
        p.login(null, PIN);
        SignPage.signWith(SignPage.list());
        WebApp.Post post = p.post(1);
        p.done();
        assertEquals("00", post.errorCode());
        // The posted envelope is detached, so it is checked against the original bytes.
        SignPage.verifyDetached(doc, post.envelopeDer());
    }

    /** A file picked in SignGetFile. */
    @Test
    void signFile() throws Exception {
        Credentials.softToken(p.token, "firma", 365);
        File doc = home.resolve("fattura.xml").toFile();
        Files.writeString(doc.toPath(), "<fattura/>");
        // DataSource File with empty data makes Sign ask for the file in SignGetFile.
        p.run("Sign.DataSource", "File", "Sign.Data", "");
        SignGetFile f = Gui.await(SignGetFile.class, null);
        Gui.type(f.jTextField, doc.getPath());
        Gui.clickLater(f, Gui.t("SignGetFile.jButtonOk.label"));
        p.login(null, PIN);
        SignPage.signWith(SignPage.list());
        assertEquals("<fattura/>", Util.newString(SignPage.content(p.signed(1))));
    }

    /** An existing envelope gains a second signer; with Sign.Multiple=ext it is wrapped. */
    @Test
    void addSignerAndWrap() throws Exception {
        Credentials.softToken(p.token, "firma", 365);
        // A one-signer envelope over "originale" is built with "firma" on the same token, and the
        // handle is released before the page runs.
        Token tk = Credentials.open(p.token, PIN);
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        new StreamSignedEnvelope(1).addSigner("firma", false, new ByteArrayInputStream("originale".getBytes()), env);
        tk.destroy();
        Files.createDirectories(p.web.docsFolder());
        Files.write(p.web.docsFolder().resolve("firmato.p7m"), env.toByteArray());

        String[] params = { "Sign.DataSource", "URL", "Sign.DataURL", p.web.docUrl("firmato.p7m") };
        // Signing the existing envelope adds a second signer beside the first and keeps the
        // content.
        p.run(params);
        p.login(null, PIN);
        SignPage.signWith(SignPage.list());
        byte[] added = p.signed(1);
        assertEquals(2, Credentials.verify(added).size());
        assertEquals("originale", Util.newString(SignPage.content(added)));

        // With Sign.Multiple=ext, the old envelope becomes the content of a new envelope with a
        // single signer.
        p.run(with(params, "Sign.Multiple", "ext"));
        p.login(null, PIN);
        SignPage.signWith(SignPage.list());
        byte[] wrapped = p.signed(2);
        assertEquals(1, Credentials.verify(wrapped).size());
        assertArrayEquals(env.toByteArray(), SignPage.content(wrapped));
    }

    /** The hardware token stand-in: the card is sought, inserted, PIN, sign. */
    @Test
    void hardwareToken() throws Exception {
        File card = home.resolve("card").toFile();
        // The hardware login reads the card from ellips.card.dir; that folder does not exist yet,
        // so no card is present.
        System.setProperty("ellips.card.dir", card.getPath());
        Credentials.softToken(p.token, "firma", 365);
        // PKCS11Token selects the hardware login, and Sign.TokenArgs is dropped.
        p.run("Sign.TokenType", "PKCS11Token", "Sign.TokenArgs", null, "Sign.DataSource", "Binary", "Sign.Data", "hw");
        TokenHWLogin w = Gui.await(TokenHWLogin.class, null);
        String notIn = Gui.t("TokenHWPanel.Operation.CardNotInserted");
        long end = System.currentTimeMillis() + Gui.TIMEOUT;
        // Waits, up to Gui.TIMEOUT, for the panel to report the missing card before OK is checked.
        while (Gui.all(w, JLabel.class).stream().noneMatch(l -> notIn.equals(l.getText())) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(!w.jButtonOk.isEnabled(), "OK before the card is in");
        Files.move(p.token.toPath(), card.toPath());                       // the card goes in
        Gui.type(w.jPanelTokenHW.jPasswordFieldPIN, PIN);
        Gui.clickLater(w, Gui.t("TokenLoginFrame.jButtonOk.label"));
        SignPage.signWith(SignPage.list());
        assertEquals("hw", Util.newString(SignPage.content(p.signed(1))));
    }

    /** A wrong PIN keeps the login open with the error; Cancel ends with outcome 5. */
    @Test
    void wrongPinThenCancel() throws Exception {
        Credentials.softToken(p.token, "firma", 365);
        Sign s = p.run("Sign.DataSource", "Binary", "Sign.Data", "x");
        // A wrong PIN: the error box must carry the login error text and the token's message for
        // code 2001.
        TokenSWLogin w = p.login(null, "00000000");
        String msg = Gui.answer(JOptionPane.OK_OPTION);
        assertTrue(msg.startsWith(Gui.t("TokenSWLogin.loginError.message")) && msg.contains(ApiMessages.getMsg(2001, null)), msg);
        // The same login window stays up for another try.
        assertTrue(Gui.await(TokenSWLogin.class, null) == w);
        Gui.clickLater(w, Gui.t("TokenLoginFrame.jButtonCancel.label"));
        // Cancel ends the run with outcome 5, shown in a box and posted as "05".
        assertEquals(PostMessages.errorString(5, true), Gui.answer(JOptionPane.OK_OPTION));
        assertEquals("05", p.post(1).errorCode());
        p.done();
        assertEquals(5, s.getLastErrorCode());
    }

    /** NO_POST: nothing posted, nothing shown, getPemEnvelope() holds the envelope. */
    @Test
    void noPost() throws Exception {
        Credentials.softToken(p.token, "firma", 365);
        // NO_POST keeps the envelope in Sign, where the page reads it with getPemEnvelope.
        Sign s = p.run("NO_POST", "true", "Sign.DataSource", "Binary", "Sign.Data", "x");
        p.login(null, PIN);
        SignPage.signWith(SignPage.list());
        p.done();
        assertEquals(0, s.getLastErrorCode());
        assertNotNull(s.getPemEnvelope());
        // Util.getBytes turns the PEM text into bytes that verify with one signer.
        assertEquals(1, Credentials.verify(Util.getBytes(s.getPemEnvelope())).size());
        assertEquals(0, p.web.posts().size());
        assertEquals(0, p.host.shown.size());
    }

    /** Cached PIN, then the same signer, auto-select and unique-signer paths. */
    @Test
    void cachedPinAndAutomaticPaths() throws Exception {
        // Two credentials, "a" and "b", share the p.token folder, while "unica" sits alone in
        // another folder.
        Credentials.softToken(p.token, "a", 365);
        Credentials.softToken(p.token, "b", 365);
        File one = home.resolve("one").toFile();
        one.mkdirs();
        Credentials.softToken(one, "unica", 365);
        // The parameters all four runs share: the cache checkbox ticked, the cached PIN used, and
        // no forced login.
        String[] cache = { "Sign.DataSource", "Binary", "Sign.Data", "x", "JS.cachePinStatus", ActApplet.CACHEPIN_CBCHECKED,
                           "JS.useCachedPin", "true", "JS.performLogin", "false" };

        // first visit: PIN typed and cached, b chosen in the list of two
        p.run(with(cache, "JS.useSameSigner", "true", "JS.autoSelect", "true"));
        // Only this first run logs in; the later runs never handle a login, so the cached PIN
        // comes from here.
        p.login(null, PIN);
        TokenLoggedList l = SignPage.list();
        assertEquals(2, l.jPanelList.jTableList.getRowCount());
        // Row 1 is the second of the two rows, and "b" must be the one that signs.
        SwingUtilities.invokeAndWait(() -> l.jPanelList.jTableList.setRowSelectionInterval(1, 1));
        SignPage.signWith(l);
        assertTrue(SignPage.subjects(p.signed(1)).get(0).contains("Mario Rossi b"));

        // same signer: PIN from the cache, the list holds b alone
        p.run(with(cache, "JS.useSameSigner", "true", "JS.autoSelect", "true"));
        // No login this time, and the list holds only the credential chosen before.
        TokenLoggedList l2 = SignPage.list();
        assertEquals(1, l2.jPanelList.jTableList.getRowCount());
        SignPage.signWith(l2);
        assertTrue(SignPage.subjects(p.signed(2)).get(0).contains("Mario Rossi b"));

        // auto-select: no window at all
        p.run(with(cache, "JS.autoSelect", "true"));
        assertTrue(SignPage.subjects(p.signed(3)).get(0).contains("Mario Rossi b"));

        // the only credential of another token: no window either
        p.run(with(cache, "JS.useUniqueSigner", "true", "Sign.TokenArgs", one.getPath()));
        assertTrue(SignPage.subjects(p.signed(4)).get(0).contains("Mario Rossi unica"));
    }

    /**
     * Appends b to a, so extra name/value pairs follow the shared ones.
     */
    private static String[] with(String[] a, String... b) {
        String[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The list's detail button opens ShowCert with the certificate's fields. */
    @Test
    void certificateDetail() throws Exception {
        Credentials.softToken(p.token, "firma", 365);
        p.run("Sign.DataSource", "Binary", "Sign.Data", "x");
        p.login(null, PIN);
        TokenLoggedList l = SignPage.list();
        Gui.clickLater(l, Gui.t("TokenLoggedList.jButtonDetail.label"));
        ShowCert sc = Gui.await(ShowCert.class, null);
        String text = Gui.all(sc, JTextArea.class).get(0).getText();
        assertTrue(text.contains(Gui.t("ShowCert.Subject.label") + "\nCN=Mario Rossi firma"), text);
        assertTrue(text.contains(Gui.t("ShowCert.Issuer.label") + "\nCN=Test CA"), text);
        // The expiry date is shown as dd/MM/yyyy, 365 days from now, the span softToken was given.
        assertTrue(text.contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 365 * 86400000L))), text);
        Gui.clickLater(sc, Gui.t("ShowCert.jButtonCancel.label"));
        SignPage.signWith(SignPage.list());
        // The first run's signing must finish before the second run starts.
        p.signed(1);

        // the same signer as on another token: its row has no certificate, the list stays shown
        ActApplet.credsforSameSigner = new String[] { "altra" };
        p.run("Sign.DataSource", "Binary", "Sign.Data", "x", "JS.useSameSigner", "true");
        p.login(null, PIN);
        TokenLoggedList l2 = SignPage.list();
        // With no certificate to show, pressing the detail button leaves the list on screen.
        Gui.click(l2, Gui.t("TokenLoggedList.jButtonDetail.label"));
        assertTrue(l2.isShowing());
    }
}
