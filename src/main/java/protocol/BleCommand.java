package protocol;

import util.FrameChecker;

/**
 * Prebuilt command frames of the MR-Q2W (address 00 12). The remaining time (32 02 06) and the
 * power (31 02 05) are built by the screen itself.
 */
public class BleCommand {

    /** Handshake, sent 500 ms after connecting. */
    public static final String HANDSHAKE = FrameChecker.buildFrame("05 00 12 33 02 09");

    /** Status query: the device answers with its run state, gear, remaining time and mode. */
    public static final String QUERY_STATUS = FrameChecker.buildFrame("05 00 12 33 02 06");

    /** Version query. */
    public static final String QUERY_VERSION = FrameChecker.buildFrame("05 00 12 33 02 18");

    /** Mode 0, 1 and 2. */
    public static final String MODE_0 = FrameChecker.buildFrame("06 00 12 31 02 06 00");

    public static final String MODE_1 = FrameChecker.buildFrame("06 00 12 31 02 06 01");

    public static final String MODE_2 = FrameChecker.buildFrame("06 00 12 31 02 06 02");

    /** Run on. The device answers "31 01 02 01" and then reports the remaining time each second. */
    public static final String START = FrameChecker.buildFrame("06 00 12 31 02 02 01");

    /** Run off. */
    public static final String STOP = FrameChecker.buildFrame("06 00 12 31 02 02 00");
}
