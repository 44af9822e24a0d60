// Stand-in for WorkManager's WorkTypeConverters in obfuscated form r2.B_2 (not served under this name): only the members this code calls.
package r2;

public class B_2 {
    public static Object l(int value) { return null; }

    public static Object i(int value) { return null; }

    public static Object j(int value) { return null; }

    public static Object q(byte[] value) { return null; }

    public static Object a(byte[] value) { return null; }
}
