// Stand-in for flutter_image_compress's format handler G2.a_2 (not served): only the members this code calls.
// Decodes, scales down to fit the target, rotates and re-encodes; EXIF is not copied.
package G2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.OutputStream;

public class a_2 {
    public final Bitmap.CompressFormat format;

    public a_2(Bitmap.CompressFormat format) {
        this.format = format;
    }

    public void a(Context context, byte[] bytes, OutputStream out, int minWidth, int minHeight, int quality, int rotate, boolean keepExif, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, inSampleSize);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("undecodable image");
        }
        float scale = Math.min(1f, Math.max((float) minWidth / bitmap.getWidth(), (float) minHeight / bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotate % 360);
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true).compress(format, quality, out);
    }
}
