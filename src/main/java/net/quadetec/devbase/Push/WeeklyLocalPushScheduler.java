package net.quadetec.devbase.Push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * A weekly local push: an alarm repeating every 7 days from the next given weekday and time,
 * firing LocalPushReceive. dayOfWeek follows Calendar (SUNDAY = 1 ... SATURDAY = 7); hour is 0-23.
 * The request code is pushId, so DevBase.removeLocalPush(pushId) also cancels it.
 */
public class WeeklyLocalPushScheduler {
    private static final String TAG = "DEVBASE:PUSH:";

    public static void schedule(Context context, int dayOfWeek, int hour, int minute, int pushId,
                                String title, String body, String type, String sound) {
        Intent intent = new Intent(context, LocalPushReceive.class);
        intent.putExtra("ID", String.valueOf(pushId));
        intent.putExtra("TITLE", title);
        intent.putExtra("DESC", body);
        intent.putExtra("TYPE", type);
        intent.putExtra("SOUND", sound);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // That weekday of this week; once passed, the same time next week.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Log.d(TAG, "Weekly push " + pushId + " at " + calendar.getTime());
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, getSender(context, pushId, intent));
    }

    public static void remove(Context context, int pushId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        am.cancel(getSender(context, pushId, new Intent(context, LocalPushReceive.class)));
    }

    // The same flags as DevBase.sendLocalPush, so both build the same PendingIntent for a pushId.
    private static PendingIntent getSender(Context context, int pushId, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getBroadcast(context, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
