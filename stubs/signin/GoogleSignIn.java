// Stand-in for the Google sign-in service (the device's account picker that hands out a Google ID
// token), which cannot be had here. Whoever plays the device sets the account's token, or none, or
// a cancel; the app's own code takes the answer from there to the backend.
package signin;

import android.content.Context;

public final class GoogleSignIn {
    public static final class CancelledException extends Exception {}

    public static final class NoCredentialException extends Exception {}

    public interface Callback {
        void onResult(String idToken);

        void onError(Exception e);
    }

    /** The ID token of the Google account on this device; null when it has none. */
    public static volatile String accountToken;
    /** The user closes the picker. */
    public static volatile boolean userCancels;

    public static void getIdToken(Context context, Callback callback) {
        if (userCancels) callback.onError(new CancelledException());
        else if (accountToken == null) callback.onError(new NoCredentialException());
        else callback.onResult(accountToken);
    }
}
