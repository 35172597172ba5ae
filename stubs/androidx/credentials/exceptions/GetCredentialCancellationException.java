// Stand-in for androidx.credentials GetCredentialCancellationException: the user dismissed the picker.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) { super(message); }
}
