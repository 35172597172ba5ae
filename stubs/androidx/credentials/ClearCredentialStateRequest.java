// Stand-in for androidx.credentials ClearCredentialStateRequest (sign-out request, no fields).
package androidx.credentials;

public class ClearCredentialStateRequest {
}
