package program;

/**
 * One step of an LS02 program: how long it runs (seconds), the picture shown meanwhile and the
 * level (takt 1..4) sent to the device.
 */
public class ProgramStep {

    private final int duration;
    private final int iconRes;
    private final int taktMode;

    public ProgramStep(int duration, int iconRes, int taktMode) {
        this.duration = duration;
        this.iconRes = iconRes;
        this.taktMode = taktMode;
    }

    public int getDuration() {
        return duration;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTaktMode() {
        return taktMode;
    }
}
