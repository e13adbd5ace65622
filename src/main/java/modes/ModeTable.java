package modes;

import com.dj.djmhome.R;

/**
 * The MS-01 program: 8 steps (the progress view's 8 labels) of 72 s, 576 s in all, alternating
 * level-1 steps and pressure-hold steps.
 */
public class ModeTable {

    private static ModeStep level() {
        return new ModeStep(72, R.drawable.djm_ms01_operation_step_level, 1);
    }

    private static ModeStep hold() {
        return new ModeStep(72, R.drawable.djm_ms01_operation_step_hold, 2);
    }

    public static final ModeStep[] steps = {
            level(), hold(), level(), hold(), level(), hold(), level(), hold()
    };
}
