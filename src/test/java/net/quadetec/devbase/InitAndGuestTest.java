/*
 * Checks Init and guest sign-in against the host's server: the fields of Init's reply and its
 * billing code list, how a server error code or an answer that is not JSON appears in error_code,
 * and how a guest keeps the same member until its saved token is refused. last() is also used by
 * the other test classes in the package, which import it statically.
 */
package net.quadetec.devbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitAndGuestTest {
    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Returns the newest reply for funcName parsed as JSON and fails the test if there is none, so
     * a caller reads the answer to the command it has just run.
     */
    static JSONObject last(UnityHost host, String funcName) throws Exception {
        List<String> replies = host.replies(funcName);
        assertTrue("no " + funcName, !replies.isEmpty());
        return new JSONObject(replies.get(replies.size() - 1));
    }

    @Test
    public void initLoadsTheServerConfig() throws Exception {
        host.run("{\"func_name\":\"Init\"}");

        JSONObject init = last(host, "OnInitResult");
        // On success error_code is the empty string, not absent.
        assertEquals("1", init.getString("store_type"));
        assertEquals("0", init.getString("last_sign_type"));
        assertTrue(init.getString("client_version").startsWith("1("));
        assertEquals("", init.getString("error_code"));
        // The billing code list comes as a separate packet alongside the Init reply.
        JSONObject codes = last(host, "OnBillingCodeListResult");
        assertEquals("net.quadetec.pomodor.gem100",
                codes.getJSONArray("payment_code_list").getJSONObject(0).getString("package_name"));
    }

    @Test
    public void initReportsTheServersError() throws Exception {
        // Only the next config answer fails, and its error code is expected in error_code
        // unchanged.
        host.server.failNext("config", "IDS_ERROR_SERVER_BUSY");
        host.run("{\"func_name\":\"Init\"}");

        assertEquals("IDS_ERROR_SERVER_BUSY", last(host, "OnInitResult").getString("error_code"));
    }

    @Test
    public void initReportsAnAnswerThatIsNotJson() throws Exception {
        // An answer that is not JSON is reported as the generic FAIL, since it carries no server
        // code.
        host.server.garbleNext("config");
        host.run("{\"func_name\":\"Init\"}");

        assertEquals("FAIL", last(host, "OnInitResult").getString("error_code"));
    }

    @Test
    public void guestSignsInAsTheSameMemberUntilItsTokenIsRefused() throws Exception {
        host.run("{\"func_name\":\"Init\"}");
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}");
        JSONObject first = last(host, "OnSignInResult");
        assertEquals("SUCCESS", first.getString("RESULT"));
        assertEquals("99", first.getString("sign_type"));
        // Neither the guest's access token nor its password may appear in any log line written so
        // far.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(first.getString("access_token")) || item.msg.contains(first.getString("access_pw")));
        }

        // A guest sign-in within 0.5 s of the previous one is dropped, so each repeat waits 600 ms
        // first.
        host.run("wait 600");
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}");
        // While the saved guest token is accepted, the guest comes back as the same member.
        assertEquals(first.getString("member_sid"), last(host, "OnSignInResult").getString("member_sid"));

        // Overwriting the saved guest token makes the server refuse the next sign-in with
        // IDS_ERROR_LOGIN_AUTH.
        Common.SavePreferenceData("GUEST_TOKEN", "not-the-token");
        host.run("wait 600");
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}");
        assertEquals("IDS_ERROR_LOGIN_AUTH", last(host, "OnSignInResult").getString("error_code"));

        host.run("wait 600");
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}");
        JSONObject fresh = last(host, "OnSignInResult");
        assertEquals("SUCCESS", fresh.getString("RESULT"));
        // After the refusal a new guest member is created instead of the refused token being tried
        // again.
        assertNotEquals(first.getString("member_sid"), fresh.getString("member_sid"));
    }
}
