// Stand-in for an obfuscated Room createFlow receiver r2.j (not served): only the members this code calls.
package r2;

public class j {
    public c_2.Runner b;
}
