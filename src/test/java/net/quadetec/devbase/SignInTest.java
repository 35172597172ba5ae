/*
 * Runs the sign-in routes (guest, Google by Credential Manager and by web page, Apple, Facebook,
 * Huawei, e-mail page, deep-link token and link-in) against the host's server. It checks the
 * OnSignInResult replies, the login packets the server received and the pages and dialogs the host
 * noted in seen. Provider accounts come from stubs.* system properties set with "set id|name"
 * commands, and routes that open a page are finished with "deeplink" or "result" commands. After a
 * first successful sign-in, the next one of the same type is expected to replay the saved password
 * with PASSWORD_MODE as its access token. stop() clears the process-wide state the tests change.
 */
package net.quadetec.devbase;

import static net.quadetec.devbase.InitAndGuestTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.facebook.AccessToken;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        AccessToken.setCurrentAccessToken(null); // a fresh install has no Facebook session
        host.start();
        host.run("{\"func_name\":\"Init\"}");
    }

    @After
    public void stop() throws Exception {
        // The string override, the account properties and the deep-link token are static or
        // process-wide, so each is reset to keep it from reaching the next test.
        googleSignWeb(null);
        System.clearProperty("stubs.google.account");
        System.clearProperty("stubs.facebook.account");
        System.clearProperty("stubs.huawei.account");
        DevBase.LAST_DEEPLINK_TOKEN = "";
        host.stop();
    }

    /**
     * begin only sends the command; routes that open a page then need a deeplink or result command
     * before a reply exists.
     */
    private void begin(String type) throws Exception {
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"" + type + "\",\"mode\":\"\"}");
    }

    /**
     * For routes that answer at once, returns the reply to this sign-in.
     */
    private JSONObject signIn(String type) throws Exception {
        begin(type);
        return last(host, "OnSignInResult");
    }

    private String lastSignType() throws Exception {
        host.run("{\"func_name\":\"GetLastSignType\",\"mode\":\"\"}");
        return last(host, "OnGetLastSignTypeResult").getString("signType");
    }

    /**
     * The access token of the newest login packet, which is PASSWORD_MODE when a saved password
     * was replayed.
     */
    private String loginToken() {
        return host.server.lastPacket("login").get("m_strAccessToken");
    }

    private void assertSeen(String prefix) {
        // Entries in seen start with "activity: " or "dialog: ", so a prefix is enough to find a
        // page or dialog.
        for (String s : host.seen) if (s.startsWith(prefix)) return;
        throw new AssertionError("not seen: " + prefix + " in " + host.seen);
    }

    private void assertSuccess(JSONObject reply, String signType, String accountId) throws Exception {
        assertEquals(reply.toString(), "SUCCESS", reply.getString("RESULT"));
        assertEquals(signType, reply.getString("sign_type"));
        assertEquals(accountId, reply.getString("access_id"));
        // member_sid must be the server's member for this sign type and account id, which ties the
        // reply to the server's own record.
        assertEquals(host.server.memberOf(signType, accountId), reply.getString("member_sid"));
    }

    private void assertCancel(JSONObject reply) throws Exception {
        assertEquals("FAIL", reply.getString("RESULT"));
        assertEquals("ERROR_SIGN_CANCEL", reply.getString("error_code"));
    }

    /** There are `replies` sign-in replies, the last a cancel, and no login reached the server. */
    private void assertCancelledBeforeTheServer(int replies) throws Exception {
        assertEquals(replies, host.replies("OnSignInResult").size());
        assertCancel(last(host, "OnSignInResult"));
        // No login packet at all means the cancel came before anything was sent to the server.
        assertTrue(host.server.packets("login").isEmpty());
    }

    /** devbase_google_sign_web as Common.getString answers it (its cache), null for the shipped value. */
    @SuppressWarnings("unchecked")
    private static void googleSignWeb(String value) throws Exception {
        // Reads Common's private static idToStringMap by reflection; a stored value is what
        // Common.getString answers for that id, and removing it lets the value from the app's
        // resources be loaded again.
        Field f = Common.class.getDeclaredField("idToStringMap");
        f.setAccessible(true);
        Map<Integer, String> cache = (Map<Integer, String>) f.get(null);
        if (value == null) cache.remove(R.string.devbase_google_sign_web);
        else cache.put(R.string.devbase_google_sign_web, value);
    }

    private static String jwt(String payload) {
        // Builds an unsigned token of three dot-separated parts: a URL-safe header with alg none,
        // the payload encoded the same way without padding or wrapping, and a fixed "sig".
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }

    @Test
    public void googleSignsInThroughCredentialManagerThenReplaysThePassword() throws Exception {
        // With no Google account set, sign-in ends as a cancel.
        assertCancel(signIn("1"));

        host.run("set stubs.google.account=g-100|Gina Google");
        JSONObject first = signIn("1");
        assertSuccess(first, "1", "g-100");
        assertEquals("Gina Google", first.getString("user_name"));
        // The first sign-in logs in with a real token rather than a replay.
        assertNotEquals("PASSWORD_MODE", loginToken());

        assertSuccess(signIn("1"), "1", "g-100");
        assertEquals("PASSWORD_MODE", loginToken());
        // The replayed password is the access_pw handed back by the first sign-in.
        assertEquals(first.getString("access_pw"), host.server.lastPacket("login").get("m_strPassword"));
    }

    @Test
    public void googleRejectedReplayClearsThePairAndFallsBackToCredentialManager() throws Exception {
        host.run("set stubs.google.account=g-100|Gina Google");
        signIn("1");
        // Only the second login, the password replay, is refused.
        host.server.failNext("login", "IDS_ERROR_LOGIN_AUTH");

        assertSuccess(signIn("1"), "1", "g-100");
        // Three logins in all: the first, the refused replay with PASSWORD_MODE, and a new
        // Credential Manager login that succeeds.
        assertEquals(3, host.server.packets("login").size());
        assertEquals("PASSWORD_MODE", host.server.packets("login").get(1).get("m_strAccessToken"));
        assertNotEquals("PASSWORD_MODE", loginToken());
    }

    @Test
    public void googleWebSignsInByTheServersPageAndItsDeepLink() throws Exception {
        // With the cached string set to "Y", Google sign-in goes through the server's web page.
        googleSignWeb("Y");
        begin("1");
        assertSeen("activity: net.quadetec.devbase.SignGoogleWebActivity");
        assertSeen("activity: android.intent.action.VIEW https://api.localhost:8443/protocol/callback/google-sign-in/1000/run/");

        ((SignGoogleWeb) DevBase.getInstance().getSign(Sign.SignType.GOOGLE)).SignInWithToken(null, "gw-5");
        // A null first argument ends this attempt as a cancel that never reaches the server.
        assertCancelledBeforeTheServer(1);

        begin("1");
        // The deep link carries the token used for login and the account id, here web-token and
        // gw-5.
        host.run("deeplink pomodor://link/google_sign_web/web-token/gw-5");
        assertSuccess(last(host, "OnSignInResult"), "1", "gw-5");
        assertEquals("web-token", loginToken());

        assertSuccess(signIn("1"), "1", "gw-5");
        assertEquals("PASSWORD_MODE", loginToken());
    }

    @Test
    public void appleSignsInByItsPageAndDeepLinkThenReplaysThePassword() throws Exception {
        begin("2");
        // The Apple page reporting its failure result ends the attempt as a cancel.
        host.run("result " + SignAppleActivity.APPLE_SIGN_RESULT_FAIL);
        assertCancel(last(host, "OnSignInResult"));
        begin("2");
        // A deep link whose token cannot be read also ends as a cancel, the second reply, with
        // still no login sent.
        host.run("deeplink pomodor://link/apple/not-a-token");
        assertCancelledBeforeTheServer(2);

        begin("2");
        assertSeen("activity: net.quadetec.devbase.SignAppleActivity");
        assertSeen("activity: android.intent.action.VIEW https://appleid.apple.com/auth/authorize?");

        // The sub claim of the token's payload becomes access_id, and the last sign type becomes
        // 2.
        host.run("deeplink pomodor://link/apple/" + jwt("{\"sub\":\"apple-001\",\"email\":\"a@b.c\"}"));
        assertSuccess(last(host, "OnSignInResult"), "2", "apple-001");
        assertEquals("2", lastSignType());

        assertSuccess(signIn("2"), "2", "apple-001");
        assertEquals("PASSWORD_MODE", loginToken());
    }

    @Test
    public void facebookSignsInTheStandInsAccountOrReportsCancel() throws Exception {
        // With no Facebook account set, sign-in ends as a cancel.
        assertCancel(signIn("3"));

        host.run("set stubs.facebook.account=fb-7|Fay Book");
        JSONObject reply = signIn("3");
        assertSuccess(reply, "3", "fb-7");
        assertEquals("Fay Book", reply.getString("user_name"));
    }

    @Test
    public void huaweiSignsInTheStandInsAccountOrReportsItsFailure() throws Exception {
        JSONObject failed = signIn("6");
        assertEquals("FAIL", failed.getString("RESULT"));
        // Without an account, Huawei sign-in fails with its own error code rather than a cancel.
        assertEquals("2012", failed.getString("error_code"));

        host.run("set stubs.huawei.account=hw-9|Hua Wei");
        JSONObject reply = signIn("6");
        assertSuccess(reply, "6", "hw-9");
        assertEquals("Hua Wei", reply.getString("user_name"));
    }

    @Test
    public void emailSignsInByTheInhousePageAndDeepLinkUntilUnregisterLinkSignsOut() throws Exception {
        begin("98");
        // The page closing with RESULT_CANCELED ends the attempt as a cancel.
        host.run("result " + Activity.RESULT_CANCELED);
        assertCancel(last(host, "OnSignInResult"));

        begin("98");
        assertSeen("activity: android.intent.action.VIEW https://api.localhost:8443/protocol/callback/inhouse-sign-in/1000/run/");
        host.run("deeplink pomodor://link/devbase/signin/mail-token/mail-1");
        assertSuccess(last(host, "OnSignInResult"), "98", "mail-1");
        assertEquals("mail-token", loginToken());

        assertSuccess(signIn("98"), "98", "mail-1");
        assertEquals("PASSWORD_MODE", loginToken());

        // The sign-out deep link with UNREGISTER clears the last sign type, and the next e-mail
        // sign-in opens the page again instead of replaying a password.
        host.run("deeplink pomodor://link/devbase/signout/-/UNREGISTER");
        assertEquals("0", lastSignType());
        int pages = host.seen.size();
        begin("98");
        assertTrue(host.seen.subList(pages, host.seen.size()).toString().contains("inhouse-sign-in"));
    }

    @Test
    public void deepLinkSignsTheMemberInWithTheHandedInToken() throws Exception {
        String member = signIn("99").getString("member_sid");

        // The token handed in by the host is used by the link sign type 101, which logs in as the
        // guest's member with that token.
        host.run("token link-token");
        JSONObject reply = signIn("101");
        assertEquals(reply.toString(), "SUCCESS", reply.getString("RESULT"));
        assertEquals(member, reply.getString("member_sid"));
        assertEquals("101", host.server.lastPacket("login").get("m_strSignType"));
        assertEquals("link-token", loginToken());
    }

    @Test
    public void linkInAddsTheNewAccountToTheGivenMember() throws Exception {
        String member = signIn("99").getString("member_sid");

        host.run("set stubs.huawei.account=hw-9|Hua Wei");
        // LINKIN passes the existing member as membersid; the server gets it as m_nLinkSID and the
        // Huawei account joins that member.
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"6\",\"mode\":\"LINKIN\",\"membersid\":\"" + member + "\"}");
        JSONObject linked = last(host, "OnSignInResult");
        assertSuccess(linked, "6", "hw-9");
        assertEquals(member, linked.getString("member_sid"));
        assertEquals(member, host.server.lastPacket("login").get("m_nLinkSID"));
    }

    @Test
    public void signOutLeavesNoLastSignTypeAndEndsTheSession() throws Exception {
        host.run("set stubs.facebook.account=fb-7|Fay Book");
        signIn("3");
        assertEquals("3", lastSignType());

        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"3\",\"mode\":\"SIGNOUT\"}");
        // SIGNOUT resets the last sign type to 0.
        assertEquals("0", lastSignType());
        host.run("set stubs.facebook.account=");
        // With the account cleared, Facebook sign-in cancels, so no earlier session is reused.
        assertCancel(signIn("3"));
    }

    @Test
    public void unRegisterRemovesTheMemberAndTheNextGuestIsNew() throws Exception {
        JSONObject guest = signIn("99");

        host.run("{\"func_name\":\"UnRegister\",\"mode\":\"\"}");
        assertEquals("SUCCESS", last(host, "OnUnRegisterResult").getString("RESULT"));
        // After UnRegister the server no longer has a member for the guest's account id.
        assertNull(host.server.memberOf("99", guest.getString("access_id")));
        assertEquals("0", lastSignType());

        host.run("wait 600");
        JSONObject next = signIn("99");
        assertEquals("SUCCESS", next.getString("RESULT"));
        assertNotEquals(guest.getString("member_sid"), next.getString("member_sid"));
    }

    @Test
    public void signInStartsBillingSendsDeviceDataSubscribesAndRunsTheHeartbit() throws Exception {
        // Init has already sent a code list, so the count before sign-in is the baseline.
        int codeLists = host.replies("OnBillingCodeListResult").size();
        String member = signIn("99").getString("member_sid");
        // Maintenance is set only after sign-in, so the dialog checked at the end comes from a
        // later exchange.
        host.server.maintenance("Maintenance", "Back at noon");

        assertTrue(host.replies("OnBillingCodeListResult").size() > codeLists);
        assertTrue(last(host, "OnBillingCodeListResult").toString().contains("\"display_price\":\"$0.99\""));
        String pushKey = FirebaseMessaging.getInstance().getToken().getResult();
        String adid = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
        StringBuilder sent = new StringBuilder();
        // Joins each updateaccountdata packet as "field=data;" so a single contains check finds
        // one field.
        for (Map<String, String> p : host.server.packets("updateaccountdata"))
            sent.append(p.get("m_strFieldID")).append('=').append(p.get("m_strData")).append(';');
        assertTrue(sent.toString(), sent.toString().contains("pushkey_aos=" + pushKey + ";"));
        // The combined device field's data starts with the advertising id followed by a comma.
        assertTrue(sent.toString(), sent.toString().contains("deviceid_aos,devicename=" + adid + ","));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news_aos"));

        // Waiting six seconds lets at least one heartbit reach the server, carrying the member's
        // sid.
        host.run("wait 6000");
        assertEquals(member, host.server.lastPacket("heartbit").get("m_nMemberSID"));
        assertSeen("dialog: Maintenance | Back at noon | OK");
    }

    @Test
    public void maintenanceAtLoginShowsTheDialogInsteadOfAReply() throws Exception {
        host.server.maintenance("Maintenance", "Back at noon");
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\",\"mode\":\"\"}");

        assertSeen("dialog: Maintenance | Back at noon | OK");
        // During maintenance the login shows the server's dialog and sends no sign-in reply at
        // all.
        assertTrue(host.replies("OnSignInResult").isEmpty());

        // Maintenance data without buttons gives a dialog with only title and message.
        host.server.maintenanceData("{\"title\":\"Closed\",\"message\":\"No buttons\"}");
        host.run("wait 600"); // a guest sign-in within 0.5 s of the last is dropped
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\",\"mode\":\"\"}");
        assertSeen("dialog: Closed | No buttons");
        // Empty maintenance data falls back to a built-in message.
        host.server.maintenanceData("");
        host.run("wait 600");
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\",\"mode\":\"\"}");
        assertTrue(host.seen.toString(), host.seen.get(host.seen.size() - 1).contains("| The server is temporarily under maintenance."));
    }

    @Test
    public void aSignInPageThatClosesLeavesTheGamesMessageBoxOpen() throws Exception {
        // This LINKIN guest sign-in leaves a dialog showing.
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\",\"mode\":\"LINKIN\",\"membersid\":\"1\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A sign-in page running its whole lifecycle up to destroy must not dismiss that dialog.
        Robolectric.buildActivity(SignAppleActivity.class).setup().destroy();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
