/*
 * Formats bytes as hex text.
 */
package com.zenlerex.library.bluetooth.util;

public class BleDataUtils {

    /**
     * Upper-case hex, two digits a byte, for logs.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a byte's two's-complement bits, so 0x0A gives 0A and -1 gives FF.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
