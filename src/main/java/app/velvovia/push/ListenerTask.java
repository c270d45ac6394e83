/*
 * Carries a socket close or failure report, with its code, to the matching static dispatcher on
 * VoxaSocketService.Listener. The mode set at construction picks the dispatcher and fixes the type
 * that the payload is cast to.
 */
package app.velvovia.push;

import java.io.Serializable;

/**
 * Forwards a socket close (mode 0, with a reason) or a failure (other modes,
 * with a throwable) to the service's listener.
 */
public final class ListenerTask implements Runnable {
    public final int mode;
    public final VoxaSocketService.Listener listener;
    public final VoxaSocketService service;
    public final int code;
    public final Serializable payload;

    /**
     * The code comes third, the payload fourth and the mode last. Mode 0 needs a String payload
     * and any other mode a Throwable, or the cast in run throws ClassCastException.
     */
    public ListenerTask(VoxaSocketService.Listener listener, VoxaSocketService voxaSocketService, int i, Serializable serializable, int i2) {
        this.mode = i2;
        this.listener = listener;
        this.service = voxaSocketService;
        this.code = i;
        this.payload = serializable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                String reason = (String) this.payload;
                VoxaSocketService.Listener.dispatchClosed(this.listener, this.service, this.code, reason);
                break;
            default:
                Throwable t = (Throwable) this.payload;
                VoxaSocketService.Listener.dispatchFailure(this.listener, this.service, this.code, t);
                break;
        }
    }
}
