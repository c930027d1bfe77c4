/*
 * Plays the browser's part for an applet. attach installs this object as the stub, getParameter
 * answers from params, and getAppletContext returns the same object, so every showDocument call
 * lands in shown for the tests to read. The other context calls do nothing or return null or an
 * empty result.
 */
package it.sellatec.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** The browser's part for the tests: the applet tag's parameters, and the documents shown. */
class TestHost implements AppletStub, AppletContext {
    /**
     * Callers may change these before the applet reads them, as SignPage.open does.
     */
    final Properties params = new Properties();
    /**
     * A copy-on-write list, so reading it while another thread adds to it does not throw.
     */
    final List<URL> shown = new CopyOnWriteArrayList<>();

    TestHost(String... keyValues) {
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            params.setProperty(keyValues[i], keyValues[i + 1]);
    }

    <A extends Applet> A attach(A applet) {
        applet.setStub(this);
        return applet;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    public String getParameter(String name) { return params.getProperty(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { shown.add(url); }
    public void showDocument(URL url, String target) { shown.add(url); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
