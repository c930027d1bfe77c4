package it.sellatec.applet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** The user's part for the tests: finds the windows the applets open, types and clicks in them. */
class Gui {
    /**
     * Every wait in this class gives up after 30 s with an AssertionError.
     */
    static final long TIMEOUT = 30000;

    /** Waits for a showing window of the given type whose title contains title (any title when null). */
    static <T extends Window> T await(Class<T> type, String title) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls every 50 ms from the test thread, reading Swing state off the event thread.
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && (title == null || titleOf(w).contains(title)))
                    return type.cast(w);
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + type.getSimpleName() + " \"" + title + "\"");
    }

    /** Waits for a message or confirm box (JOptionPane) and returns its pane. */
    static JOptionPane awaitMessage() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JOptionPane.class).isEmpty())
                    return all((JDialog) w, JOptionPane.class).get(0);
            Thread.sleep(50);
        }
        throw new AssertionError("no message box");
    }

    /** Closes a message box with the given answer (JOptionPane.OK_OPTION, YES_OPTION, ...). */
    static String answer(int value) throws Exception {
        JOptionPane pane = awaitMessage();
        // The message is read before answering, because setting the value closes the box.
        String msg = String.valueOf(pane.getMessage());
        // A dialog made by JOptionPane hides itself when the pane's value is set, which releases
        // the code that showed it.
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        return msg;
    }

    static String titleOf(Window w) {
        // String.valueOf turns a null title into "null", so titleOf never returns null.
        return w instanceof java.awt.Frame ? String.valueOf(((java.awt.Frame) w).getTitle())
             : w instanceof java.awt.Dialog ? String.valueOf(((java.awt.Dialog) w).getTitle()) : "";
    }

    /** All the components of a type inside c, in layout order. */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            // Depth first: a matching container is also searched inside, so nested matches follow
            // their parent.
            if (k instanceof Container) out.addAll(all((Container) k, type));
        }
        return out;
    }

    /** Clicks the enabled button labelled text, once it is enabled. */
    static void click(Container c, String text) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            for (AbstractButton b : all(c, AbstractButton.class))
                if (text.equals(b.getText()) && b.isEnabled() && b.isShowing()) {
                    // invokeAndWait blocks until the button's action returns, so an action that
                    // opens a modal box would hang here; clickLater is for that case.
                    SwingUtilities.invokeAndWait(b::doClick);
                    return;
                }
            Thread.sleep(50);
        }
        throw new AssertionError("no enabled button \"" + text + "\"");
    }

    /** Clicks from another thread, for a button whose action opens a modal box on the event thread. */
    static void clickLater(Container c, String text) {
        Thread t = new Thread(() -> {
            try { click(c, text); } catch (Exception e) { e.printStackTrace(); }
        });
        // A daemon thread, so a click that never happens does not keep the JVM alive; its failure
        // is only printed, and the test sees it at its next wait.
        t.setDaemon(true);
        t.start();
    }

    static void type(JTextComponent field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    /** The dictionary text of a key, as the windows show it. */
    static String t(String key) {
        return ActApplet.dictionary.getString(key);
    }
}
