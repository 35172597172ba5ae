/*
 * Exercises local pushes, weekly pushes, the push state and topic subscriptions through the host's
 * JSON commands and the DevBase Java API. It reads the armed alarms from Robolectric's
 * alarm-manager shadow and the posted notifications from the notification-manager shadow. A
 * typical test sends a push, checks its alarm, then calls fireDueAlarms() and looks for the
 * notification under the push id. Whether it is shown depends on the host having been sent to the
 * background and on the push state. Each helper sends one command and reads a field of the newest
 * reply to it.
 */
package net.quadetec.devbase;

import static net.quadetec.devbase.InitAndGuestTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final UnityHost host = new UnityHost();
    /**
     * The Robolectric application, whose shadowed system services are the ones the plugin
     * schedules and posts through.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        host.start();
        // Init runs first so that sign-in, push-state changes and pushes all run on an initialised
        // bridge.
        host.run("{\"func_name\":\"Init\"}");
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Sends a SendPush with a one-second delay and type 1; m_strSet "1" is a once push, "2"
     * repeats daily and "0" deletes the push with that id, as the tests below use them.
     */
    private void sendPush(String set, String id, String sound) throws Exception {
        // The title "Push <id>" and body "body <id>" let the tests match a notification to the
        // push that made it.
        host.run("{\"func_name\":\"SendPush\",\"m_strSet\":\"" + set + "\",\"m_strDelay\":\"1\",\"m_strID\":\"" + id
                + "\",\"m_strTitle\":\"Push " + id + "\",\"m_strDesc\":\"body " + id + "\",\"m_strType\":\"1\",\"m_strSound\":\"" + sound + "\"}");
        // Every SendPush must answer success, including a delete.
        assertEquals("success", last(host, "OnSendPushResult").getString("RESULT"));
    }

    /**
     * weekday uses Calendar's DAY_OF_WEEK numbering, as the callers pass Calendar values; the
     * sound is left empty.
     */
    private void sendWeekly(String id, int weekday, int hour, int minute) throws Exception {
        host.run("{\"func_name\":\"SendWeeklyPush\",\"m_strID\":\"" + id + "\",\"m_strWeekday\":\"" + weekday + "\",\"m_strHour\":\""
                + hour + "\",\"m_strMinute\":\"" + minute + "\",\"m_strTitle\":\"Weekly " + id + "\",\"m_strDesc\":\"week\",\"m_strSound\":\"\"}");
        assertEquals("success", last(host, "OnSendPushResult").getString("RESULT"));
    }

    private void fireDueAlarms() throws Exception {
        // Waiting 1200 ms passes the one-second delay, and "alarms" then fires only the alarms
        // that are due.
        host.run("wait 1200");
        host.run("alarms");
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    /**
     * The notification id is the push id; the shadow returns null when nothing was posted under
     * it, which the assertNull checks rely on.
     */
    private Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private Uri channelSound(int pushId) { // a push's channel (one per push id) carries its sound
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(String.valueOf(pushId)).getSound();
    }

    /**
     * Returns the mode the reply reports, which stays at the old value when the server refuses the
     * change.
     */
    private String pushState(String mode) throws Exception {
        host.run("{\"func_name\":\"SetPushState\",\"mode\":\"" + mode + "\"}");
        return last(host, "OnSetPushStateResult").getString("mode");
    }

    /**
     * In these tests m_strResult is "on", "off" or "disable".
     */
    private String checkPush() throws Exception {
        host.run("{\"func_name\":\"CheckPushNotification\",\"mode\":\"\"}");
        return last(host, "OnCheckPushNotificationResult").getString("m_strResult");
    }

    /**
     * Push-state changes go to the server for a signed-in member, so tests that change it sign in
     * as a guest first.
     */
    private void signIn() throws Exception {
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}");
        assertEquals("SUCCESS", last(host, "OnSignInResult").getString("RESULT"));
    }

    @Test
    public void oncePushShowsWithItsIconsAndSoundWhenItsAlarmFires() throws Exception {
        // A push is only shown while the game is in the background, so this comes before the push
        // is sent.
        host.run("background");
        sendPush("1", "11", "devbase_push_sound_1001");
        assertEquals(1, alarms().size());
        // Sending only arms the alarm; nothing is posted until it fires.
        assertNull(shown(11));

        fireDueAlarms();
        Notification n = shown(11);
        assertEquals("Push 11", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("body 11", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon comes from the devbase resources, while the sound below is a raw resource
        // of the app package, hence the two R classes.
        assertEquals(R.drawable.ic_push_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // Named sounds map to an android.resource URI made of the package name and the raw
        // resource id.
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + net.quadetec.pomodor.R.raw.devbase_push_sound_1001);
        assertEquals(sound, channelSound(11));
    }

    @Test
    public void dailyPushRepeatsAndAnUnknownSoundGetsTheDefault() throws Exception {
        host.run("background");
        sendPush("2", "12", "no_such_sound");
        // A daily push is armed as a repeating alarm with a one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).getIntervalMs());

        fireDueAlarms();
        assertNotNull(shown(12));
        // A sound name with no matching resource falls back to the system default notification
        // sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channelSound(12));
    }

    @Test
    public void deletedPushesNeverShowAndJavaCallersDoTheSame() throws Exception {
        host.run("background");
        sendPush("1", "13", "");
        // Pushes 21 and 22 are armed through the Java API; then 13 is deleted by command and 22
        // through removeLocalPush, leaving only 21's alarm.
        DevBase.getInstance().sendLocalPush(21, 1, "Java", "from java");
        DevBase.getInstance().sendLocalPush(22, 1, "Removed", "never");
        sendPush("0", "13", "");
        DevBase.getInstance().removeLocalPush(22);
        assertEquals(1, alarms().size());

        fireDueAlarms();
        assertNull(shown(13));
        assertNull(shown(22));
        // Only the push that survived both kinds of removal is shown.
        assertEquals("Java", shown(21).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void pushWhileTheGameIsInFrontIsNotShown() throws Exception {
        sendPush("1", "14", "");
        // The alarm is armed even while the game is in front.
        assertEquals(1, alarms().size());
        fireDueAlarms();
        // When it fires, the alarm is used up but nothing is posted.
        assertTrue(alarms().isEmpty());
        assertNull(shown(14));
    }

    @Test
    public void weeklyPushArmsTheNextWeekdayAndShows() throws Exception {
        Calendar when = Calendar.getInstance();
        // A weekday two days ahead is never today, so the next trigger lands on a known day of the
        // year.
        when.add(Calendar.DAY_OF_MONTH, 2);
        sendWeekly("77", when.get(Calendar.DAY_OF_WEEK), 9, 30);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // Weekly pushes repeat every seven days.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(when.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        host.run("background");
        alarmManager().fireAlarm(alarm); // the host only fires due alarms; this one is two days away
        // settle lets the fired alarm be handled before the notification is read.
        host.settle();
        assertEquals("Weekly 77", shown(77).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void setPushStateGoesToTheServerAndTheTopics() throws Exception {
        signIn();
        // Signing in subscribes to news_aos, and with the push state on, CheckPushNotification
        // reports "on".
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news_aos"));
        assertEquals("on", checkPush());

        assertEquals("OFF", pushState("OFF"));
        // OFF is sent to changesettings as "N", reported as "off" and drops the news_aos topic; ON
        // sends "Y" and subscribes again.
        assertEquals("N", host.server.lastPacket("changesettings").get("m_strValue"));
        assertEquals("off", checkPush());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news_aos"));

        assertEquals("ON", pushState("ON"));
        assertEquals("Y", host.server.lastPacket("changesettings").get("m_strValue"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news_aos"));
    }

    @Test
    public void aServerFailureLeavesThePushStateAsItWas() throws Exception {
        // This first change comes before any sign-in; the "ON" read after signIn shows it left the
        // push state as it was.
        DevBase.getInstance().changeSettings("PUSH_STATE", "N", "", null); // not signed in; a Java caller may pass no listener
        signIn();
        host.server.failNext("changesettings", "IDS_ERROR_SERVER_BUSY");
        // With changesettings failing, the state stays ON, exactly one reply is sent and the topic
        // is kept.
        assertEquals("ON", pushState("OFF"));
        assertEquals(1, host.replies("OnSetPushStateResult").size());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news_aos"));
    }

    @Test
    public void pushStateOffBlocksWeeklyAndShownPushes() throws Exception {
        signIn();
        pushState("OFF");
        host.run("background");
        sendWeekly("78", Calendar.MONDAY, 9, 0);
        sendPush("1", "15", "");
        // With the push state OFF, the two pushes arm only one alarm between them, and the once
        // push is not shown when it falls due.
        assertEquals(1, alarms().size());

        fireDueAlarms();
        assertNull(shown(15));
    }

    @Test
    public void checkPushNotificationSaysDisableWhenTheNotificationPermissionIsDenied() throws Exception {
        // A denied POST_NOTIFICATIONS permission makes the answer "disable" whatever the push
        // state; granting it again brings back "on".
        host.run("deny android.permission.POST_NOTIFICATIONS");
        assertEquals("disable", checkPush());
        host.run("grant android.permission.POST_NOTIFICATIONS");
        assertEquals("on", checkPush());
    }

    @Test
    public void subscribeToTopicOnSubscribesAndAnythingElseUnsubscribes() throws Exception {
        // Mode "ON" subscribes and any other mode unsubscribes; each command gets its own reply.
        host.run("{\"func_name\":\"SubscribeToTopic\",\"topic\":\"event_x\",\"mode\":\"ON\"}");
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("event_x"));
        host.run("{\"func_name\":\"SubscribeToTopic\",\"topic\":\"event_x\",\"mode\":\"OFF\"}");
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("event_x"));
        assertEquals(2, host.replies("OnSubscribeToTopicResult").size());
    }
}
