/*
 * Signs in through HuaweiService, then has the server authenticate the returned player.
 * startSignIn registers a listener on HuaweiService, initializes the service with the current
 * activity when needed, and starts its sign-in. On success the player name, ID and signature go to
 * sendHuaweiResult, which calls authWithServer. signIn calls init first; linkIn does not.
 */
package net.quadetec.devbase;

import android.util.Log;

import net.quadetec.huawei.HuaweiService;

public class SignHuawei extends SignBase implements Sign {

    public SignHuawei() {
        m_signType = SignType.HUAWEI;
    }

    /**
     * Registers the listener before starting sign-in and replaces any earlier one; failures go
     * straight to the listener passed in.
     */
    private void checkInitAndStart(SignListener signListener) {
        HuaweiService.setSignInListener(new HuaweiService.HuaweiSignInListener() {
            @Override
            public void onSignInSuccess(String player, String playerId, String authCode, String signature) {
                sendHuaweiResult(player, playerId, authCode,  signature);
            }

            @Override
            public void onSignFailure(int statusCode, String errorMsg) {
                signListener.onSignInFail(String.valueOf(statusCode), errorMsg);
            }
        });

        if(HuaweiService.getInstance().isInitialized()) {
            HuaweiService.getInstance().signIn();
        } else {
            HuaweiService.getInstance().InitHuawei(DevBase.getInstance().m_activity);
            HuaweiService.getInstance().signIn();
        }
    }

    private void sendHuaweiResult(String player, String accountID, String authCode, String signature) {
        m_accountID = accountID;
        // The signature, not the auth code, is sent as the access token.
        m_accessToken = signature;
        m_nickName = player;
        m_password = "";

        authWithServer(new SignAuthWithServerListener() {
            @Override
            public void onLoadFail(String errCode, String errMsg) {
                m_signListener.onSignInFail(errCode, errMsg);
            }

            @Override
            public void onLoadSuccess(SignResultData result) {
                m_signListener.onSignInSuccess(result);
                onSignInSuccess();
            }
        });
    }


    private boolean startSignIn(SignListener signListener) {
        m_signListener = signListener;
        checkInitAndStart(m_signListener);
        return true;
    }

    @Override
    public boolean linkIn(Long memberSID, SignListener signListener) {
        Log.d("DEVBASE:Sign:", "linkIn Inhouse!");
        m_memberSID = memberSID;

        return startSignIn(signListener);
    }

    @Override
    public boolean signIn(SignListener signListener) {
        Log.d("DEVBASE:Sign:", "SignHuawei!");
        if (init(signListener) == false) {
            return false;
        }

        m_memberSID = 0L;
        return startSignIn(signListener);
    }

    @Override
    public void signOut() {
        // Clears the link target before signing out of both Huawei and SignBase.
        m_memberSID = 0L;
        HuaweiService.getInstance().signOut();
        super.signOut();
    }
}
