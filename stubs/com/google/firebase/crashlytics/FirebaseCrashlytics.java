// Stand-in for Firebase Crashlytics: logs the custom keys it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setCustomKey(String key, long value) { Log.d("FirebaseCrashlytics", "key " + key + "=" + value); }
}
