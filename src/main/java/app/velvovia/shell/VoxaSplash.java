package app.velvovia.shell;

/** Shared splash state; {@code webReady} records whether the page is ready. */
public final class VoxaSplash {
    /**
     * Upper bound, in milliseconds, on how long the splash may stay: 4000 is four seconds.
     */
    public static final long CAP_MS = 4000;
    public static final String KEY_THEME_LIGHT = "theme_light";
    public static final String PREFS = "voxa-shell";

    /**
     * Volatile so a write from one thread is seen by the splash check on another.
     */
    private static volatile boolean webReady;

    public static final VoxaSplash INSTANCE = new VoxaSplash();

    private VoxaSplash() {}

    public static boolean getWebReady() {
        return webReady;
    }

    public static void setWebReady(boolean value) {
        webReady = value;
    }

}
