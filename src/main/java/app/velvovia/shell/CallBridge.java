package app.velvovia.shell;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;

/** Mailbox that delivers call actions to a UI sink, parking them while no
 *  sink accepts them. */
public final class CallBridge {
    /**
     * Single shared instance; the queue and sink are static, so all state is global.
     */
    public static final CallBridge INSTANCE = new CallBridge();

    /**
     * Parked actions, oldest first, capped at eight by post.
     */
    private static final ArrayDeque<String> waiting = new ArrayDeque<>();
    private static Function1<? super String, Boolean> sink;

    private CallBridge() { }

    /** Register the sink and flush anything that arrived first. */
    public synchronized void attach(Function1<? super String, Boolean> f) {
        sink = f;
        // Drain only while the sink takes them; a rejected action stays at
        // the head.
        while (!waiting.isEmpty()) {
            // Only a Boolean TRUE result counts as accepted; false or null keeps the action
            // parked.
            if (!Boolean.TRUE.equals(f.invoke(waiting.get(0)))) {
                return;
            }
            waiting.removeFirst();
        }
    }

    /** Forget the sink; later actions park until the next attach. */
    public synchronized void detach() {
        sink = null;
    }

    /** Deliver an action to the sink, or park it. At most eight are parked;
     *  the oldest is dropped first. */
    public synchronized void post(String action) {
        final Function1<? super String, Boolean> f = sink;
        // An action the sink rejects is parked like one sent with no sink.
        if (f != null && Boolean.TRUE.equals(f.invoke(action))) return;
        // Full queue: drop the oldest, e.g. a ninth action drops the first of eight.
        if (waiting.size() >= 8) {
            waiting.removeFirst();
        }
        waiting.addLast(action);
    }

    /** Take the oldest parked action, empty when there is none. */
    public synchronized String take() {
        // Returns "" when empty, so callers cannot tell that apart from a parked empty action.
        return waiting.isEmpty() ? "" : waiting.removeFirst();
    }
}
