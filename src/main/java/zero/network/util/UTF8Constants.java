/*
 * Encodes a string as UTF-8 bytes; a null text throws NullPointerException.
 */
package zero.network.util;

import java.nio.charset.StandardCharsets;

public class UTF8Constants {

    public static byte[] getUTF8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
