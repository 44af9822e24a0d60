// Stand-in for emoji2's FontRequestEmojiCompatConfig (not served): only the members this code calls.
package emojicompat;

public class FontEmojiConfig {
    public FontEmojiConfig(FontMetadataLoader loader) {
    }
}
