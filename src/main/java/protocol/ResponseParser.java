package protocol;

import com.dj.djmhome.ui.dr03.activity.DjmDr03MainActivity;

import util.FrameChecker;
import util.Logger;

/**
 * Parses the frames that the Dr-03 (address 00 02) sends: the start acknowledgement (393217)
 * and the version (393250). Partial or damaged frames are dropped.
 */
public class ResponseParser {

    /**
     * @param info one frame as hex text, spaces allowed
     */
    public static void parse(String info) {
        info = info.replace(" ", "").toUpperCase();
        Logger.log("TAG", "要解析的数据：" + info);
        try {
            if (!FrameChecker.isComplete(info) || !"02".equals(info.substring(8, 10))) {
                return;
            }
            DjmDr03MainActivity mainUI = DjmDr03MainActivity.instance;
            String reg = info.substring(10, 16);
            if ("310102".equals(reg)) {
                if (FrameDispatcher.byteAt(info, 0) == 1 && mainUI != null) {
                    FrameDispatcher.send(mainUI.handler, 393217);
                }
            } else if ("330118".equals(reg)) {
                FrameDispatcher.saveVersion(info);
                if (mainUI != null) {
                    FrameDispatcher.send(mainUI.handler, 393250);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
