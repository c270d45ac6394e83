/*
 * Binds a MessageNotifier and a channel id into a Runnable so a clear or redraw for that one
 * channel can run later.
 */
package app.velvovia.push;

/*
 * Runs one of two per-channel MessageNotifier tasks, selected by mode.
 */
public final class MessageTask implements Runnable {
    public final int mode;
    public final MessageNotifier notifier;
    public final String channelId;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MessageNotifier.clearFor(this.notifier, this.channelId);
                break;
            default:
                MessageNotifier.redrawFor(this.notifier, this.channelId);
                break;
        }
    }

    /**
     * The mode comes last: 0 selects clearFor, and any other value selects redrawFor.
     */
    public MessageTask(MessageNotifier messageNotifier, String str, int i) {
        this.mode = i;
        this.notifier = messageNotifier;
        this.channelId = str;
    }
}
