// Stand-in for the AppMetrica SDK (io.appmetrica.analytics:analytics can't be had here): it keeps what it is told and sends nothing.
package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppMetrica {

    /** The config of the last activation; null until activated. */
    public static volatile AppMetricaConfig activated;
    public static volatile Application tracked;
    public static volatile boolean sending = true;
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private AppMetrica() {
    }

    public static void activate(Context context, AppMetricaConfig config) {
        activated = config;
    }

    public static void enableActivityAutoTracking(Application application) {
        tracked = application;
    }

    public static void setDataSendingEnabled(boolean enabled) {
        sending = enabled;
    }

    public static void reportEvent(String name) {
        events.add(name);
    }
}
