package app.analytics.tracking;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Static wrapper that hands the screens' analytics calls on to FlurryAgent. init keeps the context
 * and key that startSession() then opens the session with.
 */
public class AnalyticsAgent {

    private static Context context;

    private static String apiKey;

    public static void init(Context context, String apiKey) {
        AnalyticsAgent.context = context;
        AnalyticsAgent.apiKey = apiKey;
    }

    public static void startSession() {
        FlurryAgent.onStartSession(context, apiKey);
    }

    public static void startSession(Context context, String apiKey) {
        init(context, apiKey);
        startSession();
    }

    public static void startTracking() {
        FlurryAgent.onPageView();
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        FlurryAgent.logEvent(eventName, parameters, timed);
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void endTimedEvent(String eventName) {
        FlurryAgent.endTimedEvent(eventName);
    }
}
