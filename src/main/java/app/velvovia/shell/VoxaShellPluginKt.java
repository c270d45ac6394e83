/*
 * Holds shell constants: preference file names, push-socket actions and service name, call intent
 * extras, plugin event names, and the voice-note limit. It also has one helper that tells whether
 * a window-insets animation includes the keyboard. The constants are plain strings and numbers.
 */
package app.velvovia.shell;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

public final class VoxaShellPluginKt {
    /** Logcat tag for the shell's native diagnostics. */
    private static final String TAG = "VoxaShell";

    private static final String SOCKET_PREFS = "voxa-push";
    private static final String NOTIFY_PREFS = "voxa-notify";
    private static final String SOCKET_PAGE_ALIVE = "page_alive";
    private static final String SOCKET_PAGE_PID = "page_pid";
    private static final String SOCKET_START = "app.velvovia.push.SOCKET_START";
    private static final String SOCKET_SERVICE = "app.velvovia.push.VoxaSocketService";
    private static final String SOCKET_PAGE_STATE = "app.velvovia.push.PAGE_STATE";
    private static final String EXTRA_CALL_CHANNEL = "voxa_call_channel_id";
    private static final String EXTRA_CALL_ACTION = "voxa_call_action";
    private static final String EXTRA_CALL_FROM_ID = "voxa_call_from_id";
    private static final String EXTRA_CALL_FROM_NAME = "voxa_call_from_name";
    private static final String EXTRA_CALL_FROM_AVATAR = "voxa_call_from_avatar";
    private static final String EXTRA_CALL_NOTIFICATION = "voxa_call_notification";
    /** Plugin event names. */
    private static final String EVENT_CALL_LAUNCH = "call-launch";
    private static final String EVENT_CALL_ACTION = "call-action";
    private static final String EVENT_AUDIO_ROUTE = "audio-route";
    private static final String EVENT_A11Y = "a11y";
    private static final String CALL_LAUNCH_OPEN = "open";
    private static final String CALL_LAUNCH_ACCEPT = "accept";
    private static final String CALL_LAUNCH_DECLINE = "decline";

    /**
     * Package-visible voice-note limit in seconds: 600 s is ten minutes.
     */
    static final int VOICE_NOTE_MAX_SECS = 600;

    private static final String EVENT_VOICE_PEAK = "voice-note-peak";
    private static final String EVENT_VOICE_STOPPED = "voice-note-stopped";

    private static final String MIC = "microphone";

    /** True when the animation covers the IME inset type. */
    public static boolean isIme(WindowInsetsAnimationCompat insets) {
        // Bitmask test. For example, an animation whose mask holds both the ime and systemBars
        // bits returns true, and one holding only systemBars returns false.
        return (insets.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0;
    }

}
