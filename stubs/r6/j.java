// Stand-in for an obfuscated kotlinx.coroutines channel r6.j (not served under this name): only the members this code calls.
package r6;

public interface j {}
