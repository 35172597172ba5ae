// Stand-in for androidx.credentials CustomCredential: a provider-defined credential (e.g. Google ID).
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
