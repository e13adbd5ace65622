package app.command;

import util.FrameChecker;

/**
 * Prebuilt command frames of the DM1 / DHJ01-3 (address 00 21). The level (31 02 06) is built by
 * the screen itself.
 */
public class Dm1Commands {

    /** Version query, sent 500 ms after connecting. */
    public static final String queryVersionCommand = FrameChecker.buildFrame("05 00 21 33 02 18");

    /** Level query, sent 800 ms after connecting; answered like a level report. */
    public static final String queryGearCommand = FrameChecker.buildFrame("05 00 21 33 02 06");

    /** Battery query, sent 1000 ms after connecting. */
    public static final String queryBatteryCommand = FrameChecker.buildFrame("05 00 21 33 02 0A");

    /** Run on. The device answers "31 01 02 01". */
    public static final String startCommandAlt = FrameChecker.buildFrame("06 00 21 31 02 02 01");

    /** Run off. */
    public static final String stopCommandAlt = FrameChecker.buildFrame("06 00 21 31 02 02 00");
}
