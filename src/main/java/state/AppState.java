package state;

import android.content.Context;

import util.SharedPrefs;

/**
 * Global app state: static switches read by the screens (preset times, stop when hidden, debug)
 * and flags they set while running (device upgrade markers, per-screen start flags), plus the
 * verification state.
 * <p>
 * The "UPGR" markers: each device screen sets its flag when the device reports ASCII "UPGR"
 * (upgrade mode) and clears it on disconnect; the settings screen reads the flags of LS02,
 * DWF08-1, Dr-01, MS-01 and JY2024-10-01 to allow an upgrade when no firmware version is known.
 */
public class AppState {

    /** Set when a layered verification succeeds. */
    public static boolean verified;

    /** Debug build: firmware row in settings, preset time on LS02. */
    public static boolean debugMode;

    // "UPGR" markers, one per device screen.
    /** LS01. */
    public static boolean upgradeReady;
    /** LS02 (while set, LS02 sends no commands). */
    public static boolean upgrading;
    /** DWF08-1 (Cbsf). */
    public static boolean isDwf08Upgrade;
    /** Dr-01. */
    public static boolean isDr01Upgrade;
    /** MS-01. */
    public static boolean isMs01Upgrade;
    /** JY2024-10-01 (Lubawz). */
    public static boolean isLbwzUpgrade;
    /** DM1 and D3. */
    public static boolean markerReceived;
    /** Dr-03. */
    public static boolean mcuUpgradeFlag;
    /** CSPW. */
    public static boolean mcuUpdateFlag;
    /** MR-Q1H. */
    public static boolean upgradeResponse;

    /** LS01: the firmware row of its settings menu works. */
    public static boolean upgradeEnabled;

    /** Each device screen opens with its preset session time, without verification. */
    public static boolean defaultTimeEnabled;

    /** Stop a running session when the app's UI is hidden (every device screen). */
    public static boolean stopOnBackground;

    // Cleared by each device screen when it starts.
    public static boolean resetFlag;
    public static boolean operationPending;
    public static boolean stateFlag;
    public static boolean operationFlag;
    public static boolean sessionFlag;
    public static boolean pendingRestore;
    public static boolean isPaused;
    public static boolean isDeviceOnceConnected;
    public static boolean pendingExit;

    /**
     * Starts from no order: forgets the order number (prefs "verification") kept from an earlier
     * order verification. Runs before a device screen opens and when a verification succeeds
     * without an order.
     */
    public static void update(Context context) {
        SharedPrefs.put("verification", "");
    }
}
