// Stand-in for Google Identity's GoogleIdTokenCredential: the Google account id, display name and
// ID token, carried in a CustomCredential's data Bundle.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    public GoogleIdTokenCredential(String id, String idToken, String displayName) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, bundle(id, idToken, displayName));
    }

    private static Bundle bundle(String id, String idToken, String displayName) {
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("id_token", idToken);
        b.putString("display_name", displayName);
        return b;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String id = data.getString("id"), token = data.getString("id_token");
        if (id == null || token == null || token.split("\\.").length != 3) {
            // Bad data throws IllegalArgumentException here; the library throws
            // GoogleIdTokenParsingException.
            throw new IllegalArgumentException("Not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(id, token, data.getString("display_name"));
    }

    public String getUniqueId() { return getData().getString("id"); }
    public String getIdToken() { return getData().getString("id_token"); }
    public String getDisplayName() { return getData().getString("display_name"); }
}
