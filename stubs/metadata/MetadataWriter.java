// Stand-in for Crashlytics' MetaDataStore (not served): only the members this code calls.
package metadata;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class MetadataWriter {
    public static class Files {
        public File sessionFile(String sessionId, String name) {
            return null;
        }
    }

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public Files files;

    public static void deleteWithReason(File file, String reason) {}

    public static String rolloutsToJson(List<?> rollouts) {
        return null;
    }

    public static void deleteQuietly(File file) {}

    /**
     * These write nothing here, unlike Crashlytics, which saves them to session files.
     */
    public void writeUserId(String sessionId, String userId) {}

    public void writeKeys(String sessionId, Map<String, String> keys, boolean isInternal) {}
}
