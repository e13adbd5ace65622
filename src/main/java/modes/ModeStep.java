package modes;

/**
 * One step of the MS-01 program: how long it runs (seconds), the picture shown meanwhile and its
 * kind (1 = level 1 is sent, otherwise the pressure is held).
 */
public class ModeStep {

    private final int duration;
    private final int iconRes;
    private final int kind;

    public ModeStep(int duration, int iconRes, int kind) {
        this.duration = duration;
        this.iconRes = iconRes;
        this.kind = kind;
    }

    public int getDuration() {
        return duration;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getKind() {
        return kind;
    }
}
