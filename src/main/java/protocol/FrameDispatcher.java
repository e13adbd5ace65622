package protocol;

import android.os.Handler;

import com.dj.djmhome.ui.cbsf.activity.DjmCbsfMainActivity;
import com.dj.djmhome.ui.cspw.activity.DjmCspMainActivity;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.mrq1h.activity.DjmMrq1hMainActivity;
import com.dj.djmhome.ui.ms01.activity.DjmMs01MainActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;

import util.FrameChecker;
import util.Logger;
import util.SharedPrefs;

/**
 * Parses the frames that the devices send ("55 AA LEN 00 ADDR CLS 01 REG DATA… CRC") and hands
 * them to the screen that is open, by the address byte: 0D the MS-01 (when its screen is open)
 * or the DWF08-1, 11 the MR-Q1H and the Dr-01, 12 the MR-Q2W. Partial or damaged frames are
 * dropped.
 */
public class FrameDispatcher {

    /**
     * @param info one frame as hex text, spaces allowed
     */
    public static void dispatch(String info) {
        info = info.replace(" ", "").toUpperCase();
        Logger.log("TAG", "要解析的数据：" + info);
        try {
            // The reassembly in the screens also hands over incomplete pieces.
            if (!FrameChecker.isComplete(info)) {
                return;
            }
            String address = info.substring(8, 10);
            if ("0D".equals(address)) {
                if (DjmMs01MainActivity.activeInstance != null) {
                    dispatchMs01(info);
                } else {
                    dispatchCbsf(info);
                }
            } else if ("11".equals(address)) {
                dispatchMrq1h(info);
            } else if ("12".equals(address)) {
                dispatchCsp(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The register ("31 01 02" as "310102": class, direction, register) of a whole frame from the
     * device at this address. A version reply is stored here (saveVersion) and gives null, as do a
     * damaged frame and another device's.
     *
     * @param info one frame as hex text without spaces, upper case
     */
    public static String register(String info, String address) {
        Logger.log("TAG", "要解析的数据：" + info);
        if (!FrameChecker.isComplete(info) || !address.equals(info.substring(8, 10))) {
            return null;
        }
        String reg = info.substring(10, 16);
        if ("330118".equals(reg)) {
            saveVersion(info);
            return null;
        }
        return reg;
    }

    /**
     * Stores the version byte of a "33 01 18 VV" reply as prefs software_version, in tenths
     * (0x0A gives "1.0"), and tells the settings screen (393250).
     */
    public static void saveVersion(String info) {
        int version = byteAt(info, 0);
        String verStr = String.valueOf((double) version / 10);
        SharedPrefs.put("software_version", verStr);
        Logger.log("TAG", "收到下位机版本号 " + verStr);
        try {
            DjmSettingActivity settingUI = DjmSettingActivity.instance;
            if (settingUI != null) {
                settingUI.messageHandler.sendEmptyMessage(393250);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** MS-01: run state, cooling/heating, intensity, test report, air pump and version. */
    private static void dispatchMs01(String info) {
        DjmMs01MainActivity mainUI = DjmMs01MainActivity.activeInstance;
        Handler handler = mainUI == null ? null : mainUI.uiHandler;
        String reg = info.substring(10, 16);
        int value = byteAt(info, 0);
        if ("310102".equals(reg)) {
            // 01 started, 00 stopped
            send(handler, value == 1 ? DjmMs01MainActivity.MSG_START : DjmMs01MainActivity.MSG_STOP);
        } else if ("310103".equals(reg) || "330119".equals(reg)) {
            // 01 cooling, 02 heating
            if (value == 1) {
                send(handler, DjmMs01MainActivity.MSG_COLD);
            } else if (value == 2) {
                send(handler, DjmMs01MainActivity.MSG_HOT);
            }
        } else if ("310104".equals(reg)) {
            // Intensity 1..4; 05 (pressure hold) changes nothing on screen.
            if (value >= 1 && value <= 4) {
                DjmMs01MainActivity.reportedIntensity = value;
                send(handler, DjmMs01MainActivity.MSG_INTENSITY);
            }
        } else if ("330117".equals(reg)) {
            // Test report: six pressures, count, level, status, temperature.
            if (info.length() == 10 + 2 * 0x0F) {
                DjmMs01MainActivity.testPressure1 = byteAt(info, 0);
                DjmMs01MainActivity.testPressure2 = byteAt(info, 1);
                DjmMs01MainActivity.testPressure3 = byteAt(info, 2);
                DjmMs01MainActivity.testPressure4 = byteAt(info, 3);
                DjmMs01MainActivity.testPressure5 = byteAt(info, 4);
                DjmMs01MainActivity.testPressure6 = byteAt(info, 5);
                DjmMs01MainActivity.testCount = byteAt(info, 6);
                DjmMs01MainActivity.testLevel = byteAt(info, 7);
                DjmMs01MainActivity.testStatus = byteAt(info, 8);
                DjmMs01MainActivity.testTemperature = byteAt(info, 9);
                send(handler, DjmMs01MainActivity.MSG_AIRPUMP);
            }
        } else if ("33011A".equals(reg)) {
            // Air pump: 00 not started, 01 starting
            send(handler, value == 0 ? DjmMs01MainActivity.MSG_NO_AIRPUMP : DjmMs01MainActivity.MSG_AIRPUMP_START);
        } else if ("330118".equals(reg)) {
            saveVersion(info);
        }
    }

    /** DWF08-1: start, four temperatures, faults of the mains or handles A/B, and version. */
    private static void dispatchCbsf(String info) {
        DjmCbsfMainActivity mainUI = DjmCbsfMainActivity.instance;
        Handler handler = mainUI == null ? null : mainUI.handler;
        String reg = info.substring(10, 16);
        if ("310102".equals(reg)) {
            if (byteAt(info, 0) == 1) {
                send(handler, 393217);
            }
        } else if ("330108".equals(reg)) {
            DjmCbsfMainActivity.tempValueA = byteAt(info, 0);
            DjmCbsfMainActivity.tempValueB = byteAt(info, 1);
            DjmCbsfMainActivity.tempValueC = byteAt(info, 2);
            DjmCbsfMainActivity.tempValueD = byteAt(info, 3);
            send(handler, 393218);
        } else if ("33010F".equals(reg)) {
            // Fault: handle (00 none, 0A A, 0B B) and code 1..7. Handle B's codes are A's with a
            // hex digit 2 appended (0x40003 -> 0x400032).
            int handle = byteAt(info, 0);
            int what = 0x40000 | byteAt(info, 1);
            if (handle == 0x0B) {
                what = (what << 4) | 2;
            }
            send(handler, what);
        } else if ("330118".equals(reg)) {
            saveVersion(info);
            send(handler, 393250);
        }
    }

    /** MR-Q1H and Dr-01 (same frames): run state, power, temperature and version. */
    private static void dispatchMrq1h(String info) {
        DjmMrq1hMainActivity mrq1h = DjmMrq1hMainActivity.instance;
        DjmDr01MainActivity dr01 = DjmDr01MainActivity.instance;
        String reg = info.substring(10, 16);
        int value = byteAt(info, 0);
        int what;
        if ("310102".equals(reg)) {
            what = value == 1 ? 393217 : 393221;
        } else if ("310105".equals(reg) || "330106".equals(reg)) {
            // The echo of a power write, or the reply to the power query.
            if (mrq1h != null) {
                mrq1h.power = value;
            }
            if (dr01 != null) {
                dr01.strengthLevel = value;
            }
            what = 393222;
        } else if ("330109".equals(reg)) {
            if (mrq1h != null) {
                mrq1h.temperature = value;
            }
            if (dr01 != null) {
                dr01.temperature = value;
            }
            what = 393225;
        } else if ("330118".equals(reg)) {
            saveVersion(info);
            return;
        } else {
            return;
        }
        if (mrq1h != null) {
            send(mrq1h.messageHandler, what);
        }
        if (dr01 != null) {
            send(dr01.messageHandler, what);
        }
    }

    /** MR-Q2W: run state, gear, remaining seconds (the device keeps the time), mode, version. */
    private static void dispatchCsp(String info) {
        DjmCspMainActivity mainUI = DjmCspMainActivity.instance;
        String reg = info.substring(10, 16);
        if ("330118".equals(reg)) {
            saveVersion(info);
            return;
        }
        if (mainUI == null) {
            return;
        }
        if ("310102".equals(reg)) {
            send(mainUI.handler, byteAt(info, 0) == 1 ? 393217 : 393218);
        } else if ("310105".equals(reg)) {
            mainUI.gear = byteAt(info, 0);
            send(mainUI.handler, 393219);
        } else if ("320106".equals(reg)) {
            mainUI.remaining = Integer.parseInt(info.substring(16, 20), 16);
            send(mainUI.handler, 393220);
        } else if ("310106".equals(reg)) {
            mainUI.mode = byteAt(info, 0);
            send(mainUI.handler, 393221);
        }
    }

    /** The n-th data byte (after the register byte) of a checked frame. */
    public static int byteAt(String info, int n) {
        return Integer.parseInt(info.substring(16 + 2 * n, 18 + 2 * n), 16);
    }

    /** Posts an empty message to a screen's handler, if the screen is open. */
    public static void send(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
