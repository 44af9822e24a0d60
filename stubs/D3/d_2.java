// Stand-in for Firebase components' ComponentContainer (not served): used only as a type here.
package D3;

public interface d_2 {
}
