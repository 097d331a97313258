package app.analytics.agent;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Static wrapper that hands the file chooser's analytics calls on to FlurryAgent.
 */
public class AnalyticsAgent {

    public static void startSession(Context context, String apiKey) {
        FlurryAgent.onStartSession(context, apiKey);
    }

    public static void logPageView() {
        FlurryAgent.onPageView();
    }

    public static void logEvent(String eventName, HashMap<String, String> parameters, boolean timed) {
        FlurryAgent.logEvent(eventName, parameters, timed);
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void endTimedEvent(String eventName) {
        FlurryAgent.endTimedEvent(eventName);
    }
}
