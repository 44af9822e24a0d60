// Stand-in for flutter_image_compress's format registry F2.a_2 (not served): only the members this code calls.
// Formats as the plugin numbers them: 0 JPEG, 1 PNG, 3 WEBP.
package F2;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    public static final Map<Integer, G2.a_2> a = new HashMap<>();

    static {
        a.put(0, new G2.a_2(Bitmap.CompressFormat.JPEG));
        a.put(1, new G2.a_2(Bitmap.CompressFormat.PNG));
        a.put(3, new G2.a_2(Bitmap.CompressFormat.WEBP));
    }
}
