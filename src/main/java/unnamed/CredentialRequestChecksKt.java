/*
 * Neither method reads its arguments or keeps state, so there is no call order to follow and the
 * provider receiver is only passed along for symmetry with the instance methods.
 */
package unnamed;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.PrepareGetCredentialResponse;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static forms of two API 34 CredentialProvider methods, each taking the provider as its
 * first parameter. Both do nothing.
 */
public final class CredentialRequestChecksKt {

    /**
     * The executor is never used and the callback is never invoked, so a caller waiting on this
     * call gets no result and no error.
     */
    @RequiresApi(34)
    public static void checkPendingGetCredential(
            CredentialProvider pReceiver, @NotNull Context pContext,
            @NotNull PrepareGetCredentialResponse.PendingGetCredentialHandle pPendingHandle,
            @Nullable CancellationSignal pCancellationSignal,
            @NotNull Executor pExecutor,
            @NotNull CredentialManagerCallback pCallback) {
    }

    /**
     * The request and cancellation signal are ignored too; RequiresApi(34) only makes lint flag
     * callers below API 34 and adds no runtime check.
     */
    @RequiresApi(34)
    public static void checkGetCredential(
            CredentialProvider pReceiver, @NotNull GetCredentialRequest pRequest,
            @Nullable CancellationSignal pCancellationSignal,
            @NotNull Executor pExecutor,
            @NotNull CredentialManagerCallback pCallback) {
    }
}
