/*
 * Signs in with Google through a web page in a browser tab instead of the native credential API.
 * startSignIn first tries a stored Google ID and server password. Without one, it sets m_IngSignIn
 * and starts SignGoogleWebActivity, which opens the page. SignInWithToken receives the token,
 * clears m_IngSignIn and has the server authenticate it. onActivityResult cancels the attempt if
 * the activity returns its fail code and no token has arrived within 100 ms; the flag is volatile
 * because that check runs on its own thread.
 */
package net.quadetec.devbase;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SignGoogleWeb extends SignBase implements Sign {
    /**
     * True from opening the web sign-in until a token arrives or the attempt is cancelled; the
     * delayed check reads it on another thread.
     */
    private volatile boolean m_IngSignIn = false;

    public SignGoogleWeb()
    {
        m_signType = SignType.GOOGLE;
    }

    /**
     * Unlike SignGoogle, a failure here reports the error and calls signOut, which clears the
     * stored pair, instead of falling back to another route.
     */
    private void SignInGooglePasswd() {
        String accessID = DevBase.getInstance().LoadUserData("LAST_GOOGLE_ID");
        String accessPW = DevBase.getInstance().LoadUserData("LAST_GOOGLE_PW");

        m_accessToken = "PASSWORD_MODE";
        m_accountID = accessID;
        m_password = accessPW;

        authWithServer(new SignAuthWithServerListener() {
            @Override
            public void onLoadFail(String errCode, String errMsg) {
                m_signListener.onSignInFail(errCode, errMsg);
                signOut();
            }

            @Override
            public void onLoadSuccess(SignResultData result) {
                Log.d("DEVBASE:Sign:", "onLoadSuccess");
                m_signListener.onSignInSuccess(result);
                onSignInSuccess();
            }
        });
    }

    /**
     * Holds the iss and sub fields of a token payload.
     */
    static class GoogleWebData{
        String iss;
        String sub;
    }

    /**
     * Splits a JWT on dots and returns its second part, the payload, decoded from URL-safe Base64
     * into UTF-8 text. It expects at least two dot-separated parts.
     */
    private String decodeJWT(String idToken) {
        String[] split = idToken.split("\\.");

        String HeaderString  = new String(Base64.decode(split[0], Base64.URL_SAFE), StandardCharsets.UTF_8);

        return new String(Base64.decode(split[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    private boolean startSignIn(SignListener signListener) {
        Log.d("DEVBASE:Sign:", "Start SignGoogle!");
        if (init(signListener) == false) {
            return false;
        }

        String accessID =  DevBase.getInstance().LoadUserData("LAST_GOOGLE_ID");
        if (!Objects.equals(accessID, "")) {
            SignInGooglePasswd();
            return true;
        }

        m_IngSignIn = true;
        Intent intent = new Intent(DevBase.getInstance().m_activity, SignGoogleWebActivity.class);
        DevBase.getInstance().m_activity.startActivityForResult(intent, 0);

        return true;
    }

    /**
     * Clears the flag first so the delayed check in onActivityResult does not cancel this attempt.
     * A null token cancels. Otherwise the password is set to the GOOGLE_WEB_SIGNIN marker and the
     * server is asked to authenticate.
     */
    public void SignInWithToken(String accessToken, String accountID)
    {
        // SignInProcess를 빠져나갔기 때문에..
        m_IngSignIn = false;

        if (accessToken != null) {
            try {
                m_accountID = accountID;
                m_accessToken = accessToken;
                m_password = "GOOGLE_WEB_SIGNIN";

            } catch (Exception e) {
                Log.w("DEVBASE:Sign:", "signInResult:" + e.getMessage());

                Cancel();
                return;
            }
        } else {
            Log.w("DEVBASE:Sign:", "resultToken is Null");
            Cancel();
            return;
        }

        authWithServer(new SignAuthWithServerListener() {
            @Override
            public void onLoadFail(String errCode, String errMsg){
                Log.d("DEVBASE:Sign:", "onLoadFail");
                m_signListener.onSignInFail(errCode, errMsg);
            }

            @Override
            public void onLoadSuccess(SignResultData result) {
                Log.d("DEVBASE:Sign:", "onLoadSuccess");
                // The ID is always saved, but the password only when it is non-empty; a stored ID
                // makes the next startSignIn take the password route.
                DevBase.getInstance().SaveUserData("LAST_GOOGLE_ID", m_accountID);

                if (!Objects.equals(result.access_pw, "")) {
                    DevBase.getInstance().SaveUserData("LAST_GOOGLE_PW", result.access_pw);
                }
                m_signListener.onSignInSuccess(result);
                onSignInSuccess();
            }
        });
    }

    @Override
    public boolean linkIn(Long memberSID, SignListener signListener) {
        Log.d("DEVBASE:Sign:", "linkIn Ggoogle!");
        m_memberSID = memberSID;

        return startSignIn(signListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEVBASE:Sign:", Integer.toString(resultCode));

        // The fail result only matters while a web sign-in is pending.
        if (m_IngSignIn == true) {
            // Web 로그인 동작중일때, 이벤트를 Trap하기 위해서
            if (resultCode == SignGoogleWebActivity.GOOGLE_SIGN_RESULT_FAIL) {
                // Cancelling after a 100 ms delay lets a token that arrives through
                // SignInWithToken in that time clear the flag and win over the fail result.
                ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                executorService.schedule(new Runnable() {
                    @Override
                    public void run(){
                        // Checked again because SignInWithToken may have run during the delay.
                        if (m_IngSignIn == true ){
                                m_IngSignIn = false;
                                Log.d("DEVBASE:Sign:", "SignIn ing And cancel");
                                Cancel();
                        }
                    }
                }, 100, TimeUnit.MILLISECONDS);
                executorService.shutdown(); // the delayed cancel still runs, then the thread ends
            }
        }

        // SignBase still receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean signIn(SignListener signListener) {
        m_memberSID = 0L;

        return startSignIn(signListener);
    }

    @Override
    public void signOut()
    {
        // Resets the link target and clears the stored pair so the next sign-in opens the web page
        // again.
        m_memberSID = 0L;

        DevBase.getInstance().SaveUserData("LAST_GOOGLE_ID", "");
        DevBase.getInstance().SaveUserData("LAST_GOOGLE_PW", "");

        super.signOut();
    }
}
