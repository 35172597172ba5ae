// Stand-in for Firebase Analytics: logs the events it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public static final class Event { public static final String PURCHASE = "purchase"; }
    public static final class Param {
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
    }

    private final String packageName;

    private FirebaseAnalytics(Context context) { packageName = context.getPackageName(); }

    /**
     * A new object per call; Firebase returns one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) { return new FirebaseAnalytics(context); }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(packageName).append(" event ").append(name);
        if (params != null) for (String key : params.keySet()) sb.append(' ').append(key).append('=').append(params.get(key));
        // Nothing is uploaded, unlike Firebase.
        Log.d("FirebaseAnalytics", sb.toString());
    }
}
