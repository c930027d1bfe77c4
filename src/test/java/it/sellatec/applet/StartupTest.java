/*
 * Starts Sign and then Setup, each in its own TestHost, with user.home pointed at a temporary
 * folder. It checks that the startup panel shows the ready message and that the local
 * configuration file exists directly in that home. Each applet is stopped before the next one
 * starts.
 */
package it.sellatec.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both applets start in a host: resources load, the local configuration is made, "ready" shows. */
class StartupTest {
    @TempDir Path home;

    @Test
    void signAndSetupStartReady() throws Exception {
        System.setProperty("user.home", home.toString());
        for (ActApplet applet : new ActApplet[] { new Sign(), new Setup() }) {
            new TestHost("Trace.Log", "startup_trace.log").attach(applet);
            applet.init();
            applet.start();
            try {
                // The startup panel is expected to be the first component once start returns.
                StartupPanel panel = (StartupPanel) applet.getComponent(0);
                assertEquals(ActApplet.dictionary.getString("Applet.message.ready"),
                             panel.jLabelMessageLabel.getText());
                File cfg = new File(applet.getLocCfgPath());
                assertEquals(home.toFile(), cfg.getParentFile());
                assertTrue(cfg.isFile());
            } finally {
                applet.stop();
            }
        }
    }
}
