/*
 * Maps each char to one byte with ISO-8859-1; chars above 255 become '?'.
 */
package encoding;

import java.nio.charset.StandardCharsets;

public class Bytes {
    public static byte[] fromString(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
