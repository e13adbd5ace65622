package protocol;

import com.dj.djmhome.ui.d3.activity.DjmD3MainActivity;

/**
 * Parses the frames that the D3 / W7 (address 00 61) sends: started (393217), stopped (393221),
 * the key on the device (393220), power (after setting power: 393222 for a report, 393223 for
 * the reply to the power query) and the version. Partial or damaged frames are dropped.
 */
public class DataDispatcher {

    /**
     * @param info one frame as hex text, spaces allowed
     */
    public static void dispatch(String info) {
        info = info.replace(" ", "").toUpperCase();
        try {
            String reg = FrameDispatcher.register(info, "61");
            DjmD3MainActivity mainUI = DjmD3MainActivity.activeInstance;
            if (reg == null || mainUI == null) {
                return;
            }
            int value = FrameDispatcher.byteAt(info, 0);
            if ("320101".equals(reg)) {
                FrameDispatcher.send(mainUI.uiHandler, value == 1 ? 393217 : 393221);
            } else if ("320105".equals(reg)) {
                FrameDispatcher.send(mainUI.uiHandler, 393220);
            } else if ("320102".equals(reg)) {
                mainUI.power = value;
                FrameDispatcher.send(mainUI.uiHandler, 393222);
            } else if ("330102".equals(reg)) {
                mainUI.power = value;
                FrameDispatcher.send(mainUI.uiHandler, 393223);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
