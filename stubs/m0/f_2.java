// Stand-in for Room's SQLiteStatementUtil column lookups in obfuscated form m0.f_2, also reached as k0(Context) (not served): only the members this code calls.
package m0;

import Q1.a_2;

public class f_2 {
    public static int z(a_2.Statement statement, String name) {
        return -1;
    }

    public static int m(a_2.Statement statement, String name) {
        return -1;
    }

    public static void k0(android.content.Context context) {
    }
}
