/*
 * Robolectric tests that drive UnityHost with JSON commands plus "set", "wait" and "deeplink"
 * lines, and also call DevBase directly from Java. They then check replies, packets recorded by
 * the fake server, activities and dialogs the host saw, and ShadowLog output. Where an answer
 * comes later, the helpers poll with host.settle instead of fixed waits. stop clears a system
 * property and the static LAST_DEEPLINK_TOKEN, because both outlive a single test. The tests cover
 * player info, tester server switching, tracking, crash reports, browser pages, deep links,
 * sharing, review and update, locale, achievements and Java-side sign-in.
 */
package net.quadetec.devbase;

import static net.quadetec.devbase.InitAndGuestTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The remaining commands of the game (jobs 5, 8, 11-18) and the Java callers of DevBase (job 21). */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        // This is the same key the "set stubs.playstore.versionCode=5" line in the review test
        // uses. It is cleared here along with the static deep-link token.
        System.clearProperty("stubs.playstore.versionCode");
        DevBase.LAST_DEEPLINK_TOKEN = "";
        host.stop();
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) host.run(line);
    }

    private String signIn() throws Exception {
        // Unlike the BillingTest helper, this one does not wait: the latest OnSignInResult is read
        // as soon as both lines have run.
        run("{\"func_name\":\"Init\"}", "{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}");
        return last(host, "OnSignInResult").getString("member_sid");
    }

    private String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    /** The URLs the browser opened, in order, once there are n of them (or the host has settled ten more times). */
    private List<String> browsed(int n) {
        // i counts settles, so at most 10 settles happen before fewer than n URLs are returned.
        // browsed(0) therefore returns at once, which lets tests check that nothing opened.
        for (int i = 0; ; i++) {
            List<String> urls = new ArrayList<>();
            // substring(37) drops the 37-character prefix "activity: android.intent.action.VIEW "
            // and leaves just the URL.
            for (String s : host.seen) if (s.startsWith("activity: android.intent.action.VIEW ")) urls.add(s.substring(37));
            if (urls.size() >= n || i == 10) return urls;
            host.settle();
        }
    }

    /** Lets the host settle until the list has n results (a Java caller's sign-in answers later). */
    private void await(List<String> results, int n) {
        // Gives up after 30 settles, and the caller's get then fails if the result never came.
        for (int i = 0; i < 30 && results.size() < n; i++) host.settle();
    }

    private static Sign.SignListener listener(List<String> out) {
        return new Sign.SignListener() {
            // Records "OK <member_sid>" on success or the error code on failure, so substring(3)
            // on a success entry gives the member sid.
            public void onSignInSuccess(Sign.SignResultData data) { out.add("OK " + data.member_sid); }
            public void onSignInFail(String error, String detail) { out.add(error); }
        };
    }

    @Test
    public void updatePlayerInfoNeedsASignedInMember() throws Exception {
        run("{\"func_name\":\"Init\"}", "{\"func_name\":\"UpdatePlayerInfo\",\"serverid\":\"3\",\"nick\":\"Bob\"}");
        // Before sign-in, UpdatePlayerInfo fails with update_fail and sends no playerinfo packet.
        assertEquals("update_fail", last(host, "OnUpdatePlayerInfoResult").getString("error_code"));
        assertNull(host.server.lastPacket("playerinfo"));

        signIn();
        run("{\"func_name\":\"UpdatePlayerInfo\",\"serverid\":\"3\",\"nick\":\"Bob\",\"level\":\"5\"}");
        assertEquals("", last(host, "OnUpdatePlayerInfoResult").getString("error_code"));
        Map<String, String> packet = host.server.lastPacket("playerinfo");
        // The command's serverid, nick and level fields come out as m_nServerID, m_strNick and
        // m_nLevel in the packet.
        assertEquals("3", packet.get("m_nServerID"));
        assertEquals("Bob", packet.get("m_strNick"));
        assertEquals("5", packet.get("m_nLevel"));
    }

    @Test
    public void isTesterSwitchesTheServerBeforeInitOrForATester() throws Exception {
        // #DEV before Init answers N, yet the config request that follows goes to the dapi. host.
        run("{\"func_name\":\"IsTester\",\"mode\":\"#DEV\"}");
        assertEquals("N", last(host, "OnIsTesterResult").getString("is_tester"));
        String member = signIn();
        assertTrue(host.server.lastPacket("config").get("_host").startsWith("dapi."));

        run("{\"func_name\":\"IsTester\",\"mode\":\"#REAL\"}"); // a member who is no tester keeps the server
        assertEquals("N", last(host, "OnIsTesterResult").getString("is_tester"));
        host.server.setTester(member);
        // After the member is made a tester, signing in again and asking #REAL answers Y. The
        // login before it still went to dapi., and the next request, below, goes to api.
        run("wait 600", "{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}", "{\"func_name\":\"IsTester\",\"mode\":\"#REAL\"}");
        assertEquals("Y", last(host, "OnIsTesterResult").getString("is_tester"));
        assertTrue(host.server.lastPacket("login").get("_host").startsWith("dapi."));

        run("{\"func_name\":\"UpdatePlayerInfo\",\"serverid\":\"1\"}");
        assertTrue(host.server.lastPacket("playerinfo").get("_host").startsWith("api."));
    }

    @Test
    public void isWhiteIPAnswersTheConfigsFlag() throws Exception {
        // The reply simply echoes the config's app_white_ip flag.
        host.server.config().getAsJsonObject("app_info").addProperty("app_white_ip", "Y");
        run("{\"func_name\":\"Init\"}", "{\"func_name\":\"IsWhiteIP\"}");
        assertEquals("Y", last(host, "OnIsWhiteIPResult").getString("is_white_ip"));
    }

    @Test
    public void sendTrackingGivesNumbersAsNumbersToAnalyticsAndAdjust() throws Exception {
        signIn();
        run("{\"func_name\":\"SendTracking\",\"event_name\":\"level_up\",\"tracking_list\":["
                + "{\"name\":\"level\",\"data\":\"007\",\"isNumber\":\"Y\"},{\"name\":\"hero\",\"data\":\"007\",\"isNumber\":\"N\"}]}");
        assertEquals("success", last(host, "OnSendTrackingResult").getString("RESULT"));
        String event = logs("FirebaseAnalytics");
        assertTrue(event, event.contains("event level_up ") && event.contains(" level=7") && event.contains(" hero=007"));

        // This is the Java caller. The logged map starts with member_id and ends with sign_type=99
        // and the given stage, with any other entries in between.
        DevBase.getInstance().SendTrackingForAdjust("evt42", List.of(new DevBase.TrackingData("stage", "3", true)));
        String member = last(host, "OnSignInResult").getString("member_sid");
        assertTrue(logs("Adjust"), logs("Adjust").contains("event evt42 {member_id=" + member + ", "));
        assertTrue(logs("Adjust"), logs("Adjust").contains("sign_type=99, stage=3}"));
    }

    @Test
    public void sendCrashReportSendsThreeReportsARun() throws Exception {
        run("{\"func_name\":\"Init\"}");
        // Four reports are sent but only three replies and packets come back. The last packet is
        // "crash 3", so the fourth report is the one dropped.
        for (int i = 1; i <= 4; i++) run("{\"func_name\":\"SendCrashReport\",\"report_string\":\"crash " + i + "\"}");

        assertEquals(3, host.replies("OnSendCrashReportResult").size());
        assertEquals("success", last(host, "OnSendCrashReportResult").getString("result"));
        assertEquals(3, host.server.packets("crashreport").size());
        assertEquals("crash 3", host.server.lastPacket("crashreport").get("m_strReport"));
    }

    @Test
    public void openTermsURLOpensTheTermsPage() throws Exception {
        run("{\"func_name\":\"Init\"}", "{\"func_name\":\"OpenTermsURL\",\"page\":\"privacy\"}");
        // The terms page URL takes the cpid and the requested page, and the reply is SUCCESS.
        assertEquals(List.of("https://cs.localhost:8443/term.dev?cpid=1000&page=privacy"), browsed(1));
        assertEquals("SUCCESS", last(host, "OnOpenTermsURLResult").getString("RESULT"));
    }

    @Test
    public void customerInquiryOpensTheMembersPageOnlyWhenSignedIn() throws Exception {
        String inquiry = "{\"func_name\":\"CustomerInquiry\",\"serverid\":\"3\",\"playername\":\"Bob\",\"lang\":\"en\"}";
        // Before sign-in, the command still replies once but opens no page.
        run("{\"func_name\":\"Init\"}", inquiry);
        assertEquals(1, host.replies("OnCustomerInquiryResult").size());
        assertTrue(browsed(0).isEmpty());

        String member = signIn();
        run(inquiry);
        String url = browsed(1).get(0);
        // The page URL carries the member sid as userid, account_sid as playerid, serverid,
        // page=1, storesid=1, the player name and language, and it ends with auth=0.
        assertTrue(url, url.startsWith("https://cs.localhost:8443/?cpid=1000&serviceid=pomodor&userid=" + member + "&playerid="
                + last(host, "OnSignInResult").getString("account_sid") + "&serverid=3&page=1&"));
        assertTrue(url, url.contains("&storesid=1&") && url.contains("&playername=Bob&lang=en&") && url.endsWith("&auth=0"));
        assertEquals(2, host.replies("OnCustomerInquiryResult").size());
    }

    @Test
    public void signInDeepLinkOpensItsPageWithTheServersAuthCodeAfterSignIn() throws Exception {
        // A sign-in deep link that arrives before sign-in opens nothing yet.
        run("{\"func_name\":\"Init\"}", "deeplink pomodor://link/signin/event");
        assertTrue(browsed(0).isEmpty());

        signIn();
        // After sign-in, the client asks the server for an auth code through updateaccountdata. It
        // then opens the page for the link path, where signin/event becomes page=signin_event,
        // with a 16-hex-digit auth.
        assertTrue(host.server.packets("updateaccountdata").stream()
                .anyMatch(p -> "authdata".equals(p.get("m_strFieldID")) && "AUTH_REQUEST".equals(p.get("m_strData"))));
        String url = browsed(1).get(0);
        assertTrue(url, url.contains("&page=signin_event&") && url.matches(".*&auth=[0-9a-f]{16}$"));

        run("deeplink pomodor://link/signin/coupon"); // signed in: at once
        assertTrue(browsed(2).get(1).contains("&page=signin_coupon&"));
    }

    @Test
    public void shareScreenshotSharesTextOrAnImageThroughTheFileProvider() throws Exception {
        File shot = File.createTempFile("shot", ".png");
        // The 3-byte temp file is enough, because only the copy and the content URI are checked.
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        run("{\"func_name\":\"Init\"}", "{\"func_name\":\"ShareScreenshot\",\"title\":\"Look\"}",
                "{\"func_name\":\"ShareScreenshot\",\"title\":\"Look\",\"path\":\"" + shot.getPath() + "\"}");

        assertEquals(2, host.replies("OnShareScreenshotResult").size());
        assertTrue(host.seen.contains("activity: android.intent.action.CHOOSER text/plain \"Look\""));
        assertTrue(host.seen.toString(), host.seen.contains("activity: android.intent.action.CHOOSER image/png \"Look\" "
                + "content://net.quadetec.pomodor.fileprovider/screenshots/" + shot.getName()));
        assertTrue(new File(host.activity.getCacheDir(), "screenshots/" + shot.getName()).exists());
    }

    @Test
    public void reviewAndUpdateFollowThePlayStore() throws Exception {
        run("{\"func_name\":\"Init\"}", "{\"func_name\":\"RequestReview\"}", "{\"func_name\":\"CheckUpdate\"}",
                "{\"func_name\":\"RequestUpdate\"}");
        // With the default stub, the review flow is shown once and no update is available.
        // RequestUpdate still replies but starts no update flow.
        assertEquals(1, host.replies("OnRequestReviewResult").size());
        assertTrue(logs("ReviewManager").contains("review flow shown"));
        assertEquals("N", last(host, "OnCheckUpdateResult").getString("isAvailable"));
        assertEquals(1, host.replies("OnRequestUpdateResult").size());
        assertFalse(logs("AppUpdateManager").contains("update flow"));

        // Once the stub reports version 5, CheckUpdate answers Y and RequestUpdate starts a flow
        // from 1 to version 5.
        run("set stubs.playstore.versionCode=5", "{\"func_name\":\"CheckUpdate\"}", "{\"func_name\":\"RequestUpdate\"}");
        assertEquals("Y", last(host, "OnCheckUpdateResult").getString("isAvailable"));
        assertTrue(logs("AppUpdateManager").contains("update flow 1 to version 5"));
    }

    @Test
    public void deepLinksAreHeldUntilTheListenerIsSet() throws Exception {
        // 33 links are delivered before any listener is set. Only 32 are held, so event/0 is
        // dropped and the first held link is event/1.
        for (int i = 0; i < 33; i++) DevBase.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("pomodor://link/event/" + i)));
        run("{\"func_name\":\"SetDeepLinkListener\",\"mode\":\"game\"}");
        List<String> held = host.replies("OnSetDeepLinkListenerResult");
        assertEquals(32, held.size()); // the oldest is dropped
        assertEquals("[\"event\",\"1\"]", new JSONObject(held.get(0)).getJSONArray("components").toString());

        // With the listener set, a new link is answered at once, split into its path components
        // and tagged with the listener's mode as type.
        run("deeplink pomodor://link/gift/abc");
        JSONObject now = last(host, "OnSetDeepLinkListenerResult");
        assertEquals(new JSONArray(List.of("gift", "abc")).toString(), now.getJSONArray("components").toString());
        assertEquals("game", now.getString("type"));
    }

    @Test
    public void setLocaleTakesThatLanguagesStringsAndTellsTheServer() throws Exception {
        run("{\"func_name\":\"Init\"}", "{\"func_name\":\"SetLocale\",\"language\":\"ko\",\"country\":\"KR\"}");
        assertEquals(1, host.replies("OnSetLocaleResult").size());
        // After SetLocale ko/KR, strings resolve in Korean, and the next login sends "ko-KR" as
        // m_strlc_.
        assertEquals("먼저 로그인해 주세요.", Common.getString(R.string.ids_not_login));
        run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}");
        assertEquals("ko-KR", host.server.lastPacket("login").get("m_strlc_"));
        run("{\"func_name\":\"SetLocale\",\"language\":\"xx\",\"country\":\"XX\"}"); // unknown: the default strings
        assertEquals("Please sign in first.", Common.getString(R.string.ids_not_login));
        run("{\"func_name\":\"SetLocale\",\"language\":\"auto\"}");
    }

    @Test
    public void achievementsAreLoggedAsUnsupported() throws Exception {
        run("{\"func_name\":\"Init\"}", "{\"func_name\":\"ShowAchievements\"}",
                "{\"func_name\":\"UnlockAchievements\",\"code\":\"FIRST_POMODORO\"}");
        assertTrue(host.replies("OnShowAchievementsResult").isEmpty());
        assertTrue(host.replies("OnUnlockAchievementsResult").isEmpty());
        // Neither command replies. The unsupported message is logged exactly twice, counted as the
        // number of split pieces minus one.
        assertEquals(2, logs(DevBase.TAG).split("is no longer supported").length - 1);
    }

    @Test
    public void javaSignInIsRefusedForALockedTypeAndLinksAndDeepLinkSignIn() throws Exception {
        JsonObject available = host.server.config().getAsJsonObject("available");
        // A message under available.FACEBOOK locks that sign type, so signIn shows the message in
        // a dialog, never calls the listener and sends no login.
        available.addProperty("FACEBOOK", "Facebook sign-in is paused.");
        run("{\"func_name\":\"Init\"}");
        List<String> results = new ArrayList<>();
        DevBase.getInstance().signIn(Sign.SignType.FACEBOOK, listener(results));
        host.settle();
        assertTrue(host.seen.toString(), host.seen.stream().anyMatch(s -> s.startsWith("dialog:") && s.contains("Facebook sign-in is paused.")));
        assertTrue(results.isEmpty());
        assertNull(host.server.lastPacket("login"));

        DevBase.getInstance().signIn(Sign.SignType.GUEST, listener(results));
        await(results, 1);
        String member = results.get(0).substring(3);

        // The stub account fb77 is set only around the link and cleared right after, so later
        // sign-ins do not pick it up. The server then maps type 3 and fb77 to the guest's member.
        run("set stubs.facebook.account=fb77|Ann");
        DevBase.getInstance().linkIn(Sign.SignType.FACEBOOK, listener(results));
        await(results, 2);
        run("set stubs.facebook.account=");
        assertEquals("OK " + member, results.get(1));
        assertEquals(member, host.server.memberOf("3", "fb77"));

        // A DEEPLINK sign-in takes LAST_DEEPLINK_TOKEN as its access token and sends it as sign
        // type 101, resolving to the same member.
        DevBase.LAST_DEEPLINK_TOKEN = "link-token";
        DevBase.getInstance().signIn(Sign.SignType.DEEPLINK, listener(results));
        await(results, 3);
        assertEquals("OK " + member, results.get(2));
        Map<String, String> login = host.server.lastPacket("login");
        assertEquals("101", login.get("m_strSignType"));
        assertEquals("link-token", login.get("m_strAccessToken"));
    }
}
