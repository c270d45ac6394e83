package app.velvovia.push;

import android.content.BroadcastReceiver;

import java.util.concurrent.Future;

/**
 * Runs one of three deferred actions, selected by mode: a socket open, a
 * message notification, or finishing a dismiss broadcast.
 */
public final class DispatchTask implements Runnable {
    /**
     * 0 is a socket open, 1 is a message notification, and any other value finishes a dismiss
     * broadcast.
     */
    public final int mode;
    public final Object target;
    public final Object argument;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                VoxaSocketService.Listener.dispatchOpen((VoxaSocketService.Listener) this.target, (VoxaSocketService) this.argument);
                break;
            case 1:
                MessageNotifier.showFor((MessageNotifier) this.target, (MessageNotifier.Incoming) this.argument);
                break;
            default:
                NotificationDismissReceiver.awaitThenFinish((Future) this.target, (BroadcastReceiver.PendingResult) this.argument);
                break;
        }
    }

    /**
     * target and argument must have the types the chosen mode casts to in run(), or it throws
     * ClassCastException.
     */
    public DispatchTask(int i, Object obj, Object obj2) {
        this.mode = i;
        this.target = obj;
        this.argument = obj2;
    }
}
