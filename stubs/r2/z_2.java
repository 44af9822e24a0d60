// Stand-in for an obfuscated Room createFlow receiver r2.z_2 (not served): only the members this code calls.
package r2;

public class z_2 {
    public c_2.Runner b;
}
