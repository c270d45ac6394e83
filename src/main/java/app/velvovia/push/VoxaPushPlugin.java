/*
 * Bridges WebView commands to native push features. getToken fetches the Firebase messaging token
 * and settles the call on the main thread later. The show and clear commands drive MessageNotifier
 * and CallNotifier. The socket commands store or wipe credentials in the private voxa-push
 * preferences and then signal the service. A chat target taken from notification intents, on load
 * and on later intents, is held in pending until takeLaunchTarget hands it out once. Every command
 * but getToken resolves its call at the end, whether or not it acted, once its arguments parse.
 */
package app.velvovia.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.messaging.FirebaseMessaging;

import kotlin.jvm.functions.Function1;

/*
 * Native plugin exposing the Voxa push API to the WebView.
 */
@TauriPlugin
public final class VoxaPushPlugin extends Plugin {

    /**
     * Serves as the Context for the notifiers, shared preferences, broadcasts and stopping the
     * socket service.
     */
    private final Activity activity;
    /**
     * Holds the chat target from the latest notification launch, or null; takeLaunchTarget hands
     * it out once and clears it.
     */
    private JSObject pending;

    public VoxaPushPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Entry point for the token task's success listener. Given the handler built in getToken, it
     * resolves the call with the token.
     */
    public static void onTokenResult(Function1 callback, Object obj) {
        handleTokenResult(callback, obj);
    }

    public static void onTokenError(Invoke invoke, Exception e) {
        handleTokenError(invoke, e);
    }

    private static final void handleTokenResult(Function1 callback, Object obj) {
        callback.invoke(obj);
    }

    private static final void handleTokenError(Invoke invoke, Exception exc) {
        // If the exception has no message, string concatenation appends the text null to the
        // prefix.
        invoke.reject("\u043d\u0435\u0442 \u0442\u043e\u043a\u0435\u043d\u0430 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439: " + exc.getMessage(), null);
    }

    @Override
    public void load(WebView webView) {
        super.load(webView);
        // Runs on every load, so a launch intent without chat extras sets pending to null.
        pending = targetOf(activity.getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        JSObject target = targetOf(intent);
        // Only a notification intent overwrites pending, so an unrelated new intent cannot drop a
        // target the WebView has not taken yet.
        if (target != null) {
            this.pending = target;
        }
    }

    // Takes the chat target out of a notification intent, clearing that chat's notification.
    private final JSObject targetOf(Intent intent) {
        String channelId;
        // A null intent, a missing extra or an empty string all mean no target. The assignment
        // inside the condition keeps the extra for the steps below.
        if (intent == null || (channelId = intent.getStringExtra("voxa_channel_id")) == null || channelId.length() == 0) {
            return null;
        }
        String serverExtra = intent.getStringExtra("voxa_server_id");
        // An absent server id becomes an empty string, so both fields are always strings.
        String serverId = serverExtra == null ? "" : serverExtra;
        // Removing the extras makes each intent yield its target only once, even when load reads
        // the same activity intent again.
        intent.removeExtra("voxa_channel_id");
        intent.removeExtra("voxa_server_id");
        new MessageNotifier(this.activity).clear(channelId);
        JSObject target = new JSObject();
        target.put("channelId", channelId);
        target.put("serverId", serverId);
        return target;
    }

    @Command
    public final void getToken(final Invoke invoke) {
        Log.i("VoxaPush", "cmd:getToken");
        FirebaseMessaging firebaseMessaging;
        try {
            // getInstance throws when Firebase is not set up; catching Throwable turns that, or
            // any other error here, into a rejection.
            firebaseMessaging = FirebaseMessaging.getInstance();
        } catch (Throwable th) {
            invoke.reject("\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u044b: " + th.getMessage(), null);
            return;
        }
        Task<String> task = firebaseMessaging.getToken();
        Function1 callback = new TokenResultHandler(invoke);
        // Both listeners run on the main thread. The command returns before either fires, and the
        // call stays open until one of them settles it.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> onTokenResult(callback, result));
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> onTokenError(invoke, e));
    }

    @Command
    public final void showMessage(Invoke invoke) {
        Log.i("VoxaPush", "cmd:showMessage");
        ShowMessageArgs showMessageArgs = invoke.parseArgs(ShowMessageArgs.class);
        // Needs a non-empty channel id and body. With an empty body, for example, no notification
        // is shown but the call still resolves.
        if (showMessageArgs.getChannelId().length() > 0 && showMessageArgs.getBody().length() > 0) {
            new MessageNotifier(this.activity).show(new MessageNotifier.Incoming(showMessageArgs.getChannelId(), showMessageArgs.getServerId(), showMessageArgs.getMessageId(), showMessageArgs.getKind(), showMessageArgs.getTitle(), showMessageArgs.getAuthorId(), showMessageArgs.getAuthorName(), showMessageArgs.getAuthorAvatar(), showMessageArgs.getBody(), MessageNotifier.Companion.parseIso(showMessageArgs.getSentAt()), showMessageArgs.getSilent()));
        }
        invoke.resolve();
    }

    @Command
    public final void clearChat(Invoke invoke) {
        Log.i("VoxaPush", "cmd:clearChat");
        String channelId = invoke.parseArgs(ClearChatArgs.class).getChannelId();
        // An empty channel id is ignored, and the call still resolves.
        if (channelId.length() > 0) {
            new MessageNotifier(this.activity).clear(channelId);
        }
        invoke.resolve();
    }

    @Command
    public final void showCall(Invoke invoke) {
        Log.i("VoxaPush", "cmd:showCall");
        ShowCallArgs showCallArgs = invoke.parseArgs(ShowCallArgs.class);
        // Only the channel id is checked; the caller id, name and avatar pass through unchecked.
        if (showCallArgs.getChannelId().length() > 0) {
            new CallNotifier(this.activity).showAsync(showCallArgs.getChannelId(), showCallArgs.getFromId(), showCallArgs.getFromName(), showCallArgs.getFromAvatar());
        }
        invoke.resolve();
    }

    @Command
    public final void clearCall(Invoke invoke) {
        Log.i("VoxaPush", "cmd:clearCall");
        String channelId = invoke.parseArgs(ClearCallArgs.class).getChannelId();
        if (channelId.length() > 0) {
            new CallNotifier(this.activity).cancel(channelId);
        }
        invoke.resolve();
    }

    @Command
    public final void setSocketAuth(Invoke invoke) {
        Log.i("VoxaPush", "cmd:setSocketAuth");
        SocketAuthArgs socketAuthArgs = invoke.parseArgs(SocketAuthArgs.class);
        // apply() updates the in-memory preferences at once, so readers in
        // this process see the new values before the disk write ends.
        this.activity.getSharedPreferences("voxa-push", Context.MODE_PRIVATE).edit().putString("socket_url", socketAuthArgs.getUrl()).putString("socket_token", socketAuthArgs.getToken()).putString("socket_policy", socketAuthArgs.getPolicy()).apply();
        try {
            // The preferences are already saved when this runs, so a failed broadcast is ignored;
            // setPackage keeps the intent inside this app.
            this.activity.sendBroadcast(new Intent("app.velvovia.push.AUTH_CHANGED").setPackage(this.activity.getPackageName()));
        } catch (Throwable unused) {
        }
        invoke.resolve();
    }

    @Command
    public final void clearSocketAuth(Invoke invoke) {
        Log.i("VoxaPush", "cmd:clearSocketAuth");
        // Also removes socket_seen, which setSocketAuth never writes. It then stops the service
        // and clears all message notifications.
        this.activity.getSharedPreferences("voxa-push", Context.MODE_PRIVATE).edit().remove("socket_url").remove("socket_token").remove("socket_policy").remove("socket_seen").apply();
        try {
            this.activity.stopService(new Intent(this.activity, VoxaSocketService.class));
        } catch (Throwable unused) {
        }
        new MessageNotifier(this.activity).clearAll();
        invoke.resolve();
    }

    @Command
    public final void takeLaunchTarget(Invoke invoke) {
        Log.i("VoxaPush", "cmd:takeLaunchTarget");
        JSObject target = this.pending;
        // Setting pending to null right after reading it makes the target single-use.
        this.pending = null;
        JSObject result = new JSObject();
        // With no target both fields are empty strings, so the WebView should test for an empty
        // channelId, not null.
        result.put("channelId", target != null ? target.getString("channelId") : "");
        result.put("serverId", target != null ? target.getString("serverId") : "");
        invoke.resolve(result);
    }
}
