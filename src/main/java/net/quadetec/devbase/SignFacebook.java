/*
 * Signs in through the Facebook SDK, then has the game server verify the Facebook identity through
 * SignBase.authWithServer. signIn and linkIn both set m_memberSID and call startSignIn. signIn
 * sets it to 0; linkIn sets it to the member to link. startSignIn reuses a current Facebook access
 * token when there is one and otherwise opens the Facebook login screen. The login result reaches
 * the registered callback only after the host activity passes its onActivityResult on to this
 * class, and results are reported to the shared SignListener.
 */
package net.quadetec.devbase;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;
import java.util.List;

public class SignFacebook extends SignBase implements Sign {
    /**
     * Created on the first startSignIn and reused afterwards; until then onActivityResult ignores
     * incoming results.
     */
    private CallbackManager m_facebookCallback = null;
    /**
     * Only the public profile permission is requested.
     */
    private final List<String> m_permissionNeeds = Collections.singletonList("public_profile");
    private static SignFacebook Instance = null;

    public SignFacebook()
    {
        m_signType = SignType.FACEBOOK;
    }

    /**
     * Copies the Facebook user ID and token into the SignBase fields, clears the password and asks
     * the server to authenticate. The nickname is set only when the SDK already has a current
     * Profile, so otherwise it keeps whatever value it had before.
     */
    private void sendFacebookLoginResult(AccessToken accessToken) {
        Profile profile = Profile.getCurrentProfile();
        m_accountID = accessToken.getUserId();
        if (profile != null) {
            m_nickName = profile.getName();
        }

        m_accessToken = accessToken.getToken();
        m_password = "";
        authWithServer(new SignAuthWithServerListener() {
            @Override
            public void onLoadFail(String errorCode, String errorMessage) {
                m_signListener.onSignInFail(errorCode, errorMessage);
            }

            @Override
            public void onLoadSuccess(SignResultData result) {
                m_signListener.onSignInSuccess(result);
                // The listener is told first, then SignBase runs its own success handling.
                onSignInSuccess();
            }
        });
    }

    private boolean startSignIn(Sign.SignListener signListener)
    {
        if(m_facebookCallback == null) {
            m_facebookCallback = CallbackManager.Factory.create();
        }

        m_signListener = signListener;

        // A non-null current token means the user is already logged into Facebook, so the login
        // screen is skipped and the token goes straight to the server.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        Log.d("DEVBASE:Sign:", "FACEBOOK1");
        if(accessToken != null) {
            sendFacebookLoginResult(accessToken);
            Log.d("DEVBASE:Sign:", "AUTO LOGIN SUCCESS!");
            return true;
        }

        // The callback is registered before the login screen starts because the result comes back
        // through m_facebookCallback once onActivityResult passes it on.
        LoginManager.getInstance().registerCallback(m_facebookCallback,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("DEVBASE:Sign:", "FACEBOOK4");
                        sendFacebookLoginResult(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d("DEVBASE:Sign:", "FACEBOOK5");
                        m_signListener.onSignInFail("ERROR_SIGN_CANCEL", Common.getString(R.string.ids_sign_cancel));

                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d("DEVBASE:Sign:", "FACEBOOK6");
                        signListener.onSignInFail("FACEBOOK_SIGIN_ERROR", error.getMessage());
                    }
                });
        LoginManager.getInstance().logInWithReadPermissions(DevBase.getInstance().m_activity, m_permissionNeeds);

        Log.d("DEVBASE:Sign:", "FACEBOOKX");
        // Returns true once login has started; the outcome arrives later through the listener.
        return true;
    }

    @Override
    public boolean linkIn(Long memberSID, Sign.SignListener signListener)
    {
        Log.d("DEVBASE:Sign:", "linkIn Facebook!");

        m_memberSID = memberSID;
        return startSignIn(signListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEVBASE:Sign:", "onActivityResult-facebook");

        if (m_facebookCallback != null) {
            m_facebookCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean signIn(SignListener signListener) {
        Log.d("DEVBASE:Sign:", "SignFacebook!");

        if (init(signListener) == false) {
            return false;
        }

        // Zero marks a plain sign-in rather than linking to an existing member.
        m_memberSID = 0L;
        return startSignIn(signListener);
    }

    @Override
    public void signOut()
    {
        Log.d("DEVBASE:Sign:", "signOut");
        LoginManager.getInstance().logOut();
    }
}
