// Stand-in for an obfuscated Room query holder l4.c_2 (not served): only the members this code calls.
package l4;

public class c_2 {
    public Object k;
}
