// Stand-in for androidx.exifinterface's ExifInterface (not served): only the members this code calls.
package exif;

import java.io.InputStream;

public class ExifReader {
    public ExifReader(InputStream input) {
    }

    public int rotationDegrees() {
        return 0;
    }
}
