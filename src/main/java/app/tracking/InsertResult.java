package app.tracking;

/**
 * Insert outcomes, with two distinct cases where nothing was inserted.
 */
public enum InsertResult {
    INSERTED, REFUSED_ERASED, NOT_WRITTEN,
}
