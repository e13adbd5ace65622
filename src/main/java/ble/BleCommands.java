package ble;

import util.FrameChecker;

/**
 * LS01 (address 00 0B) command frames: 31 = set, 33 = query, 02 = app to device, then the
 * register and its value.
 */
public class BleCommands {

    /** Register 01: run on / off. */
    public static final String START = FrameChecker.buildFrame("06 00 0B 31 02 01 01");

    public static final String STOP = FrameChecker.buildFrame("06 00 0B 31 02 01 00");

    /** Register 0E: disinfection on / off. */
    public static final String DISINFECT_ON = FrameChecker.buildFrame("06 00 0B 31 02 0E 01");

    public static final String DISINFECT_OFF = FrameChecker.buildFrame("06 00 0B 31 02 0E 00");

    /** Queries sent after connecting: version (18), run state (01), disinfection (0E), configuration stage (20). */
    public static final String INIT_1 = FrameChecker.buildFrame("05 00 0B 33 02 18");

    public static final String INIT_2 = FrameChecker.buildFrame("05 00 0B 33 02 01");

    public static final String INIT_3 = FrameChecker.buildFrame("05 00 0B 33 02 0E");

    public static final String INIT_4 = FrameChecker.buildFrame("05 00 0B 33 02 20");

    /** Register 20: the special configuration the server chose for a Dr-02-1. */
    public static final String SPECIAL_CONF_1 = FrameChecker.buildFrame("06 00 0B 31 02 20 01");

    public static final String SPECIAL_CONF_2 = FrameChecker.buildFrame("06 00 0B 31 02 20 02");

    /** Register 21: unlock, sent to a Dr-02-1 after connecting. */
    public static final String DR02_UNLOCK = FrameChecker.buildFrame("06 00 0B 31 02 21 01");

    /** Enter the firmware upgrade mode. */
    public static final String helloCommand = FrameChecker.buildFrame("06 00 0B 31 02 AA 01");
}
