package ble;

import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;

import java.util.LinkedList;

import util.FrameChecker;
import util.Logger;
import util.SharedPrefs;

/**
 * LS01 receive queue: frames cut from the notifications are taken in arrival order, checked
 * (header, length, CRC) and turned into messages for the LS01 screen. Pieces that are not whole
 * frames are dropped.
 */
public class PacketQueue {

    private static final LinkedList<String> frames = new LinkedList<>();

    public static synchronized void add(String frame) {
        frames.add(frame);
        while (!frames.isEmpty()) {
            parse(frames.poll());
        }
    }

    private static void parse(String info) {
        info = info.replace(" ", "").toUpperCase();
        if (!FrameChecker.isComplete(info)) {
            return;
        }
        Logger.log("PacketQueue", "frame " + info);
        DjmLS01MainActivity activity = DjmLS01MainActivity.instance;
        // 55AA LL 000B GG 01 RR: group 31 (a set confirmed or a key on the device) or 33 (a report).
        if (info.length() < 22 || !"000B".equals(info.substring(6, 10)) || !"01".equals(info.substring(12, 14))) {
            return;
        }
        String group = info.substring(10, 12);
        String register = info.substring(14, 16);
        String data = info.substring(16, info.length() - 4);
        String value = data.substring(0, 2);
        int what = 0;
        switch (register) {
            case "01": // run state
                what = "01".equals(value) ? 393217 : 393224;
                break;
            case "05": // strength key on the device: 01 up, 02 down
                if ("31".equals(group)) {
                    what = "01".equals(value) ? 393220 : 393221;
                }
                break;
            case "07": // handle / connection abnormal
                if ("31".equals(group)) {
                    what = 393219;
                }
                break;
            case "0E": // disinfection
                what = "01".equals(value) ? 393222 : 393223;
                break;
            case "12": // 3M handle frequency, 4 bytes big-endian
                if (data.length() >= 8) {
                    DjmLS01MainActivity.savedFrequency3m = (int) Long.parseLong(data.substring(0, 8), 16);
                }
                break;
            case "13": // 10M handle frequency
                if (data.length() >= 8) {
                    DjmLS01MainActivity.savedFrequency10m = (int) Long.parseLong(data.substring(0, 8), 16);
                }
                break;
            case "18": // firmware version in tenths
                if ("33".equals(group)) {
                    SharedPrefs.put("software_version", String.valueOf((double) Integer.parseInt(value, 16) / 10));
                    what = 393250;
                }
                break;
            case "20": // special configuration stage: 00 needs the server, 01 / 02 set
                if ("00".equals(value)) {
                    what = 393344;
                } else if ("01".equals(value)) {
                    what = 393345;
                } else if ("02".equals(value)) {
                    what = 393346;
                }
                break;
            default:
                break;
        }
        if (what != 0 && activity != null) {
            activity.uiHandler.sendEmptyMessage(what);
        }
    }
}
