/*
 * Signs in as a guest using an ID and token kept in preferences. On the first run the ID is the
 * marker #CREATE#, and the server then issues an account whose ID and token are saved for later
 * sign-ins. An IDS_ERROR_LOGIN_AUTH failure resets the ID to the marker so the next attempt
 * creates a new account. Linking is not supported.
 */
package net.quadetec.devbase;

import android.content.Intent;
import android.util.Log;

class SignGuest extends SignBase implements Sign {
    public SignGuest() {
        m_signType = SignType.GUEST;
    }

    @Override
    public boolean linkIn(Long memberSID, SignListener signListener)
    {
        Common.ShowMessageBox(Common.getString(R.string.ids_guest_link_not_supported));
        return false;
    }

    /**
     * Time in seconds of the last accepted signIn, used to drop repeated calls.
     */
    private double lastInvocationTime = 0;
    private boolean isSignInProcess = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean signIn(SignListener signListener) {
        if (init(signListener) == false) {
            return false;
        }
        double currentTime = System.currentTimeMillis() / 1000.0;

        // Calls within half a second of the previous one are ignored. For example, a call at 100.2
        // after one at 100.0 differs by 0.2, which is below 0.5, so it returns false.
        if (currentTime - lastInvocationTime < 0.5) {
            return false;
        }

        lastInvocationTime = currentTime;
        isSignInProcess = true;

        Log.d("DEVBASE:Sign:", "SignGuest!");

        m_accountID = Common.GetPreferences("GUEST_ID", "#CREATE#");
        m_accessToken = Common.GetPreferences("GUEST_TOKEN", "");

        Log.d("DEVBASE:Sign:", "Start Guest SignIn");
        authWithServer(new SignAuthWithServerListener() {
            @Override
            public void onLoadFail(String errCode, String errMsg) {
                isSignInProcess = false;
                Log.d("DEVBASE:Sign:", "onLoadFail_GuestSign");
                m_signListener.onSignInFail(errCode, errMsg);

                if (errCode.equals("IDS_ERROR_LOGIN_AUTH")) {
                    Log.d("DEVBASE:Sign:", "onLoadFail_GuestSign: IDS_ERROR_LOGIN_AUTH");
                    Common.SavePreferenceData("GUEST_ID", "#CREATE#");
                }
            }

            @Override
            public void onLoadSuccess(SignResultData result) {
                isSignInProcess = false;

                // Only a newly created account's credentials are saved; an existing guest keeps
                // its stored pair.
                if (m_accountID.equals("#CREATE#"))
                {
                    Common.SavePreferenceData("GUEST_ID", result.access_id);
                    Common.SavePreferenceData("GUEST_TOKEN", result.access_pw);
                }

                m_signListener.onSignInSuccess(result);
                onSignInSuccess();
            }
        });

        // This path returns false as well, so the outcome is known only through the listener.
        return false;
    }

    @Override
    public void signOut() {

    }
}
