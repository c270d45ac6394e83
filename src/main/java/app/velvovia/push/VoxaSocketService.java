/*
 * onStartCommand puts the service in the foreground and opens one socket from the address and
 * token in its preferences. OkHttp delivers the socket's events on its own threads; each is posted
 * to the main handler. There a frame is shown, like a push, only while the page isn't alive, and a
 * close or failure leads to a reconnect after a doubling pause capped at thirty seconds. A
 * listener's events count only while it is still the current listener, so a replaced or cancelled
 * socket can neither show frames nor reconnect. onDestroy sets stopped, which ends all reopening.
 */
package app.velvovia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Присутствие, пока страница закрыта: держит сокет к серверу на переднем плане и показывает
 * пришедшее по нему так же, как пуши, но только когда страницы нет.
 */
public final class VoxaSocketService extends Service {
    public static final String ACTION_AUTH_CHANGED = "app.velvovia.push.AUTH_CHANGED";
    public static final String ACTION_PAGE_STATE = "app.velvovia.push.PAGE_STATE";
    public static final int NOTIFICATION_ID = 4202;
    private static final String TAG = "VoxaPush";
    /**
     * Cap on the reconnect pause.
     */
    private static final long RETRY_MAX_MS = 30_000L;

    /**
     * The socket events, delayed reopens and state changes are handled on this main-thread
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    /**
     * The current socket's listener. It is null before the first open, while waiting to reconnect,
     * and when no address or token is stored.
     */
    private Listener listener;
    /**
     * Consecutive ends since the last successful open. It sets the backoff and is reset by onOpen
     * and by an auth change.
     */
    private int failures;
    private boolean stopped;
    /**
     * While true, onFrame drops every frame because the page shows them itself.
     */
    private boolean pageAlive;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PAGE_STATE.equals(intent.getAction())) {
                // A missing extra counts as not alive, so notifications resume.
                pageAlive = intent.getBooleanExtra("alive", false);
            } else if (ACTION_AUTH_CHANGED.equals(intent.getAction())) {
                // A new token gets a fresh socket at once with the backoff reset, instead of
                // waiting out a pending pause.
                failures = 0;
                open();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = prefs();
        // The page counts as alive only in this process: a page of a process that died left its flag.
        pageAlive = prefs.getBoolean("page_alive", false) && prefs.getInt("page_pid", -1) == Process.myPid();
        IntentFilter filter = new IntentFilter(ACTION_PAGE_STATE);
        filter.addAction(ACTION_AUTH_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationSupport.registerReceiverNotExported(this, receiver, filter);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // From API 34 a foreground service declares its type here. Below that, 0 declares
            // none.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
                    Build.VERSION.SDK_INT >= 34 ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "присутствие не вышло на передний план", e);
            // If the system refuses the foreground start, the service stops itself and asks not to
            // be restarted.
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start keeps the current socket. With none, on the first start or between an
        // end and its retry, one opens now.
        if (listener == null) {
            open();
        }
        // Asks the system to recreate the service after killing it, so the socket comes back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first, so any reopen or reconnect still queued returns at once.
        stopped = true;
        // Drops the pending delayed reopen and any frames posted but not yet handled.
        main.removeCallbacksAndMessages(null);
        Listener current = listener;
        // Cleared before closing, so this socket's onClosed finds itself stale in reconnect and
        // doesn't retry.
        listener = null;
        if (current != null) {
            current.socket.close(1000, null);
        }
        try {
            // unregisterReceiver throws when the receiver isn't registered; that is ignored during
            // teardown.
            unregisterReceiver(receiver);
        } catch (RuntimeException ignored) {
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("voxa-push", Context.MODE_PRIVATE);
    }

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The presence channel is created once, from API 26.
            if (manager != null && NotificationSupport.getPresenceChannel(manager) == null) {
                android.app.NotificationChannel channel = NotificationSupport.createPresenceChannel();
                NotificationSupport.setServiceChannelDescription(channel);
                manager.createNotificationChannel(channel);
            }
        }
        MessageNotifier notifier = new MessageNotifier(this);
        // An ongoing, minimum-priority notification that keeps the foreground service visible.
        // MessageNotifier is used only for its icon lookup.
        return new NotificationCompat.Builder(this, "presence")
                .setSmallIcon(notifier.smallIcon())
                .setContentTitle("Voxa на связи")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
    }

    /** Opens a new socket in place of the current one; without an address or a token there is none. */
    private void open() {
        if (stopped) {
            return;
        }
        Listener old = listener;
        // Cleared before the cancel, so the old socket's failure callback sees it is no longer
        // current and doesn't reconnect.
        listener = null;
        if (old != null) {
            old.socket.cancel();
        }
        SharedPreferences prefs = prefs();
        String url = prefs.getString("socket_url", "");
        String token = prefs.getString("socket_token", "");
        // With no address or token, no socket is opened and no retry is scheduled; only an auth
        // change opens one again.
        if (url == null || url.isEmpty() || token == null || token.isEmpty()) {
            Log.i(TAG, "сокет: нет адреса или токена");
            return;
        }
        // http(s) becomes ws(s): the socket lives at the same address as the API.
        String wsUrl = url.replaceFirst("^http", "ws");
        Request request = new Request.Builder()
                .url(wsUrl)
                .header("Authorization", "Bearer " + token)
                .build();
        Listener next = new Listener(this);
        listener = next;
        // The socket is kept on its listener so onDestroy and the next open can close or cancel
        // it.
        next.socket = client.newWebSocket(request, next);
    }

    /** After a close or a failure of the current socket, a new one after a growing pause. */
    private void reconnect(Listener ended) {
        // Only the end of the current socket reconnects. Ends of sockets already replaced,
        // cancelled or closed by onDestroy are dropped here.
        if (stopped || ended != listener) {
            return;
        }
        // Cleared during the pause, so a start command or auth change in the meantime opens right
        // away.
        listener = null;
        // Capping the shift at 5 keeps the value small. Failures 0 to 4 give 1, 2, 4, 8 and 16
        // seconds, and from 5 on, 32 seconds is capped to 30.
        long delay = Math.min(RETRY_MAX_MS, 1000L << Math.min(failures, 5));
        failures++;
        // The reopen waits on the main handler, where onDestroy's removeCallbacksAndMessages can
        // drop it.
        main.postDelayed(new DispatchTask(0, ended, this), delay);
    }

    /** A frame shaped like push data: type message, read or call. */
    private void onFrame(String text) {
        if (pageAlive) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        try {
            JSONObject frame = new JSONObject(text);
            for (Iterator<String> keys = frame.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns every value into text, so numbers and nested objects arrive as
                // their string forms.
                data.put(key, frame.optString(key));
            }
        } catch (JSONException e) {
            Log.i(TAG, "сокет: кадр не JSON");
            return;
        }
        String type = data.get("type");
        if ("message".equals(type)) {
            String id = data.get("message_id");
            SharedPreferences prefs = prefs();
            // Only the last shown message id is remembered. With frames A, A the second is
            // dropped; with A, B, A the last A is shown again.
            if (id != null && id.equals(prefs.getString("socket_seen", null))) {
                return;
            }
            VoxaMessagingService.showMessage(this, data);
            if (id != null) {
                // Saved after showing, with apply writing in the background.
                prefs.edit().putString("socket_seen", id).apply();
            }
        } else if ("read".equals(type)) {
            String channel = data.get("channel_id");
            if (channel != null) {
                // A read on another device removes the channel's chat notification. Frame types
                // other than message, read and call are ignored.
                new MessageNotifier(this).clear(channel);
            }
        } else if ("call".equals(type)) {
            VoxaMessagingService.showCall(this, data);
        }
    }

    /** One socket's events, handed to the service on the main thread. */
    public static final class Listener extends WebSocketListener {
        private final VoxaSocketService service;
        WebSocket socket;

        Listener(VoxaSocketService service) {
            this.service = service;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // A successful connect resets the backoff, but only for the socket that is still
            // current.
            service.main.post(() -> {
                if (service.listener == this) {
                    service.failures = 0;
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            service.main.post(() -> {
                if (service.listener == this) {
                    service.onFrame(text);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // The server began closing; answering with a normal close completes the handshake so
            // onClosed follows.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            service.main.post(new ListenerTask(this, service, code, reason, 0));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Code 0 stands for a failure that had no HTTP response.
            service.main.post(new ListenerTask(this, service, response != null ? response.code() : 0, t, 1));
        }

        static void dispatchOpen(Listener ended, VoxaSocketService service) {
            // A reopen is skipped when the service has stopped or when a socket was opened during
            // the pause, for example by an auth change, so a second socket isn't started beside
            // it.
            if (!service.stopped && service.listener == null) {
                service.open();
            }
        }

        static void dispatchClosed(Listener listener, VoxaSocketService service, int code, String reason) {
            Log.i(TAG, "сокет закрыт: " + code + " " + reason);
            // Close and failure both end in reconnect, which first checks that this listener is
            // still current.
            service.reconnect(listener);
        }

        static void dispatchFailure(Listener listener, VoxaSocketService service, int code, Throwable t) {
            Log.i(TAG, "сокет оборвался (" + code + "): " + t);
            service.reconnect(listener);
        }
    }
}
