// Stand-in for a media3 class (not served): used only as a type here.
package s0;

public class c_2 {
}
