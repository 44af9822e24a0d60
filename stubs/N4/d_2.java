// Stand-in for an obfuscated plugin class N4.d_2 (not served): only the type this code names.
package N4;

public class d_2 {}
