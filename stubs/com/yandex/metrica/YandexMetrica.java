/*
 * Stand-in for the AppMetrica analytics library (com.yandex.metrica.YandexMetrica); not the real
 * library. It holds only the members this app calls, and every one of them does nothing: no event,
 * session or setting is stored or sent anywhere.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class YandexMetrica {

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void resumeSession(Activity activity) {
    }

    public static void pauseSession(Activity activity) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
    }
}
