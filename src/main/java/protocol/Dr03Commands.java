package protocol;

import util.FrameChecker;

/**
 * Prebuilt command frames of the Dr-03 (address 00 02).
 */
public class Dr03Commands {

    /** Version query, sent 500 ms after connecting. */
    public static final String CONNECT_INIT = FrameChecker.buildFrame("05 00 02 33 02 18");

    /** Run on. The device answers "31 01 02 01". */
    public static final String START = FrameChecker.buildFrame("06 00 02 31 02 02 01");

    /** Run off. */
    public static final String STOP = FrameChecker.buildFrame("06 00 02 31 02 02 00");
}
