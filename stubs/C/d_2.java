// Stand-in for an unidentified obfuscated library class (not served): only the members this code calls.
package C;

public class d_2 {
    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }
}
