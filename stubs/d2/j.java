// Stand-in for an obfuscated window-layout value d2.j (not served): only the members this code calls.
package d2;

public class j {
}
