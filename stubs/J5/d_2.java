// Stand-in for mobile_scanner's start result J5.d_2 (not served): only the members this code calls.
package J5;

public class d_2 {
    public double a;
    public double b;
    public int c;
    public int d;
    public boolean e;
    public int f;
    public long g;
    public int h;
    public int i;
}
