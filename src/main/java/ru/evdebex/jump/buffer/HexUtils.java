/*
 * Converts between bytes and uppercase hex text. Parsing collects bytes in a FifoBuffer and skips
 * any non-hex character. Hex digits combine in pairs, and a digit standing alone before a
 * separator or at the end becomes a byte of its own value.
 */
package ru.evdebex.jump.buffer;

public class HexUtils {

    public static byte[] fromHex(String hex) {
        FifoBuffer buf = new FifoBuffer();
        int i = 0, n1= -1;
        while(i < hex.length()) {
            if ((n1 = hexDigit(hex.charAt(i))) == -1) {
                i++;
                if (i < hex.length()) continue;
                break;
            }
            i++;
            if (i >= hex.length()) break;
            int n2 = hexDigit(hex.charAt(i));
            if (n2 == -1) {
                // The lone digit becomes a byte, and i stays on the separator so the next pass
                // skips it; for example, "1 23 4" gives 01 23 04.
                buf.push((byte)n1);
                continue;
            }
            buf.push((byte)(n1 << 4 | n2));
            n1 = -1;
            i++;
        }
        // Catches a single digit left at the very end of the text.
        if (n1 != -1) {
            buf.push((byte)n1);
        }
        return buf.toByteArray();
    }

    public static String toHex(byte[] data, Character sep) {
        StringBuilder res = new StringBuilder();
        for ( byte b: data ) {
            // The separator goes only between bytes, and a null separator gives none; {0x0A,0xFF}
            // gives "0A FF".
            if (res.length() > 0 && sep != null)
                res.append(sep);
            int n1 = (b & 0xFF) >> 4, n2 = b & 0x0F;
            res.append(toHex(n1));
            res.append(toHex(n2));
        }
        return res.toString();
    }

    public static String toHex(byte[] data) {
        return toHex(data, ' ');
    }

    private static char toHex(int v) {
        if (v >= 0 && v <= 9) return (char)('0' + v);
        if (v >= 10 && v <= 15) return (char)('A' + v - 10);
        throw new IllegalArgumentException();
    }

    private static int hexDigit(char ch) {
        if (ch >= '0' && ch <= '9') return ch - '0';
        if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
        if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
        return -1;
    }

}
