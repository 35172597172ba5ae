package net.quadetec.devbase.Push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.quadetec.devbase.DevBase;

/**
 * Fired by the alarms of DevBase.sendLocalPush and WeeklyLocalPushScheduler. The extras ID, TITLE,
 * DESC, TYPE and SOUND are all strings; ShowPushNotification skips the push while the game is in
 * front or push is OFF.
 */
public class LocalPushReceive extends BroadcastReceiver {
    private static final String TAG = "DEVBASE:PUSH:";

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("ID");
        String type = intent.getStringExtra("TYPE");
        Log.d(TAG, "LocalPushReceive:" + id + "/" + type);

        DevBase.ShowPushNotification(context, parseInt(type, 1), "", intent.getStringExtra("TITLE"),
                intent.getStringExtra("DESC"), parseInt(id, id == null ? 0 : id.hashCode()), intent.getStringExtra("SOUND"));
    }

    // The same fallback as the alarm's request code: a non-numeric ID uses its hash.
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
