// Stand-in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader (not served): only the members this code calls.
package emoji;

import android.content.Context;
import androidx.core.provider.FontsContractCompat;
import com.google.firebase.messaging.u;

public class FontMetadataLoader {
    public static class Callback {
        public void onLoaded(u metadataRepo) {}

        public void onFailed(Throwable t) {}
    }

    public final Object lock = new Object();
    public Callback callback;
    public Context context;

    public FontsContractCompat.FontInfo fetchFont() {
        return null;
    }

    public void cleanup() {}
}
