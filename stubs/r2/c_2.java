// Stand-in for an obfuscated Room createFlow receiver r2.c_2 (not served): only the members this code calls.
package r2;

public class c_2 {
    public Runner b;

    public interface Runner {
        Object c(Q1.a_2 connection, Object create);
    }
}
