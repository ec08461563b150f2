package ru.sytator.mobile.sytator.utils.analytics;

import android.util.Log;

/**
 * Usage events. The analytics service can't be had here, so an event is only logged.
 */
public class MetricaManager {
    private static MetricaManager metricaManager;

    public static MetricaManager getInstance() {
        if (metricaManager == null) {
            metricaManager = new MetricaManager();
        }
        return metricaManager;
    }

    public void sendEvent(String event) {
        Log.i("MetricaManager", event);
    }
}
