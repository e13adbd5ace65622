package app.command;

import com.dj.djmhome.ui.dm1.activity.DjmDm1MainActivity;

import protocol.FrameDispatcher;
import util.FrameChecker;
import util.Logger;

/**
 * Parses the frames that the DM1 / DHJ01-3 (address 00 21) sends: started (393217), stopped
 * (393221), level (393222, after setting powerLevel) and the version. Partial or damaged frames
 * are dropped.
 */
public class Dm1ResponseParser {

    /**
     * @param info one frame as hex text, spaces allowed
     */
    public static void handleResponse(String info) {
        info = info.replace(" ", "").toUpperCase();
        Logger.log("TAG", "要解析的数据：" + info);
        try {
            if (!FrameChecker.isComplete(info) || !"21".equals(info.substring(8, 10))) {
                return;
            }
            DjmDm1MainActivity mainUI = DjmDm1MainActivity.instance;
            String reg = info.substring(10, 16);
            int value = FrameDispatcher.byteAt(info, 0);
            if ("330118".equals(reg)) {
                FrameDispatcher.saveVersion(info);
                return;
            }
            if (mainUI == null) {
                return;
            }
            if ("310102".equals(reg)) {
                FrameDispatcher.send(mainUI.handler, value == 1 ? 393217 : 393221);
            } else if ("310106".equals(reg) || "330106".equals(reg)) {
                // A level report, or the reply to the level query.
                mainUI.powerLevel = value;
                FrameDispatcher.send(mainUI.handler, 393222);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
