package app.velvovia.push;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory that leaves thread creation to MessageNotifier.
 */
public final class NotifierThreadFactory implements ThreadFactory {
    /**
     * Every thread this factory makes comes from MessageNotifier.newThread.
     */
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return MessageNotifier.newThread(runnable);
    }
}
