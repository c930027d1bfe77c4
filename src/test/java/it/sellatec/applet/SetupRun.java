package it.sellatec.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.xmlrpc.XmlRpcClient;

import standin.CaPortal;
import standin.Servers;
import standin.WebApp;

/** Setup in the test host against the stand-in servers, and the user's recurring steps in it. */
class SetupRun implements AutoCloseable {
    static final String CF = "RSRLWX43Y41X667P", PASSWORD = "prova123", AW = "04210009";
    static {
        // SaveCodeDialog saves through an AWT FileDialog (the only one in the project): its GTK
        // peer is a native window out of the test's reach, the AWT one has components to type in
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    }

    final Path home;
    final Servers servers;
    TestHost host;
    Setup setup;

    /** Starts the servers; users: stubs/ca-users.properties, then the extra lines, which win. */
    SetupRun(Path home, String extraUsers) throws Exception {
        this.home = home;
        // Whatever is resolved against the user's home lands in the test's temporary folder.
        System.setProperty("user.home", home.toString());
        Path users = home.resolve("users.properties");
        // In a properties file a later key replaces an earlier one, so the extra lines win. The
        // "\n" keeps them off the stub's last line.
        Files.writeString(users, Files.readString(Path.of("stubs", "ca-users.properties")) + "\n" + extraUsers);
        servers = new Servers(0, 0, users, home.resolve("docs"), home.resolve("posts")).start();
        // ServicePortal keeps the client of the first address it was given: forget it
        Field client = ServicePortal.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
    }

    /** A Setup (the one before stopped) given ServicePortal, Setup.PostURL and the params (null leaves one out). */
    SetupRun start(String... params) throws Exception {
        // Only one Setup is live at a time.
        if (setup != null) setup.stop();
        host = new TestHost("ServicePortal", ca().url(), "Setup.PostURL", web().postUrl("setup"));
        // Parameters come in name/value pairs, so an odd count throws.
        for (int i = 0; i < params.length; i += 2)
            if (params[i + 1] == null) host.params.remove(params[i]);
            else host.params.setProperty(params[i], params[i + 1]);
        // Same order as a browser: attach, init, start.
        setup = host.attach(new Setup());
        setup.init();
        setup.start();
        return this;
    }

    CaPortal ca() { return servers.ca(); }
    WebApp web() { return servers.web(); }

    /** The page script's setup(), retried while the previous request is still closing. */
    void setup() throws Exception {
        long end = System.currentTimeMillis() + Gui.TIMEOUT;
        // A non-zero answer means the previous request is still closing. Retry every 50 ms, up to
        // Gui.TIMEOUT.
        while (setup.setup() != 0) {
            assertTrue(System.currentTimeMillis() < end, "Setup stays busy");
            Thread.sleep(50);
        }
    }

    /** Closes the outcome's message box and waits for the outcome; returns the box's text. */
    String outcome(int code) throws Exception {
        // The box may close before the applet records the outcome, so poll until both code and
        // text match, then assert to report any mismatch.
        String msg = Gui.answer(JOptionPane.OK_OPTION);
        long end = System.currentTimeMillis() + Gui.TIMEOUT;
        while (!(msg.equals(setup.getLastErrorDesc()) && setup.getLastErrorCode() == code)
               && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(code, setup.getLastErrorCode());
        assertEquals(msg, setup.getLastErrorDesc());
        return msg;
    }

    /** The n-th post (from 1) of the web stand-in, waited for. */
    WebApp.Post post(int n) throws Exception {
        return web().awaitPosts(n, Gui.TIMEOUT).get(n - 1);
    }

    /** In the save box (FileDialog) that comes up: types the full path as the name, presses Enter. */
    static void saveAs(Path file) throws Exception {
        FileDialog fd = Gui.await(FileDialog.class, null);
        SwingUtilities.invokeLater(() -> {
            // The name field is the one that shows the dialog's current file name. This runs
            // later, so the caller does not block while the dialog is modal.
            for (TextField name : Gui.all(fd, TextField.class))
                if (name.getText().equals(fd.getFile())) {
                    name.setText(file.toString());
                    name.dispatchEvent(new ActionEvent(name, ActionEvent.ACTION_PERFORMED, name.getText()));
                }
        });
    }

    /** Types fiscal code and password in the LoginDialog and presses its OK. */
    static void portalLogin(LoginDialog d, String cf, String password) throws Exception {
        Gui.type(d.jTextFieldCF, cf);
        Gui.type(d.jPasswordFieldCRP, password);
        Gui.clickLater(d, Gui.t("LoginDialog.jButtonOk.label"));
    }

    /** In a token login frame (TokenSWLogin, or TokenHWSWLogin's software tab): folder, PIN, OK. */
    static void tokenLogin(TokenLoginFrame f, Path folder, String pin) throws Exception {
        // Index 1 is the software tab. TokenSWLogin has no tabbed pane, so nothing changes there.
        for (JTabbedPane tabs : Gui.all(f, JTabbedPane.class))
            SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
        TokenSWPanel p = Gui.all(f, TokenSWPanel.class).get(0);
        Gui.type(p.jTextField, folder.toString());
        Gui.type(p.jPasswordFieldPIN, pin);
        Gui.clickLater(f, Gui.t("TokenLoginFrame.jButtonOk.label"));
    }

    /** A call to the CA portal, as the page's server makes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Hashtable portal(String method, Hashtable in) throws Exception {
        Vector params = new Vector();
        params.add(in);
        return (Hashtable) new XmlRpcClient(ca().url()).execute(method, params);
    }

    /** Logs the demo user in to the CA portal, as the page does before giving AuthToken. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    String session() throws Exception {
        Hashtable in = new Hashtable();
        in.put("ra_cf", CF);
        // ra_hcrp is the lowercase hex SHA-1 of the password.
        in.put("ra_hcrp", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(PASSWORD.getBytes())));
        return (String) portal(CaPortal.LOGIN + ".Login_User", in).get("AuthToken");
    }

    /** Closes what a run leaves open (boxes may follow one another as a failed run unwinds). */
    @Override public void close() throws Exception {
        boolean[] shown = { true };
        // Stops after 6 quiet rounds (about 300 ms with no window showing) or 100 rounds. The
        // array lets the lambda set the flag.
        for (int round = 0, quiet = 0; quiet < 6 && round < 100; round++, quiet = shown[0] ? 0 : quiet + 1) {
            shown[0] = false;
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing()) { w.dispose(); shown[0] = true; }
            });
            Thread.sleep(50);
        }
        if (setup != null) setup.stop();
        servers.stop();
        // Session statics would otherwise carry a login into the next test.
        ActApplet.session = null;
        ActApplet.sessionLogged = false;
    }
}
