// Stand-in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader (not served): only the members this code calls.
package emojicompat;

import android.content.Context;
import androidx.core.provider.FontRequest;

public class FontMetadataLoader {
    public FontMetadataLoader(Context context, FontRequest request) {
    }
}
