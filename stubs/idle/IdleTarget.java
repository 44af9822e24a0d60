// Stand-in for an idle-callback target handed to DispatchTask kind 3 (not served): only the members this code calls.
package idle;

public interface IdleTarget {
}
