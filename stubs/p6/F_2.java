// Stand-in for an obfuscated kotlinx.coroutines type p6.F_2 (not served under this name): only the members this code calls.
package p6;

public class F_2 {}
