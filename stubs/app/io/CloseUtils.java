// Stand-in for Crashlytics' CommonUtils close helper (not served): only the members this code calls.
package app.io;

import java.io.Closeable;

public class CloseUtils {
    public static void closeOrLog(Closeable closeable, String message) {}
}
