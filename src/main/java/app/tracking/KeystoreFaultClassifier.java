package app.tracking;

import android.os.Build;
import android.os.RemoteException;
import android.security.KeyStoreException;
import android.security.keystore.BackendBusyException;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.StrongBoxUnavailableException;

import compat.KeyStoreCompat;

import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.crypto.AEADBadTagException;

/**
 * Sorts a keystore fault by inspecting the exception chain for concrete Android
 * and Keystore classes the current platform defines.
 *
 * <p>The walk is cycle-safe: [seen] tracks already-visited throwables, so a self
 * reference (or a longer cause loop) terminates instead of visiting the same
 * {@code Throwable} forever.
 */
public final class KeystoreFaultClassifier {

    /**
     * Walks the cause chain and maps platform Keystore types to a [FaultKind].
     * Identity, evidence, invalidation and store-unavailable causes return at once;
     * otherwise the last hint seen wins, starting from [TRANSIENT].
     */
    public static FaultKind classify(Exception raw) {
        Throwable current = raw;
        // If reading SDK_INT throws, the level 0 disables every version-gated check below.
        int sdkLevel;
        try {
            sdkLevel = Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            sdkLevel = 0;
        }

        Set seen = Collections.newSetFromMap(new IdentityHashMap<>());
        FaultKind fault = FaultKind.TRANSIENT;
        while (current != null && seen.add(current)) {
            // Outer causes are checked first, so an early-return type higher in the chain wins
            // over anything deeper.
            if (current instanceof InstallationIdentityUnavailableException) {
                return FaultKind.IDENTITY_UNAVAILABLE;
            }

            boolean evidence = current instanceof EvidenceBudgetFullException
                    || current instanceof InvalidCredentialException;
            if (evidence) {
                return FaultKind.NONE;
            }

            if (current instanceof KeyPermanentlyInvalidatedException) {
                return FaultKind.KEYSTORE_INVALID;
            }
            if (current instanceof TrackingStoreUnavailableException) {
                return ((TrackingStoreUnavailableException) current).fault;
            }

            // Broad security failure.
            boolean unrecoverable = current instanceof AEADBadTagException
                    || current instanceof UnrecoverableKeyException
                    || current instanceof RemoteException
                    || current instanceof ProviderException;
            // Unlike the early returns, this only sets a hint, and a deeper cause may still
            // overwrite it.
            if (unrecoverable) {
                fault = FaultKind.UNKNOWN;
            }
            // The version gates mean these platform classes are only tested where the platform
            // defines them.
            if (sdkLevel >= Build.VERSION_CODES.P && current instanceof StrongBoxUnavailableException) {
                fault = FaultKind.UNKNOWN;
            }
            if (sdkLevel >= Build.VERSION_CODES.TIRAMISU && current instanceof KeyStoreException) {
                KeyStoreException e = (KeyStoreException) current;
                if (e.isTransientFailure()) {
                    fault = FaultKind.TRANSIENT;
                } else {
                    fault = FaultKind.UNKNOWN;
                }
                KeyStoreCompat.inspect(e);
            }
            if (sdkLevel >= Build.VERSION_CODES.S && current instanceof BackendBusyException) {
                fault = FaultKind.TRANSIENT;
            }
            // A generic security exception becomes TRANSIENT only if nothing has marked UNKNOWN
            // yet. For example, a ProviderException wrapping a GeneralSecurityException stays
            // UNKNOWN.
            if (current instanceof GeneralSecurityException && fault != FaultKind.UNKNOWN) {
                fault = FaultKind.TRANSIENT;
            }

            current = current.getCause();
        }

        return fault;
    }

    /**
     * Returns the first backoff hint in the cause chain in milliseconds, or null. A store
     * exception's timeout is returned unchanged.
     */
    public static Long retryHintMillis(Exception raw) {
        Throwable current = raw;
        int sdkLevel;
        try {
            sdkLevel = Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            sdkLevel = 0;
        }
        Set seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (current != null && seen.add(current)) {
            if (current instanceof TrackingStoreUnavailableException) {
                return ((TrackingStoreUnavailableException) current).timeoutMillis;
            }
            if (sdkLevel >= Build.VERSION_CODES.S && current instanceof BackendBusyException) {
                long hint = ((BackendBusyException) current).getBackOffHintMillis();
                // Negative hints are treated as 0.
                return hint < 0L ? 0L : hint;
            }
            current = current.getCause();
        }

        return null;
    }

}
