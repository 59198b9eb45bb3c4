package Utility;

/**
 * Hex text and bytes: two lower-case hex digits a byte one way, either case the other way.
 */
public class StringUtils {

    public static String byte2Hex(byte[] b) { // 二进制转字符串
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps two with a
            // leading zero. For example, 0x0A gives "0a".
            stmp = (Integer.toString((b[n] & 0xFF) + 0x100, 16)).substring(1);
            hs = hs + stmp;
        }
        return hs;
    }


    public static byte[] hex2Byte(String strIn) { // 字符串转二进制
        // An odd trailing digit is ignored. For example, "abc" gives the single byte 0xab.
        int iLen = strIn.length() / 2;
        byte[] arrOut = new byte[iLen]; // 两个字符表示一个字节，所以字节数组长度是字符串长度除2
        for (int i = 0; i < iLen; i++) {
            String strTmp = strIn.substring(i * 2, i * 2 + 2);
            arrOut[i] = (byte) Integer.parseInt(strTmp, 16);
        }
        return arrOut;
    }
}
