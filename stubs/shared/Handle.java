// Stand-in for an unidentified library handle type (not served): no member of it is called.
package shared;

public class Handle {
}
