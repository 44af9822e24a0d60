// Stand-in for concurrent-futures' CallbackToFutureAdapter.Resolver (word-package name): only the members this code calls.
package futures;

public interface CompleterAttacher {
    Object attachCompleter(Completer completer);
}
