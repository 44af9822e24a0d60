// Stand-in for an obfuscated Room createFlow receiver r2.w (not served): only the members this code calls.
package r2;

public class w {
    public c_2.Runner b;
}
