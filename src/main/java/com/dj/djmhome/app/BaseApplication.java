/*
 * At startup the application publishes itself and a set of static globals. These are the device
 * code and app type read from string resources, plus a SoundPool with two sounds loaded. The isX
 * helpers compare deviceCode case-insensitively against fixed names so that other code can branch
 * per device. getResources and onConfigurationChanged keep the font scale at its default, so text
 * size ignores the system font setting.
 */
package com.dj.djmhome.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dj.djmhome.R;

public class BaseApplication extends Application {

    /**
     * Set in onCreate, so getInstance() returns null if it is called before the application has
     * been created.
     */
    private static BaseApplication instance;
    /**
     * SOUND
     */
    public static SoundPool soundPool;
    public static int workingSoundId;
    public static int tipsSoundId;
    /**
     * 设备标识
     */
    public static String deviceCode = "";

    /**
     * 当前APP的类型 APPTYPE
     */
    public static String appType = "3";

    public static byte BLECONNECTSTATE;

    /**
     * LS02 firmware update: the block number after the last data block, for the EOT and end frames.
     */
    public static int endBlockNumber;

    public static BaseApplication getInstance() {
        return instance;
    }

    public static String getDeviceCode() {
        return deviceCode;
    }

    /**
     * Every isX check uses equalsIgnoreCase against deviceCode, which is "" until onCreate runs,
     * so all of them return false before then.
     */
    public static boolean isDrFacialAge(){
        return "DrFacialAge".equalsIgnoreCase(deviceCode);
    }

    public static boolean isDrWater(){
        return "DrWater".equalsIgnoreCase(deviceCode);
    }

    public static boolean isSeyoap(){
        return "SEYOAP".equalsIgnoreCase(deviceCode);
    }

    public static boolean isTyLdm(){
        return "TY-LDM".equalsIgnoreCase(deviceCode);
    }

    public static boolean isBangyan(){
        return "DJMBangyan".equalsIgnoreCase(deviceCode);
    }

    public static boolean isLuBaHui(){
        return "LuBaHui".equalsIgnoreCase(deviceCode);
    }

    public static boolean isDjmps2(){
        return "DJMps2".equalsIgnoreCase(deviceCode);
    }

    public static boolean isDjmHome(){
        return "DJMHome".equalsIgnoreCase(deviceCode);
    }

    /**
     * 设备标识为 SEYOAP、DJMHome 或 LuBaHui 之一
     */
    public static boolean isDjmFamily(){
        // True when any one of the three codes matches; the order of the checks does not change
        // the result.
        return isSeyoap()||isDjmHome()||isLuBaHui();
    }

    /**
     * 设备标识为 Dr-02-B（LS01 界面显示消毒与退出按钮的版本）
     */
    public static boolean isDr02BFlavor(){
        return "Dr-02-B".equalsIgnoreCase(deviceCode);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * 用于统一：字体缩放固定为默认值
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // The reset runs only when the scale is not 1, so once the default is in place later calls
        // just return the resources unchanged.
        if (resources.getConfiguration().fontScale != 1) {//非默认值
            Configuration c = new Configuration();
            c.setToDefaults();//设置默认
            resources.updateConfiguration(c, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * 用于统一：字体缩放固定为默认值
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 初始化
     */
    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;
        // 全局设定当前的设备标识
        deviceCode = getResources().getString(R.string.device_code);

        //APP TYPE
        appType = getResources().getString(R.string.my_app_type);

        try {
            // With at most one stream, only one of the two sounds can play at a time.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
            // The load calls return sound IDs that other code plays through the static fields;
            // loading happens in the background after this returns.
            BaseApplication.workingSoundId = soundPool.load(this, R.raw.working, 2);
            tipsSoundId = soundPool.load(this, R.raw.tips, 1);
        } catch (Exception e) {
            // A failure is only printed, which can leave soundPool null or the sound ID fields at
            // 0.
            e.printStackTrace();
        }
    }
}
