/*
 * Signs data through the steps Sign.performingSign starts, using a software token made in a
 * temporary home, then signs the resulting envelope again to gain a second signer. signStep is
 * shared with SignRulesTest. It initialises the static token, logs in, fills the sign record and
 * the temporary data file, loads the credentials and starts the signing. It then polls until an
 * envelope exists and no SignDialog is showing, for at most 20 seconds.
 */
package it.sellatec.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import it.sellatec.ellips.capi.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The signing step (SignDialog and SignDialogWK, as Sign.performingSign starts them) with a software token. */
class SignStepTest {
    @TempDir Path home;

    @Test
    void signThenAddSecondSigner() throws Exception {
        // Keeps the configuration files and the token under the temporary folder.
        System.setProperty("user.home", home.toString());
        File tokenDir = home.resolve("token").toFile();
        tokenDir.mkdirs();
        Credentials.softToken(tokenDir, "firma", 365);

        Sign sign = new TestHost("NO_POST", "true").attach(new Sign());
        sign.init();
        sign.start();
        try {
            byte[] doc = "documento da firmare".getBytes();
            String env1 = signStep(sign, tokenDir, doc, "attached");
            assertEquals(1, Credentials.verify(Util.getBytes(env1)).size());
            // the envelope signed again (Sign.Multiple not "ext") gains a second signer
            String env2 = signStep(sign, tokenDir, Util.getBytes(env1), "attached");
            assertEquals(2, Credentials.verify(Util.getBytes(env2)).size());
        } finally {
            sign.stop();
        }
    }

    /** Logs in to the token, hands the data to the signing step and waits for its envelope. */
    static String signStep(Sign sign, File tokenDir, byte[] data, String type) throws Exception {
        // ActApplet.tk is shared static state; each call initialises it again on the given folder
        // before logging in.
        ActApplet.tk.init("SoftToken", new String[] { tokenDir.getPath() }, false);
        ActApplet.tk.login(Credentials.PIN);
        sign.setSignRecord("doc.txt", false, false, true, type, "add", "0", "Binary", "x", null);
        File tmp = File.createTempFile("tmp", ".txt");
        Files.write(tmp.toPath(), data);
        sign.setTmpDataFile(tmp);
        sign.setTmpDataFileExt(".txt");
        // Cleared so that the wait below ends only on the envelope from this step.
        sign.setPemEnvelope(null);
        sign.getTokenCreds();
        sign.performingSign(0, null);
        long end = System.currentTimeMillis() + 20000;
        // Waits for both conditions, the envelope set and the signing dialog closed, so the next
        // step does not run into a dialog that is still open.
        while ((sign.getPemEnvelope() == null || java.util.Arrays.stream(java.awt.Window.getWindows())
                    .anyMatch(w -> w instanceof SignDialog && w.isShowing())) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertNotNull(sign.getPemEnvelope());
        return sign.getPemEnvelope();
    }
}
