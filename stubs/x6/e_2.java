// Stand-in for an obfuscated kotlinx.coroutines select instance x6.e_2 (not served under this name): only the members this code calls.
package x6;

public interface e_2 {}
