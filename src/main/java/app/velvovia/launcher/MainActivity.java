/*
 * Prepares the launch screen before the base activity is created: it applies a saved light or dark
 * theme, installs a splash screen kept up by a condition built from the start time, and draws the
 * system bars edge to edge.
 */
package app.velvovia.launcher;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import app.velvovia.shell.VoxaSplash;

public final class MainActivity extends TauriActivity {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            // A stored true picks light mode and false dark; without the key the default mode
            // stays, and a failure reading preferences is ignored so startup goes on.
            SharedPreferences sharedPreferences = getSharedPreferences("voxa-shell", MODE_PRIVATE);
            if (sharedPreferences.contains("theme_light")) {
                AppCompatDelegate.setDefaultNightMode(sharedPreferences.getBoolean("theme_light", true)
                        ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
            }
        } catch (Throwable unused) {
        }
        VoxaSplash.setWebReady(false);
        int sdk = Build.VERSION.SDK_INT;
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        final long uptimeMillis = SystemClock.uptimeMillis();
        // The uptime captured just above is the start point this keep-on-screen condition is built
        // from.
        splashScreen.setKeepOnScreenCondition(new SplashCondition(uptimeMillis));
        splashScreen.setOnExitAnimationListener(SplashScreenViewProvider::remove);
        SystemBarStyle systemBarStyle = SystemBarStyle.auto(0, 0);
        // Below API 26 the second style becomes a dark half-transparent grey (alpha 128 of 255).
        SystemBarStyle navigationBarStyle = sdk >= 26 ? systemBarStyle : SystemBarStyle.dark(Color.argb(128, 27, 27, 27));
        EdgeToEdge.enable(this, systemBarStyle, navigationBarStyle);
        // This window method exists only from API 29, hence the check.
        if (sdk >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // Called last, after the splash screen is installed, as the splash library requires.
        super.onCreate(bundle);
    }
}
