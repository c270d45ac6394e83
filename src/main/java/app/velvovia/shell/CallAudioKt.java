/*
 * Route name constants; request accepts, and state reports, only these exact lowercase strings.
 */
package app.velvovia.shell;

/** Route names. */
public final class CallAudioKt {
    public static final String ROUTE_AUTO = "auto";
    public static final String ROUTE_BLUETOOTH = "bluetooth";
    public static final String ROUTE_EARPIECE = "earpiece";
    public static final String ROUTE_SPEAKER = "speaker";
    public static final String ROUTE_WIRED = "wired";
}
