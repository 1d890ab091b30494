/*
 * Stand-in for the device's sign-in service, loaded by the tests only: a Robolectric shadow of
 * android.credentials.CredentialManager (API 34+), which Robolectric itself leaves unanswered.
 * getCredential answers as the service would: a Google ID token credential for the account a
 * test set, its token carrying the request's nonce; the no-credential error when no account is
 * set; the cancellation error when the test says the user cancelled.
 */
package credentials;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static String account;
    private static boolean userCancels;
    private static int requests;

    /** The signed-in Google account the service offers; null for none. */
    public static void setAccount(String email) {
        account = email;
    }

    public static void setUserCancels(boolean cancels) {
        userCancels = cancels;
    }

    public static int getRequestCount() {
        return requests;
    }

    @Resetter
    public static void reset() {
        account = null;
        userCancels = false;
        requests = 0;
    }

    /**
     * The context and the CancellationSignal are never read and no UI is shown; the platform
     * CredentialManager shows its own UI and abandons the request when the signal is cancelled.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        requests++;
        if (userCancels) {
            executor.execute(() -> callback.onError(
                    new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled")));
            return;
        }
        GetSignInWithGoogleOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate.getType().startsWith("com.google.android.libraries.identity.googleid.")) {
                option = GetSignInWithGoogleOption.createFrom(candidate.getCredentialRetrievalData());
            }
        }
        if (account == null || option == null) {
            executor.execute(() -> callback.onError(
                    new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account")));
            return;
        }
        GoogleIdTokenCredential google = new GoogleIdTokenCredential(
                account, idToken(option), null, null, null, null, null);
        Credential credential = new Credential(google.getType(), google.getData());
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    /** A JWT for the account, addressed to the request's client, with its nonce; its signature is a placeholder. */
    static String idToken(GetSignInWithGoogleOption option) {
        long now = System.currentTimeMillis() / 1000L;
        try {
            String claims = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId()).put("sub", Integer.toHexString(account.hashCode()))
                    .put("email", account).put("nonce", option.getNonce())
                    .put("iat", now).put("exp", now + 3600).toString();
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims) + "." + part("stand-in");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
