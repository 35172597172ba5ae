// Stand-in for Google Identity's GetGoogleIdOption: asks Credential Manager for a Google ID token.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    private final String serverClientId;
    private final boolean filterByAuthorizedAccounts;
    private final boolean autoSelectEnabled;

    private GetGoogleIdOption(String clientId, boolean filter, boolean autoSelect) {
        serverClientId = clientId; filterByAuthorizedAccounts = filter; autoSelectEnabled = autoSelect;
    }
    public String getServerClientId() { return serverClientId; }
    public boolean getFilterByAuthorizedAccounts() { return filterByAuthorizedAccounts; }
    public boolean getAutoSelectEnabled() { return autoSelectEnabled; }

    public static class Builder {
        private String clientId = "";
        private boolean filter = true, autoSelect;
        public Builder setServerClientId(String id) { clientId = id; return this; }
        public Builder setFilterByAuthorizedAccounts(boolean f) { filter = f; return this; }
        public Builder setAutoSelectEnabled(boolean a) { autoSelect = a; return this; }
        /**
         * An unset server client id builds here as an empty string, whereas Google's library
         * rejects an empty one with IllegalArgumentException.
         */
        public GetGoogleIdOption build() { return new GetGoogleIdOption(clientId, filter, autoSelect); }
    }
}
