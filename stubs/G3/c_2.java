// Stand-in for Crashlytics' Logger (not served): only the members this code calls.
package G3;

public class c_2 {
    public static final c_2 a = new c_2();

    public void b(String message) {
    }

    public void f(String message, Throwable error) {
    }
}
