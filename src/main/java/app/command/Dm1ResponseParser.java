package app.command;

import com.dj.djmhome.ui.dm1.activity.DjmDm1MainActivity;

import protocol.FrameDispatcher;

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
        try {
            String reg = FrameDispatcher.register(info, "21");
            DjmDm1MainActivity mainUI = DjmDm1MainActivity.instance;
            if (reg == null || mainUI == null) {
                return;
            }
            int value = FrameDispatcher.byteAt(info, 0);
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
