package app.velvovia.launcher;

import common.VoiceNoteOptions;

import android.content.Intent;
import android.content.IntentSender;

import app.velvovia.shell.VoiceNoteRecorder;

import registry.ActivityResultRegistry;
import result.PendingCallback;
import result.ResultCallback;
import contract.ResultEntry;
import holder.ComponentHolder;
import receiver.ResultReceiver;

/** Отложенные действия: JS в `RustWebView`, вызов `VoiceNoteRecorder`,
 *  доставка результатов активити. [kind] выбирает действие. */
public final class DeferredRunnable implements Runnable {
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

    public DeferredRunnable(Object target, Object value, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.arg = arg;
    }

    /**
     * Kind 0 runs JS and reports through EvalCallback with arg as request id; kind 2 routes a
     * result by request code; kind 3 reports a failed IntentSender launch as result code 0.
     */
    @Override
    public final void run() {
        int kind = this.kind;
        Object value = this.value;
        int arg = this.arg;
        Object target = this.target;
        switch (kind) {
            case 0: {
                RustWebView webView = (RustWebView) target;
                webView.evaluateJavascript((String) value,
                        new EvalCallback((RustWebView) target, arg));
                return;
            }
            case 1:
                VoiceNoteRecorder.runStart((VoiceNoteRecorder) target,
                        (VoiceNoteOptions) value, arg);
                return;
            case 2: {
                ActivityResultRegistry registry = (ActivityResultRegistry) target;
                Object data = ((ResultEntry) value).data;
                // An unknown request code drops the result.
                String key = (String) registry.keysByRequestCode.get(arg);
                if (key != null) {
                    PendingCallback pending = (PendingCallback) registry.callbacksByKey.get(key);
                    // Без колбека результат сохраняется до его регистрации.
                    if ((pending != null ? pending.callback : null) == null) {
                        registry.pendingResults.remove(key);
                        registry.parsedPendingResults.put(key, data);
                    } else {
                        ResultCallback callback = pending.callback;
                        // The callback fires only if the key was still marked launched, so a
                        // result is delivered at most once per launch.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onResult(data);
                        }
                    }
                }
                return;
            }
            case 3: {
                ActivityResultRegistry registry = (ActivityResultRegistry) target;
                // The exception travels in an extra of an intent with the sender-request action,
                // so the receiving contract can tell it from a normal result.
                registry.dispatch(arg, 0, new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                                (IntentSender.SendIntentException) value));
                return;
            }
            default:
                ((ResultReceiver) ((ComponentHolder) target).receiver).deliver(arg, value);
                return;
        }
    }
}
