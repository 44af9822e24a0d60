// Stand-in for WorkManager's WorkSpecDao_Impl in obfuscated form r2.g_2 (not served): only the members this code calls.
package r2;

public class g_2 {
    public void b(Q1.a_2 connection, x.e_2<?, ?> tagsById) {}

    public void a(Q1.a_2 connection, x.e_2<?, ?> progressById) {}
}
