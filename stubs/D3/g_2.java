// Stand-in for Firebase components' ComponentRegistrarProcessor (not served): only the members this code calls.
package D3;

public interface g_2 {
    java.util.List<?> a(com.google.firebase.components.ComponentRegistrar registrar);
}
