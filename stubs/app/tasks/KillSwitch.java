// Stand-in for androidx.core's ActivityRecreator statics (package-private there): only the members this code calls.
package app.tasks;

import android.os.Handler;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class KillSwitch {
    public static Handler mainHandler;
    public static Method relaunchMethod;
    public static Method stopMethod;
    public static Method legacyStopMethod;
    public static Field tokenField;
    public static Field mainThreadField;
}
