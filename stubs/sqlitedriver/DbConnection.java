// Stand-in for androidx.sqlite's SQLiteConnection and SQLiteStatement (driver API, not in the served 2.4): only the members this code calls.
package sqlitedriver;

public interface DbConnection {
    Statement prepare(String sql);

    interface Statement extends AutoCloseable {
        boolean step();

        long getLong(int index);

        void close();
    }
}
