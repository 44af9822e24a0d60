// Stand-in for media3's DataSpec (not served): only the members this code calls.
package media;

import android.net.Uri;
import java.util.Map;

public class StreamSpec {
    public StreamSpec(Uri uri, int httpMethod, byte[] httpBody, Map<String, String> httpRequestHeaders,
            long position, long length, String key, int flags) {
    }
}
