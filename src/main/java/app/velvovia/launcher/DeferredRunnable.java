/*
 * Packages one deferred action as a Runnable, with kind choosing which of five actions run()
 * performs. The four fields are untyped: each case casts target and value to what its action
 * needs, so a kind paired with the wrong objects throws ClassCastException only when run() is
 * reached. Case 0 passes the script to a RustWebView together with an EvalCallback, which later
 * returns the result under request id arg.
 */
package app.velvovia.launcher;

import android.content.Intent;
import android.content.IntentSender;

import app.velvovia.shell.VoiceNoteRecorder;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.functions.Function1;

/** Отложенные действия: JS в `RustWebView`, вызов `VoiceNoteRecorder`,
 *  доставка результатов активити. [kind] выбирает действие. */
public final class DeferredRunnable implements Runnable {
    /**
     * 0 evaluates JavaScript, 1 starts VoiceNoteRecorder, 2 and 3 deliver activity results, and
     * any other value dispatches value unchanged as the result for request code arg.
     */
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object value;

    public DeferredRunnable(Object target, int arg, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.value = value;
    }

    /**
     * Stores the same fields as the other constructor, with value and arg swapped in the parameter
     * list; kind still comes last.
     */
    public DeferredRunnable(Object target, Object value, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RustWebView webView = (RustWebView) target;
                webView.evaluateJavascript((String) value,
                        new EvalCallback(webView, arg));
                return;
            }
            case 1:
                VoiceNoteRecorder.dispatchStart((VoiceNoteRecorder) target,
                        (Function1) value, arg);
                return;
            case 2: {
                ActivityResultRegistry registry = (ActivityResultRegistry) target;
                // An unknown request code drops the result; without a callback it is kept until one
                // registers, and a result is delivered at most once per launch.
                registry.dispatchResult(arg, ((ActivityResultContract.SynchronousResult) value).getValue());
                return;
            }
            case 3: {
                ActivityResultRegistry registry = (ActivityResultRegistry) target;
                // Result code 0 is the cancelled code, and the action and extra names are those of
                // the StartIntentSenderForResult contract, so the registered callback gets a
                // cancelled result whose intent carries the SendIntentException.
                registry.dispatchResult(arg, 0, new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                                (IntentSender.SendIntentException) value));
                return;
            }
            default:
                ((ActivityResultRegistry) target).dispatchResult(arg, value);
                return;
        }
    }
}
