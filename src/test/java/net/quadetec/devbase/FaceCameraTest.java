/*
 * Drives the face-camera push-up counter through a host that passes JSON commands to the plugin
 * and records its OnFaceCameraResult replies, checking the permission flow, the counting of
 * push-ups and what happens on STOP. Each test starts from a host that has already run Init and
 * with no frame file set. Tests that need motion call frames() before START so the camera reads
 * prepared face ratios. results() turns the replies into short strings, and the assertions compare
 * these as ordered lists.
 */
package net.quadetec.devbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Instrumented, the plug-in reads the main looper's clock, which paces the camera's frames.
@Config(instrumentedPackages = "net.quadetec.devbase")
@RunWith(RobolectricTestRunner.class)
public class FaceCameraTest {
    /**
     * START and STOP differ only in m_strAction; both go to the FaceCamera function.
     */
    private static final String START = "{\"func_name\":\"FaceCamera\",\"m_strAction\":\"START\"}";
    private static final String STOP = "{\"func_name\":\"FaceCamera\",\"m_strAction\":\"STOP\"}";
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host.
     */
    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        // The frame file is passed through a system property, which outlives the test instance, so
        // a frame file left by an earlier test must not reach this one.
        System.clearProperty("stubs.camera.frames");
        host.start();
        // Each test sends its FaceCamera commands to a bridge that has already been initialised.
        host.run("{\"func_name\":\"Init\"}");
    }

    @After
    public void stop() {
        // The property is cleared again afterwards because system properties are shared by the
        // whole JVM, including later test classes.
        System.clearProperty("stubs.camera.frames");
        host.stop();
    }

    /** The OnFaceCameraResult packets of the given types, as "TYPE VALUE [MSG]". */
    private List<String> results(String... types) throws Exception {
        List<String> out = new ArrayList<>();
        // Replies are read in arrival order, so the returned list keeps the order the plugin sent
        // them in.
        for (String reply : host.replies("OnFaceCameraResult")) {
            JSONObject r = new JSONObject(reply);
            String type = r.getString("type");
            // With no types every packet is kept, so results() returns everything and
            // results("COUNT") returns only the COUNT packets.
            if (types.length == 0 || List.of(types).contains(type)) {
                // Only STATE and FACE_POS packets add msg: a STATE with value SUCCESS and msg
                // start_camera becomes "STATE SUCCESS start_camera", while a COUNT with value 1
                // becomes just "COUNT 1".
                out.add(type + " " + r.getString("value") + (type.equals("STATE") || type.equals("FACE_POS") ? " " + r.getString("msg") : ""));
            }
        }
        return out;
    }

    /** Points the camera at frames built from runs: "0.30*8 none" is eight frames of ratio 0.30, one without a face. */
    private static void frames(String runs) throws Exception {
        List<String> lines = new ArrayList<>();
        // Trimming first and splitting on runs of spaces means the leading space of PUSHUP, or a
        // double space, never yields an empty run.
        for (String run : runs.trim().split(" +")) {
            String[] p = run.split("\\*");
            // A run without '*' counts once, so "0.46*6" adds six lines of 0.46 and "none" adds
            // one line; a count that is not an integer throws NumberFormatException.
            lines.addAll(Collections.nCopies(p.length > 1 ? Integer.parseInt(p[1]) : 1, p[0]));
        }
        Path file = Files.createTempFile("frames", ".txt");
        // The file is removed only when the JVM exits, not at the end of the test.
        file.toFile().deleteOnExit();
        Files.write(file, lines);
        System.setProperty("stubs.camera.frames", file.toString());
    }

    /** A push-up from base 0.30: down past 0.38 for about half a second, back up to 0.30. */
    private static final String PUSHUP = " 0.34 0.40 0.44 0.46*6 0.42 0.37 0.30*6";

    @Test
    public void startAsksForTheCameraAndStartsOnceGranted() throws Exception {
        // Without the camera permission, START only asks for it and reports WAITING_PERMISSION.
        host.run(START);
        assertEquals(List.of("STATE WAITING_PERMISSION requesting_permission"), results());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(FaceCameraPlugin.REQ_CAMERA_PERMISSION, request.requestCode);
        assertEquals(List.of(CAMERA), List.of(request.requestedPermissions));

        // After the grant the plugin starts the camera by itself (STARTING, then SUCCESS
        // start_camera), so the second START finds it running and only reports already_running.
        host.run("grant " + CAMERA);
        host.run(START);
        assertEquals(List.of("STATE WAITING_PERMISSION requesting_permission", "STATE STARTING starting_camera",
                "STATE SUCCESS start_camera", "STATE SUCCESS already_running"), results());
    }

    @Test
    public void deniedCameraFailsTheStart() throws Exception {
        host.run(START);
        // A denial answers the pending request with FAILED_NO_PERMISSION, and no STARTING state
        // ever appears.
        host.run("deny " + CAMERA);
        assertEquals(List.of("STATE WAITING_PERMISSION requesting_permission",
                "STATE FAILED_NO_PERMISSION camera permission denied"), results());
    }

    @Test
    public void twoPushUpsCountOneAndTwo() throws Exception {
        // Eight frames at 0.30 set the base before the first push-up; each PUSHUP then gives one
        // DOWN, one UP and the next COUNT.
        frames("0.30*8" + PUSHUP + PUSHUP);
        host.run(START);
        // Granting after START is what opens the camera, so the frames play from here on.
        host.run("grant " + CAMERA);

        // WARNING is part of the filter so that any warning raised during the push-ups breaks the
        // exact list.
        assertEquals(List.of("EVENT DOWN", "EVENT UP", "COUNT 1", "EVENT DOWN", "EVENT UP", "COUNT 2"),
                results("EVENT", "COUNT", "WARNING"));
        // The frames send many FACE_POS packets, so the test only checks that 50 50 is among them.
        assertTrue(results("FACE_POS").contains("FACE_POS 50 50"));
    }

    @Test
    public void faceLostWhileDownCountsAsDown() throws Exception {
        // Base 0.20; the face grows to 0.30 (below the 0.36 floor for DOWN) and leaves the frame.
        frames("0.20*8 0.30*2 none*10 0.20*6");
        host.run(START);
        host.run("grant " + CAMERA);

        List<String> events = results("EVENT", "COUNT", "FACE_POS");
        int down = events.indexOf("EVENT DOWN");
        // The packet just before DOWN must be FACE_POS -1 -1, the one sent for the faceless
        // frames, so DOWN comes from losing the face and not from the 0.30 frames; down > 0 also
        // rules out a missing DOWN (-1) and a DOWN in first place.
        assertTrue(events.toString(), down > 0 && events.get(down - 1).equals("FACE_POS -1 -1"));
        // Returning to the 0.20 base afterwards completes the push-up, giving UP and COUNT 1.
        assertEquals(List.of("EVENT DOWN", "EVENT UP", "COUNT 1"), results("EVENT", "COUNT", "WARNING"));
    }

    @Test
    public void stopEndsTheEvents() throws Exception {
        frames("0.30*8" + PUSHUP + PUSHUP + PUSHUP);
        // The permission is granted beforehand and START goes straight to UnityBridge, so the
        // camera starts at once and the test drives the looper itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        UnityBridge.OnExternalCommand(START);
        // Runs the camera without settling until the first push-up is counted.
        for (int i = 0; i < 250 && !results("COUNT").contains("COUNT 1"); i++) {
            // Each round moves both the looper clock and wall time on by 20 ms, for at most 250
            // rounds, about five seconds.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        host.run(STOP);
        // The reply count taken right after STOP is the reference; the 1.5 s wait that follows
        // must add nothing to it.
        int stoppedAt = host.replies("OnFaceCameraResult").size();
        host.run("wait 1500");

        List<String> all = results();
        assertEquals(stoppedAt, all.size());
        // The last packet is STATE IDLE stopped, and three push-ups were queued but only COUNT 1
        // was ever sent.
        assertEquals("STATE IDLE stopped", all.get(all.size() - 1));
        assertEquals(List.of("COUNT 1"), results("COUNT"));
    }

    @Test
    public void stopBeforeTheCameraIsReadyLeavesItOff() throws Exception {
        frames("0.30*8" + PUSHUP);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        UnityBridge.OnExternalCommand(START);
        // STOP arrives before the looper has run, so the camera never reports SUCCESS and only
        // STARTING and IDLE stopped are sent.
        UnityBridge.OnExternalCommand(STOP);
        host.run("wait 1500");

        assertEquals(List.of("STATE STARTING starting_camera", "STATE IDLE stopped"), results());
    }
}
