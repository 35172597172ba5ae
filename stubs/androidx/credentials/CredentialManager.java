// Stand-in for androidx.credentials CredentialManager with the Google ID provider behind it.
// System property stubs.google.account = "id|Display Name": the Google account the user picks;
// unset or empty means the user dismisses the picker (GetCredentialCancellationException).
// An account counts as authorized for the app once picked, so a request filtered to authorized
// accounts gives NoCredentialException until the first full-picker sign-in.
// The id token is an unsigned JWT-like "header.payload.sig" (base64url; payload: sub, name, aud).
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public class CredentialManager {
    private static final Set<String> AUTHORIZED = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private CredentialManager() {}

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        main.post(() -> {
            if (signal != null && signal.isCanceled()) return; // superseded: no answer
            try {
                GetCredentialResponse response = new GetCredentialResponse(pick(request));
                executor.execute(() -> callback.onResult(response));
            } catch (GetCredentialException e) {
                executor.execute(() -> callback.onError(e));
            }
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing anything, not even the accounts kept in AUTHORIZED; the
        // library asks the credential providers to clear their stored state for the user.
        main.post(() -> executor.execute(() -> callback.onResult(null)));
    }

    private static Credential pick(GetCredentialRequest request) throws GetCredentialException {
        GetGoogleIdOption option = null;
        for (CredentialOption o : request.getCredentialOptions()) {
            if (o instanceof GetGoogleIdOption) option = (GetGoogleIdOption) o;
        }
        String account = System.getProperty("stubs.google.account", "");
        if (account.isEmpty()) throw new GetCredentialCancellationException("User dismissed the account picker");
        if (option == null) throw new NoCredentialException("No supported credential option");
        String[] parts = account.split("\\|", 2);
        String id = parts[0], name = parts.length > 1 ? parts[1] : parts[0];
        synchronized (AUTHORIZED) {
            if (option.getFilterByAuthorizedAccounts() && !AUTHORIZED.contains(id)) {
                throw new NoCredentialException("No authorized account");
            }
            AUTHORIZED.add(id);
        }
        Log.d("CredentialManager", "Google sign-in: " + id + " (" + name + ")");
        return new GoogleIdTokenCredential(id, idToken(id, name, option.getServerClientId()), name);
    }

    private static String idToken(String id, String name, String audience) {
        try {
            String header = b64(new JSONObject().put("alg", "none").put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
            String payload = b64(new JSONObject().put("sub", id).put("name", name).put("aud", audience)
                    .toString().getBytes(StandardCharsets.UTF_8));
            // The third part is a plain SHA-256 of header and payload, not a Google signature, and
            // the payload carries no iss or exp, so a server that verifies Google ID tokens
            // rejects this token.
            byte[] sig = MessageDigest.getInstance("SHA-256").digest((header + "." + payload).getBytes(StandardCharsets.UTF_8));
            return header + "." + payload + "." + b64(sig);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
}
