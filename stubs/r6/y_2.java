// Stand-in for an obfuscated kotlinx.coroutines producer scope r6.y_2 (not served under this name): only the members this code calls.
package r6;

public interface y_2 {}
