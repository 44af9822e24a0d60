// Stand-in for an obfuscated callback poster q6.d_2 (not served): only the members this code calls.
package q6;

import android.os.Handler;

public class d_2 {
    public Handler l;
}
