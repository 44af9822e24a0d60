// Stand-in for a font-loading callback (ResourcesCompat.FontCallback-style, obfuscated, not served): only the members this code calls.
package k1;

public class d_2 {
    public void d(android.graphics.Typeface typeface) {
    }
}
