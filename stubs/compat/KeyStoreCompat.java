// Stand-in for the API 33 KeyStoreException outline (not served): only the members this code calls.
package compat;

import android.security.KeyStoreException;

public final class KeyStoreCompat {
    private KeyStoreCompat() {
    }

    public static void inspect(KeyStoreException e) {
    }
}
