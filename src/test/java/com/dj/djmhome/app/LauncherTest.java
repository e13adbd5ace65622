/*
 * Checks where the app's launcher sends the user and that every activity in the manifest can be
 * created. The launcher finishes at once and starts login when no token is stored, or the device
 * choice screen when one is. Each manifest activity is then built, run to resumed and drawn.
 */
package com.dj.djmhome.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.SharedPrefs;

/** The launcher and every screen of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Gets the package's launch intent from the package manager and builds the named class with it
     * through setup. It requires that activity to be finishing and returns the class of the
     * activity it started next; that lookup throws if nothing was started.
     */
    private static String launched() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity welcome = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launched());
    }

    @Test
    public void storedTokenOpensHome() throws Exception {
        // A non-empty "token" in SharedPrefs is all the launcher needs to skip login.
        SharedPrefs.put("token", "a-token");
        assertEquals(DeviceChooseActivity.class.getName(), launched());
    }

    @Test
    public void everyActivityOpens() throws Exception {
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The lower bound keeps an empty or shrunken activity list from passing the loop below
        // unchecked.
        assertTrue(activities.length >= 22);
        for (ActivityInfo info : activities) {
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup().get();
            // Runs work that onCreate or onResume posted, so a failure in it surfaces under this
            // activity's name.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(info.name, activity.getWindow().getDecorView() != null);
        }
    }
}
