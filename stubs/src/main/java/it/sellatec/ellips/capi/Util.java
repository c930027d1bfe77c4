// Stand-in for the Ellips token/crypto library, which cannot be had here; written from its callers.
package it.sellatec.ellips.capi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/** Text, file and base64 helpers. Text is UTF-8. Stream methods close the streams they are given
 *  (base64Encode always, the others when close is true), as the callers open them inline. */
public class Util {
    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String newString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static byte[] readFile(String path) throws CapiException {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new CapiException(1003, "Cannot read " + path, e);
        }
    }

    public static void saveToFile(byte[] data, String path) throws CapiException {
        try {
            Files.write(Paths.get(path), data);
        } catch (IOException e) {
            throw new CapiException(1003, "Cannot write " + path, e);
        }
    }

    /** Base64 text in lines of 64 characters. */
    public static void base64Encode(InputStream in, OutputStream out) throws CapiException {
        try (in; OutputStream enc = Base64.getMimeEncoder(64, new byte[] {'\n'}).wrap(out)) {
            in.transferTo(enc);
        } catch (IOException e) {
            throw new CapiException(1003, "Base64 encoding failed", e);
        }
    }

    /** Decodes base64 text; line breaks and blanks are skipped, anything else is refused. */
    public static void base64Decode(InputStream in, OutputStream out, boolean close) throws CapiException {
        try {
            String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            out.write(Base64.getDecoder().decode(text.replaceAll("\\s", "")));
        } catch (IllegalArgumentException e) {
            throw new CapiException(1004, "Not base64 data", e);
        } catch (IOException e) {
            throw new CapiException(1003, "Base64 decoding failed", e);
        } finally {
            if (close) closeAll(in, out);
        }
    }

    /** Copies the lines of a PEM text leaving out the -----BEGIN/-----END lines; returns true when
     *  such lines were there (without them the whole text is copied). */
    public static boolean fromPemString(InputStream in, OutputStream out, boolean close) throws CapiException {
        boolean found = false;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("-----BEGIN") || line.startsWith("-----END")) found = true;
                else out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            return found;
        } catch (IOException e) {
            throw new CapiException(1003, "Cannot read PEM text", e);
        } finally {
            if (close) closeAll(in, out);
        }
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String bigIntToHexStr(BigInteger n) {
        return n.toString(16).toUpperCase();
    }

    /** DER from DER, PEM or base64 bytes. */
    static byte[] toDer(byte[] data) {
        if (data.length > 0 && data[0] == 0x30) return data;
        return Base64.getMimeDecoder().decode(newString(data).replaceAll("-----[^-]*-----", ""));
    }

    private static void closeAll(InputStream in, OutputStream out) {
        try { in.close(); } catch (IOException e) { }
        try { out.close(); } catch (IOException e) { }
    }
}
