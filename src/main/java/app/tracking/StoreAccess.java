package app.tracking;

import java.util.Map;

/**
 * A store surface offering a batch write and a single string read.
 */
public interface StoreAccess {
    /**
     * Reports success as a boolean, so callers can roll back on false.
     */
    boolean writeAll(Map<String, String> entries);

    String getString(String key);

}
