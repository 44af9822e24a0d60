// Stand-in for an obfuscated future/completer type z.i_2 (not served under this name): only the members this code calls.
package z;

public class i_2 {}
