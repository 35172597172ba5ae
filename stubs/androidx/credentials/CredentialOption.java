// Stand-in for androidx.credentials CredentialOption: base of the options a GetCredentialRequest holds.
package androidx.credentials;

public abstract class CredentialOption {
}
