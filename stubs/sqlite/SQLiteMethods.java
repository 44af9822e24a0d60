// Stand-in for androidx.sqlite FrameworkSQLiteDatabase's reflective method lookups (not in the served 2.4): only the member this code calls.
package sqlite;

import java.lang.reflect.Method;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class SQLiteMethods {
    public static final Lazy<Method> threadSessionMethod = LazyKt.lazyOf(null);
}
