/*
 * Packages one recorder operation as a Runnable so it can be handed to another thread. run()
 * chooses a static dispatch method on VoiceNoteRecorder from the kind code and casts the stored
 * argument to the type that method expects.
 */
package dispatch;

import app.velvovia.shell.VoiceNoteRecorder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** A call posted to the recorder's worker thread: 2 halts, 3 stops, 4 cancels. */
public final class RecorderCall implements Runnable {
    private final int kind;
    private final VoiceNoteRecorder recorder;
    private final Object argument;

    public RecorderCall(int kind, VoiceNoteRecorder recorder, Object argument) {
        this.kind = kind;
        this.recorder = recorder;
        this.argument = argument;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // A wrong argument type for the chosen kind throws ClassCastException only when run()
        // executes, not when the call is built.
        switch (kind) {
            case 2:
                VoiceNoteRecorder.dispatchHalt(recorder, (String) argument);
                break;
            case 3:
                // The cast checks only the raw Function2 type, because its type arguments are
                // erased at run time.
                VoiceNoteRecorder.dispatchStop(recorder,
                        (Function2<? super VoiceNoteRecorder.Result, ? super VoiceNoteRecorder.Failure, Unit>) argument);
                break;
            // Every kind other than 2 or 3 arrives here, not only 4, and the argument must then be
            // a Function0.
            default:
                VoiceNoteRecorder.dispatchCancel(recorder, (Function0<Unit>) argument);
                break;
        }
    }
}
