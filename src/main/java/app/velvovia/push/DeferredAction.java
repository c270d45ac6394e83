/*
 * Packs the arguments of one of two deferred calls into a single Runnable so they can be run
 * later. Mode 0 forwards a channel, caller id, name and avatar to CallNotifier.showFromThread; any
 * other mode forwards a context, channel, reply and PendingResult to
 * NotificationActionReceiver.dispatchReply. The constructor that runs fixes the mode, and each
 * constructor fills the shared fields in the layout that its branch in run casts them back from.
 */
package app.velvovia.push;

import android.content.BroadcastReceiver;
import android.content.Context;

/*
 * Runnable that either shows a call notification (mode 0) or hands a
 * notification action to its receiver (mode 1).
 */
public final class DeferredAction implements Runnable {
    public final int mode;
    public final Object owner;
    public final String channelId;
    /**
     * In mode 1 this carries the reply argument, not a sender id.
     */
    public final String fromId;
    /**
     * Holds the caller name in mode 0 but the Context in mode 1, so read it only through run's
     * casts.
     */
    public final Object fromName;
    /**
     * Holds the avatar in mode 0 and the BroadcastReceiver.PendingResult in mode 1.
     */
    public final Object fromAvatar;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:

                String fromName = (String) this.fromName;
                String fromAvatar = (String) this.fromAvatar;
                CallNotifier.showFromThread((CallNotifier) this.owner, this.channelId, this.fromId, fromName, fromAvatar);
                break;
            default:
                Context context = (Context) this.fromName;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.fromAvatar;
                NotificationActionReceiver.dispatchReply((NotificationActionReceiver) this.owner, context, this.channelId, this.fromId, pendingResult);
                break;
        }
    }

    public DeferredAction(CallNotifier callNotifier, String channelId, String fromId, String fromName, String fromAvatar) {
        this.mode = 0;
        this.owner = callNotifier;
        this.channelId = channelId;
        this.fromId = fromId;
        this.fromName = fromName;
        this.fromAvatar = fromAvatar;
    }

    /**
     * Stores the context and pending result in the name and avatar fields, matching the casts in
     * run's default branch.
     */
    public DeferredAction(NotificationActionReceiver notificationActionReceiver, Context context, String channel, String reply, BroadcastReceiver.PendingResult pendingResult) {
        this.mode = 1;
        this.owner = notificationActionReceiver;
        this.fromName = context;
        this.channelId = channel;
        this.fromId = reply;
        this.fromAvatar = pendingResult;
    }
}
