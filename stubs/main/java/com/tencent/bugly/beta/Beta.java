// Stand-in for Bugly's upgrade SDK (com.tencent.bugly:crashreport_upgrade), written from the app's calls.
package com.tencent.bugly.beta;

/**
 * Bugly's upgrade service cannot be had here: checking does nothing, so the app's own update
 * check (UpdateAppUtil) is the one that runs.
 */
public class Beta {

    /**
     * Would ask Bugly's server for a newer app build.
     *
     * @param isManual  a check the user asked for
     * @param isSilence no UI while checking
     */
    public static void checkUpgrade(boolean isManual, boolean isSilence) {
    }
}
