// Stand-in for media3's player listener event lambda (not served): only the members this code calls.
package events;

public class EventCode {
    public EventCode(int kind) {
    }
}
