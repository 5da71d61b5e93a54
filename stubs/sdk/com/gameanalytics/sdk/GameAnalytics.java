// Stand-in for the GameAnalytics SDK, which no registry here serves: it sends nothing and only
// logs the calls the app makes.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

public class GameAnalytics {

    public static void configureBuild(String build) {
        Log.i("GameAnalytics", "build " + build);
    }

    public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        Log.i("GameAnalytics", "initialized with game key " + gameKey);
    }

    public static void addDesignEventWithEventId(String eventId) {
        Log.i("GameAnalytics", "design event " + eventId);
    }
}
