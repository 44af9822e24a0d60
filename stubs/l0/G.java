// Stand-in for media3's ParserException (not served): only the members this code calls.
package l0;

public class G extends java.io.IOException {
    public static G b(String message, Throwable cause) {
        return new G();
    }
}
