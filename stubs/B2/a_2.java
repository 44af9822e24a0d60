// Stand-in for flutter_image_compress's log switch B2.a_2 (not served): only the members this code calls.
package B2;

public class a_2 {
    public static boolean l;
}
