/*
 * Opens the Apple authorization page in a Custom Tab and closes itself on return. onCreate builds
 * the authorize URL from a fresh random state, the app's service ID and a redirect to the host's
 * callback path, then launches it. With form_post, the answer is posted to that redirect URL
 * rather than returned to this activity. Each time the activity resumes, it sets the failure
 * result and finishes.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.UUID;

public class SignAppleActivity extends Activity {

    /**
     * Custom result codes; SignApple.onActivityResult reacts only to APPLE_SIGN_RESULT_FAIL.
     */
    public static final int APPLE_SIGN_RESULT_FAIL = 452221196;
    public static final int APPLE_SIGN_RESULT_OK = 452221195;

    /**
     * OAuth 2.0 endpoint info
     */
    private final String m_AuthEndpoint = "https://appleid.apple.com/auth/authorize";
    /**
     * These values are already percent-encoded (%20 is a space) because createUrl joins them
     * without encoding.
     */
    private final String m_ResponseType = "code%20id_token";
    private String m_ClientId = "";
    private final String m_Scope = "name%20email";

    private String m_State = UUID.randomUUID().toString();

    private String m_RedirectUrl = "";

    /**
     * constructs a URL to apple sign in with public query parameter (state, OAuth 2.0) values
     *
     * @return url for sign in apple
     */
    private String createUrl() {
        // A new state UUID is made on each URL build.
        m_State = UUID.randomUUID().toString();
        m_RedirectUrl = "https://" + DevBase.getHostPrefix() + "api." + Common.getString(R.string.devbase_host_uri) + "/protocol/callback/apple-sign-in/" + DevBase.getInstance().m_config_data.app_info.app_id + "/";
        m_ClientId = Common.getString(R.string.devbase_apple_service_id);

        return m_AuthEndpoint +
                "?response_type=" + m_ResponseType +
                "&response_mode=form_post" +
                "&client_id=" + m_ClientId +
                "&scope=" + m_Scope +
                "&state=" + m_State +
                "&redirect_uri=" + m_RedirectUrl;
    }

    /**
     * open the sign in apple link on Chrome Custom Tab
     */
    private void openSignInUrl(String url) {
        Uri uri = Uri.parse(url);
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent intent = builder.build();
            intent.launchUrl(this, uri);
        } catch (NoSuchMethodError e) {
            Toast.makeText(this, "Sign-in is not supported on this device.", Toast.LENGTH_LONG).show();
            setResult(APPLE_SIGN_RESULT_FAIL);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openSignInUrl(createUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any resume reports failure and finishes, so a successful sign-in reaches SignApple only
        // through SignInWithToken, not through this result code.
        setResult(APPLE_SIGN_RESULT_FAIL);
        finish();
    }
}
