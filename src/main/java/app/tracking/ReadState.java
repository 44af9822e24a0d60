/*
 * Progress states of a read, including the store being unavailable.
 */
package app.tracking;

public enum ReadState {
    INITIAL, DEFINITIVE, TEMPORARY, STORE_UNAVAILABLE,
}
