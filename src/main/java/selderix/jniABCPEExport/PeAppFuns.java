package selderix.jniABCPEExport;

/**
 * Conversions for the kernel's packed (BCD) data.
 */
public class PeAppFuns {
    private static final byte[] HEX = "0123456789ABCDEF".getBytes();

    /**
     * Unpacks bcdIn into ascLen hex characters in ascOut: {0x12, (byte) 0xAB} gives "12AB". The
     * inverse of Funs.AscToBcd.
     */
    public static void BcdToAsc(byte[] ascOut, byte[] bcdIn, int ascLen) {
        for (int i = 0; i < ascLen; i++) {
            int b = bcdIn[i / 2];
            ascOut[i] = HEX[(i % 2 == 0 ? b >> 4 : b) & 0x0F];
        }
    }
}
