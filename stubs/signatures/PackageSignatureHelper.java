// Stand-in for emoji2's DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper (not served): only the members this code calls.
package signatures;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class PackageSignatureHelper {
    public PackageSignatureHelper(int kind) {
    }

    public Signature[] getSigningSignatures(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        return new Signature[0];
    }
}
