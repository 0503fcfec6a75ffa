// Stand-in for the maker's Base64 utility (not served by any registry): see README, "Stand-ins".
package com.ibm.ws.util;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
