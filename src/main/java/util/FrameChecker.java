package util;

/**
 * Builds and checks the "55 AA | LEN | body | CRC" frames of the devices.
 */
public class FrameChecker {

    /**
     * @param body LEN and the bytes after it, as hex text with or without spaces
     * @return the whole frame, "55 AA " + body + " " + CRC
     */
    public static String buildFrame(String body) {
        return "55 AA " + body.trim() + " " + Crc16.calcCrc(body);
    }

    /**
     * True when the text is one whole frame: header, a length that fits and a matching CRC.
     */
    public static boolean isComplete(String frame) {
        String hex = frame.replace(" ", "").toUpperCase();
        if (hex.length() < 10 || !hex.startsWith("55AA")) {
            return false;
        }
        int len = Integer.parseInt(hex.substring(4, 6), 16);
        if (hex.length() != 10 + len * 2) {
            return false;
        }
        return Crc16.calcCrc(hex.substring(4, hex.length() - 4)).equals(hex.substring(hex.length() - 4));
    }
}
