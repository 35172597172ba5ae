// Stand-in for androidx.credentials GetCredentialRequest: the options asked for, built by its Builder.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) { this.options = options; }
    public List<CredentialOption> getCredentialOptions() { return options; }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();
        public Builder addCredentialOption(CredentialOption option) { options.add(option); return this; }
        /**
         * The library rejects an empty option list; this stub builds it.
         */
        public GetCredentialRequest build() { return new GetCredentialRequest(new ArrayList<>(options)); }
    }
}
