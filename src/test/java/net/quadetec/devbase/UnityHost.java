/*
 * Drives the plug-in under Robolectric the way a host would. start() clears the plug-in's static
 * singletons by reflection, starts the local server on the port named in devbase_host_uri, marks
 * the package as signed and brings the game activity up in the foreground. run() maps each script
 * verb onto a platform or plug-in call and hands every other line to
 * UnityBridge.OnExternalCommand. settle() then pumps the main looper until the message, report and
 * server counts stop changing. report() keeps cursors so each toast, dialog, notification or
 * started activity is recorded in seen once, and replies() filters the captured UnityPlayer
 * messages by func_name for assertions.
 */
package net.quadetec.devbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import net.quadetec.pomodorohelper.PomodoroNotificationManager;
import net.quadetec.pomodorohelper.PomodoroState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devbaseserver.DevbaseServer;

/**
 * The host example: does Unity's and the Android system's part and nothing more. It starts the
 * devbase server stand-in, launches the Unity activity stand-in and runs a script line by line:
 * a JSON line goes to UnityBridge.OnExternalCommand, the other lines are what the host does
 * (see README). After each line it runs the main looper until the work settles and prints what
 * the game hears (UnitySendMessage, printed by the UnityPlayer stand-in) and what a user sees.
 * Run: mvn -B test -Dtest=UnityHost -Dscript=FILE. Tests drive the same class.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Set by start(); settle() reads its begun and answered counters, so run() and settle() need
     * start() to have run first.
     */
    public DevbaseServer server;
    public ActivityController<UnityPlayerActivity> controller;
    public UnityPlayerActivity activity;
    /**
     * The most recent activity that report() saw started for a result; the result verb answers
     * with its request code, or 0 when none was seen.
     */
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * Indexes into Robolectric's lists of shown toasts and dialogs; entries below them have
     * already been reported.
     */
    private int toastsSeen, dialogsSeen;
    /**
     * Holds the last Notification object reported for each notification id. Objects are compared
     * by identity, so posting the same id again with a new object is reported again.
     */
    private final Map<Integer, Notification> notificationsSeen = new HashMap<>();
    /**
     * Holds every line see() printed, in order. It only grows, and its size feeds count().
     */
    public final List<String> seen = new ArrayList<>();

    @Test
    public void runScript() throws Exception {
        start();
        // The script system property must name a readable file, because Paths.get on an unset
        // property throws. Each line settles before the next one runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) run(line);
    }

    /** Resets the plug-in's singletons, starts the server and launches the game activity. */
    public void start() throws Exception {
        // Nulling each class's static Instance makes the next getInstance call start from scratch
        // in every test. Each listed class must declare a field named Instance, or
        // getDeclaredField throws NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{DevBase.class, UnityBridge.class, Internet.class, SignFacebook.class}) {
            Field f = c.getDeclaredField("Instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field prefix = DevBase.class.getDeclaredField("HOST_PREFIX");
        prefix.setAccessible(true);
        prefix.set(null, null);
        // Clearing the captured messages means replies() and count() only see this run.
        UnityPlayer.messages.clear();
        String uri = RuntimeEnvironment.getApplication().getString(R.string.devbase_host_uri);
        server = DevbaseServer.start(Integer.parseInt(uri.substring(uri.indexOf(':') + 1)));
        // Signing happens before the activity is built, so anything that reads the package
        // signatures during creation already sees the key.
        signPackage();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        setForeground(true);
        // Settling here reports whatever the activity showed during setup before the first script
        // line runs.
        settle();
    }

    /** Installs the app as signed, with the stand-in server's certificate as its signing key. */
    private void signPackage() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = DevbaseServer.class.getResourceAsStream("devbase-stub.p12")) {
            keyStore.load(in, "devbase".toCharArray());
        }
        // Only the first alias is used, so the store is expected to hold a single certificate.
        Signature signature = new Signature(keyStore.getCertificate(keyStore.aliases().nextElement()).getEncoded());
        // SigningInfo is created through Robolectric and gets its signature through its shadow.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[]{signature});
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Both the legacy signatures array and signingInfo carry the same certificate, so code
        // reading either one agrees.
        info.signatures = new Signature[]{signature};
        info.signingInfo = signingInfo;
    }

    @After
    public void stop() {
        // The server is null when start() never ran or failed before starting it.
        if (server != null) server.stop();
        // Cancelling the Timer in m_hTimer discards its scheduled tasks, so nothing left over from
        // this test runs into the next one.
        java.util.Timer heartbit = ReflectionHelpers.getField(DevBase.getInstance(), "m_hTimer");
        if (heartbit != null) heartbit.cancel();
    }

    public void run(String line) throws Exception {
        line = line.trim();
        // Blank lines and lines starting with # return at once, without settling.
        if (line.isEmpty() || line.startsWith("#")) return;
        System.out.println("> " + line);
        String verb = line.split(" ", 2)[0];
        // The verb is the first word and arg is the trimmed rest: "wait 500" gives wait and "500",
        // while a lone "deeplink" gives an empty arg.
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        Application app = RuntimeEnvironment.getApplication();
        switch (verb) {
            case "deeplink": {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
                controller.newIntent(intent);
                // The intent reaches both the activity and DevBase.onNewIntent, as a game activity
                // forwarding it would do.
                DevBase.getInstance().onNewIntent(intent);
                break;
            }
            case "grant":
            case "deny": {
                if (verb.equals("grant")) shadowOf(app).grantPermissions(arg);
                else shadowOf(app).denyPermissions(arg);
                if (arg.equals(android.Manifest.permission.POST_NOTIFICATIONS)) // Android 13+: the app's notifications follow it
                    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(verb.equals("grant"));
                // Only the last permission request is answered, with arg's result alone. With no
                // request pending, only the permission state changes.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                int result = verb.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (request != null) DevBase.getInstance().onRequestPermissionsResult(request.requestCode,
                        new String[]{arg}, new int[]{result});
                break;
            }
            case "result":
                // For example, "result -1" delivers Activity.RESULT_OK with null data.
                DevBase.getInstance().onActivityResult(lastForResult == null ? 0 : lastForResult.requestCode,
                        Integer.parseInt(arg), null);
                break;
            case "background":
                controller.pause().stop();
                // The process is marked cached only after the activity has stopped.
                setForeground(false);
                break;
            case "foreground":
                // Foreground importance is set before start and resume, so code in those callbacks
                // already sees the app in the foreground.
                setForeground(true);
                controller.start().resume();
                break;
            case "alarms": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    // Fires only the alarms whose trigger time is not after now; later alarms wait
                    // for another alarms line.
                    if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
                }
                break;
            }
            case "wait":
                waitFor(Long.parseLong(arg));
                break;
            case "set": {
                String[] kv = arg.split("=", 2);
                // "set k=v" sets a property, while "set k=" or a bare "set k" clears it.
                if (kv.length < 2 || kv[1].isEmpty()) System.clearProperty(kv[0]);
                else System.setProperty(kv[0], kv[1]);
                break;
            }
            case "store": { // the game's Java side: DevBase.setStoreTypeString (before Init), getCrossBilling(player id)
                // For example, "store google 42" sets the store type to google and then asks for
                // cross billing for player 42.
                String[] a = arg.split(" ");
                DevBase.getInstance().setStoreTypeString(a[0]);
                if (a.length > 1) DevBase.getInstance().getCrossBilling(a[1]);
                break;
            }
            case "token": // the game's Java side hands a deep link's token in for SignIn 101
                DevBase.LAST_DEEPLINK_TOKEN = arg;
                break;
            case "pomodoro": {
                PomodoroState state = new Gson().fromJson(arg, PomodoroState.class);
                // The channel is ensured before posting, so the notification has a channel when it
                // is posted under the fixed id.
                PomodoroNotificationManager.ensureChannel(app);
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                        PomodoroNotificationManager.NOTIFICATION_ID, PomodoroNotificationManager.buildNotification(app, state));
                break;
            }
            default:
                // The whole line, including any JSON, is passed unchanged.
                UnityBridge.OnExternalCommand(line);
        }
        settle();
    }

    /** Runs the main looper, keeping its clock with real time, until nothing new has happened for a while. */
    public void settle() {
        // The 300 ms quiet window restarts whenever the count changes or the server has a request
        // in flight. The loop therefore ends only after 300 ms with neither, and a request that is
        // never answered keeps it looping.
        long quietUntil = System.currentTimeMillis() + 300;
        int before = count();
        while (System.currentTimeMillis() < quietUntil) {
            waitFor(20);
            int now = count();
            if (now != before || server.begun.get() != server.answered.get()) {
                before = now;
                quietUntil = System.currentTimeMillis() + 300;
            }
        }
        report();
    }

    private void waitFor(long ms) {
        // The body always runs at least once. Each step idles the looper and sleeps by the same
        // amount, so for example wait 50 takes about three 20 ms steps with both clocks advancing
        // together.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(Math.min(20, ms), java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(Math.min(20, ms));
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible while the loop runs
                // on.
                Thread.currentThread().interrupt();
            }
            report();
        } while (System.currentTimeMillis() < end);
    }

    private int count() {
        synchronized (UnityPlayer.messages) {
            // The three counts are summed, so growth in any one of them counts as a change. The
            // lock on messages matches the one in replies().
            return UnityPlayer.messages.size() + seen.size() + server.answered.get();
        }
    }

    /** Prints what a user would see that is new: toasts, dialogs, notifications, started activities. */
    private void report() {
        Application app = RuntimeEnvironment.getApplication();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast text is read from the shadow's private text field.
            see("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        List<Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            List<String> texts = new ArrayList<>();
            Dialog dialog = dialogs.get(dialogsSeen);
            if (dialog.getWindow() != null) collectTexts(dialog.getWindow().getDecorView(), texts);
            // Visible texts are joined in view order, for example "dialog: Title | Message"; a
            // dialog without a window prints "dialog: ".
            see("dialog: " + String.join(" | ", texts));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // Skips a notification only when this exact object was already reported under its id.
            if (notificationsSeen.get(sbn.getId()) == n) continue;
            notificationsSeen.put(sbn.getId(), n);
            // Prints "notification: [channel] title / text"; a missing extra prints as null.
            see("notification: [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Intent started;
        // Drains every started activity. For a chooser, it adds the shared type, the text and,
        // when present, the stream.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser: what is shared
            see("activity: " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction())
                    + (started.getData() != null ? " " + started.getData() : "")
                    + (shared != null ? " " + shared.getType() + " \"" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\""
                        + (shared.getParcelableExtra(Intent.EXTRA_STREAM) != null ? " " + shared.getParcelableExtra(Intent.EXTRA_STREAM) : "") : ""));
            launchOwn(started);
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) lastForResult = forResult;
    }

    /** The system's part: an activity of the app itself (not the game's) is created and resumed. */
    private void launchOwn(Intent intent) {
        // Implicit intents and the game activity, which is already running, are not launched.
        if (intent.getComponent() == null || intent.getComponent().getClassName().equals(UnityPlayerActivity.class.getName())) return;
        try {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            // A named activity class that cannot be found stops the script.
            throw new IllegalStateException(e);
        }
    }

    private void see(String what) {
        seen.add(what);
        System.out.println(what);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private void setForeground(boolean foreground) {
        // Replaces the process list with a single entry for this package.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(List.of(info));
    }

    /** The replies the game received for one callback, as JSON, in order. */
    public List<String> replies(String funcName) {
        List<String> out = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                // Matching is by the exact substring "func_name":"X" in the third element of each
                // captured message, so a reply with spaces around the colon is not matched.
                if (m[2].contains("\"func_name\":\"" + funcName + "\"")) out.add(m[2]);
            }
        }
        return out;
    }
}
