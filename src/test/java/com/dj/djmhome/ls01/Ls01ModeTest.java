/*
 * Exercises the LS01 screen's intelligent and custom modes on an LS01 device holding one 30-minute
 * session, opened through the shared fixture. The tests check that the mode title toggles only
 * until running time has been used, and that a program steps through its rows on the screen's own
 * one-second timer and ends the session when it finishes. They also check that custom strengths
 * are clamped and sent while running or when the device's key changes them, and that the
 * conversion-time sliders send frames. Device traffic is checked by waiting for the exact frames
 * the app writes.
 */
package com.dj.djmhome.ls01;

import static com.dj.djmhome.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;

import org.junit.Test;

/** Intelligent and custom mode on an LS01: the programs, strengths and frequency-conversion times. */
public class Ls01ModeTest extends Ls01Fixture {

    @Test
    public void modeSwitchesUntilTimeIsUsed() throws Exception {
        openLs01();
        // The screen opens in custom mode. Tapping the title switches to intelligent mode, which
        // shows the program chooser and hides the 3M strength value.
        assertEquals("Custom mode", text(R.id.djm_ls01_operation_tv_title_mode));
        click(R.id.djm_ls01_operation_tv_title_mode);
        assertEquals("Intelligent mode", text(R.id.djm_ls01_operation_tv_title_mode));
        assertShown(view(R.id.djm_ls01_operation_tv_choice_mode));
        assertGone(view(R.id.djm_ls01_operation_tv_strength_3m_value));

        // The settings panel's mode row: a choice confirmed in its pop-up.
        click(R.id.djm_ls01_setting_rl_mode_bg);
        View pop = popup().getContentView();
        // The choice applies only on confirm; afterwards the title and the settings row both read
        // "Custom mode" and the time control appears.
        pop.findViewById(R.id.djm_operation_pop_mode_choice_cb_02).performClick();
        pop.findViewById(R.id.djm_operation_program_pop_tv_confirm).performClick();
        assertEquals("Custom mode", text(R.id.djm_ls01_operation_tv_title_mode));
        assertEquals("Custom mode", text(R.id.djm_ls01_setting_tv_mode));
        assertShown(view(R.id.djm_ls01_operation_iv_time_control));

        startRunning();
        // One tick uses a second of session time. From then on, tapping the title only shows a
        // toast and the mode stays as it was.
        tick(1);
        click(R.id.djm_ls01_operation_tv_title_mode);
        waitForToast("Modes cannot be switched now");
        assertEquals("Custom mode", text(R.id.djm_ls01_operation_tv_title_mode));
    }

    @Test
    public void programRunsItsRowsAndTellsToChangeFace() throws Exception {
        openLs01();
        click(R.id.djm_ls01_operation_tv_title_mode);
        // Starting in intelligent mode before a program is chosen is refused with a toast.
        click(R.id.djm_ls01_operation_iv_start);
        waitForToast("Please choose a therapy program");

        click(R.id.djm_ls01_operation_tv_choice_mode);
        View pop = popup().getContentView();
        pop.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_01).performClick();
        pop.findViewById(R.id.djm_ls01_operation_program_pop_tv_confirm).performClick();
        assertEquals("Program 1", text(R.id.djm_ls01_operation_tv_program));
        assertEquals("Please operate the left face 12:00", text(R.id.djm_ls01_operation_tv_program_info));
        assertEquals("0.0", text(R.id.djm_ls01_operation_tv_strength_3m_value));
        assertEquals("1.5", text(R.id.djm_ls01_operation_tv_strength_10m_value));

        startRunning();
        waitForFrame("000B310211 00 00 07 0F"); // Program 1, first row
        // tick(180) runs 180 timer messages at once, three minutes of screen time. This moves
        // Program 1 to its second row: a new frame goes out and the 3M value becomes 1.5.
        tick(180);
        waitForFrame("000B310211 03 0F 07 0F"); // second row
        assertEquals("1.5", text(R.id.djm_ls01_operation_tv_strength_3m_value));
        // Played sounds are cleared first, so the check below sees only what played during the
        // next 180 ticks, when the text moves to the right face and the tips sound plays.
        shadowOf(BaseApplication.soundPool).clearPlayed();
        tick(180);
        assertTrue(text(R.id.djm_ls01_operation_tv_program_info).startsWith("Please operate the right face 0"));
        assertTrue(shadowOf(BaseApplication.soundPool).wasResourcePlayed(R.raw.tips));

        // That makes 180 + 180 + 360 = 720 of the 1800 seconds the quota gave, yet the remaining
        // time drops to 0, because the program's end ends the session.
        tick(360); // the program's end ends the session
        assertEquals(0, act.remainingSeconds);
        waitForToast("The therapy has been completed");
    }

    @Test
    public void strengthStepsInCustomMode() throws Exception {
        openLs01();
        // The strength moves in tenths: three adds and one sub leave 0.2.
        for (int i = 0; i < 3; i++) {
            click(R.id.djm_ls01_operation_iv_strength_3m_add);
        }
        click(R.id.djm_ls01_operation_iv_strength_3m_sub);
        assertEquals("0.2", text(R.id.djm_ls01_operation_tv_strength_3m_value));
        // Twenty-five adds at 0.1 would reach 2.5, but the value stops at 2.0.
        for (int i = 0; i < 25; i++) {
            click(R.id.djm_ls01_operation_iv_strength_10m_add);
        }
        assertEquals("2.0", text(R.id.djm_ls01_operation_tv_strength_10m_value)); // at most 20

        startRunning();
        waitForFrame("000B310211 01 02 01 14");
        // While the device is running, each tap sends a frame at once: its last byte goes from 14
        // to 13 as the shown value falls from 2.0 to 1.9.
        click(R.id.djm_ls01_operation_iv_strength_10m_sub); // sent at once while running
        waitForFrame("000B310211 01 02 01 13");
        assertEquals("1.9", text(R.id.djm_ls01_operation_tv_strength_10m_value));
        // Three subs from 0.2 would reach -0.1; the value stops at 0.0 and the frame's second byte
        // reads 00.
        click(R.id.djm_ls01_operation_iv_strength_3m_sub);
        click(R.id.djm_ls01_operation_iv_strength_3m_sub);
        click(R.id.djm_ls01_operation_iv_strength_3m_sub);
        waitForFrame("000B310211 01 00 01 13"); // not below 0
        assertEquals("0.0", text(R.id.djm_ls01_operation_tv_strength_3m_value));

        // The device key adds 5 tenths to both values: 0.0 becomes 0.5, and 1.9 would become 2.4
        // but is held at 2.0, so the last byte is 14 again.
        answers.pressStrengthKey(device, "01"); // the device's own key: both by 5
        waitForFrame("000B310211 01 05 01 14");
        assertEquals("0.5", text(R.id.djm_ls01_operation_tv_strength_3m_value));
        assertEquals("2.0", text(R.id.djm_ls01_operation_tv_strength_10m_value));
    }

    @Test
    public void conversionTimeIsSetWithTheSliders() throws Exception {
        openLs01();
        startRunning();
        click(R.id.djm_ls01_operation_iv_time_control);
        View pop = popup().getContentView();
        SeekBar seek3m = pop.findViewById(R.id.djm_operation_pop_time_control_sb_3m);
        SeekBar seek10m = pop.findViewById(R.id.djm_operation_pop_time_control_sb_10m);
        // setProgress fires no touch events, so the end of a drag is simulated by calling the
        // listener's onStopTrackingTouch. That call updates the label and sends the frame.
        seek3m.setProgress(5);
        shadowOf(seek3m).getOnSeekBarChangeListener().onStopTrackingTouch(seek3m);
        assertEquals("Adjust the frequency conversion time 5ms",
                ((android.widget.TextView) pop.findViewById(R.id.djm_operation_pop_time_control_tv_3m_text_02)).getText().toString());
        waitForFrame("000B310211 05 00 01 00");
        // The 10M slider at 9 changes the frame's third byte to 09 and keeps the 05 already set by
        // the 3M slider.
        seek10m.setProgress(9);
        shadowOf(seek10m).getOnSeekBarChangeListener().onStopTrackingTouch(seek10m);
        waitForFrame("000B310211 05 00 09 00");
    }
}
