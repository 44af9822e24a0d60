// Stand-in for Firebase components' OptionalProvider (not served): only the members this code calls.
package D3;

public class s {
    public static d4.b_2 d;
    public d4.a_2 a;
    public d4.b_2 b;
}
