/*
 * Signs in with Google through the AndroidX Credential Manager, trying a stored password first.
 * startSignIn looks for a Google ID saved after an earlier success. If it finds one,
 * SignInGooglePasswd authenticates with it; when that fails, it clears the stored pair and falls
 * back to the credential flow. requestGoogleCredential first asks only for accounts already
 * authorized for this app, with auto-select on. If there are none, it asks again and lets the user
 * choose from all accounts. A valid Google ID token is sent to the server, and any password the
 * server returns is saved for the next start. Credential callbacks run on the UI thread.
 */
package net.quadetec.devbase;

import android.content.Intent;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Objects;
import java.util.concurrent.Executor;

class SignGoogle extends SignBase implements Sign {
    /**
     * Signal for the credential request in flight; a new request or signOut cancels the previous
     * one.
     */
    private CancellationSignal m_googleSignInCancellationSignal;
    /**
     * Cached by getCredentialManager and created on first use from the current activity.
     */
    private CredentialManager m_credentialManager;

    public SignGoogle() {
        m_signType = SignType.GOOGLE;
    }

    /**
     * Authenticates with the stored ID and server-issued password, using the marker token
     * PASSWORD_MODE in place of a Google ID token.
     */
    private void SignInGooglePasswd() {
        String accessID = DevBase.getInstance().LoadUserData("LAST_GOOGLE_ID");
        String accessPW = DevBase.getInstance().LoadUserData("LAST_GOOGLE_PW");

        m_accessToken = "PASSWORD_MODE";
        m_accountID = accessID;
        m_nickName = "";
        m_password = accessPW;

        authWithServer(new SignAuthWithServerListener() {
            @Override
            public void onLoadFail(String errCode, String errMsg) {
                // The stored pair is cleared so the next start does not try the same values again,
                // then the authorized-accounts credential flow begins.
                Log.d("DEVBASE:Sign:", "Google login PASSWORD_MODE fail. fallback to CREDENTIAL_MANAGER: " + errCode);
                DevBase.getInstance().SaveUserData("LAST_GOOGLE_ID", "");
                DevBase.getInstance().SaveUserData("LAST_GOOGLE_PW", "");
                requestGoogleCredential(true);
            }

            @Override
            public void onLoadSuccess(SignResultData result) {
                Log.d("DEVBASE:Sign:", "Google login PASSWORD_MODE success");
                m_signListener.onSignInSuccess(result);
                onSignInSuccess();
            }
        });
    }

    private CredentialManager getCredentialManager() {
        if (m_credentialManager != null) {
            return m_credentialManager;
        }

        m_credentialManager = CredentialManager.create(DevBase.getInstance().m_activity);
        return m_credentialManager;
    }

    /**
     * Wraps runOnUiThread so Credential Manager callbacks run on the activity's UI thread; each
     * call builds a new wrapper.
     */
    private Executor getMainExecutor() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                DevBase.getInstance().m_activity.runOnUiThread(command);
            }
        };
    }

    /**
     * With authorizedOnly true, only accounts that already granted access are offered, and one can
     * be picked without a prompt. With false, the user chooses from all accounts and auto-select
     * is off.
     */
    private void requestGoogleCredential(boolean authorizedOnly) {
        Log.d("DEVBASE:Sign:", "Google login route: " + (authorizedOnly ? "AUTHORIZED" : "DIRECT"));

        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setServerClientId(Common.getString(R.string.google_login_oauth_client_id))
                .setFilterByAuthorizedAccounts(authorizedOnly)
                .setAutoSelectEnabled(authorizedOnly)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // Cancels any earlier request still pending so that only one callback chain stays active.
        if (m_googleSignInCancellationSignal != null) {
            m_googleSignInCancellationSignal.cancel();
        }

        m_googleSignInCancellationSignal = new CancellationSignal();

        getCredentialManager().getCredentialAsync(
                DevBase.getInstance().m_activity,
                request,
                m_googleSignInCancellationSignal,
                getMainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleCredentialResult(result, authorizedOnly);
                    }

                    @Override
                    public void onError(GetCredentialException exception) {
                        // Having no authorized account is the first-time case, so the request is
                        // repeated once with authorizedOnly false. The retry passes false, so this
                        // branch cannot repeat.
                        if (authorizedOnly && exception instanceof NoCredentialException) {
                            requestGoogleCredential(false);
                            return;
                        }

                        // The user dismissed the account chooser.
                        if (exception instanceof GetCredentialCancellationException) {
                            m_signListener.onSignInFail("ERROR_SIGN_CANCEL", Common.getString(R.string.ids_sign_cancel));
                            return;
                        }

                        Log.w("DEVBASE:Sign:", "Google credential sign-in failed", exception);
                        // Any other error is reported with the same code and message as a user
                        // cancel, after being logged.
                        m_signListener.onSignInFail("ERROR_SIGN_CANCEL", Common.getString(R.string.ids_sign_cancel));
                    }
                }
        );
    }

    /**
     * Accepts only a CustomCredential of the Google ID token type; any other credential is
     * reported as a cancel.
     */
    private void handleCredentialResult(GetCredentialResponse result, boolean authorizedOnly) {
        Credential credential = result.getCredential();
        if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            try {
                // createFrom throws IllegalArgumentException when the data does not hold a valid
                // Google ID token, and the catch below reports that as a cancel.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

                // The Google unique ID becomes the account ID, and the raw ID token is what the
                // server checks.
                m_accountID = googleIdTokenCredential.getUniqueId();
                m_nickName = googleIdTokenCredential.getDisplayName();
                m_accessToken = googleIdTokenCredential.getIdToken();
                m_password = "";

                authWithServer(new SignAuthWithServerListener() {
                    @Override
                    public void onLoadFail(String errCode, String errMsg) {
                        m_signListener.onSignInFail(errCode, errMsg);
                    }

                    @Override
                    public void onLoadSuccess(SignResultData result) {
                        Log.d("DEVBASE:Sign:", "Google login " + (authorizedOnly ? "AUTHORIZED" : "DIRECT") + " success");
                        // Saves the pair only when the server sent a non-empty password, which
                        // makes the next startSignIn take the PASSWORD_MODE route. If access_pw is
                        // "" nothing is saved and the next start uses Credential Manager again.
                        if (result.access_pw != null && !Objects.equals(result.access_pw, "")) {
                            DevBase.getInstance().SaveUserData("LAST_GOOGLE_ID", m_accountID);
                            DevBase.getInstance().SaveUserData("LAST_GOOGLE_PW", result.access_pw);
                        }

                        m_signListener.onSignInSuccess(result);
                        onSignInSuccess();
                    }
                });
            } catch (IllegalArgumentException e) {
                Log.e("DEVBASE:Sign:", "Received an invalid Google ID token credential", e);
                m_signListener.onSignInFail("ERROR_SIGN_CANCEL", Common.getString(R.string.ids_sign_cancel));
            }

            return;
        }

        Log.e("DEVBASE:Sign:", "Unexpected Google credential type: " + credential.getType());
        m_signListener.onSignInFail("ERROR_SIGN_CANCEL", Common.getString(R.string.ids_sign_cancel));
    }

    /**
     * If init returns false, sign-in stops and false is returned. Otherwise this returns true once
     * a route has started, and the outcome arrives through the listener.
     */
    private boolean startSignIn(SignListener signListener) {
        Log.d("DEVBASE:Sign:", "SignGoogle!!");

        if (init(signListener) == false) {
            return false;
        }

        String accessID = DevBase.getInstance().LoadUserData("LAST_GOOGLE_ID");
        // A non-empty stored ID selects the password route.
        if (!Objects.equals(accessID, "")) {
            Log.d("DEVBASE:Sign:", "Google login route: PASSWORD_MODE");
            SignInGooglePasswd();
            return true;
        }

        requestGoogleCredential(true);
        return true;
    }

    @Override
    public boolean linkIn(Long memberSID, SignListener signListener) {
        Log.d("DEVBASE:Sign:", "linkIn Google!");
        m_memberSID = memberSID;

        return startSignIn(signListener);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean signIn(SignListener signListener) {
        // Zero means a plain sign-in; linkIn sets the member to link to instead.
        m_memberSID = 0L;

        return startSignIn(signListener);
    }

    @Override
    public void signOut() {
        // Clearing the stored pair sends the next sign-in back through Credential Manager.
        DevBase.getInstance().SaveUserData("LAST_GOOGLE_ID", "");
        DevBase.getInstance().SaveUserData("LAST_GOOGLE_PW", "");

        if (m_googleSignInCancellationSignal != null) {
            m_googleSignInCancellationSignal.cancel();
        }

        // Asks Credential Manager to clear its stored sign-in state so the same account is not
        // picked automatically next time. The outcome is only logged.
        getCredentialManager().clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                null,
                getMainExecutor(),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        Log.d("DEVBASE:Sign:", "Google credential state cleared");
                    }

                    @Override
                    public void onError(ClearCredentialException exception) {
                        Log.w("DEVBASE:Sign:", "Google credential state clear failed", exception);
                    }
                }
        );
    }
}
