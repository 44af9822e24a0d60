// Stand-in for concurrent-futures' CallbackToFutureAdapter.Completer (word-package name): only the members this code calls.
package futures;

public class Completer {
}
