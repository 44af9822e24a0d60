// Stand-in for androidx.exifinterface's ExifInterface in obfuscated form a0.h_2 (not served): only the members this code calls.
package a0;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class h_2 {
    public final ExifInterface exif;

    public h_2(InputStream input) throws IOException {
        this.exif = new ExifInterface(input);
    }

    public int n() {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
