package ms01;

import util.FrameChecker;

/**
 * MS-01 (address 00 0D) command frames.
 */
public class Ms01Commands {

    /** Enter the firmware upgrade mode. */
    public static final String helloCommand = FrameChecker.buildFrame("06 00 0D 31 02 AA 01");
}
