// Stand-in for the two IAIK utility calls the project makes; the library cannot be had here.
// Written from its callers.
package iaik.utils;

public class Util {
    /** Bytes as upper-case hex, two digits each, joined by separator. */
    public static String toString(byte[] bytes, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) s.append(separator);
            s.append(String.format("%02X", bytes[i] & 0xff));
        }
        return s.toString();
    }

    /** Hex text to bytes; characters that are not hex digits (separators, blanks) are skipped. */
    public static byte[] toByteArray(String hex) {
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "");
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
