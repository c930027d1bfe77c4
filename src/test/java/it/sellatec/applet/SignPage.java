package it.sellatec.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import standin.WebApp;

/**
 * The page that hosts Sign in the Sign tests: a temporary home, the web stand-in on a free port,
 * a software token folder, and the steps the user takes in Sign's windows.
 */
class SignPage implements AutoCloseable {
    final Path home;
    final File token;
    final WebApp web;
    TestHost host;
    Sign sign;

    SignPage(Path home) throws Exception {
        this.home = home;
        // Set before any Sign starts, so the local configuration file is made under the temporary
        // home.
        System.setProperty("user.home", home.toString());
        token = home.resolve("token").toFile();
        token.mkdirs();
        // Port 0 asks for a free port, so the web URLs are read from web only after start().
        web = new WebApp(0, home.resolve("docs"), home.resolve("posts"));
        web.start();
    }

    /**
     * Starts Sign (init, start) with the page's usual parameters (post to the web stand-in, software
     * token in the token folder) changed by keyValues; a null value leaves that parameter out.
     */
    Sign open(String... keyValues) {
        // Each open stops the previous Sign first and builds a new host, so parameters from an
        // earlier open never carry over.
        stopApplet();
        host = new TestHost("Sign.PostURL", web.postUrl("sign"), "Sign.TokenType", "SoftToken",
                            "Sign.TokenArgs", token.getPath(), "Trace.Log", "sign_test_trace.log");
        // keyValues come in key/value pairs and override the defaults above; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            if (keyValues[i + 1] == null) host.params.remove(keyValues[i]);
            else host.params.setProperty(keyValues[i], keyValues[i + 1]);
        sign = host.attach(new Sign());
        // Joined for at most Gui.TIMEOUT; if init is still alive, the test fails here instead of
        // hanging.
        Thread init = new Thread(sign::init);           // an error box in init must not hold the test
        init.start();
        try { init.join(Gui.TIMEOUT); } catch (InterruptedException e) { throw new RuntimeException(e); }
        assertFalse(init.isAlive(), "init did not end (an error box?)");
        // start() runs on the test thread, and only after init has ended.
        sign.start();
        return sign;
    }

    /** open, then the page's script calls sign(). */
    Sign run(String... keyValues) {
        open(keyValues);
        // sign() must answer 0 at once; the outcome is awaited later with done().
        assertEquals(0, sign.sign());
        return sign;
    }

    /** The user fills the software token login (folder too, when not null) and presses OK. */
    TokenSWLogin login(String folder, String pin) throws Exception {
        TokenSWLogin w = Gui.await(TokenSWLogin.class, null);
        // With a null folder the field keeps whatever it already holds.
        if (folder != null)
            Gui.type(w.jPanelTokenSW.jTextField, folder);
        Gui.type(w.jPanelTokenSW.jPasswordFieldPIN, pin);
        Gui.clickLater(w, Gui.t("TokenLoginFrame.jButtonOk.label"));
        return w;
    }

    /** The credential list, once it is filled (its OK button enabled). */
    static TokenLoggedList list() throws Exception {
        TokenLoggedList l = Gui.await(TokenLoggedList.class, null);
        // An enabled OK button marks the list as filled. After Gui.TIMEOUT the list is returned
        // anyway, so the caller's later steps fail instead.
        long end = System.currentTimeMillis() + Gui.TIMEOUT;
        while (!l.jButtonOk.isEnabled() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return l;
    }

    /** The user presses the list's sign button. */
    static void signWith(TokenLoggedList l) throws Exception {
        Gui.clickLater(l, Gui.t("TokenLoggedList.jButtonOk.label"));
    }

    /** Waits for the outcome (signIsRunning() back to 0); no message box may be left open. */
    void done() throws Exception {
        long end = System.currentTimeMillis() + Gui.TIMEOUT;
        // Polls every 50 ms for at most Gui.TIMEOUT, then asserts.
        while (sign.signIsRunning() != 0 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(0, sign.signIsRunning(), "signature still running");
        // Only a showing dialog that holds a JOptionPane fails the test; other open windows are
        // allowed.
        for (Window w : Window.getWindows())
            assertTrue(!(w instanceof JDialog && w.isShowing() && !Gui.all((JDialog) w, JOptionPane.class).isEmpty()),
                       "a message box is left open");
    }

    /** The n-th post (1-based) at the web stand-in. */
    WebApp.Post post(int n) throws Exception {
        // awaitPosts may give fewer than n posts after the timeout; the assert turns that into a
        // clear failure. n is 1-based, hence get(n - 1).
        List<WebApp.Post> p = web.awaitPosts(n, Gui.TIMEOUT);
        assertTrue(p.size() >= n, "no post " + n);
        return p.get(n - 1);
    }

    /** Outcome 0 posted as the n-th post, its result page shown; returns the envelope (DER). */
    byte[] signed(int n) throws Exception {
        // The post is awaited before done(), so done's timeout starts only once the post has
        // arrived.
        WebApp.Post p = post(n);
        done();
        assertEquals("00", p.errorCode());
        assertEquals(0, sign.getLastErrorCode());
        assertEquals(200, sign.getStatusCode());
        assertEquals(p.resultUrl(), sign.getUrlShowDoc());
        // The last document the host was asked to show must be the result page.
        assertEquals(p.resultUrl(), host.shown.get(host.shown.size() - 1).toString());
        Credentials.verify(p.envelopeDer());
        return p.envelopeDer();
    }

    /** Subjects of the certificates in an envelope. */
    static List<String> subjects(byte[] der) throws Exception {
        List<String> out = new ArrayList<>();
        for (X509CertificateHolder c : new CMSSignedData(der).getCertificates().getMatches(null))
            out.add(c.getSubject().toString());
        return out;
    }

    /** Verifies a detached envelope's signers over the document. */
    static void verifyDetached(byte[] doc, byte[] der) throws Exception {
        // A detached envelope carries no content, so the document is passed in separately to
        // verify it.
        assertNull(new CMSSignedData(der).getSignedContent());
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(doc), der);
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            // Each signer's certificate is found by its SID; if none matches, next() throws
            // NoSuchElementException.
            X509CertificateHolder c = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c)));
        }
    }

    /** The content inside an attached envelope. */
    static byte[] content(byte[] der) throws Exception {
        // For attached envelopes only: a detached one has no signed content, and this line then
        // throws NullPointerException.
        return (byte[]) new CMSSignedData(der).getSignedContent().getContent();
    }

    private void stopApplet() {
        if (sign != null)
            sign.stop();
        // Cleared so that a later open or close does not stop the same Sign twice.
        sign = null;
    }

    public void close() {
        stopApplet();
        web.stop();
        for (Window w : Window.getWindows())
            w.dispose();
        System.clearProperty("ellips.card.dir");
        // These static fields outlive the applet; clearing them keeps one test's credentials out
        // of the next.
        ActApplet.creds = ActApplet.credsforSameSigner = ActApplet.credsforAutoSelect = null;
    }
}
