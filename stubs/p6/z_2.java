// Stand-in for the obfuscated coroutine-scope type p6.z_2 (not served): only the members this code calls.
package p6;

public interface z_2 {}
