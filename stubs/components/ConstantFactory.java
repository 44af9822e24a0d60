// Stand-in for Firebase's constant component factory of Component.of (not served): only the members this code calls.
package components;

public class ConstantFactory {
    public ConstantFactory(Object value) {
    }
}
