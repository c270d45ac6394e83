/*
 * Kotlin Function1 that receives the push token string and resolves the stored Tauri call with an
 * object whose token field holds it.
 */
package app.velvovia.push;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TokenResultHandler extends Lambda implements Function1 {
    final Invoke call;

    @Override
    public Object invoke(Object obj) {
        // The cast means a non-String argument throws ClassCastException. The generic entry point
        // returns Unit as Kotlin expects.
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public TokenResultHandler(Invoke invoke) {
        // Declares arity 1 to Kotlin's Lambda base.
        super(1);
        this.call = invoke;
    }

    public final void invoke(String str) {
        JSObject jSObject = new JSObject();
        jSObject.put("token", str);
        this.call.resolve(jSObject);
    }
}
