// Stand-in for Firebase's UiExecutor (not served): only the members this code calls.
package E3;

public enum m_2 {
    INSTANCE
}
