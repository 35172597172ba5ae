// Stand-in for the Facebook SDK's LoginManager.
// System property stubs.facebook.account = "id|Display Name": the account that logs in;
// unset or empty means the user cancels (onCancel). Answers on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() { return INSTANCE; }

    /**
     * The manager is ignored; the SDK delivers results through its onActivityResult.
     */
    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) { this.callback = callback; }

    /**
     * Shows no login screen and leaves the activity unused, unlike the SDK.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> cb = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            String account = System.getProperty("stubs.facebook.account", "");
            if (account.isEmpty()) {
                if (cb != null) cb.onCancel();
                return;
            }
            String[] parts = account.split("\\|", 2);
            AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), parts[0]);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(parts.length > 1 ? parts[1] : parts[0]));
            Log.d("LoginManager", "Facebook login " + parts[0] + " " + permissions);
            if (cb != null) cb.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
