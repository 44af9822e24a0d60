// Stand-in for a media3 class (not served): used only as a type here.
package Q0;

public class D_2 {
}
