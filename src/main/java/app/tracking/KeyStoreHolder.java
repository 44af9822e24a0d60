/*
 * Holds one KeyStore reference in a final field; nothing is loaded or checked here.
 */
package app.tracking;

import java.security.KeyStore;

public final class KeyStoreHolder {
    public final KeyStore keyStore;

    public KeyStoreHolder(KeyStore keyStore) {
        this.keyStore = keyStore;
    }
}
