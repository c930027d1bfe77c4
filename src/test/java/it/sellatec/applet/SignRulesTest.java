/*
 * Checks, one rule at a time, the pieces the Sign jobs rely on: outcome codes and their texts,
 * token library messages, the local configuration file, parameter and configuration lookup with
 * the cached PIN, expiry colours in the credential list, envelope building and document fetching.
 * Before each test a SignPage is built over the JUnit temporary home and Sign is opened with
 * NO_POST, a document name and JS.useCachedPin set. After each test the page is closed, which
 * stops Sign and the page's WebApp, disposes every window and clears the shared credential arrays.
 * Several tests reopen Sign through the page, so s must be reassigned whenever a later step needs
 * the new instance.
 */
package it.sellatec.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.applet.util.ClientConfigFile;
import it.sellatec.ellips.capi.Util;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the Sign jobs rest on. */
class SignRulesTest {
    /**
     * Fresh for each test; SignPage points user.home here, so the configuration and token files
     * stay inside it.
     */
    @TempDir Path home;
    SignPage p;
    /**
     * s is the Sign instance the current step works on, while p.sign is always the one opened most
     * recently; the two differ after a reopen that is not assigned back to s.
     */
    Sign s;

    @BeforeEach
    void page() throws Exception {
        p = new SignPage(home);
        // JS.useCachedPin is on so that the login windows built in parameterAndConfigurationRules
        // read the cached PIN.
        s = p.open("NO_POST", "true", "GUI.DocName", "pagina.pdf", "JS.useCachedPin", "true");
    }

    @AfterEach
    void close() {
        p.close();
    }

    /** Each outcome code has its own two-digit key and a text; unknown codes fall to 98. */
    @Test
    void postMessages() {
        // Codes 0 to 20 plus 97, 98 and 99 must each be known; the key is the code padded to two
        // digits, e.g. 7 gives "07".
        int[] codes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 97, 98, 99 };
        for (int c : codes) {
            assertEquals(String.format("%02d", c), PostMessages.errToString(c));
            assertNotNull(PostMessages.errorString(c, true), "no text for " + c);
            // The one-argument form is the key, a space, then the text, e.g. "07" followed by the
            // text for 7.
            assertEquals(PostMessages.errToString(c) + " " + PostMessages.errorString(c, true), PostMessages.errorString(c));
        }
        // ERROR_WARNING_CANCEL lies outside the two-digit set and keeps its own three-digit key
        // "100".
        assertEquals("100", PostMessages.errToString(PostMessages.ERROR_WARNING_CANCEL));
        assertNotNull(PostMessages.errorString(100, true));
        // Codes that are not listed, such as 21 or -1, fall back to "98".
        assertEquals("98", PostMessages.errToString(21));
        assertEquals("98", PostMessages.errToString(-1));
    }

    /** A text for every code the token library raises; without a dictionary, the fallback. */
    @Test
    void apiMessages() throws Exception {
        // Code 0 is not an error, so it has no text.
        assertNull(ApiMessages.getMsg(0, "x"));
        for (int c : new int[] { 1001, 1002, 1003, 1004, 2001, 2002, 3001, 3002, 3003, 3004, 4001, 4002,
                                 10000, 10010, 10023, 10024, 10025 })
            assertNotNull(ApiMessages.getMsg(c, null), "no text for " + c);
        // With the Italian dictionary loaded, the dictionary's text wins over the text passed in.
        assertEquals("PIN errato.", ApiMessages.getMsg(2001, "Wrong PIN"));
        // Without a dictionary, the text passed in is returned as given; when that text is null, a
        // generic text carrying the code is returned instead.
        ApiMessages.setDict(null);
        try {
            assertEquals("Wrong PIN", ApiMessages.getMsg(2001, "Wrong PIN"));
            assertEquals("General runtime error: 42", ApiMessages.getMsg(42, null));
        } finally {
            // Restores the dictionary for later tests, since ApiMessages keeps it in static state.
            ApiMessages.setDict(MyResourceBundle.load("apimsg_it.properties"));
        }
    }

    /** Created from the defaults only when asked; missing keys added, values kept; saved and reloaded. */
    @Test
    void clientConfigFile() throws Exception {
        MyResourceBundle defaults = MyResourceBundle.load("Config.properties");
        Path file = home.resolve("locale.cfg");
        // With create set to false and no file present, loading fails and nothing is written.
        assertFalse(new ClientConfigFile(file.toString()).loadConfigFile(false, defaults));
        assertFalse(Files.exists(file));
        ClientConfigFile c = new ClientConfigFile(file.toString());
        // With create set to true, the file is made and every key in LOCCFG_KEY_LIST takes its
        // default value.
        assertTrue(c.loadConfigFile(true, defaults));
        for (String k : ClientConfigFile.LOCCFG_KEY_LIST)
            assertEquals(defaults.getString(k), c.getElement(k, null), k);

        // The older file holds one known key and one unknown key; loading it with create set to
        // true adds the missing keys and keeps both existing values.
        Files.writeString(file, "Token.Type=SoftToken\nAltro=1\n");          // an older file
        c = new ClientConfigFile(file.toString());
        assertTrue(c.loadConfigFile(true, defaults));
        // setElement reaches the disk straight away, because the new instance r reads "/doc" back
        // without any explicit save.
        c.setElement(ClientConfigFile.CFGK_LAST_DOC, "/doc");
        ClientConfigFile r = new ClientConfigFile(file.toString());
        assertTrue(r.loadConfigFile(false, defaults));
        assertEquals("SoftToken", r.getElement("Token.Type", null));
        assertEquals("1", r.getElement("Altro", null));
        assertEquals("/doc", r.getElement(ClientConfigFile.CFGK_LAST_DOC, null));
        // Keys that were absent from the older file come back with their default values.
        assertEquals(defaults.getString("Trace.DebugLevel"), r.getElement("Trace.DebugLevel", null));
        assertEquals(defaults.getString("Setup.cfg.ShowWarningDialog"), r.getElement("Setup.cfg.ShowWarningDialog", null));
    }

    /** getParamJar, getCfgJar, the cached PIN through cypherXB, setPKCS11ID. */
    @Test
    void parameterAndConfigurationRules() throws Exception {
        // A parameter from the applet tag is looked up before Config.properties.
        assertEquals("pagina.pdf", s.getParamJar("GUI.DocName"));           // the page's value first
        assertEquals("attached", s.getParamJar("Sign.Type"));               // else Config.properties
        // A key found in neither source gives an empty string, not null.
        assertEquals("", s.getCfgJar("Non.Presente"));
        s.setCfg(ClientConfigFile.CFGK_LAST_ENV, "/buste");
        // A freshly opened Sign reads the value set through setCfg, so it survives in the local
        // configuration file. open() with no arguments drops JS.useCachedPin, which is why the
        // next line reopens Sign with it.
        assertEquals("/buste", p.open().getCfgJar(ClientConfigFile.CFGK_LAST_ENV));   // kept for the next page
        s = p.open("JS.useCachedPin", "true");

        // A PIN with accented letters, a percent sign, a plus and a space, so the cipher round
        // trip covers characters that text encodings often alter.
        String pin = "12àé%+ 34";
        String enc = s.cypherXB(pin, true);
        assertNotEquals(pin, enc);
        assertEquals(pin, s.cypherXB(enc, false));
        // null stays null and "" stays "" rather than failing.
        assertNull(s.cypherXB(null, true));
        assertEquals("", s.cypherXB("", false));

        // Building the login window reads the cache into keepNIP; nothing has been saved yet, so
        // keepNIP stays null.
        new TokenSWLogin(s, "login");                                       // nothing cached yet: no PIN
        assertNull(s.keepNIP);
        // Once the PIN is saved, the login window of a newly opened Sign finds it in keepNIP.
        s.saveCachePin(true, pin);
        new TokenSWLogin(p.open("JS.useCachedPin", "true"), "login");
        assertEquals(pin, p.sign.keepNIP);
        // saveCachePin(false, ...) removes the cached PIN, so the next login window gets none.
        p.sign.saveCachePin(false, pin);
        new TokenSWLogin(s = p.open("JS.useCachedPin", "true"), "login");
        assertNull(s.keepNIP);

        s.setPKCS11ID(null);
        assertNull(s.getPKCS11ID());
        // A comma-separated list; the spaces around each entry are trimmed.
        s.setPKCS11ID(" lib1 , lib2,lib3");
        assertArrayEquals(new String[] { "lib1", "lib2", "lib3" }, s.getPKCS11ID());
    }

    /** Red for a valid credential within Cert.DayToExpire days and for an invalid one; 0 days: invalid only. */
    @Test
    void credListExpiryColours() throws Exception {
        // Static credential names that the list window reads; SignPage.close sets them back to
        // null.
        ActApplet.creds = new String[] { "a", "b", "c", "d" };
        // Each pair holds a Cert.DayToExpire value and the expected colour of rows a to d. With
        // 30, the rows with 10 and 30 days left are red, the row with 31 is black and the invalid
        // row is red. With 0, only the invalid row is red.
        String[][] expected = { { "30", "rrbr" }, { "0", "bbbr" } };
        for (String[] e : expected) {
            // The seventh argument sets the expiry window in days for this pass.
            s.setSignRecord("d", false, false, false, "attached", "add", e[0], "Binary", "x", null);
            CredList l = new TokenLoggedList(s, "lista").jPanelList;
            l.addToList("a", "01/01/2030", 10, true);
            l.addToList("b", "01/01/2030", 30, true);
            l.addToList("c", "01/01/2030", 31, true);
            // Expired five days ago and flagged as invalid.
            l.addToList("d", "01/01/2020", -5, false);
            JTable t = l.jTableList;
            // Column 1 is rendered unselected, so its foreground is the expiry colour and not the
            // selection colour.
            t.clearSelection();
            for (int row = 0; row < 4; row++) {
                JLabel cell = (JLabel) t.prepareRenderer(t.getCellRenderer(row, 1), row, 1);
                assertEquals(e[1].charAt(row) == 'r' ? Color.red : Color.black, cell.getForeground(), e[0] + " row " + row);
                assertEquals(row < 3 ? "01/01/2030" : "01/01/2020", cell.getText());
                // Selecting only this row makes getSelectedExpiring report that row's red state.
                t.setRowSelectionInterval(row, row);
                assertEquals(e[1].charAt(row) == 'r', l.getSelectedExpiring());
                t.clearSelection();
            }
        }
    }

    /** A document gets a new envelope, a PEM envelope a new signer; detached type; a detached envelope is a document. */
    @Test
    void envelopeOrDocument() throws Exception {
        // One software credential valid for 365 days in the token folder, used by every step
        // below.
        Credentials.softToken(p.token, "firma", 365);
        byte[] doc = "testo".getBytes();
        byte[] env = step("attached", doc);
        assertEquals(1, Credentials.verify(env).size());
        assertArrayEquals(doc, SignPage.content(env));

        // Wraps the first envelope in PEM armour; signing it adds a second signer over the same
        // content instead of enclosing the envelope in a new one.
        String pem = "-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(env) + "\n-----END PKCS7-----\n";
        byte[] two = step("attached", pem.getBytes());
        assertEquals(2, Credentials.verify(two).size());
        assertArrayEquals(doc, SignPage.content(two));

        // Detached type: the envelope carries no content and verifies only against doc.
        byte[] detached = step("detached", doc);
        SignPage.verifyDetached(doc, detached);

        // A detached envelope is not extended; it is signed as a plain document and becomes the
        // content of a new envelope with one signer.
        byte[] over = step("attached", detached);
        assertEquals(1, Credentials.verify(over).size());
        assertArrayEquals(detached, SignPage.content(over));
    }

    /** The signing step as Sign.performingSign starts it, on data in a temporary file; the envelope as DER. */
    private byte[] step(String type, byte[] data) throws Exception {
        // signStep returns the envelope as Base64 text; the MIME decoder accepts its line breaks.
        return Base64.getMimeDecoder().decode(SignStepTest.signStep(s, p.token, data, type));
    }

    /** The document from each source, with its extension; unreachable, missing or unnamed ones are errors. */
    @Test
    void documentSources() throws Exception {
        // The WebApp serves files from its docs folder, so a.pdf can be reached through docUrl.
        Files.createDirectories(p.web.docsFolder());
        Files.write(p.web.docsFolder().resolve("a.pdf"), new byte[] { 1, 2, 3 });
        File f = home.resolve("nota.odt").toFile();
        Files.writeString(f.toPath(), "dal file");
        fetched("URL", p.web.docUrl("a.pdf"), new byte[] { 1, 2, 3 }, ".pdf");
        // A Hash argument is URL-decoded: "%2B" becomes "+" and "+" becomes a space.
        fetched("Hash", "AB%2Bcd+ef", "AB+cd ef".getBytes(), ".txt");
        fetched("File", f.getPath(), "dal file".getBytes(), ".odt");
        // A Binary argument keeps its bytes exactly as given, with no decoding.
        fetched("Binary", "a+b%20", "a+b%20".getBytes(), ".txt");
        // Text is turned into bytes through Util.getBytes, so the accented letter follows that
        // encoding.
        fetched("Text", "città", Util.getBytes("città"), ".txt");

        int closed;
        // Takes a free port and closes it again, so the URL below has no listener.
        try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
        String conn = Gui.t("Sign.error.connection");
        // A missing document, a closed port and a missing file all give the same connection error
        // text.
        assertEquals(conn, failed("URL", p.web.docUrl("manca.pdf")));
        assertEquals(conn, failed("URL", "http://127.0.0.1:" + closed + "/a.pdf"));
        assertEquals(conn, failed("File", home.resolve("manca.txt").toString()));
        // A URL with no protocol and a document name with no extension are also errors, with any
        // message.
        assertNotNull(failed("URL", "senza-protocollo.pdf"));
        assertNotNull(failed("URL", p.web.url() + "/docs/senzaestensione"));
    }

    private SignGetDocWK fetch(String source, String arg) {
        // Puts the source type and its argument into the sign record that SignGetDocWK reads.
        s.setSignRecord("d", false, false, false, "attached", "add", "0", source, arg, arg);
        SignGetDocWK w = new SignGetDocWK(s);
        // run executes on this thread, so the fetch has finished when it returns.
        w.run();
        assertFalse(w.isWorking());
        return w;
    }

    private void fetched(String source, String arg, byte[] data, String ext) throws Exception {
        SignGetDocWK w = fetch(source, arg);
        assertFalse(w.hasError(), source + ": " + w.msgError());
        // The extension comes from the source: the document or file name, or ".txt" for inline
        // data.
        assertEquals(ext, w.tmpDataFileExt());
        assertTrue(w.tmpDataFile().getName().endsWith(ext));
        assertArrayEquals(data, Files.readAllBytes(w.tmpDataFile().toPath()), source);
    }

    private String failed(String source, String arg) {
        SignGetDocWK w = fetch(source, arg);
        // arg is used as the failure message, so a wrong pass names the input that caused it.
        assertTrue(w.hasError(), arg);
        return w.msgError();
    }
}
