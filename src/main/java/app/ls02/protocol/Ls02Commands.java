package app.ls02.protocol;

import util.FrameChecker;

/**
 * LS02设备指令定义
 * 注意：这是纯数据类，不包含任何方法
 */
public class Ls02Commands {

    /**
     * Each command is built once when the class loads. FrameParser strips spaces from modeSetOn,
     * modeSetOff, fanSpeedOn and fanSpeedTwo and compares them with whole received frames, so
     * buildFrame's output must equal the device's reply byte for byte.
     */
    public final static String modeSetOn = FrameChecker.buildFrame("06 00 11 31 01 01 01");
    
    /**
     * Alt variants differ from their partners only in the fourth body byte, 02 instead of 01.
     */
    public final static String modeSetAltOn = FrameChecker.buildFrame("06 00 11 31 02 01 01");
    
    public final static String modeSetOff = FrameChecker.buildFrame("06 00 11 31 01 01 00");
    
    public final static String modeSetAltOff = FrameChecker.buildFrame("06 00 11 31 02 01 00");

    public final static String fanSpeedOn = FrameChecker.buildFrame("06 00 11 31 01 05 01");
    
    public final static String fanSpeedAltOn = FrameChecker.buildFrame("06 00 11 31 02 05 01");
    
    public final static String fanSpeedTwo = FrameChecker.buildFrame("06 00 11 31 01 05 02");
    
    public final static String fanSpeedAltTwo = FrameChecker.buildFrame("06 00 11 31 02 05 02");
    
    public final static String fanSpeedOff = FrameChecker.buildFrame("06 00 11 31 01 05 00");
    
    public final static String fanSpeedAltOff = FrameChecker.buildFrame("06 00 11 31 02 05 00");

    public final static String timerAltOne = FrameChecker.buildFrame("06 00 11 31 02 06 01");
    
    public final static String timerAltTwo = FrameChecker.buildFrame("06 00 11 31 02 06 02");
    
    public final static String timerAltThree = FrameChecker.buildFrame("06 00 11 31 02 06 03");
    
    public final static String timerAltFour = FrameChecker.buildFrame("06 00 11 31 02 06 04");

    public final static String statusQueryNegative = FrameChecker.buildFrame("06 00 11 33 02 17 00");
    
    public final static String statusQueryPositive = FrameChecker.buildFrame("06 00 11 33 02 17 01");
    
    /**
     * The first body byte counts the bytes after it. Here 05 counts 00 11 33 02 19, while the
     * seven-byte bodies above start with 06.
     */
    public final static String pollShort = FrameChecker.buildFrame("05 00 11 33 02 19");
    
    public final static String pollShortAlt = FrameChecker.buildFrame("05 00 11 33 02 18");

    public final static String acknowledgeAA = FrameChecker.buildFrame("06 00 11 31 02 AA 01");
}
