/*
 * Static helpers that set an activity's show-when-locked and turn-screen-on behaviour, each
 * through one Activity setter; the hide and off variants pass false to the same setter.
 */
package app.velvovia.shell;

import android.app.Activity;

/** Lock-screen and screen-on window flags for an activity. */
public abstract class ActivityScreenFlags {
    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void showWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void hideWhenLocked(Activity activity) {
        activity.setShowWhenLocked(false);
    }

    public static void turnScreenOff(Activity activity) {
        activity.setTurnScreenOn(false);
    }
}
