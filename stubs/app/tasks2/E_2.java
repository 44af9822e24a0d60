// Stand-in for a media3 class (not served) used as RTSP message listener, RTSP response and video event owner: only the members this code calls.
package app.tasks2;

public class E_2 {
    public Object l;

    public E_2(int kind, Object l, Object m) {
        this.l = l;
    }

    public void O(E_2 response) {
    }

    public void P() {
    }
}
