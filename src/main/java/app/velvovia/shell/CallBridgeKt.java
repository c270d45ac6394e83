package app.velvovia.shell;

/** Action names carried through {@link CallBridge}. */
public final class CallBridgeKt {
    /**
     * Names passed to CallBridge.post.
     */
    public static final String CALL_ACTION_HANGUP = "hangup";
    public static final String CALL_ACTION_MUTE = "mute";
    public static final String CALL_ACTION_OPEN = "open";
}
