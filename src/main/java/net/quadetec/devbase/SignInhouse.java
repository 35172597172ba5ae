/*
 * Signs in an in-house account in one of two ways. If an account ID was saved earlier, it sends
 * the saved ID and password to authWithServer. Otherwise it opens the sign-in page in a Custom Tab
 * and waits for SignInWithToken to deliver the token, which then goes to authWithServer. Both
 * paths report to m_signListener. m_IngSignIn is shared by startSignIn, SignInWithToken,
 * onActivityResult and the delayed task that onActivityResult schedules, so closing the tab
 * becomes a Cancel only when no token came in.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * In-house (email) accounts. The sign-in page opens in a Custom Tab and the token comes back
 * through the deep link devbase/<action>/<token>/<id> into SignInWithToken.
 */
public class SignInhouse extends SignBase implements Sign {
    // True while the page is open. SignInWithToken or the delayed cancel in onActivityResult clears it.
    private volatile boolean m_IngSignIn = false;

    public SignInhouse() {
        m_signType = SignType.EMAIL;
    }

    private String createUrl() {
        return "https://" + DevBase.getHostPrefix() + "api." +
                Common.getString(R.string.devbase_host_uri) + "/protocol/callback/inhouse-sign-in/" + DevBase.getInstance().m_config_data.app_info.app_id + "/run/";
    }

    // On server failure, signOut clears the saved pair, so the next attempt opens the page.
    private void SignInInhousePasswd() {
        m_accessToken = "PASSWORD_MODE";
        m_accountID = DevBase.getInstance().LoadUserData("LAST_INHOUSE_ID");
        // LAST_INHOUSE_PW is written only when a token sign-in's result had a non-empty access_pw,
        // so the password read here can still be empty.
        m_password = DevBase.getInstance().LoadUserData("LAST_INHOUSE_PW");

        authWithServer(new SignAuthWithServerListener() {
            @Override
            public void onLoadFail(String errCode, String errMsg) {
                m_signListener.onSignInFail(errCode, errMsg);
                signOut();
            }

            @Override
            public void onLoadSuccess(SignResultData result) {
                Log.d(TAG, "onLoadSuccess");
                m_signListener.onSignInSuccess(result);
                onSignInSuccess();
            }
        });
    }

    private boolean startSignIn(SignListener signListener) {
        Log.d(TAG, "Start SignInhouse!");
        // When init refuses, signIn and linkIn return false, and neither the saved pair nor the
        // page is touched.
        if (!init(signListener)) return false;

        // Any saved ID that is not "" takes the password path. signOut writes "" back, and that
        // sends the next attempt to the page.
        if (!Objects.equals(DevBase.getInstance().LoadUserData("LAST_INHOUSE_ID"), "")) {
            SignInInhousePasswd();
            return true;
        }

        // Set before launching the tab, so a cancelled result coming back in onActivityResult
        // finds it true.
        m_IngSignIn = true;
        // Started for a result, so closing the tab comes back as RESULT_CANCELED.
        Intent intent = new CustomTabsIntent.Builder().build().intent;
        intent.setData(Uri.parse(createUrl()));
        // onActivityResult does not check the request code, so while the flag is set, any
        // cancelled result counts as closing this page.
        DevBase.getInstance().m_activity.startActivityForResult(intent, 0);

        return true;
    }

    public void SignInWithToken(String accessToken, String accountID) {
        // Cleared first, even when the callback is ignored below, so the delayed check in
        // onActivityResult finds false and never cancels after a token has arrived.
        m_IngSignIn = false;

        if (m_signListener == null) {
            Log.e(TAG, "Inhouse sign listener is null. Ignore token callback.");
            return;
        }

        if (accessToken == null || accessToken.isEmpty()) {
            Log.w(TAG, "resultToken is Null");
            Cancel();
            return;
        }

        m_accountID = accountID;
        m_accessToken = accessToken;
        // Cleared so that no password from an earlier password-mode attempt goes out with the
        // token.
        m_password = "";

        authWithServer(new SignAuthWithServerListener() {
            @Override
            public void onLoadFail(String errCode, String errMsg) {
                Log.d(TAG, "onLoadFail");
                m_signListener.onSignInFail(errCode, errMsg);
            }

            @Override
            public void onLoadSuccess(SignResultData result) {
                Log.d(TAG, "onLoadSuccess");
                // The ID is saved only on success, which makes the next startSignIn take the
                // password path. Unlike password mode, a failure here leaves the saved pair as it
                // was.
                DevBase.getInstance().SaveUserData("LAST_INHOUSE_ID", m_accountID);

                if (!Objects.equals(result.access_pw, "")) {
                    DevBase.getInstance().SaveUserData("LAST_INHOUSE_PW", result.access_pw);
                }
                m_signListener.onSignInSuccess(result);
                onSignInSuccess();
            }
        });
    }

    @Override
    public boolean signIn(SignListener signListener) {
        // signIn zeroes the member, while linkIn passes in the member to link. Both then share
        // startSignIn.
        m_memberSID = 0L;
        return startSignIn(signListener);
    }

    @Override
    public boolean linkIn(Long memberSID, SignListener signListener) {
        Log.d(TAG, "linkIn Inhouse!");
        m_memberSID = memberSID;
        return startSignIn(signListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A token arriving by deep link within 100 ms clears the flag and so suppresses Cancel.
        if (m_IngSignIn && resultCode == Activity.RESULT_CANCELED) {
            // A new single-thread executor is created for each cancelled result, so Cancel runs on
            // that thread and not on the caller's.
            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    // Re-checked after the delay, because SignInWithToken may have cleared the
                    // flag in the meantime.
                    if (m_IngSignIn) {
                        m_IngSignIn = false;
                        Log.d(TAG, "SignIn ing And cancel");
                        Cancel();
                    }
                }
            }, 100, TimeUnit.MILLISECONDS);
            worker.shutdown(); // the delayed cancel still runs, then the thread ends
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void signOut() {
        // Zeroed here as well, so a later linkIn must pass its member again.
        m_memberSID = 0L;
        DevBase.getInstance().SaveUserData("LAST_INHOUSE_ID", "");
        DevBase.getInstance().SaveUserData("LAST_INHOUSE_PW", "");

        super.signOut();
    }
}
