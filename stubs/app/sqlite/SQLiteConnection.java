// Stand-in for androidx.sqlite's SQLiteConnection (not in the served 2.4): only the members this code calls.
package app.sqlite;

public interface SQLiteConnection {}
