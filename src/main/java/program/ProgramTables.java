package program;

import com.dj.djmhome.R;

/**
 * The LS02 programs. The default program has 8 steps and programs A and B 6 and 5, matching the
 * step labels of the progress view; programs C and D keep the user's level, so their level is
 * only shown.
 */
public class ProgramTables {

    private static ProgramStep step(int duration, int taktMode) {
        int icon;
        switch (taktMode) {
            case 2:
                icon = R.drawable.djm_ls02_operation_step_takt_02;
                break;
            case 3:
                icon = R.drawable.djm_ls02_operation_step_takt_03;
                break;
            case 4:
                icon = R.drawable.djm_ls02_operation_step_takt_04;
                break;
            default:
                icon = R.drawable.djm_ls02_operation_step_takt_01;
                break;
        }
        return new ProgramStep(duration, icon, taktMode);
    }

    public static final ProgramStep[] defaultSteps = {
            step(60, 1), step(60, 2), step(60, 3), step(60, 4),
            step(60, 3), step(60, 2), step(48, 1), step(48, 2)
    };

    public static final ProgramStep[] modeASteps = {
            step(76, 1), step(76, 2), step(76, 3), step(76, 4), step(76, 2), step(76, 1)
    };

    public static final ProgramStep[] modeBSteps = {
            step(90, 2), step(90, 3), step(90, 4), step(90, 3), step(96, 2)
    };

    public static final ProgramStep[] modeCSteps = {
            step(152, 1), step(152, 2), step(152, 3)
    };

    public static final ProgramStep[] modeDSteps = {
            step(152, 2), step(152, 3), step(152, 4)
    };
}
