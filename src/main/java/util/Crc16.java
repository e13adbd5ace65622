package util;

/**
 * Frame checksum: CRC-16/MODBUS over hex text, written high byte first.
 */
public class Crc16 {

    /**
     * @param hex bytes as hex text; spaces are ignored
     * @return four upper-case hex digits
     */
    public static String calcCrc(String hex) {
        hex = hex.replace(" ", "");
        int crc = 0xFFFF;
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            crc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return String.format("%04X", crc);
    }
}
