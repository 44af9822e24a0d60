// Stand-in for an obfuscated Room createFlow receiver r2.e_2 (not served): only the members this code calls.
package r2;

public class e_2 {
    public c_2.Runner b;
}
