// Stand-in for Firebase components' Qualified (not served): only the members this code calls.
package D3;

public final class u {
    public u(Class<?> qualifier, Class<?> type) {
    }
}
