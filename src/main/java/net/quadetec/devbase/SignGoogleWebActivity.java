/*
 * Opens the server's Google sign-in page in a Custom Tab, then closes itself with a fixed fail
 * code that SignGoogleWeb.onActivityResult treats as a possible cancel.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

public class SignGoogleWebActivity extends Activity {
    /**
     * Custom result code checked in SignGoogleWeb.onActivityResult.
     */
    public static final int GOOGLE_SIGN_RESULT_FAIL = 452221196;

    /**
     * Builds the HTTPS callback address from the host prefix, the configured host and the app ID.
     */
    private String createUrl() {
        return "https://" + DevBase.getHostPrefix() + "api." +
                Common.getString(R.string.devbase_host_uri)  + "/protocol/callback/google-sign-in/" + DevBase.getInstance().m_config_data.app_info.app_id + "/run/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String uri = createUrl();

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(uri));
    }
    @Override
    protected void onResume() {
        super.onResume();
        setResult(SignGoogleWebActivity.GOOGLE_SIGN_RESULT_FAIL);
        finish();
    }
}
