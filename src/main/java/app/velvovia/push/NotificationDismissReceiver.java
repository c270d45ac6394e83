/*
 * Dismisses notifications in response to two broadcasts. ACTION_CALL_TIMEOUT cancels the call
 * notification for a channel through CallNotifier, synchronously. ACTION clears one channel's
 * message notifications, or all of them when no channel extra is given. That clear returns a
 * Future, and a background thread waits on it before finishing the async broadcast.
 */
package app.velvovia.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Срабатывает, когда пользователь смахнул уведомление сам, и по таймауту
 * звонка: убирает уведомления канала или все сразу.
 */
public final class NotificationDismissReceiver extends BroadcastReceiver {

    public static final String ACTION = "app.velvovia.push.DISMISS";
    /** Звонок не ответили вовремя — уведомление о нём гасится. */
    public static final String ACTION_CALL_TIMEOUT = "app.velvovia.push.CALL_TIMEOUT";

    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CALL_TIMEOUT.equals(intent.getAction())) {
            String channelId = intent.getStringExtra("voxa_call_channel_id");
            // Without a channel id, the timeout broadcast does nothing.
            if (channelId != null && channelId.length() != 0) {
                new CallNotifier(context).cancel(channelId);
                return;
            }
            return;
        }
        if (ACTION.equals(intent.getAction())) {
            String channelId2 = intent.getStringExtra("voxa_channel_id");
            MessageNotifier notifier = new MessageNotifier(context);
            // A missing or empty channel widens the action to clearAll.
            Future done = (channelId2 == null || channelId2.length() == 0) ? notifier.clearAll() : notifier.clear(channelId2);
            BroadcastReceiver.PendingResult result = goAsync();
            new Thread(new DispatchTask(2, done, result)).start();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Ждёт очистку не дольше пяти секунд и завершает приём.
     */
    static void awaitThenFinish(Future future, BroadcastReceiver.PendingResult result) {
        // Timeouts and failures are ignored; finish runs in every case, so the PendingResult from
        // goAsync is always released.
        try {
            future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
        } finally {
            result.finish();
        }
    }
}
