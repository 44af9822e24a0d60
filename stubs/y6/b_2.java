// Stand-in for an obfuscated kotlinx.coroutines mutex waiter y6.b_2 (not served under this name): only the members this code calls.
package y6;

public class b_2 {}
