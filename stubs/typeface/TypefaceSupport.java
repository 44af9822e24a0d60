// Stand-in for androidx.core's TypefaceCompat impl holder (private there): only the members this code calls.
package typeface;

import android.content.Context;
import android.graphics.Typeface;
import androidx.core.provider.FontsContractCompat;

public class TypefaceSupport {
    public static TypefaceSupport impl;

    public Typeface createFromFontInfo(Context context, FontsContractCompat.FontInfo[] fonts, int style) {
        return null;
    }
}
