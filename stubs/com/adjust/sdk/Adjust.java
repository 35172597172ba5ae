// Stand-in for the Adjust SDK's Adjust: logs what it is given.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Each call only logs; nothing reaches Adjust's servers.
 */
public class Adjust {
    private static final String TAG = "Adjust";

    public static void initSdk(AdjustConfig config) { Log.d(TAG, "init " + config.appToken + " " + config.environment); }

    public static void setPushToken(String token, Context context) { Log.d(TAG, "push token " + token); }

    public static void trackEvent(AdjustEvent event) { Log.d(TAG, "event " + event); }

    public static void onResume() { Log.d(TAG, "resume"); }

    public static void onPause() { Log.d(TAG, "pause"); }
}
