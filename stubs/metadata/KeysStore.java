// Stand-in for Crashlytics' KeysMap (not served): only the members this code calls.
package metadata;

import java.util.Map;

public class KeysStore {
    public Map<String, String> values;
}
