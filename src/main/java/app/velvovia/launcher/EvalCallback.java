/*
 * Takes the string result of a script evaluated in a RustWebView and forwards it to Rust.onEval
 * with the view's key and the request id given at construction.
 */
package app.velvovia.launcher;

import android.webkit.ValueCallback;

import java.util.Objects;

/** `ValueCallback` для `RustWebView.evaluateJavascript`: возвращает JS-результат
 *  Rust'у через `Rust.onEval`. */
public final class EvalCallback implements ValueCallback {
    public final RustWebView view;
    public final int requestId;

    public EvalCallback(RustWebView view, int requestId) {
        this.view = view;
        this.requestId = requestId;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        String key = this.view.key;
        // A null result stops here with NullPointerException, so Rust.onEval is called only with a
        // non-null string.
        Objects.requireNonNull(str);
        Rust.onEval(key, this.requestId, str);
    }
}
