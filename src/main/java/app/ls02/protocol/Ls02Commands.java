/*
 * Holds the LS02 command and reply frames as constant strings. Each is built once, when the class
 * loads, by passing a space-separated body to FrameChecker.buildFrame. Nothing here sends them;
 * other code uses the constants by name.
 */
package app.ls02.protocol;

import util.FrameChecker;

/**
 * LS02设备指令定义
 * 注意：这是纯数据类，不包含任何方法
 */
public class Ls02Commands {

    /**
     * Each command is built once when the class loads. FrameParser strips spaces from modeSetOn,
     * modeSetOff, coolOn and heatOn and compares them with whole received frames, so
     * buildFrame's output must equal the device's reply byte for byte.
     */
    public final static String modeSetOn = FrameChecker.buildFrame("06 00 11 31 01 01 01");
    
    /**
     * Each Alt frame differs from its base frame only in the fifth byte, 02 in place of 01.
     */
    public final static String modeSetAltOn = FrameChecker.buildFrame("06 00 11 31 02 01 01");
    
    public final static String modeSetOff = FrameChecker.buildFrame("06 00 11 31 01 01 00");
    
    public final static String modeSetAltOff = FrameChecker.buildFrame("06 00 11 31 02 01 00");

    public final static String coolOn = FrameChecker.buildFrame("06 00 11 31 01 05 01");
    
    public final static String coolAltOn = FrameChecker.buildFrame("06 00 11 31 02 05 01");
    
    public final static String heatOn = FrameChecker.buildFrame("06 00 11 31 01 05 02");
    
    public final static String heatAltOn = FrameChecker.buildFrame("06 00 11 31 02 05 02");
    
    /**
     * The cool/heat frames differ only in their last byte: 00, 01 or 02.
     */
    public final static String coolHeatOff = FrameChecker.buildFrame("06 00 11 31 01 05 00");
    
    public final static String coolHeatAltOff = FrameChecker.buildFrame("06 00 11 31 02 05 00");

    /**
     * The four takt frames differ only in their last byte, running from 01 to 04.
     */
    public final static String taktAltOne = FrameChecker.buildFrame("06 00 11 31 02 06 01");
    
    public final static String taktAltTwo = FrameChecker.buildFrame("06 00 11 31 02 06 02");
    
    public final static String taktAltThree = FrameChecker.buildFrame("06 00 11 31 02 06 03");
    
    public final static String taktAltFour = FrameChecker.buildFrame("06 00 11 31 02 06 04");

    /**
     * Both test-mode frames use 33 as the fourth byte, like the query frames, where the setting
     * frames above use 31.
     */
    public final static String testModeOff = FrameChecker.buildFrame("06 00 11 33 02 17 00");
    
    public final static String testModeOn = FrameChecker.buildFrame("06 00 11 33 02 17 01");
    
    /**
     * The query bodies are one byte shorter than the others, and their first byte is 05 where the
     * others have 06.
     */
    public final static String queryCoolHeat = FrameChecker.buildFrame("05 00 11 33 02 19");
    
    public final static String queryVersion = FrameChecker.buildFrame("05 00 11 33 02 18");

    public final static String acknowledgeAA = FrameChecker.buildFrame("06 00 11 31 02 AA 01");
}
