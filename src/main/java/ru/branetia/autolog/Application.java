/*
 * Starts AppMetrica analytics at process start, but only when the isYandexMetrica string resource
 * equals "yes", and keeps a process-wide flag for location tracking.
 */
package ru.branetia.autolog;

import android.os.Build;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class Application extends android.app.Application {

    /**
     * Static, so every caller in the process shares it; it is not persisted, so it returns to true
     * whenever the process restarts.
     */
    private static boolean sIsLocationTrackingEnabled = true;

    public Application() {
    }

    public static void setLocationTrackingEnabled(boolean setLocationTrackingEnabled) {
        sIsLocationTrackingEnabled = setLocationTrackingEnabled;
    }

    public static boolean isIsLocationTrackingEnabled() {
        return sIsLocationTrackingEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            // Creating an extended library configuration.
            YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                    .build();

            // Initializing the AppMetrica SDK.
            YandexMetrica.activate(getApplicationContext(), config);

            // Automatic tracking of user activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                YandexMetrica.enableActivityAutoTracking(this);
            }

        }
    }
}
