/*
 * Handles two notification actions on background threads. ACTION_REPLY reads the typed text from
 * RemoteInput and posts it as a channel message. ACTION_READ posts an acknowledgement and then
 * clears that channel's notifications. Both actions need a non-empty channel extra. Every network
 * call goes through post, which builds an authenticated JSON POST from the base URL and token
 * stored in the voxa-push preferences, and sends it on one lazily built OkHttpClient. goAsync is
 * called before each thread starts, and each thread finishes its PendingResult in a finally block,
 * so the broadcast is released even when the request or the wait fails.
 */
package app.velvovia.push;

import androidx.core.app.RemoteInput;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.nio.charset.Charset;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * Обработчик действий прямо из шторки:
 *   • ответ из поля ввода — шлёт сообщение через основной бэкенд, не открывая чат;
 *   • «Прочитано» — помечает канал прочитанным там же, в шторке.
 *
 * Адрес и токен берёт из SharedPreferences.
 */
public final class NotificationActionReceiver extends BroadcastReceiver {

    public static final String ACTION_REPLY = "app.velvovia.push.REPLY";
    public static final String ACTION_READ = "app.velvovia.push.READ";
    /** Ключ текста ответа в {@code RemoteInput}. */
    public static final String KEY_REPLY = "voxa_reply";

    /**
     * Both actions need this extra; onReceive drops any intent whose value is missing or empty.
     */
    private static final String EXTRA_CHANNEL = "voxa_channel_id";
    private static final String TAG = "VoxaPush";
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    public static final Companion Companion = new Companion();
    /**
     * Built on first access through HttpClientFactory, so every post from every receiver instance
     * shares the same 8-second timeouts and connection pool.
     */
    private static final Lazy<OkHttpClient> httpDelegate = LazyKt.lazy(HttpClientFactory.INSTANCE);

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        String channel = intent.getStringExtra(EXTRA_CHANNEL);
        // Missing and empty are treated alike: a null extra becomes "" and the next check returns,
        // so neither action runs without a channel.
        if (channel == null) channel = "";
        if (channel.length() == 0) return;
        Context appCtx = ctx.getApplicationContext();

        if (action.equals(ACTION_REPLY)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            String reply = null;
            if (results != null) {
                CharSequence text = results.getCharSequence(KEY_REPLY);
                if (text != null) {
                    // Surrounding whitespace is dropped, so a reply made only of spaces counts as
                    // empty below.
                    reply = StringsKt.trim(text.toString()).toString();
                }
            }
            if (reply == null) reply = "";
            if (reply.length() == 0) {
                // Пустой ответ — только перерисовать уведомление канала.
                new MessageNotifier(appCtx).redraw(channel);
                return;
            }
            // goAsync must be called before the thread starts; the PendingResult is handed to
            // DeferredAction together with the trimmed reply and the application context.
            final BroadcastReceiver.PendingResult pending = goAsync();
            new Thread(new DeferredAction(this, appCtx, channel, reply, pending)).start();
            return;
        }

        if (action.equals(ACTION_READ)) {
            final BroadcastReceiver.PendingResult pending2 = goAsync();
            final String ch2 = channel;
            new Thread(() -> {
                try {
                    // The ack body is an empty JSON object, {}. post's boolean is not checked, so
                    // the notifications are cleared whether or not the server accepted the ack.
                    post(appCtx, "/api/channels/" + ch2 + "/ack", new JSONObject());
                    Future<?> clear = new MessageNotifier(appCtx).clear(ch2);
                    // Waits at most 5 seconds for the clear; a timeout throws into the catch and
                    // is only logged.
                    clear.get(5, TimeUnit.SECONDS);
                } catch (Throwable e) {
                    Log.w(TAG, "«Прочитано» из шторки не отмечено", e);
                } finally {
                    // Runs on every path, so the async broadcast is always finished.
                    pending2.finish();
                }
            }).start();
        }
    }

    /**
     * Returns true only for a 2xx response. It returns false without sending anything when the
     * stored URL or token is empty, and also on any exception. For example, a stored base ending
     * in "//" loses every trailing slash, and "/api/channels/7/ack" is then appended directly, so
     * paths must start with a slash.
     */
    private final boolean post(Context ctx, String path, JSONObject body) {
        SharedPreferences prefs = ctx.getSharedPreferences("voxa-push", Context.MODE_PRIVATE);
        String baseUrl = prefs.getString("socket_url", "");
        if (baseUrl == null) baseUrl = "";
        String trimmedUrl = StringsKt.trimEnd(baseUrl, '/');
        String token = prefs.getString("socket_token", "");
        if (token == null) token = "";

        if (trimmedUrl.length() == 0 || token.length() == 0) return false;

        Request.Builder builder = new Request.Builder();
        builder.url(trimmedUrl + path);
        builder.header("Authorization", "Bearer " + token);
        String jsonBody = body.toString();
        MediaType mediaType = JSON;
        Charset charset = Charsets.UTF_8;
        if (mediaType != null) {
            // Если в типе нет charset, дописываем utf-8; иначе кодируем в указанной.
            Charset parsed = mediaType.charset(null);
            if (parsed == null) {
                String contentType = mediaType + "; charset=utf-8";
                mediaType = null;
                try {
                    mediaType = MediaType.get(contentType);
                } catch (IllegalArgumentException e) {}
            } else {
                // JSON declares utf-8, so in practice this branch runs: the body is encoded as
                // UTF-8 and the media type is kept as declared.
                charset = parsed;
            }
        }
        byte[] bytes = jsonBody.getBytes(charset);
        Util.checkOffsetAndCount(bytes.length, 0, bytes.length);
        builder.method("POST", RequestBody.create(bytes, mediaType, 0, bytes.length));
        Request request = builder.build();
        try {
            OkHttpClient client = Companion.getHttp();
            Response response = client.newCall(request).execute();
            int code;
            try {
                code = response.code();
            } catch (Throwable e2) {
                CloseableKt.closeFinally(response, e2);
                throw e2;
            }
            // For example, 204 gives true, while 301 or 500 gives false.
            boolean success = 200 <= code && code < 300;
            response.close();
            return success;
        } catch (Throwable e3) {
            // Network and timeout failures become a log line and a false result, so callers never
            // see the exception.
            Log.w(TAG, "запрос из шторки не прошёл: " + e3.getMessage());
            return false;
        }
    }

    /**
     * Only gives access to the shared lazy client; post reaches it through the static Companion
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }

        private final OkHttpClient getHttp() {
            return NotificationActionReceiver.httpDelegate.getValue();
        }
    }

    /**
     * Отправляет ответ в канал и добавляет его в уведомление.
     */
    static void dispatchReply(NotificationActionReceiver receiver, Context appCtx, String channel, String reply, BroadcastReceiver.PendingResult pending) {
        // Posts the reply, then passes post's result to appendMine as ok, together with the text.
        // It waits up to 5 seconds for that update and finishes pending in every case, so callers
        // must not finish it themselves.
        try {
            // Channel and text come straight from the intent; the text goes out as the content
            // field of the JSON body, escaped by JSONObject.
            String path = "/api/channels/" + channel + "/messages";
            JSONObject put = new JSONObject().put("content", reply);
            boolean ok = receiver.post(appCtx, path, put);
            new MessageNotifier(appCtx).appendMine(channel, reply, ok).get(5, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Log.w(TAG, "ответ из шторки не ушёл", e);
        } finally {
            pending.finish();
        }
    }
}
