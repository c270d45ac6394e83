package app.velvovia.launcher;

import android.os.SystemClock;

import androidx.core.splashscreen.SplashScreen;

import app.velvovia.shell.VoxaSplash;

/** Keeps the splash while the page isn't ready, for at most {@link VoxaSplash#CAP_MS} from the start. */
public final class SplashCondition implements SplashScreen.KeepOnScreenCondition {
    private final long startedAt;

    public SplashCondition(long startedAt) {
        this.startedAt = startedAt;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        // The splash stays only while the page isn't ready and the cap hasn't passed. startedAt
        // must come from SystemClock.uptimeMillis, the clock it is compared with.
        return !VoxaSplash.getWebReady() && SystemClock.uptimeMillis() - startedAt < VoxaSplash.CAP_MS;
    }
}
