package ble;

import util.FrameChecker;

/**
 * LS01 (address 00 0B) command frames.
 */
public class BleCommands {

    /** Enter the firmware upgrade mode. */
    public static final String helloCommand = FrameChecker.buildFrame("06 00 0B 31 02 AA 01");
}
