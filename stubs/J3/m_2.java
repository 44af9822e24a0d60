// Stand-in for a Crashlytics class (not served): only the members this code calls.
package J3;

public class m_2 {
    public void c(String value, boolean flag) {
    }
}
