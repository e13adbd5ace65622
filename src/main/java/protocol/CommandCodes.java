package protocol;

import util.FrameChecker;

/**
 * Prebuilt command frames ("55 AA LEN body CRC") of the MS-01 (address 0D), the JY2024-10-01
 * Lubawz device (address 67) and the D3 / W7 (address 61). Body layout: 00, address, class
 * (31 set, 32 set for D3, 33 query), direction 02 (app to device), register, value.
 */
public class CommandCodes {

    // ---------------- MS-01 (00 0D) ----------------

    /** Run on. The device answers "31 01 02 01". */
    public static final String START = FrameChecker.buildFrame("06 00 0D 31 02 02 01");

    /** Run off. The device answers "31 01 02 00". */
    public static final String STOP = FrameChecker.buildFrame("06 00 0D 31 02 02 00");

    /** Version query, sent 500 ms after connecting. */
    public static final String QUERY_VERSION = FrameChecker.buildFrame("05 00 0D 33 02 18");

    /** Cooling / heating state query, sent 700 ms after connecting. */
    public static final String QUERY_COOL_HEAT = FrameChecker.buildFrame("05 00 0D 33 02 19");

    /** Test readout on: the device then pushes its test report periodically. */
    public static final String TEST_ON = FrameChecker.buildFrame("06 00 0D 33 02 17 01");

    /** Test readout off. */
    public static final String TEST_OFF = FrameChecker.buildFrame("06 00 0D 33 02 17 00");

    /** Cooling on. */
    public static final String COOL = FrameChecker.buildFrame("06 00 0D 31 02 03 01");

    /** Heating on. */
    public static final String HEAT = FrameChecker.buildFrame("06 00 0D 31 02 03 02");

    /** Intensity 1 to 4. */
    public static final String LEVEL_1 = FrameChecker.buildFrame("06 00 0D 31 02 04 01");

    public static final String LEVEL_2 = FrameChecker.buildFrame("06 00 0D 31 02 04 02");

    public static final String LEVEL_3 = FrameChecker.buildFrame("06 00 0D 31 02 04 03");

    public static final String LEVEL_4 = FrameChecker.buildFrame("06 00 0D 31 02 04 04");

    /** Pressure-hold step of mode 1. */
    public static final String PRESSURE_HOLD = FrameChecker.buildFrame("06 00 0D 31 02 04 05");

    // ---------------- JY2024-10-01 Lubawz (00 67) ----------------

    /** Run off. */
    public static final String LUBAWZ_STOP = FrameChecker.buildFrame("06 00 67 31 02 02 00");

    /** Run on. The device answers "31 01 02 01". */
    public static final String LUBAWZ_START = FrameChecker.buildFrame("06 00 67 31 02 02 01");

    /** Version query, sent 500 ms after connecting. */
    public static final String LUBAWZ_QUERY_VERSION = FrameChecker.buildFrame("05 00 67 33 02 18");

    /** Gear query, sent 1000 ms after connecting; the reply sets the default gear. */
    public static final String LUBAWZ_QUERY_GEAR = FrameChecker.buildFrame("05 00 67 33 02 06");

    // ---------------- D3 / W7 (00 61) ----------------

    /** Run on. The device answers "32 01 01 01". */
    public static final String D3_START = FrameChecker.buildFrame("06 00 61 32 02 01 01");

    /** Run off. */
    public static final String D3_STOP = FrameChecker.buildFrame("06 00 61 32 02 01 00");

    /** Screen switch on. */
    public static final String D3_SWITCH_ON = FrameChecker.buildFrame("06 00 61 32 02 03 01");

    /** Screen switch off. */
    public static final String D3_SWITCH_OFF = FrameChecker.buildFrame("06 00 61 32 02 03 00");

    /** Queries sent after connecting: version, power, mode and switch. */
    public static final String D3_QUERY_VERSION = FrameChecker.buildFrame("05 00 61 33 02 18");

    public static final String D3_QUERY_POWER = FrameChecker.buildFrame("05 00 61 33 02 02");

    public static final String D3_QUERY_MODE = FrameChecker.buildFrame("05 00 61 33 02 04");

    public static final String D3_QUERY_SWITCH = FrameChecker.buildFrame("05 00 61 33 02 03");
}
