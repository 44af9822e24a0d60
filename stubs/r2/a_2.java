// Stand-in for an obfuscated Room createFlow block r2.a_2 (not served): only the members this code calls.
package r2;

public class a_2 {}
