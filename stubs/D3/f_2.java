// Stand-in for Firebase components' ComponentFactory (not served): only the members this code calls.
package D3;

public interface f_2 {
    Object create(d_2 container);
}
