/*
 * Obtains a Google ID token through the Credential Manager's sign-in-with-Google option.
 * requestIdToken builds a request bound to the caller's nonce, runs it asynchronously with results
 * delivered through the activity's main-thread executor, and reports through TokenCallback. A
 * token comes back on success; otherwise the error is "cancelled" when the user dismissed the flow
 * and "unavailable" for every other outcome.
 */
package com.evdavan.app;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Requests a Google ID token through the Credential Manager sign-in-with-Google flow.
 */
public final class GoogleSignInHelper {
    private static final String WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    public interface TokenCallback {
        /** idToken is set on success; otherwise error is "cancelled" or "unavailable". */
        void onResult(String idToken, String error);
    }

    /**
     * A null or empty nonce is rejected before any UI appears. Per OpenID Connect the nonce is
     * copied into the token, so a server can tie the token to this request.
     */
    public static void requestIdToken(Activity activity, String nonce, TokenCallback callback) {
        if (nonce == null || nonce.isEmpty()) {
            callback.onResult(null, "unavailable");
            return;
        }
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption
                .Builder(WEB_CLIENT_ID)
                .setNonce(nonce)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
        // The main executor makes the callback run on the UI thread, so callers may touch views
        // from it.
        Executor main = ContextCompat.getMainExecutor(activity);
        try {
            CredentialManager.create(activity)
                    .getCredentialAsync(
                            activity,
                            request,
                            new CancellationSignal(),
                            main,
                            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                @Override
                                public void onResult(GetCredentialResponse response) {
                                    Credential credential = response.getCredential();
                                    // Only a CustomCredential whose type is the Google ID token
                                    // type is accepted; any other credential falls through to
                                    // "unavailable".
                                    if (credential instanceof CustomCredential
                                            && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                            .equals(credential.getType())) {
                                        // If createFrom cannot parse the credential data, the
                                        // exception is swallowed and the flow reaches the
                                        // "unavailable" result below.
                                        try {
                                            GoogleIdTokenCredential googleId =
                                                    GoogleIdTokenCredential
                                                            .createFrom(credential.getData());
                                            callback.onResult(
                                                    googleId.getIdToken(), null);
                                            return;
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    callback.onResult(null, "unavailable");
                                }

                                @Override
                                public void onError(GetCredentialException error) {
                                    // Only cancellation is told apart. Every other
                                    // GetCredentialException, such as having no matching accounts,
                                    // maps to "unavailable".
                                    callback.onResult(
                                            null,
                                            error instanceof GetCredentialCancellationException
                                                    ? "cancelled" : "unavailable");
                                }
                            });
        } catch (Exception outer) {
            // Covers exceptions thrown synchronously while creating the manager or starting the
            // request.
            callback.onResult(null, "unavailable");
        }
    }
}
