// Stand-in for media3's AudioCapabilities (not served): only the members this code calls.
package audio;

import android.content.Context;
import android.content.Intent;

public class Capabilities {
    public static Capabilities fromIntent(Context context, Intent intent, Object attributes, Object device) {
        return new Capabilities();
    }
}
