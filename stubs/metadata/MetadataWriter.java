// Stand-in for Crashlytics' MetaDataStore (not served): only the members this code calls.
package metadata;

import java.util.Map;

public class MetadataWriter {
    public void writeUserId(String sessionId, String userId) {}

    public void writeKeys(String sessionId, Map<String, String> keys, boolean isInternal) {}
}
