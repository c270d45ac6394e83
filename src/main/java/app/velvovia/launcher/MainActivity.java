package app.velvovia.launcher;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;

import app.velvovia.shell.VoxaSplash;

import callbacks.ExitAnimationListener;
import checks.NullChecks;
import splash.ComponentHolder;
import splash.ComponentHolder31;
import styling.BarStyler;
import systembars.BarDefaults;
import systembars.BarStyle;
import systembars.BarStylerApi26;
import systembars.BarStylerApi28;
import systembars.BarStylerApi29;
import systembars.BarStylerApi30;
import systembars.BarStylerBase;
import systembars.DarkModeDetector;
import theming.NightMode;
import windowing.WindowTweaks;

public final class MainActivity extends TauriActivity {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            // A saved theme is applied before any UI exists. A missing key leaves the default mode
            // alone, and any read failure is ignored so startup continues.
            SharedPreferences sharedPreferences = getSharedPreferences("voxa-shell", 0);
            if (sharedPreferences.contains("theme_light")) {
                NightMode.setDefaultNightMode(sharedPreferences.getBoolean("theme_light", true) ? 1 : 2);
            }
        } catch (Throwable unused) {
        }
        // Cleared before the splash is installed, so the keep-on-screen check never sees a ready
        // flag from earlier.
        VoxaSplash.setWebReady(false);
        int i5 = Build.VERSION.SDK_INT;
        ComponentHolder componentHolder = i5 >= 31 ? new ComponentHolder31(this) : new ComponentHolder(this);
        componentHolder.install();
        // Taken right after install, so the splash condition measures time from this point.
        final long uptimeMillis = SystemClock.uptimeMillis();
        componentHolder.setKeepOnScreenCondition(new SplashCondition(uptimeMillis));
        componentHolder.setOnExitAnimationListener(new ExitAnimationListener(8));
        BarStyle systemBarStyle = new BarStyle(0, 0, 0, DarkModeDetector.DEFAULT);
        // Below API 26 the second style becomes a half-transparent grey (alpha 128 of 255) with
        // mode 2 and the ALT detector.
        BarStyle lightStyle = i5 >= 26 ? systemBarStyle : new BarStyle(Color.argb(128, 27, 27, 27), Color.argb(128, 27, 27, 27), 2, DarkModeDetector.ALT);
        int defaultScrim = BarDefaults.defaultScrim;
        View decorView = getWindow().getDecorView();
        NullChecks.checkNotNullExpressionValue("window.decorView", decorView);
        Resources resources = decorView.getResources();
        NullChecks.checkNotNullExpressionValue("view.resources", resources);
        // Each style decides dark mode from the decor view's own resources.
        boolean systemBarDark = (Boolean) DarkModeDetector.DEFAULT.invoke(resources);
        Resources resources2 = decorView.getResources();
        NullChecks.checkNotNullExpressionValue("view.resources", resources2);
        boolean lightStyleDark = (Boolean) lightStyle.detectDarkMode.invoke(resources2);
        // Uses the newest styler the running API level supports.
        BarStyler impl = i5 >= 30 ? new BarStylerApi30() : i5 >= 29 ? new BarStylerApi29() : i5 >= 28 ? new BarStylerApi28() : i5 >= 26 ? new BarStylerApi26() : new BarStylerBase();
        Window window = getWindow();
        NullChecks.checkNotNullExpressionValue("window", window);
        impl.setUp(systemBarStyle, lightStyle, window, decorView, systemBarDark, lightStyleDark);
        Window window2 = getWindow();
        NullChecks.checkNotNullExpressionValue("window", window2);
        impl.adjustLayoutInDisplayCutoutMode(window2);
        if (i5 >= 29) {
            WindowTweaks.configure(getWindow());
        }
        // Called last so theme, splash and bar styling are already set when the base activity
        // builds.
        super.onCreate(bundle);
    }
}
