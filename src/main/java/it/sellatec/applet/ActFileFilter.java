/*
 * Accepts directories and any file whose last extension, compared case-insensitively, was
 * registered through addExtension; the description is what the chooser shows.
 */
package it.sellatec.applet;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro del file chooser: cartelle e file con le estensioni aggiunte.
 */
public class ActFileFilter extends FileFilter {
    private Vector extensions = new Vector();
    private String description = null;

    public void addExtension(String ext) {
        extensions.addElement(ext.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts: "doc.P7M" matches a registered "p7m", and names
        // without a dot are rejected.
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
    }

    public String getDescription() {
        return description;
    }
}
