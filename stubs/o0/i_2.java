// Stand-in for media3's ListenerSet.Event (not served): used only as a type here.
package o0;

public interface i_2 {
}
