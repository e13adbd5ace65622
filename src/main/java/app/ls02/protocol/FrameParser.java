/*
 * Parses one hex-text frame from the LS02 device and turns it into UI messages or stored values.
 * parseFrame first checks the length byte against the text length and compares a CRC of the middle
 * of the frame with its last four characters. Frames equal to one of four Ls02Commands constants
 * post a fixed message. Other frames are matched on their first 16 characters, and the byte after
 * that prefix is read as a value. That value goes into static fields of DjmLs02MainActivity or
 * into SharedPrefs before the main screen's handler, and for the version reply also the settings
 * screen's, is notified.
 */
package app.ls02.protocol;

import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;

import util.Crc16;
import util.HexUtil;
import util.Logger;
import util.SharedPrefs;

/**
 * LS02帧解析器
 * 负责解析下位机返回的帧数据
 */
public class FrameParser {

    /**
     * 解析帧
     * @param info 要解析的数据
     */
    public static void parseFrame(String info){
        // Removing spaces makes every byte exactly two characters, which all of the fixed
        // substring offsets below depend on.
        info = info.replace(" ", "");
        Logger.log("TAG","要解析的数据："+info);
        try {
            // Text under 6 characters has no length byte at index 4 to 5, so it is dropped without
            // a log.
            if (info.length() < 6) {
                return;
            }
            // 帧总长度 = 长度字节 * 2 + 帧头、长度字段与CRC共10个字符
            int len = HexUtil.hexToInt(info.substring(4, 6));
            // For example, a length byte of 06 requires 22 characters: 4 header, 2 length, 12 data
            // and 4 CRC. Any other length returns silently.
            if (info.length() != 10 + len * 2) {
                return;
            }
            // The CRC covers the length byte through the last data byte. It is compared with
            // equals, so its letter case must match calcCrc's output.
            String crc = Crc16.calcCrc(info.substring(4, info.length() - 4));
            if (info.substring(info.length() - 4, info.length()).equals(crc)){
                DjmLs02MainActivity mainUI;
                // The four command constants are checked before any prefix, with exact and
                // case-sensitive equality against the whole frame.
                if (Ls02Commands.modeSetOn.replace(" ", "").equals(info)) {
                    mainUI = DjmLs02MainActivity.instance;
                    if (mainUI != null) {
                        // When no main screen instance exists, the message is dropped rather than
                        // queued.
                        mainUI.handler.sendEmptyMessage(393217);
                    }
                }
                else if (Ls02Commands.modeSetOff.replace(" ", "").equals(info)) {
                    mainUI = DjmLs02MainActivity.instance;
                    if(mainUI != null){
                        mainUI.handler.sendEmptyMessage(393218);
                    }

                }
                else if (Ls02Commands.coolOn.replace(" ", "").equals(info)) {
                    mainUI = DjmLs02MainActivity.instance;
                    if(mainUI != null){
                        mainUI.handler.sendEmptyMessage(393219);
                    }
                }
                else if (Ls02Commands.heatOn.replace(" ", "").equals(info)) {
                    mainUI = DjmLs02MainActivity.instance;
                    if(mainUI != null){
                        mainUI.handler.sendEmptyMessage(393220);
                    }
                }
                // 节拍
                else if ("55AA060011310106".equalsIgnoreCase(info.substring(0, 16))){
                    int takt = HexUtil.hexToInt(info.substring(16,18));
                    Logger.log("TAG","------------ 节拍："+takt);
                    if (DjmLs02MainActivity.instance != null){
                        // The takt value is stored only while the main screen exists, so a reply
                        // that arrives with no screen is lost.
                        DjmLs02MainActivity.DEFAULT_TAKT = takt;
                        DjmLs02MainActivity.instance.handler.sendEmptyMessage(393221);
                    }
                }
                // 气压
                else if ("55AA060011330117".equalsIgnoreCase(info.substring(0, 16))){
                    int pressureTmp = HexUtil.hexToInt(info.substring(16,18));
                    Logger.log("TAG","------------ 气压："+pressureTmp);
                    if (DjmLs02MainActivity.instance != null){
                        // Pressure and temperature post the same message, so its handler has to
                        // read both static fields.
                        DjmLs02MainActivity.pressure = pressureTmp;
                        DjmLs02MainActivity.instance.handler.sendEmptyMessage(393222);
                    }
                }
                // 版本号
                else if ("55AA060011330118".equalsIgnoreCase(info.substring(0, 16))){
                    int version = HexUtil.hexToInt(info.substring(16,18));
                    // The raw byte is tenths, so 23 becomes "2.3" and 20 becomes "2.0".
                    String verStr = String.valueOf((double) version / 10);
                    // The version is saved before either screen is notified, so both can read the
                    // new value from SharedPrefs.
                    SharedPrefs.put("software_version",verStr);
                    Logger.log("TAG","=================================  LS02收到下位机版本号 ============================="+verStr);
                    mainUI = DjmLs02MainActivity.instance;
                    DjmSettingActivity settingUI;
                    if(mainUI != null){
                        mainUI.handler.sendEmptyMessage(393250);
                    }
                    // This inner catch keeps a failure on the settings screen from reaching the
                    // outer catch after the main screen has already been notified.
                    try {
                        settingUI = DjmSettingActivity.instance;
                        if (settingUI != null) {
                            settingUI.messageHandler.sendEmptyMessage(393250);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 制冷制热状态
                else if ("55AA060011330119".equalsIgnoreCase(info.substring(0, 16))){
                    String state = info.substring(16,18);
                    Logger.log("TAG","------------ 收到制冷制热状态："+state);
                    // Only 01 and 02 post a message, reusing the coolOn and heatOn messages. Any
                    // other state is only logged.
                    if("01".equals(state)){
                        mainUI = DjmLs02MainActivity.instance;
                        if(mainUI != null){
                            mainUI.handler.sendEmptyMessage(393219);
                        }
                    }else if("02".equals(state)){
                        mainUI = DjmLs02MainActivity.instance;
                        if(mainUI != null){
                            mainUI.handler.sendEmptyMessage(393220);
                        }
                    }
                }
                // 温度
                else if ("55AA060011330120".equalsIgnoreCase(info.substring(0, 16))){
                    int temperatureTmp = HexUtil.hexToInt(info.substring(16,18));
                    Logger.log("TAG","------------ 温度："+temperatureTmp);
                    if (DjmLs02MainActivity.instance != null){
                        DjmLs02MainActivity.temperature = temperatureTmp;
                        DjmLs02MainActivity.instance.handler.sendEmptyMessage(393222);
                    }
                }
            }else{
                // Only CRC mismatches are logged. Length failures return without any trace.
                Logger.log("TAG","------------ CRC校验出错");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
