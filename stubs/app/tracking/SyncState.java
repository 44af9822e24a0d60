// Stand-in for the library type the code names SyncState (not in the tree under any name): used only as a type here.
package app.tracking;

public class SyncState {
}
