// Stand-in for an obfuscated posted Runnable k2.c_2 (not served): only the members this code calls.
package k2;

public abstract class c_2 implements Runnable {}
