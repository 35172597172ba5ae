/*
 * Turns a PomodoroState snapshot into the ongoing timer notification, and also builds a plain
 * bootstrap notification and the channel that both of them post to. buildNotification fills a
 * compact and an expanded RemoteViews with the same title, badge, timer text, icons and card
 * background. The system chronometer runs the timer while a session is live (for a countdown, only
 * while more than a second is left); otherwise a static text is shown. Custom layouts are attached
 * only after a device check and a one-time inflation test, whose results stay cached in static
 * fields for the life of the process. On Android O and later, ensureChannel should run before
 * posting, since both builders use CHANNEL_ID.
 */
package net.quadetec.pomodorohelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

public class PomodoroNotificationManager {
    private static final String TAG = "POMODORO_HELPER:Notification";
    /**
     * Margin before a countdown's end: the running chronometer is used only while more than this
     * remains, and the notification is timed out this long before the end.
     */
    private static final long COUNTDOWN_TIMEOUT_BEFORE_END_MS = 1000L;
    /**
     * Within this much of the end, the text is forced to 00:00, because rounding would otherwise
     * show 700 ms left as 00:01.
     */
    private static final long COUNTDOWN_ZERO_FREEZE_WINDOW_MS = 1000L;

    // Cached results of validating each custom layout on this device.
    private static Boolean compactRemoteViewsUsable;
    /**
     * Null means not yet tested. Once set, the value holds for the rest of the process, so a
     * layout that failed once is not retried.
     */
    private static Boolean expandedRemoteViewsUsable;

    /**
     * Shared by ensureChannel and by both builders, so the channel must exist under this id before
     * posting.
     */
    public static final String CHANNEL_ID = "pomodoro_live_activity";
    public static final int NOTIFICATION_ID = 12041;

    /**
     * Paused wins over mode, so a paused break reads PAUSED. A missing state or mode reads FOCUS,
     * and any mode other than COUNTDOWN is labelled STOPWATCH.
     */
    public static String badgeText(PomodoroState state) {
        if (state == null || state.mode == null) return "FOCUS";
        if (state.isPaused) return "PAUSED";

        return switch (state.mode) {
            case COUNTDOWN -> state.isBreak ? "BREAK" : "FOCUS";
            default -> "STOPWATCH";
        };
    }

    /**
     * Paused sessions show the stored timeSeconds, while running ones derive the time from
     * wall-clock stamps clamped at zero. Example: an end 90,500 ms after now gives 90.5 s, which
     * rounds to 91 and shows as 01:31.
     */
    public static String buildTimerText(PomodoroState state) {
        if (state == null || state.mode == null) return "00:00";

        if (state.isPaused) {
            return formatTime(state.timeSeconds);
        }

        long now = System.currentTimeMillis();
        if (state.mode == PomodoroState.SessionMode.COUNTDOWN) {
            if (state.endTimeMillis > 0L) {
                long remainingMillis = Math.max(0L, state.endTimeMillis - now);
                return formatTime(remainingMillis / 1000.0);
            }
            // A running countdown without an end stamp has no remaining time to compute.
            return "--:--";
        }

        if (state.startTimeMillis > 0L) {
            long elapsedMillis = Math.max(0L, now - state.startTimeMillis);
            return formatTime(elapsedMillis / 1000.0);
        }
        return "00:00";
    }

    public static Notification buildNotification(Context context, PomodoroState state) {
        // A default state stands in for null, so the field reads below have an object to read
        // from.
        PomodoroState safeState = state != null ? state : new PomodoroState();

        RemoteViews remoteCompact = new RemoteViews(context.getPackageName(), R.layout.notification_pomodoro_compact);
        RemoteViews remoteExpanded = new RemoteViews(context.getPackageName(), R.layout.notification_pomodoro);

        // Names carried in the state are looked up as drawables, and empty or unknown names fall
        // back to the bundled images.
        int iconRes = resolveDrawable(context, safeState.islandIconName, R.drawable.icon_alarm);
        int artworkRes = resolveDrawable(context, safeState.lockScreenImageName, R.drawable.cha04);
        String title = safeText(safeState.title, "Focus Time");
        String timerText = buildTimerText(safeState);
        if (shouldFreezeCountdownAtZero(safeState)) {
            timerText = "00:00";
        }
        String badge = badgeText(safeState);
        // Paused overrides break for the background and accent colour too, matching the precedence
        // in badgeText.
        int cardBg = safeState.isPaused
                ? R.drawable.bg_notification_card_pause
                : (safeState.isBreak ? R.drawable.bg_notification_card_break : R.drawable.bg_notification_card);
        int accentColor = safeState.isPaused
                ? 0xFFD1D5DB
                : (safeState.isBreak ? 0xFF2FA66A : 0xFF4A90E2);
        int timerTextColor = safeState.isPaused ? 0xFFF9FAFB : 0xFFFFFFFF;

        remoteExpanded.setTextViewText(R.id.tvTitle, title);
        remoteExpanded.setTextViewText(R.id.tvAppName, context.getString(R.string.app_label_sub));
        // Either starts the view's chronometer or freezes it and shows timerText, using the same
        // rule as applyStandardTimer.
        applyTimerView(remoteExpanded, safeState, timerText);
        remoteExpanded.setTextColor(R.id.tvTimer, timerTextColor);
        remoteExpanded.setTextViewText(R.id.tvBadge, badge);
        remoteExpanded.setImageViewResource(R.id.ivIcon, iconRes);
        remoteExpanded.setImageViewResource(R.id.ivArtwork, artworkRes);
        remoteExpanded.setInt(R.id.rootCard, "setBackgroundResource", cardBg);

        remoteCompact.setTextViewText(R.id.tvTitle, title);
        remoteCompact.setTextViewText(R.id.tvAppName, context.getString(R.string.app_label_sub));
        applyTimerView(remoteCompact, safeState, timerText);
        remoteCompact.setTextColor(R.id.tvTimer, timerTextColor);
        remoteCompact.setTextViewText(R.id.tvBadge, badge);
        remoteCompact.setImageViewResource(R.id.ivIcon, iconRes);
        remoteCompact.setImageViewResource(R.id.ivArtwork, artworkRes);
        // The compact layout's root card has its own id, so the background is set on
        // rootCardCollapsed rather than rootCard.
        remoteCompact.setInt(R.id.rootCardCollapsed, "setBackgroundResource", cardBg);

        // Null when the package has no launcher activity; the notification then has no tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = launchIntent != null
                ? PendingIntent.getActivity(context, 1000, launchIntent, pendingFlags())
                : null;

        // Silent, low priority and alert-once, so that reposting on every update does not sound or
        // pop up again; FOREGROUND_SERVICE_IMMEDIATE asks for it to appear without the
        // foreground-service display delay.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(timerText)
                .setSubText(badge)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setColor(accentColor)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // These set the default-style chronometer and the countdown timeout; they apply whether or
        // not the custom views are attached below.
        applyStandardTimer(builder, safeState);
        applyCountdownTimeout(builder, safeState);

        // Each layout is validated at most once per process; the flag picks which cache slot is
        // read and written.
        boolean compactViewUsable = canUseCustomRemoteViews(context, remoteCompact, R.layout.notification_pomodoro_compact, true);
        boolean expandedViewUsable = canUseCustomRemoteViews(context, remoteExpanded, R.layout.notification_pomodoro, false);

        // Custom layouts are only attached when they passed validation on this device;
        // otherwise the notification keeps the default style.
        if (compactViewUsable || expandedViewUsable) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        if (compactViewUsable) {
            builder.setCustomContentView(remoteCompact);
        }
        if (expandedViewUsable) {
            builder.setCustomBigContentView(remoteExpanded);
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        return builder.build();
    }

    /**
     * Rounds to the nearest second and clamps negatives to zero; hours appear only when nonzero.
     * Example: 3725 s gives 1 h, 2 min and 5 s, shown as 01:02:05.
     */
    public static String formatTime(double time) {
        int totalSeconds = Math.max(0, (int) Math.round(time));
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static void ensureChannel(Context context) {
        // Channels exist only from Android O, so older versions need nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Pomodoro Live",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Pomodoro ongoing timer");
        channel.setShowBadge(false);

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            // Creating a channel whose id already exists does not reset its importance, so calling
            // this repeatedly is harmless.
            nm.createNotificationChannel(channel);
        }
    }

    private static String safeText(String value, String fallback) {
        // Whitespace-only counts as empty, but a non-empty value is returned untrimmed.
        if (value == null || value.trim().isEmpty()) return fallback;
        return value;
    }

    private static int pendingFlags() {
        // FLAG_IMMUTABLE stops the launch intent from being filled in by whoever fires it;
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 1000.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private static boolean canUseCustomRemoteViews(Context context, RemoteViews remoteViews, int layoutResId, boolean compactView) {
        // The device list is checked before the cache, so listed devices never run the inflation
        // test.
        if (hasRemoteViewsCompatibilityIssue()) return false;

        // layoutResId is not part of the cache key, so each flag value must always be paired with
        // the same layout.
        Boolean cached = compactView ? compactRemoteViewsUsable : expandedRemoteViewsUsable;
        if (cached != null) return cached;

        boolean usable = validateCustomRemoteViews(context, remoteViews, layoutResId);
        if (compactView) {
            compactRemoteViewsUsable = usable;
        } else {
            expandedRemoteViewsUsable = usable;
        }
        return usable;
    }

    private static boolean hasRemoteViewsCompatibilityIssue() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();

        // Matches are case-insensitive after trimming, and null build fields become empty strings
        // that match none of the pairs.
        return ("Amazon".equalsIgnoreCase(manufacturer) && "KFQUWI".equalsIgnoreCase(model))
                || ("HUAWEI".equalsIgnoreCase(manufacturer) && "ANE-LX1".equalsIgnoreCase(model))
                || ("OPPO".equalsIgnoreCase(manufacturer)
                && ("CPH2179".equalsIgnoreCase(model) || "CPH1983".equalsIgnoreCase(model)))
                || ("CIMI".equalsIgnoreCase(manufacturer) && "A8".equalsIgnoreCase(model));
    }

    private static boolean validateCustomRemoteViews(Context context, RemoteViews remoteViews, int layoutResId) {
        XmlResourceParser parser = null;
        try {
            // Reading the layout and applying the views locally with all queued actions makes any
            // inflation or action failure surface here, not in the system UI.
            parser = context.getResources().getLayout(layoutResId);
            remoteViews.apply(context, null);
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "Disable custom notification RemoteViews: " + layoutResId, throwable);
            return false;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    private static int resolveDrawable(Context context, String resourceName, int fallbackRes) {
        if (resourceName == null || resourceName.trim().isEmpty()) return fallbackRes;

        String normalized = toAndroidDrawableName(resourceName);
        // getIdentifier returns 0 for an unknown name. toAndroidDrawableName only trims and
        // lowercases, so " Icon_Alarm " looks up icon_alarm.
        int resolved = context.getResources().getIdentifier(normalized, "drawable", context.getPackageName());
        return resolved != 0 ? resolved : fallbackRes;
    }

    private static String toAndroidDrawableName(String resourceName) {
        return resourceName.trim().toLowerCase(Locale.US);
    }

    /**
     * Needs no state and no custom views; it uses the same channel and foreground behaviour as
     * buildNotification, but has no colour, chronometer or tap action.
     */
    public static Notification buildForegroundBootstrapNotification(Context context) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_alarm)
                .setContentTitle(context.getString(R.string.app_label_sub))
                .setContentText("Pomodoro timer is running")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    /**
     * fallbackText is shown only when the chronometer cannot run, for example when paused or in
     * the last second of a countdown.
     */
    private static void applyTimerView(RemoteViews remoteViews, PomodoroState state, String fallbackText) {
        if (!canUseRunningChronometer(state)) {
            stopChronometerWithText(remoteViews, state, fallbackText);
            return;
        }

        boolean countdown = state.mode == PomodoroState.SessionMode.COUNTDOWN;
        // The direction is set before the base, so a countdown base in the future is read as time
        // remaining.
        remoteViews.setChronometerCountDown(R.id.tvTimer, countdown);

        // Chronometer bases are on the elapsedRealtime clock, so the wall-clock end or start stamp
        // is shifted onto it.
        long base = countdown
                ? toElapsedRealtimeBase(state.endTimeMillis)
                : toElapsedRealtimeBase(state.startTimeMillis);
        remoteViews.setChronometer(R.id.tvTimer, base, null, true);
    }

    /**
     * Uses the same condition as applyTimerView, so the default-style timer and the custom views
     * start and stop together.
     */
    private static void applyStandardTimer(NotificationCompat.Builder builder, PomodoroState state) {
        if (!canUseRunningChronometer(state)) return;

        boolean countdown = state.mode == PomodoroState.SessionMode.COUNTDOWN;
        builder.setWhen(countdown ? state.endTimeMillis : state.startTimeMillis)
                .setShowWhen(true)
                .setUsesChronometer(true);
        builder.setChronometerCountDown(countdown);
    }

    private static void applyCountdownTimeout(NotificationCompat.Builder builder, PomodoroState state) {
        if (state == null) return;
        if (state.mode != PomodoroState.SessionMode.COUNTDOWN || state.isPaused) return;
        if (state.endTimeMillis <= 0L) return;

        long remainingMillis = state.endTimeMillis - System.currentTimeMillis();
        if (remainingMillis <= 0L) return;

        // Example: 25,000 ms left gives a timeout of 24,000 ms; 400 ms left would give a negative
        // value, so it is raised to 1 ms.
        builder.setTimeoutAfter(Math.max(1L, remainingMillis - COUNTDOWN_TIMEOUT_BEFORE_END_MS));
    }

    private static boolean shouldFreezeCountdownAtZero(PomodoroState state) {
        if (state == null) return false;
        if (state.mode != PomodoroState.SessionMode.COUNTDOWN || state.isPaused) return false;
        if (state.endTimeMillis <= 0L) return false;
        // Only a running countdown with an end stamp is frozen; a stopwatch is never affected.
        return state.endTimeMillis - System.currentTimeMillis() <= COUNTDOWN_ZERO_FREEZE_WINDOW_MS;
    }

    private static boolean canUseRunningChronometer(PomodoroState state) {
        if (state == null || state.mode == null || state.isPaused) return false;

        if (state.mode == PomodoroState.SessionMode.COUNTDOWN) {
            // An end stamp of 0 yields a large negative difference, so a countdown without an end
            // never runs the chronometer.
            return state.endTimeMillis - System.currentTimeMillis() > COUNTDOWN_TIMEOUT_BEFORE_END_MS;
        }

        return state.startTimeMillis > 0L;
    }

    private static void stopChronometerWithText(RemoteViews remoteViews, PomodoroState state, String fallbackText) {
        remoteViews.setChronometerCountDown(R.id.tvTimer, state != null && state.mode == PomodoroState.SessionMode.COUNTDOWN);
        // The chronometer is stopped before the text is set, so its own reading does not replace
        // the static text.
        remoteViews.setChronometer(R.id.tvTimer, SystemClock.elapsedRealtime(), null, false);
        remoteViews.setTextViewText(R.id.tvTimer, fallbackText);
    }

    private static long toElapsedRealtimeBase(long wallClockTimeMillis) {
        long now = System.currentTimeMillis();
        // Example: an end 30,000 ms after now, with elapsedRealtime at 500,000, gives a base of
        // 530,000.
        return SystemClock.elapsedRealtime() + (wallClockTimeMillis - now);
    }
}
