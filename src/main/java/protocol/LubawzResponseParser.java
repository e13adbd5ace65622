package protocol;

import com.dj.djmhome.ui.lubawz.activity.DjmLubawzMainActivity;

/**
 * Parses the frames that the JY2024-10-01 Lubawz device (address 00 67) sends: the start
 * acknowledgement (393217), its keys (start/stop 393219, gear up 393220), the default gear
 * (393221), the power level (393222) and the version. Partial or damaged frames are dropped.
 */
public class LubawzResponseParser {

    /**
     * @param info one frame as hex text, spaces allowed
     */
    public static void processResponse(String info) {
        info = info.replace(" ", "").toUpperCase();
        try {
            String reg = FrameDispatcher.register(info, "67");
            DjmLubawzMainActivity mainUI = DjmLubawzMainActivity.instance;
            if (reg == null || mainUI == null) {
                return;
            }
            int value = FrameDispatcher.byteAt(info, 0);
            if ("310102".equals(reg)) {
                // Only the start is acted on; the echo of a stop is not a key press.
                if (value == 1) {
                    FrameDispatcher.send(mainUI.uiHandler, 393217);
                }
            } else if ("31010A".equals(reg)) {
                // Key on the device: 01 start/stop, 02 gear up
                if (value == 1) {
                    FrameDispatcher.send(mainUI.uiHandler, 393219);
                } else if (value == 2) {
                    FrameDispatcher.send(mainUI.uiHandler, 393220);
                }
            } else if ("330106".equals(reg)) {
                mainUI.defaultGear = value;
                FrameDispatcher.send(mainUI.uiHandler, 393221);
            } else if ("310107".equals(reg)) {
                mainUI.powerLevel = value;
                FrameDispatcher.send(mainUI.uiHandler, 393222);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
