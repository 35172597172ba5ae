/*
 * Builds notifications from PomodoroState values with PomodoroNotificationManager under
 * Robolectric. The tests check the channel, the title, timer and badge extras, and the texts of
 * both custom layouts once inflated. The cases cover a running countdown, a paused break, a
 * countdown in its final second and the bootstrap notification. Timer values are asserted as mm:ss
 * strings.
 */
package net.quadetec.pomodorohelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PomodoroNotificationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the text of the view with this id in an inflated layout; the view must exist and be a
     * TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void countdownAppliesBothCustomLayoutsFromTheState() {
        PomodoroState state = new PomodoroState();
        state.mode = PomodoroState.SessionMode.COUNTDOWN;
        state.title = "Write report";
        // The assertion expects 25:00 even though some milliseconds pass between this line and
        // buildNotification.
        state.endTimeMillis = System.currentTimeMillis() + 25 * 60_000L;

        Notification n = PomodoroNotificationManager.buildNotification(context, state);

        assertEquals(PomodoroNotificationManager.CHANNEL_ID, n.getChannelId());
        assertEquals("Write report", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("25:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("FOCUS", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertNotNull(n.contentView);
        assertNotNull(n.bigContentView);
        // apply inflates the RemoteViews into real views under a throwaway parent, so their texts
        // can be read.
        View compact = n.contentView.apply(context, new FrameLayout(context));
        View expanded = n.bigContentView.apply(context, new FrameLayout(context));
        for (View root : new View[]{compact, expanded}) {
            assertEquals("Write report", text(root, R.id.tvTitle));
            assertEquals("FOCUS", text(root, R.id.tvBadge));
            // Both layouts show the app_label_sub string as the app name.
            assertEquals(context.getString(R.string.app_label_sub), text(root, R.id.tvAppName));
        }
    }

    @Test
    public void pausedBreakShowsPausedAndItsStoredTime() {
        PomodoroState state = new PomodoroState();
        state.mode = PomodoroState.SessionMode.COUNTDOWN;
        state.isBreak = true;
        state.isPaused = true;
        // While paused, the time comes from timeSeconds: 299.6 s must show as 05:00, not 04:59.
        state.timeSeconds = 299.6;

        Notification n = PomodoroNotificationManager.buildNotification(context, state);

        assertEquals("PAUSED", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("05:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        View expanded = n.bigContentView.apply(context, new FrameLayout(context));
        assertEquals("05:00", text(expanded, R.id.tvTimer));
        // With no title set, the expanded layout shows Focus Time, even for a break.
        assertEquals("Focus Time", text(expanded, R.id.tvTitle));
    }

    @Test
    public void countdownInsideItsLastSecondShowsZero() {
        PomodoroState state = new PomodoroState();
        state.mode = PomodoroState.SessionMode.COUNTDOWN;
        // With 0.8 s left, the countdown must already show 00:00.
        state.endTimeMillis = System.currentTimeMillis() + 800;

        Notification n = PomodoroNotificationManager.buildNotification(context, state);

        assertEquals("00:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bootstrapNotificationSaysTheTimerRuns() {
        // The bootstrap notification needs no state, only a context.
        Notification n = PomodoroNotificationManager.buildForegroundBootstrapNotification(context);
        assertEquals("Pomodoro timer is running", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PomodoroNotificationManager.CHANNEL_ID, n.getChannelId());
    }
}
