/*
 * Converts between text and hex digit strings: hexToAscii reads two digits per character,
 * convertStringToHex writes two lowercase digits per char, and stringToAsciiHex writes the
 * platform-encoded bytes through the recursive toHex and toHexUtil pair in uppercase without
 * padding.
 */
package Utility;

public class ConversionUtils {

    //16进制直接转换成为字符串
    public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");
        // Steps two digits at a time, so the input needs an even length; a lone trailing digit
        // makes substring throw. For example "48" parses to 72 and appends 'H'.
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    //将字符串转换成为16进制
    public static String convertStringToHex(String str) {
        char[] chars = str.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // %02x pads to at least two digits, so 'A' (65) becomes "41"; a char above 0xFF
            // produces more than two digits.
            hex.append(String.format("%02x", (int) chars[i]));
        }
        return hex.toString();
    }

    public static String stringToAsciiHex(String asciiStr) {
        StringBuilder hex = new StringBuilder();
        byte[] bytes = asciiStr.getBytes();
        for(int i = 0;i <bytes.length;i++){
            hex.append(toHex(bytes[i]));
        }

        return hex.toString();
    }

    /**
     * Emits the quotient's digits first, then the remainder's: 72 gives toHex(4) = "4" then "8",
     * so "48"; values 0 to 15 give a single digit, so 10 yields "A", not "0A".
     */
    private static String toHex(int asciiNum) {
        StringBuilder result = new StringBuilder();
        int base = 16;
        int lastNum;
        if (asciiNum / base == 0) {//对于0~15直接转换为16进制而不用递归
            return toHexUtil(asciiNum);
        } else {
            lastNum = asciiNum % base;
            result.append(toHex(asciiNum / base)).append(toHexUtil(lastNum));
        }
        return result.toString();
    }

    private static String toHexUtil(int asciiNum) {
        String result = "";
        switch (asciiNum) {
            case 10:
                result = result + "A";
                break;
            case 11:
                result = result + "B";
                break;
            case 12:
                result = result + "C";
                break;
            case 13:
                result = result + "D";
                break;
            case 14:
                result = result + "E";
                break;
            case 15:
                result = result + "F";
                break;
            default:
                result = result + asciiNum;
        }
        return result;
    }
}
