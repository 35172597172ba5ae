/*
 * Trampoline activity that opens the server's billing start page in a Custom Tab and closes as
 * soon as it comes back to the foreground.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

public class BillingCustomActivity extends Activity {

    public static final int CUSTOM_BILLING_FAIL = 442221290;

    String TAG = Billing.TAG;

    /**
     * The billing_type extra picks the path segment, so "cross" gives /rest/billing/cross/. The
     * app id, os "a" and the player id for cross billing are appended as query parameters.
     */
    private String createUrl() {
        String billing_type = getIntent().getStringExtra("billing_type");
        return "https://" + DevBase.getHostPrefix() + "api." +
                Common.getString(R.string.devbase_host_uri) +
                "/rest/billing/" + billing_type +
                "/?act=start&appid=" + Common.getString(R.string.devbase_app_id) +
                "&os=a" +
                "&playerid=" + DevBase.getInstance().getPlayerIdForCross();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = createUrl();
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
        Log.d(TAG, "Create Cross - " + url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same code is set on every resume, so the caller never receives a success result from
        // this activity. BillingCross.onActivityResult compares against CUSTOM_BILLING_FAIL.
        setResult(CUSTOM_BILLING_FAIL);
        finish();
    }
}
