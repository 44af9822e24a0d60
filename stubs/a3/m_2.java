// Stand-in for Play In-App Update's AppUpdateOptions (not served): only the members this code calls.
package a3;

public class m_2 {
    public final int type;

    private m_2(int type) {
        this.type = type;
    }

    public static m_2 a(int type) {
        return new m_2(type);
    }
}
