// Stand-in for media3's VideoSize (not served): used only as a type here.
package l0;

public class f0 {
}
