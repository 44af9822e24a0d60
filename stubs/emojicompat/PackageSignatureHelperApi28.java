// Stand-in for emoji2's DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28 (not served): only the members this code calls.
package emojicompat;

import signatures.PackageSignatureHelper;

public class PackageSignatureHelperApi28 extends PackageSignatureHelper {
    public PackageSignatureHelperApi28(int kind) {
        super(kind);
    }
}
