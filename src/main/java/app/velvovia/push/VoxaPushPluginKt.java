/*
 * Holds a single private constant, the log tag the plugin also logs under.
 */
package app.velvovia.push;

public final class VoxaPushPluginKt {
    private static final String TAG = "VoxaPush";
}
